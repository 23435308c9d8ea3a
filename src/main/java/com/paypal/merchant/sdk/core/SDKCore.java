/*
 * Holds the SDK's process-wide state in static fields and wires its services together. initialize
 * or setupSdk must run first: setupSdk stores the Context that the preference reads, installation
 * id and version lookup all need, configures the server registry, registers the device and creates
 * the service and merchant manager singletons. getMerchant and getMerchantCurrency dereference
 * merchantManager, so they throw NullPointerException if called before setup. The installation id
 * and force-upgrade flag persist in the shared-preferences file named by getPrefsName, while
 * stage, credentials, location and config stages live only in memory.
 */
package com.paypal.merchant.sdk.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.device.registry.DeviceRegistry;
import com.paypal.merchant.sdk.MerchantManager;
import com.paypal.merchant.sdk.impl.data.CountryCode;
import com.paypal.merchant.sdk.currency.SdkLog;
import com.paypal.merchant.sdk.service.ServerRegistry;
import com.paypal.merchant.sdk.service.ServiceExecutor;
import com.paypal.merchant.sdk.service.ServiceInterface;
import com.paypal.merchant.sdk.service.VolleyServiceImpl;
import com.paypal.merchant.sdk.domain.Merchant;
import com.paypal.merchant.sdk.domain.credentials.Credentials;

import java.util.ArrayList;
import java.util.Currency;
import java.util.Properties;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SDKCore
{
    private static final String debugKey = "isDebug";
    private static final String installationGuidKey = "InstallationGUID";
    /**
     * Returns false for every feature, whatever is passed.
     */
    public static boolean isFeatureSupported(SdkFeature feature) {
        return false;
    }
    private static final String logPropertiesPath = "raw/log.properties";

    private static Context context;

    private static String appId;
    private static boolean debug;
    private static ServiceInterface serviceExecutor;
    private static ServiceInterface volleyService;
    private static String versionName;

    /**
     * Created at class load and never reassigned, so getAmountFormatter always returns this one
     * instance.
     */
    private static AmountFormatter formatter = new DefaultAmountFormatter();
    private static Credentials credentials;
    private static MerchantManager merchantManager;
    private static  String stage;

    // stores the available deployment stages
    private static ArrayList <String> configStages = new ArrayList<String>();

    /**
     * Each setupSdk call resets both coordinates to 0.0 until setLocation supplies other values.
     */
    private static double latitude;
    private static double longitude;

    private SDKCore()
    {
    }

    public enum SdkFeature {
        HereApiSignatureOnTakePayment;

        public static SdkFeature parse(String featureName)
        {
            // Throws IllegalArgumentException for a name that matches no constant exactly, case
            // included, and NullPointerException for null.
            return Enum.valueOf(SdkFeature.class, featureName);
        }
        public static SdkFeature[] all()
        {
            // Returns a copy, so a caller cannot alter the array that another caller receives.
            return values().clone();
        }
    }
    /**
     * Sets the app id and sets up the SDK.
     */
    public static void initialize(Context context, String appId, String environment) {
        // The app id is stored before setup runs, so it is already in place once the services are
        // created.
        SDKCore.setAppId(appId);
        setupSdk(context, environment);
    }

    /**
     * Sets up the SDK for the given context and environment
     *
     * @param context
     * @param environment
     */
    public static void setupSdk(Context context, String environment) {
        // Stored first because the preference, installation id and package lookups below all read
        // this static context.
        SDKCore.context = context;
        setLocation(0.0, 0.0);
        SdkLog.init(context);

        ServerRegistry.init();
        ServerRegistry.setEnvironment(environment);

        // The installation id must exist before the device registration below, so that a first
        // launch registers the generated id instead of null.
        loadDebugFlag();
        ensureInstallationId();
        loadVersionName();

        DeviceRegistry.getInstance().register(SDKCore.context, getInstallationId());
        serviceExecutor = ServiceExecutor.getInstance();
        serviceExecutor.initialize(context);

        volleyService = VolleyServiceImpl.getInstance();
        volleyService.initialize(context);

        // Assigned last; until this line runs, getMerchant and getMerchantCurrency fail on a null
        // manager.
        merchantManager = MerchantManagerImpl.getInstance();
    }

    /**
     * Set the appId and the environment
     *
     * @param appId - the appId to be set
     * @param environmentName - the name of a configured server environment
     */
    public static void setAppIdAndEnvironment(String appId, String environmentName) {
    SDKCore.setAppId(appId);
    ServerRegistry.setEnvironment(environmentName);
    // Reads the installation id through the stored context, so setupSdk must already have run; the
    // device is then registered again with that same id.
    DeviceRegistry.getInstance().register(context, getInstallationId());
    }

    /**
     * Set the environment the SDK talks to
     *
     * @param environmentName - the name of a configured server environment
     */
    public static void setEnvironmentName(String environmentName) {
        ServerRegistry.setEnvironment(environmentName);
    }

    /**
     * @return configured merchant
     */
    public static Merchant getMerchant()
    {
        return merchantManager.getActiveMerchant();
    }

    /**
     * @return current context
     */
    public static Context getContext()
    {
        return context;
    }

    /**
     * @return the environment name
     */
    public static String getEnvironmentName()
    {
        return ServerRegistry.getEnvironmentName();
    }

    /**
     * @return true unless {@link ServerRegistry#isLive()}
     */
    public static boolean isTestMode()
    {
        return !ServerRegistry.isLive();
    }

    /**
     * @return the version name
     */
    public static String getVersionName()
    {
        return versionName;
    }

    public String getMajorMinorVersion()
    {
        // Splits on literal dots. For example, "2.3.1" gives [2, 3, 1] and returns "2.3", and "5"
        // returns "5". A string of only dots, such as "...", splits to an empty array and returns
        // null. If loadVersionName failed, versionName is null and split throws
        // NullPointerException.
        String[] releaseNum = versionName.split("[\\.]");
        if (releaseNum.length >= 2)
        {
            return releaseNum[0] + "." + releaseNum[1];
        }
        else if (releaseNum.length == 1)
        {
            return releaseNum[0];
        }
        else
        {
            return null;
        }
    }

    /**
     * get the version name of the application package.
     */
    private static void loadVersionName()
    {
        PackageManager packManager = context.getPackageManager();
        try
        {
            PackageInfo packageInfo =
                    packManager
                            .getPackageInfo(context.getPackageName(), 0);
            // Any exception, including a missing package, is printed and leaves versionName as it
            // was, which is null on the first setup.
            versionName = packageInfo.versionName;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * @return the application app Id currently being used
     */
    public static String getAppId()
    {
        return appId;
    }

    public static void setAppId(String appId)
    {
        SDKCore.appId = appId;
    }

    /**
     * @return the library directory name
     */
    public static String getLibraryDir()
    {
        return "lib";
    }

    /**
     * @return shared preferences filename used by application
     */
    public static String getPrefsName()
    {
        // readPref and writePref open the preferences file through this value, so changing it
        // abandons the values stored under the old name.
        return "libPrefs";
    }

    public static AmountFormatter getAmountFormatter()
    {
        return formatter;
    }

    public static CountryCode getCurrentRegion()
    {
        return formatter.getDefaultRegion();
    }

    public static Currency getMerchantCurrency()
    {
        Currency merchantCurrency = null;
        Merchant merchant = merchantManager.getActiveMerchant();
        if(merchant != null && merchant.getMerchantCurrency() != null)
        {
            merchantCurrency = merchant.getMerchantCurrency();
        }
        else
        {
            // Falls back to the currency the formatter reports for the default region when there
            // is no active merchant or the merchant has no currency.
            merchantCurrency = formatter.getCurrency(getCurrentRegion());
        }
        return merchantCurrency;
    }

    /**
     * Makes sure there's a valid installation id.
     */
    private static void ensureInstallationId()
    {
        String installationId = getInstallationId();
        // Generates an id only when none is stored, so the same random UUID persists across
        // launches until the preferences are cleared.
        if (installationId == null)
        {
            installationId = UUID.randomUUID().toString();
            writePref(context, installationGuidKey, installationId);
        }
    }

    /**
     * @return the Application Installation ID
     */
    public static String getInstallationId()
    {
        return readPref(context, installationGuidKey, null);
    }

    public static void setForceUpgrade(boolean forceUpgrade)
    {
        // Stored as the text "true" or "false" in the SDK preferences file.
        writePref(context, "ForceUpgradeOnNextMEPDI", new Boolean(forceUpgrade).toString());
    }

    public static boolean isForceUpgrade()
    {
        // Boolean(String) is true only for "true", ignoring case, so a missing entry (null) reads
        // as false.
        return new Boolean(readPref(context, "ForceUpgradeOnNextMEPDI", null));
    }

    /**
     * @return debug flag value
     */
    public static boolean isDebug()
    {
        return debug;
    }

    /**
     * get the debug flag from properties file
     */
    private static void loadDebugFlag()
    {
        Properties property = new Properties();
        try
        {
            // If the resource is absent, the stream is null and load throws; the exception is
            // logged and the properties stay empty.
            property.load(SDKCore.class.getClassLoader().getResourceAsStream(logPropertiesPath));
        }
        catch (Exception e)
        {
            SdkLog.error("SDKCore.setupDebugFromProperty.error", e.getMessage());
        }
        SdkLog.debug("SDKCore.setupDebugFromProperty", property.toString());
        // A missing key gives Boolean.valueOf(null), which is false, so debug is on only when the
        // file sets isDebug to true.
        debug = Boolean.valueOf(property.getProperty(debugKey));
    }

    private static String readPref(Context context, String key, String defValue)
    {
        SharedPreferences mySharedPrefs =
                context.getSharedPreferences(SDKCore.getPrefsName(), Context.MODE_PRIVATE);
        // Both preference helpers use the private file named by getPrefsName and need a non-null
        // context.
        return mySharedPrefs.getString(key, defValue);
    }

    private static void writePref(Context context, String key, String data)
    {
        SharedPreferences.Editor mySharedPrefsEditor =
                context.getSharedPreferences(SDKCore.getPrefsName(), Context.MODE_PRIVATE).edit();

        mySharedPrefsEditor.putString(key, data);
        // commit writes synchronously before returning.
        mySharedPrefsEditor.commit();

    }
    /**
     * Adds further server configuration
     *
     * @param serverList - the value passed to the server registry
     */
    public static void loadServers(String serverList){
        // Loads the server list from the value, whereas setEnvironmentName only sets the environment.
        ServerRegistry.loadServers(serverList);
    }

    public static Credentials getCredentials()
    {
        return credentials;
    }

    public static void setCredentials(Credentials credentials)
    {
        SDKCore.credentials = credentials;
    }

    /**
     * parses the config stages from the config string
     * @param responseConfig
     */
    public static void parseConfigStages(String responseConfig) {
        try {
            JSONObject configObject = new JSONObject(responseConfig);
            // getJSONArray throws JSONException when config_stages is absent or is not an array;
            // the catch below then handles it and nothing is added.
            JSONArray arrayConfig = configObject.getJSONArray("config_stages");
            if (arrayConfig != null) {
                for (int i = 0; i < arrayConfig.length(); i++) {
                    JSONObject serverObject = (JSONObject) arrayConfig.get(i);
                    String name = serverObject.getString("name");
                    // Names are appended to the existing list without clearing it, so repeated
                    // calls accumulate duplicates. An error partway through keeps the names added
                    // before it.
                    configStages.add(name);

                }
            }
        } catch (JSONException e) {
            SdkLog.debug("PayPal", "Unable to parse server list: " + e.toString());
        }
    }

    public static ArrayList <String> getConfigStages() {
            // Returns the stored list itself, so any change a caller makes alters the SDK's state.
            return configStages;
    }

    public static void setStage(String stageToUse){
        stage = stageToUse;
    }

    public static String getStage(){
        if(null == stage) {
            // A null stage, whether never set or reset with setStage(null), becomes "dev-stage-3"
            // on the next read and stays set.
            stage = "dev-stage-3";
        }
        return stage;
    }
    public static void setLocation(double latitude, double longitude)
    {
        SDKCore.latitude = latitude;
        SDKCore.longitude = longitude;
    }

    public static double getLatitude()
    {
        return latitude;
    }

    public static double getLongitude()
    {
        return longitude;
    }
}
