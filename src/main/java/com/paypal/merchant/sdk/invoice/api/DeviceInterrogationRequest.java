/*
 * Collects device and app identity at construction and turns it into the SOAP XML body of the
 * device interrogation call. The constructor reads the stored reference token and nonces through
 * inherited methods, then picks the identifier source (Settings.Secure ANDROID_ID when a telephony
 * ID exists, the Wi-Fi MAC when not) and the app label. These fields are not changed after the
 * constructor. getBody writes them, plus SDKCore values and SecurityDataCollector data, into a
 * pt:DeviceInterrogationRequest element through the inherited appendElement. getHeaders marks the
 * call as SOAP 1.1 with XML both ways.
 */
package com.paypal.merchant.sdk.invoice.api;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.util.HashMap;
import java.util.Map;

import com.paypal.merchant.sdk.core.SDKCore;
import com.paypal.merchant.sdk.currency.SdkLog;
import com.paypal.merchant.sdk.service.ServerRegistry;
import com.securitydata.collector.SecurityDataCollector;

/**
 * Class depicts the first device authentication request.
 *
 */
@SuppressLint("NewApi")
public class DeviceInterrogationRequest extends DeviceAuthRequest {

	
	/**
	 * These are public so callers can read the token and nonces that the body sends. They are
	 * filled from the inherited getters at construction.
	 */
	public String deviceReferenceToken;
	public String deviceNonce;
	public String applicationNonce;

	private static final String PATH = "/GMAdapter/DeviceInterrogationRequest";

	private static final int REQUEST_CODE = 10521;

    /**
     * The defaults describe a CDMA phone. They are what getBody sends for any field the
     * constructor did not reach before an exception.
     */
    private int phoneType;
    private String deviceId = null;
    private String deviceIdType = "MEID";
    private String clientPlatform = "AndroidCDMA";
    private String deviceCategory = "Phone";
    private String packageName = null;
    private String appDisplayName = null;

    @Override
    public String getUrl() {
        return ServerRegistry.getEndpointUrl("DeviceInterrogation");
    }

	/**
	 * Every step shares one try block, save the telephony ID, which a missing permission leaves
	 * null. An exception at any point keeps the values already set and the defaults for the rest,
	 * so the token and nonces are read first.
	 */
	public DeviceInterrogationRequest() {
		try {
			deviceReferenceToken = getDeviceReferenceToken();
			deviceNonce = getDeviceNonce();
			applicationNonce = getAppNonce();
            Context ctx = SDKCore.getContext();
            TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
            phoneType = tm.getPhoneType();
            try {
                deviceId = tm.getDeviceId();
            } catch (SecurityException e) {
                // Without the phone permission there is no telephony ID: the Wi-Fi path below
            }

            if (phoneType == TelephonyManager.PHONE_TYPE_GSM) {
                deviceIdType = "IMEI";
                clientPlatform = "AndroidGSM";
            }
            // A null telephony ID, as when the permission is missing, selects the Wi-Fi path.
            // Otherwise the telephony ID only chooses the branch: the identifier sent is replaced
            // by the ANDROID_ID setting.
            if (deviceId==null) {
                // The device is a tablet...
                WifiManager manager = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
                WifiInfo info = manager.getConnectionInfo();
                deviceId = info.getMacAddress();
                deviceIdType = "MAC";
                clientPlatform = "AndroidGSM";
                deviceCategory = "Tablet";
            } else {
                // The device is a phone...
                deviceId = Settings.Secure
                        .getString(SDKCore.getContext().getContentResolver(),
                                Settings.Secure.ANDROID_ID);
                deviceIdType = "IMEI";
                clientPlatform = "AndroidGSM";
                deviceCategory = "Phone";
            }

            packageName = ctx.getPackageName();
            appDisplayName = packageName;  // Just initialize it, in case the next call threw an exception...
            // Derive a better app display name if possible...
            PackageManager pm = ctx.getPackageManager();
            ApplicationInfo applicationInfo;

            applicationInfo = pm.getPackageInfo(ctx.getPackageName(), 0).applicationInfo;
            String dispStr = applicationInfo.loadLabel(pm).toString();
            // Only a non-empty label replaces the package name that was set as the fallback.
            if (dispStr!=null && dispStr.length()>0) {
                appDisplayName = dispStr;
            }
		} catch (Exception e) {   }
	}

	@Override
	public Map<String, String> getHeaders() {
		// A new map is built on each call, so a caller may change it without affecting later
		// requests.
		Map<String, String> headers = new HashMap<String, String>();
		
		// The CLIENT-AUTH header is added only outside test mode.
		if(!SDKCore.isTestMode()) {
			headers.put("CLIENT-AUTH", "No cert");
		}
		headers.put("X-PAYPAL-MESSAGE-PROTOCOL" ,"SOAP11");
		headers.put("SOAPAction" ,"urn:DeviceInterrogation");
		headers.put("X-PAYPAL-REQUEST-DATA-FORMAT" ,"XML");
		headers.put("X-PAYPAL-RESPONSE-DATA-FORMAT" ,"XML");
		
		return headers;
	}

	@Override
	public String getBody() {
		StringBuilder sb = new StringBuilder();
		sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>")
			.append("<soap:Envelope ")
				.append("xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" ")
				.append("xmlns:pt=\"http://svcs.paypal.com/mobile/adapter/types/pt\" ")
				.append(">")
			.append("<soap:Header/>")
			.append("<soap:Body>")
			.append("<pt:DeviceInterrogationRequest>");

				appendElement(sb, "version", "2.0");
				appendElement(sb, "paypalAppId", SDKCore.getAppId());
				appendElement(sb, "mplVersion", "4.0");
				// An empty token is sent as "None". Any other value, including null, goes to
				// appendElement as it is.
				appendElement(sb, "deviceReferenceToken", "".equals(deviceReferenceToken) ? "None" : deviceReferenceToken);

			// On an emulator outside the live and sandbox servers, a fixed device is reported
			// and it is not flagged as a simulator.
            boolean is_simulator = isEmulator() && !ServerRegistry.isLive() && !ServerRegistry.isSandbox();

            sb.append("<deviceDetails>")
                .append("<deviceId>");
            appendElement(sb, "deviceIdType", is_simulator ? "MEID" : deviceIdType);
            appendElement(sb, "deviceIdentifier", is_simulator ? "A0000022988028" : deviceId);
            sb.append("</deviceId>");
            appendElement(sb, "deviceName", is_simulator ? "cdma_shadow" : Build.DEVICE);
			appendElement(sb, "deviceModel", is_simulator ? "DROIDX" : Build.MODEL);
            appendElement(sb, "systemName", "Android");
			// Build.VERSION.SDK is the API level as a string.
			appendElement(sb, "systemVersion", Build.VERSION.SDK);
			appendElement(sb, "deviceCategory", deviceCategory);
			// Example traces: an emulator talking to the live server gets is_simulator false, so
			// the real device values go out with deviceSimulator "true". The same emulator talking
			// to another server sends the fixed values with "false". A real device sends "false"
			// in both cases.
			appendElement(sb, "deviceSimulator", is_simulator ? "false" : getSimulatorFlag());
			sb.append("</deviceDetails>");
			
			sb.append("<embeddingApplicationDetails>");
			appendElement(sb, "deviceAppId", packageName);
			appendElement(sb, "deviceAppName", appDisplayName);
			appendElement(sb, "deviceAppDisplayName", appDisplayName);
			appendElement(sb, "clientPlatform", clientPlatform);
			appendElement(sb, "deviceAppVersion", SDKCore.getVersionName());
			sb.append("</embeddingApplicationDetails>");
			
			sb.append("<securityDetails>");
			appendElement(sb, "applicationNonce", applicationNonce);
			appendElement(sb, "deviceNonce", deviceNonce);
            sb.append("<auxiliaryData>");
                sb.append("<nvPair>");
                appendElement(sb, "name", "app_guid");
                // The first two pairs are always sent. The installation ID comes from SDKCore and
                // the library version from SecurityDataCollector.
                appendElement(sb, "value", SDKCore.getInstallationId());
                sb.append("</nvPair>");
                sb.append("<nvPair>");
                appendElement(sb, "name", "library_version");
                appendElement(sb, "value", SecurityDataCollector.getInstance().getLibraryVersion());
                sb.append("</nvPair>");
                // The additional_data pair is added only when the collector returns non-null data.
                // Its text is wrapped in a CDATA section before it is passed to appendElement.
                if (SecurityDataCollector.getInstance().getAdditionalData()!=null) {
                    sb.append("<nvPair>");
                    appendElement(sb, "name", "additional_data");
                    appendElement(sb, "value", "<![CDATA["+ SecurityDataCollector.getInstance().getAdditionalData().toString() + "]]>");
                    sb.append("</nvPair>");
                }
            sb.append("</auxiliaryData>");
			sb.append("</securityDetails>");
			
			sb.append("</pt:DeviceInterrogationRequest>")
			.append("</soap:Body>")
			.append("</soap:Envelope>");
        // The body carries nonces and the device reference token, so only its size is logged
        SdkLog.debug("PayPal", "The XML: " + sb.length() + " chars");
		return sb.toString() ;
	}

    /**
     * Returns the result of isEmulator as the string that the deviceSimulator element expects.
     */
    private String getSimulatorFlag() {
        if( isEmulator() ) {
            return "true";
        } else
            return "false";
    }

    /**
     * Compares the final deviceId with the fixed zero string. That ID is the MAC on the Wi-Fi path
     * and ANDROID_ID otherwise, so a null ID gives false.
     */
    private boolean isEmulator() {
        return "000000000000000".equals(deviceId);
    }

}
