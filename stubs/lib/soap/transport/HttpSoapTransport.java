/*
 * Stand-in for the HTTP transport of a SOAP client library that no registry serves: it posts the
 * envelope to the service URL with the SOAPAction header and hands the reply to the envelope.
 */
package lib.soap.transport;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import lib.soap.envelope.RequestEnvelope;

import org.xmlpull.v1.XmlPullParserException;

public class HttpSoapTransport {

    private final String url;

    public HttpSoapTransport(String url) {
        this.url = url;
    }

    public void call(String soapAction, RequestEnvelope envelope) throws IOException, XmlPullParserException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "text/xml;charset=utf-8");
            connection.setRequestProperty("SOAPAction", "\"" + soapAction + "\"");
            try (OutputStream out = connection.getOutputStream()) {
                envelope.write(out);
            }
            // A SOAP 1.1 fault comes with HTTP 500 and is read from the error stream.
            int status = connection.getResponseCode();
            try (InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream()) {
                if (in == null) {
                    throw new IOException("HTTP " + status + " without a SOAP reply");
                }
                envelope.parse(in);
            }
        } finally {
            connection.disconnect();
        }
    }
}
