package com.app.io.stream.xml;

import com.app.encoding.ParsedUrl;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * An XML element with its attributes and child elements, parsed with the platform's DOM parser,
 * and the URL it was read from.
 */
public final class XmlElement {
  private String name;
  private Element element;
  private Vector children;
  private ParsedUrl url;

  public XmlElement() {
  }

  private XmlElement(Element element, ParsedUrl url) {
    this.element = element;
    this.name = element.getTagName();
    this.url = url;
  }

  /**
   * Reads a document and makes this element its root.
   *
   * @param encoding the character encoding, or null to take it from the document
   * @throws IOException if the stream cannot be read or is not well-formed XML
   */
  public void parse(InputStream stream, String encoding) throws IOException {
    InputSource source = new InputSource(stream);
    if (encoding != null) {
      source.setEncoding(encoding);
    }
    try {
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      factory.setExpandEntityReferences(false);
      element = factory.newDocumentBuilder().parse(source).getDocumentElement();
    } catch (ParserConfigurationException e) {
      throw new IOException(e.toString());
    } catch (SAXException e) {
      throw new IOException("Invalid XML: " + e.getMessage());
    }
    name = element.getTagName();
    children = null;
  }

  public String getName() {
    return name;
  }

  /**
   * @return the attribute's value, or null when the element has no such attribute
   */
  public String getAttribute(String key) {
    return element.hasAttribute(key) ? element.getAttribute(key) : null;
  }

  /**
   * The child elements in document order, as XmlElements that share this element's URL.
   */
  public Vector getChildren() {
    if (children == null) {
      children = new Vector();
      NodeList nodes = element.getChildNodes();
      for (int i = 0; i < nodes.getLength(); i++) {
        Node node = nodes.item(i);
        if (node.getNodeType() == Node.ELEMENT_NODE) {
          children.addElement(new XmlElement((Element) node, url));
        }
      }
    }
    return children;
  }

  public void setUrl(ParsedUrl url) {
    this.url = url;
  }

  public ParsedUrl getUrl() {
    return url;
  }
}
