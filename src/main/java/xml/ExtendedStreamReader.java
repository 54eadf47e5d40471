package xml;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * Additional methods on top of {@link javax.xml.stream.XMLStreamReader}.
 */
public interface ExtendedStreamReader extends XMLStreamReader {

    /**
     * Both flush and skipElement can fail with XMLStreamException. hasMore declares no checked
     * exception.
     */
    public void flush() throws XMLStreamException;

    /**
     * Accessor to object that can be used to obtain specific information about
     * location(s) provided by this reader.
     */
    public LocationSource getLocationHolder();

    public void skipElement() throws XMLStreamException;

    public boolean hasMore();
}
