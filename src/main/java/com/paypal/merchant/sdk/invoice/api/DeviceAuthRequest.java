/*
 * Base class for SOAP-over-XML device authentication requests. It fixes the HTTP settings (POST,
 * no retries, a 10000 timeout) and the header set, and offers appendElement for building XML
 * bodies by hand. It also reads device tokens and nonces from files in the private library
 * directory, where XmlResponseHandler.storeValue writes them under the same names. Subclasses
 * supply the URL and the body.
 */
package com.paypal.merchant.sdk.invoice.api;

import android.content.Context;

import com.paypal.merchant.sdk.core.SDKCore;
import com.paypal.merchant.sdk.service.ServiceRequest;
import com.paypal.merchant.sdk.domain.credentials.Credentials;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public abstract class DeviceAuthRequest implements ServiceRequest {
	private Credentials credentials;

	public DeviceAuthRequest() {
		// Credentials are captured once here, so later changes in SDKCore do not reach this
		// instance's headers.
		credentials = SDKCore.getCredentials();
	}

	@Override
	public Map<String, String> getHeaders() {
		Map<String, String> headers = new HashMap<String, String>();
		headers.put("X-PAYPAL-DEVICE-AUTH-TOKEN", credentials.getToken());
		headers.put("X-PAYPAL-MESSAGE-PROTOCOL", "SOAP11");
		headers.put("SOAPAction", "urn:DeviceAuthenticateUser");
		headers.put("X-PAYPAL-REQUEST-DATA-FORMAT", "XML");
		headers.put("X-PAYPAL-RESPONSE-DATA-FORMAT", "XML");
		headers.put("X-PAYPAL-APPLICATION-ID", SDKCore.getAppId());
		headers.put("X-PAYPAL-REQUEST-SOURCE", "MPA-DEVICE");
		headers.put("X-PAYPAL-DEVICE-IPADDRESS", "127.0.0.1");
		return headers;
	}

	@Override
	public ServiceRequest.HttpMethod getMethod() {
		return ServiceRequest.HttpMethod.POST;
	}

	@Override
	public int getMaxRetries() {
		return 0;
	}

	@Override
	public int getTimeout() {
		return 10000;
	}

	protected StringBuilder appendElement(StringBuilder b, String elementName,
			String value) {
		// The value is inserted as is, with no escaping, and a null value is appended as the text
		// null, so callers must escape user text first.
		b.append("<").append(elementName).append(">").append(value).append("</")
				.append(elementName).append(">");
		return b;
	}

	/**
	 * Retrieves the Device Reference Token from the device persistent store
	 * 
	 * @return the Device Reference Token
	 * @throws IOException
	 */
	public String getDeviceReferenceToken() throws IOException {
		return readStoredValue("DeviceReferenceToken");
	}

	/**
	 * Retrieves the Device Nonce from the device persistent store
	 * 
	 * @return the Device Nonce or 'None' if it does not exist in the persistent
	 *         store
	 * @throws IOException
	 */
	public String getDeviceNonce() throws IOException {
		String dNonce = readStoredValue("DeviceNonce");
		// An empty string means the file was missing or empty; the literal None is then sent
		// instead.
		if (dNonce.length() > 0) {
			return dNonce;
		} else {
			return "None";
		}
	}

	/**
	 * Retrieves the Application Nonce from the device persistent store
	 * 
	 * @return the Application Nonce or 'None' if it doesn't exist in the
	 *         persistent store
	 * @throws IOException
	 */
	public String getAppNonce() throws IOException {
		String aNonce = readStoredValue("AppNonce");
		if (aNonce.length() > 0) {
			return aNonce;
		} else {
			return "None";
		}
	}

	private String readStoredValue(String fName) throws IOException {

		Context ctx = SDKCore.getContext();
		File file;

		file = ctx.getDir(SDKCore.getLibraryDir(), Context.MODE_PRIVATE);

		File token = new File(file, fName);
		// Returns the whole file as text in the platform default charset, matching the way
		// storeValue writes it; a missing file gives an empty string rather than an error.
		if (token.exists()) {
			FileInputStream is = new FileInputStream(token);
			byte[] b = new byte[is.available()];
			is.read(b);
			is.close();
			return new String(b);
		} else {
			return "";
		}
	}
}
