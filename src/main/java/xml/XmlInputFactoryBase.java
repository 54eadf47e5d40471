package xml;

import javax.xml.stream.XMLInputFactory;

/**
 * Abstract base class for input factory implementations.
 */
public abstract class XmlInputFactoryBase extends XMLInputFactory {

}
