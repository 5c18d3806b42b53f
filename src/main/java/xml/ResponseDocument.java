package xml;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * An XML document read from a stream (the store's bookshelf answer, the skin mapping, an EPUB's
 * container.xml), walked by element name.
 */
public class ResponseDocument {
    private final ResponseElement root;

    public ResponseDocument(InputStream in) throws IOException {
        try {
            DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            builder.setEntityResolver(new EntityResolver() {
                @Override
                public InputSource resolveEntity(String publicId, String systemId) {
                    return new InputSource(new StringReader(""));
                }
            });
            Document document = builder.parse(in);
            root = new ResponseElement(document.getDocumentElement());
        } catch (ParserConfigurationException | SAXException e) {
            throw new IOException(e);
        }
    }

    public ResponseElement getRoot() {
        return root;
    }

    /**
     * An element: its attributes, its text and its child elements by name.
     */
    public static class ResponseElement {
        private final Element element;

        ResponseElement(Element element) {
            this.element = element;
        }

        /** The value of the attribute, or "" when the element has none of that name. */
        public String getAttribute(String name) {
            return element.getAttribute(name);
        }

        public String getText() {
            return element.getTextContent();
        }

        /** The child elements of that name, in document order. */
        public List<ResponseElement> getChildren(String name) {
            List<ResponseElement> children = new ArrayList<>();
            NodeList nodes = element.getChildNodes();
            for (int i = 0; i < nodes.getLength(); i++) {
                Node node = nodes.item(i);
                if (node instanceof Element && name.equals(node.getNodeName())) {
                    children.add(new ResponseElement((Element) node));
                }
            }
            return children;
        }

        /** The first child element of that name, or null. */
        public ResponseElement getChild(String name) {
            List<ResponseElement> children = getChildren(name);
            return children.isEmpty() ? null : children.get(0);
        }
    }
}
