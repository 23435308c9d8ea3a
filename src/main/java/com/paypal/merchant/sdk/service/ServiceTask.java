/*
 * Runs one request synchronously over Apache HttpClient. execute builds a POST from the request's
 * URL, headers and body and sends it through a client whose https scheme uses a TLS socket
 * factory, then reads the whole reply body as a string. The status, the body bytes and the headers
 * are wrapped in a ServiceResponse and handed to the holder taken from the callback. The callback
 * is then notified, and the holder's success flag becomes the result. call just delegates to
 * execute, so the task can be handed to an executor.
 */
package com.paypal.merchant.sdk.service;

import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import javax.net.ssl.SSLContext;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;

import com.paypal.merchant.sdk.core.SDKCore;

/**
 * A unit of work that posts a request and delivers the response to the callback.
 */
public class ServiceTask implements Callable {

    private static final String TAG = "PPH_SDK.ServiceTask";
    /**
     * Apache SSLSocketFactory subclass that makes both plain and layered sockets from a JSSE
     * SSLContext instead of from the parent's own factory.
     */
    public class ContextSocketFactory extends SSLSocketFactory {

      /**
       * This initializer runs before either constructor body, and the SSLContext-taking
       * constructor then replaces it with the supplied context.
       */
      SSLContext sslContext = SSLContext.getInstance("TLS");

      public ContextSocketFactory(KeyStore truststore)
        throws NoSuchAlgorithmException, KeyManagementException,
               KeyStoreException, UnrecoverableKeyException
      {
        super(truststore);

        // default trust managers validate the server certificate chain
        sslContext.init( null, null, null );
      }

      /**
       * Passing nulls leaves the parent's own setup empty, so every socket comes from
       * parentContext, which must already be initialized.
       */
      public ContextSocketFactory(final SSLContext parentContext) throws KeyManagementException, NoSuchAlgorithmException, KeyStoreException, UnrecoverableKeyException {
        super(null, null, null);
        this.sslContext = parentContext;
      }


      @Override
      public Socket createSocket(Socket socket, String host,
                                 int port, boolean autoClose)
        throws IOException, UnknownHostException
      {
        // Layers TLS over an already connected socket; autoClose decides whether closing the TLS
        // socket also closes the one underneath.
        return sslContext.getSocketFactory()
          .createSocket( socket, host, port, autoClose );
      }
      @Override
      public Socket createSocket() throws IOException
      {
        return sslContext.getSocketFactory().createSocket();
      }
    }

    private ServiceRequest request;
    private ResponseCallback listener;
    
    public ServiceTask(ServiceRequest request, final ResponseCallback listener) {
        this.request = request;
        this.listener = listener;
    }

    /**
     * Always sends a POST, whatever getMethod returns. Request headers go first, then CLIENT-AUTH
     * is added outside test mode.
     */
    public Boolean execute() throws Exception {

        HttpClient httpClient = new DefaultHttpClient();
        HttpPost postRequest = new HttpPost(request.getUrl());

        // set the headers map
        for(Map.Entry<String, String> h : request.getHeaders().entrySet()) {
            postRequest.addHeader(h.getKey(), h.getValue());
        }
        
        // In test mode this header is left out; outside it, addHeader appends rather than
        // replaces, so a CLIENT-AUTH the request already set is sent as well.
        if(!SDKCore.isTestMode()) {
            postRequest.addHeader("CLIENT-AUTH", "No Cert");
        }

        String requestBody = request.getBody();

        // StringEntity encodes the body with its default charset; a null body makes this
        // constructor throw.
        StringEntity payload = new StringEntity(requestBody);
        postRequest.setEntity(payload);

        // execute
        HttpResponse response = createSecureClient(httpClient).execute(postRequest);

        // read the response body
        String json = readStream(response.getEntity().getContent());
        // The holder comes from the callback at this point, and that same holder receives the
        // response and is then passed back to onResponse.
        ResponseHolder holder = listener.getResponse();

        final Map<String, String > headers = new HashMap<String, String>();

        // Repeated header names collapse here, because a later value overwrites an earlier one;
        // for example, two Set-Cookie headers leave only the second.
        for (final Header header : response.getAllHeaders()) {
            headers.put(header.getName(), header.getValue());
        }

        // The body bytes are re-encoded from the decoded string with the platform default charset,
        // and fromNetwork is true.
        holder.deliverResponse(new ServiceResponse(response.getStatusLine().getStatusCode(), json.getBytes(), headers, true));

        listener.onResponse(holder);

        return holder.isSuccess();
    }

    /**
     * Reuses the given client's connection manager and parameters and registers https on port 443,
     * backed by a fresh TLS context with default key and trust managers. Any exception during this
     * setup gives null.
     */
    private HttpClient createSecureClient(HttpClient httpClient) {

        HttpClient ret = null;

        try {

            SSLContext ctx = SSLContext.getInstance("TLS");
            // default trust managers validate the server certificate chain
            ctx.init(null, null, null);
            SSLSocketFactory ssf = new ContextSocketFactory(ctx);
            // Browser-compatible checking lets a wildcard certificate such as *.foo.com also match
            // a.b.foo.com.
            ssf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
            ClientConnectionManager ccm = httpClient.getConnectionManager();
            SchemeRegistry sr = ccm.getSchemeRegistry();
            sr.register(new Scheme("https", ssf, 443));
            ret = new DefaultHttpClient(ccm, httpClient.getParams());
        }
        catch(Exception ex) {
            ret = null;
        }

        return ret;
    }


    private String readStream(InputStream in) {
        // The \A delimiter matches only at the start of input, so one next() returns the whole
        // stream, and an empty stream gives "".
        java.util.Scanner s = new java.util.Scanner(in).useDelimiter("\\A");
        return s.hasNext() ? s.next() : "";
    }

    @Override
    public Object call() throws Exception {
        return execute();
    }
}
