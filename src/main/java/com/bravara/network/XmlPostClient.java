/*
 * Sends an XML string as a UTF-8 text/xml POST body to the base URL plus a service path, and
 * returns the response body as a stream. The constructor sets the RFC 2109 cookie policy and the
 * fixed headers once on a single reusable HttpPost. Each postXml call then swaps only the URI and
 * entity, so the same client, request and HttpContext are shared by every call. setBaseUrl must be
 * called before postXml.
 */
package com.bravara.network;

import android.os.Build;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.params.ClientPNames;
import org.apache.http.client.params.CookiePolicy;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HTTP;
import org.apache.http.protocol.HttpContext;

/**
 * Helper class to perform XML post operations
 */
public class XmlPostClient {

	/**
	 * These objects are created once per instance and reused by every postXml call.
	 */
	DefaultHttpClient httpClient = new DefaultHttpClient();
	HttpContext httpContext = new BasicHttpContext();
	HttpPost request = new HttpPost();
	HttpResponse response = null;
	String userAgent;

	String baseUrl;

	public XmlPostClient() {
		httpClient.getParams().setParameter(ClientPNames.COOKIE_POLICY,
				CookiePolicy.RFC_2109);

		request.setHeader("User-Agent", buildUserAgent());
		request.setHeader("Content-Type", "text/xml;charset=UTF-8");

	}

	public void setBaseUrl(String baseUrl) {
		this.baseUrl = baseUrl;
	}

	public InputStream postXml(String servicePath, String xml)
			throws IOException {
		// The path is appended to the base URL with no separator added, so any slash must already
		// be in one of the two strings.
		request.setURI(URI.create(baseUrl + servicePath));

		StringEntity entity = new StringEntity(xml, HTTP.UTF_8);
		entity.setContentType("text/xml; charset=UTF-8");

		request.setEntity(entity);

		response = httpClient.execute(request, httpContext);
		// The caller reads the returned stream, which stays tied to the response kept in the field
		// until the next post replaces it.
		return response.getEntity().getContent();
	}

	/**
	 * Builds the user agent string that is included on all requests, in the
	 * format: BravaRa/{Version} Android/{Android Release}
	 * {Manufacturer}/{Model} {Brand}. The result is cached.
	 * 
	 * @return the user agent string
	 */
	private String buildUserAgent() {
		// The string is built only on the first call and reused after that.
		if (userAgent == null) {
			StringBuilder userAgent = new StringBuilder();
			userAgent.append("BravaRa/2.6.1000.31");
			userAgent.append(" Android/" + Build.VERSION.RELEASE);
			userAgent.append(" " + Build.MANUFACTURER);
			userAgent.append("/" + Build.MODEL);
			userAgent.append(" " + Build.BRAND);
			this.userAgent = userAgent.toString();
		}
		return this.userAgent;
	}
}
