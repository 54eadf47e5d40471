package xml;

import javax.xml.stream.Location;

/**
 * Extension of the standard {@link Location} interface.
 */
public interface ExtendedLocation extends Location {
}
