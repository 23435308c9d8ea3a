/*
 * Builds the SOAP login request that authenticates a user by email or by phone. getBody first
 * loads the stored device reference token and nonces. prepareAppId then checks the token and
 * encodes the app id, and only after that is the envelope written, so every field it uses is ready
 * when appended. DeviceAuthenticateUserResponse stores new nonces under the file names this class
 * reads back on a later call.
 */
package com.paypal.merchant.sdk.invoice.api;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import com.paypal.merchant.sdk.core.SDKCore;
import com.paypal.merchant.sdk.exception.ErrorFormatException;
import com.paypal.merchant.sdk.exception.MissingValueException;
import com.paypal.merchant.sdk.service.ServerRegistry;
import com.securitydata.collector.SecurityDataCollector;

/**
 * The request for Authentication.
 * 
 */
public class DeviceAuthenticateUserRequest extends DeviceAuthRequest {

	public String deviceReferenceToken;
	public String deviceNonce;
	public String appNonce;
	private String email;
	private String password;
	private boolean useEmail;
	private String pendingValue;
	private String paypalAppId;

	public DeviceAuthenticateUserRequest(String email, String password,
			boolean useEmail) {
		this.email = email;
		this.password = password;
		this.useEmail = useEmail;
	}

	@Override
	public String getUrl() {
		return ServerRegistry.getEndpointUrl("DeviceAuthenticateUser");
	}

	@Override
	public Map<String, String> getHeaders() {
		// Unlike DeviceAuthRequest.getHeaders, this set omits X-PAYPAL-DEVICE-AUTH-TOKEN and so
		// does not use the stored credentials.
		Map<String, String> headers = new HashMap<String, String>();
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
	public String getBody() {

		try {
			// If a read throws, the remaining fields keep their earlier values, which are null on
			// a new instance.
			deviceReferenceToken = getDeviceReferenceToken();
			deviceNonce = getDeviceNonce();
			appNonce = getAppNonce();
		} catch (IOException e1) {
		}

		// Must run after the reads above, since it checks deviceReferenceToken; a missing token
		// file yields an empty string and so a MissingValueException.
		prepareAppId();

		StringBuilder b = new StringBuilder();
		b.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>")
				.append("<soap:Envelope ")
				.append("xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" ")
				.append("xmlns:pt=\"http://svcs.paypal.com/mobile/adapter/types/pt\"")
				.append(">").append("<soap:Header/>").append("<soap:Body>")
				.append("<pt:DeviceAuthenticateUserRequest>");
		appendElement(b, "version", "2.0");
		appendElement(b, "paypalAppId", paypalAppId);
		appendElement(b, "mplVersion", "4.0");

		if (useEmail) {
			appendElement(b, "authorizationType", "Email");
			// Only email and password are escaped; every other value in this body is appended as
			// is.
			appendElement(b, "email", escapeXml(email));
			appendElement(b, "password", escapeXml(password));
		} else {
			appendElement(b, "authorizationType", "Phone");
			b.append("<phone>");
			appendElement(b, "countryCode", "1");
			appendElement(b, "phoneNumber", "4080000000");
			b.append("</phone>");
			appendElement(b, "password", escapeXml(password));
		}

		appendElement(b, "bypassEncryption", "true");

		appendElement(b, "authorizeDevice", "true");

		appendElement(b, "deviceReferenceToken", deviceReferenceToken);

		b.append("<securityDetails>");

		// if this isn't the first login with the C2C token we'll send back the
		// application nonce from our last requests' response
		appendElement(b, "applicationNonce", appNonce);

		// If we already have a device nonce, send it to the service
		appendElement(b, "deviceNonce", deviceNonce);

		b.append("<auxiliaryData>");

		b.append("<nvPair>");
		appendElement(b, "name", "app_guid");
		appendElement(b, "value", SDKCore.getInstallationId());
		b.append("</nvPair>");

		b.append("<nvPair>");
		appendElement(b, "name", "library_version");
		appendElement(b, "value", SecurityDataCollector.getInstance().getLibraryVersion());
		b.append("</nvPair>");

		b.append("<nvPair>");
		appendElement(b, "name", "additional_data");
		// Wrapping the value in CDATA keeps the collected data from being parsed as markup; the
		// closing ]]> is split across two literals in the source but is one marker in the output.
		appendElement(b, "value",
				"<![CDATA[" + SecurityDataCollector.getInstance().getAdditionalData().toString() + "]" + "]>");
		b.append("</nvPair>");

		b.append("</auxiliaryData>");
		b.append("</securityDetails>");

		b.append("</pt:DeviceAuthenticateUserRequest>");
		b.append("</soap:Body>");
		b.append("</soap:Envelope>");
		return b.toString();
	}

	/**
	 * Escapes XML special characters so user input cannot alter the request
	 * document.
	 */
	private static String escapeXml(String value) {
		if (value == null) {
			return null;
		}
		// Ampersand is replaced first so that the entities produced by the later replacements are
		// not escaped again; for example a<b&c becomes a&lt;b&amp;c.
		return value.replace("&", "&amp;").replace("<", "&lt;")
				.replace(">", "&gt;").replace("\"", "&quot;")
				.replace("'", "&apos;");
	}

	protected void prepareAppId() throws MissingValueException,
			ErrorFormatException {

		// A null token here throws NullPointerException rather than MissingValueException.
		if (deviceReferenceToken.length() == 0) {
			throw new MissingValueException("No DRT");
		}

		try {
			// URL-encodes the app id as UTF-8; for example a space becomes + and a slash becomes
			// %2F.
			paypalAppId = URLEncoder.encode(SDKCore.getAppId(), "utf-8");
		}

		catch (UnsupportedEncodingException e) {
			throw new ErrorFormatException("Problem encoding app id",
					"UnsupportedEncodingException");
		}

	}
}
