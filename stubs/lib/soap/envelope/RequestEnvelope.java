/*
 * Stand-in for the SOAP envelope of a SOAP client library that no registry serves. It writes the
 * outgoing body (a DOM element: the operation and its parameters) as a SOAP 1.1 envelope and reads
 * the reply's body element into the type registered with addMapping (a map of child name to text).
 * Only the members that SoapRequest/SoapResponse/SoapRequestSender and the transport call.
 */
package lib.soap.envelope;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

public class RequestEnvelope {

    private static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";
    private static final String ENCODING = "http://schemas.xmlsoap.org/soap/encoding/";

    /**
     * .NET (document/literal) style: the parameters are written in the operation's namespace.
     * Otherwise they are written unqualified under a SOAP-encoded operation element.
     */
    public boolean dotNetEncoding;
    /** The reply's body element, read into the registered type after the transport's call. */
    public Object responseBody;

    private Object outputBody;
    private Class<? extends Map<String, String>> responseType;

    public RequestEnvelope(int version) {
        if (version != 110) {
            throw new IllegalArgumentException("Only SOAP 1.1 (110) is supported, not " + version);
        }
    }

    public void setOutputBody(Object body) {
        this.outputBody = body;
    }

    public void addMapping(Class<? extends Map<String, String>> type) {
        this.responseType = type;
    }

    public void write(OutputStream out) throws IOException, XmlPullParserException {
        Element body = (Element) outputBody;
        XmlSerializer xml = XmlPullParserFactory.newInstance().newSerializer();
        xml.setOutput(out, "UTF-8");
        xml.startDocument("UTF-8", null);
        xml.setPrefix("soap", ENV);
        xml.startTag(ENV, "Envelope");
        xml.startTag(ENV, "Body");
        xml.setPrefix(dotNetEncoding ? "" : "n0", body.getNamespaceURI());
        xml.startTag(body.getNamespaceURI(), body.getLocalName());
        if (!dotNetEncoding) {
            xml.attribute(ENV, "encodingStyle", ENCODING);
        }
        writeChildren(xml, body);
        xml.endTag(body.getNamespaceURI(), body.getLocalName());
        xml.endTag(ENV, "Body");
        xml.endTag(ENV, "Envelope");
        xml.endDocument();
    }

    private void writeChildren(XmlSerializer xml, Element element) throws IOException {
        for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() == Node.ELEMENT_NODE) {
                String namespace = dotNetEncoding ? n.getNamespaceURI() : "";
                xml.startTag(namespace, n.getLocalName());
                writeChildren(xml, (Element) n);
                xml.endTag(namespace, n.getLocalName());
            } else if (n.getNodeType() == Node.TEXT_NODE) {
                xml.text(n.getNodeValue());
            }
        }
    }

    /** Reads the reply; a SOAP fault is thrown as an IOException carrying its faultstring. */
    public void parse(InputStream in) throws IOException, XmlPullParserException {
        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        factory.setNamespaceAware(true);
        XmlPullParser xml = factory.newPullParser();
        xml.setInput(in, null);
        xml.nextTag();
        xml.require(XmlPullParser.START_TAG, ENV, "Envelope");
        while (xml.nextTag() == XmlPullParser.START_TAG && !"Body".equals(xml.getName())) {
            text(xml);
        }
        xml.require(XmlPullParser.START_TAG, ENV, "Body");
        xml.nextTag();
        boolean fault = ENV.equals(xml.getNamespace()) && "Fault".equals(xml.getName());
        Map<String, String> values;
        try {
            values = fault || responseType == null ? new LinkedHashMap<>() : responseType.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create " + responseType, e);
        }
        while (xml.nextTag() == XmlPullParser.START_TAG) {
            values.put(xml.getName(), text(xml));
        }
        if (fault) {
            throw new IOException("SOAP fault " + values.get("faultcode") + ": " + values.get("faultstring"));
        }
        responseBody = values;
    }

    /** The text inside the current element, leaving the parser on its end tag. */
    private static String text(XmlPullParser xml) throws IOException, XmlPullParserException {
        int depth = xml.getDepth();
        StringBuilder text = new StringBuilder();
        while (xml.next() != XmlPullParser.END_TAG || xml.getDepth() != depth) {
            if (xml.getEventType() == XmlPullParser.TEXT) {
                text.append(xml.getText());
            }
        }
        return text.toString();
    }
}
