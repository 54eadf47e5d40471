/*
 * Adds finish, which can throw XMLStreamException, and three text writers to the standard StAX
 * XMLStreamWriter; writeText and writeCdata take a char array with a start offset and a length.
 */
package xml;

import javax.xml.stream.XMLStreamException;

import javax.xml.stream.XMLStreamWriter;

/**
 * Stream writer with additional output methods.
 */
public abstract interface ExtendedStreamWriter extends XMLStreamWriter
{
	public abstract void finish() throws XMLStreamException;

    public void writeText(char[] text, int start, int len) throws XMLStreamException;

	public abstract void writeRaw(String text);

	public abstract void writeCdata(char[] cbuf, int start, int len);
}
