package com.paypal.merchant.sdk;

import android.content.Context;

import com.paypal.merchant.sdk.core.CardReaderManagerImpl;
import com.paypal.merchant.sdk.core.MerchantManagerImpl;
import com.paypal.merchant.sdk.core.SDKCore;
import com.paypal.merchant.sdk.core.TransactionManagerImpl;
import com.paypal.merchant.sdk.impl.data.AuthRequest;
import com.paypal.merchant.sdk.impl.data.LimitsConfig;
import com.paypal.merchant.sdk.service.CheckInManager;
import com.paypal.merchant.sdk.service.MerchantLocationApi;
import com.paypal.merchant.sdk.service.ResultCallback;
import com.paypal.merchant.sdk.service.ServerRegistry;
import com.paypal.merchant.sdk.currency.SdkLog;
import com.paypal.merchant.sdk.domain.DefaultResponseHandler;
import com.paypal.merchant.sdk.domain.Merchant;
import com.paypal.merchant.sdk.domain.PPError;
import com.paypal.merchant.sdk.domain.credentials.Credentials;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * SDK user initializes the SDK to get it ready to use, and then requests the managers
 * for different purposes: CardReaderManager, TransactionManager, MerchantManager...
 * Generally the code below will be placed within the onCreate method of your application
 * eg.
 * public class MyApplication extends Application {
 * <p/>
 * public void onCreate() {
 * // configure the environment with the context and the client identifier
 * PayPalHereSDK.init(this, "CLIENT_IDENTIFIER");
 * <p/>
 * // get the card reader manager
 * CardReaderManager cardReaderManager = PayPalHereSDK.getCardReaderManager();
 * cardReaderManager.registerCardReaderListener( ....
 * <p/>
 * // get the transaction manager
 * TransactionManager transactionManager = PayPalHereSDK.getTransactionManager();
 * transactionManager.registerListener( ....
 * <p/>
 * // get the merchant manager
 * MerchantManager merchantManager = PayPalHereSDK.getMerchantManager();
 * merchantManager.registerMerchantListener( ....
 * }
 * }
 */

public final class PayPalHereSDK {

    /**
     * Private so the class is used only through its static methods; all of its state is static.
     */
    private PayPalHereSDK() {
    }

    /**
     * String constant for 'Sandbox'
     */
    public static String Sandbox = "Sandbox";

    /**
     * String constant for 'Live'
     */
    public static String Live = "Live";

    /**
     * Registered AuthenticationListeners.  All callbacks that execute on an authentication failure
     * will be called in the order in which they were added.
     */
    private static List<AuthenticationListener> sAuthenticationListeners = new ArrayList<AuthenticationListener>();

    /**
     * CardReaderManager object passed back to the user upon initialization of the SDK.
     */
    private static CardReaderManager cardReaderManager;

    /**
     * TransactionManager object passed back to the user upon successful initialization of the
     * SDK. This is a reference to the singleton instance present in the SDK that user should
     * persist in purposes of interacting with the transaction section of the SDK.
     */
    private static TransactionManager transactionManager;

    /**
     * MerchantManager object passed back to the user upon successful initialization of the
     * SDK. This is a reference to the singleton instance present in the SDK that user should
     * persist in purposes of interacting with the merchant section of the SDK.
     */
    private static MerchantManager merchantManager;

    /**
     * Flag storing whether an SDK init has been invoked.  It is set to true on
     * the first call to init() and only logged on following calls
     */
    protected static boolean sIsSDKInitialized = false;

    /**
     * Initializes the SDK so it is ready for later transactions.
     * This should be called at the onCreate() method of your application.
     *
     * @param context   should be the application context from your app.
     * @param clientIdentifier of your app
     */
    public static void init(final Context context, final String clientIdentifier) {
        // A second init only logs. The context and client identifier passed then are ignored and
        // the managers from the first call stay in place.
        if (sIsSDKInitialized) {
            SdkLog.debug("PPHSDK", "We're already initialized.  We should never init twice!");
        } else {
            // Set first, so every later init call takes the logging branch.
            sIsSDKInitialized = true;
            // Core setup runs before the managers are fetched. The three manager fields are filled
            // only here, so they stay null until init has run.
            // The identifier is the app id that every request sends; as an environment it names no
            // server, so the server in use stays.
            SDKCore.initialize(context, clientIdentifier, clientIdentifier);

            // manager instances returned by SDK
            cardReaderManager = CardReaderManagerImpl.getInstance();
            transactionManager = TransactionManagerImpl.getInstance();
            merchantManager = MerchantManagerImpl.getInstance();
        }
    }

    /**
     *
     * == WARNING == MUST BE CALLED AFTER THE SDK IS INITIALIZED
     *
     * @param credentials a concrete credential object that meets the Credentials interface.
     * @param responseHandler receives the active merchant for OAuth credentials, or the error.
     */
    public static void setCredentials(final Credentials credentials, final DefaultResponseHandler<Merchant, PPError<MerchantManager.MerchantErrors>> responseHandler) {
        // The three manager fields are set together only by init, so this check stands for "init
        // has run". Otherwise the call throws to the caller instead of reporting through
        // responseHandler.
        if (transactionManager != null && merchantManager != null && cardReaderManager != null) {
            // Taken from the singleton rather than the merchantManager field; init fills that
            // field from the same getInstance call.
            final MerchantManagerImpl merchantManagerImpl = (MerchantManagerImpl) MerchantManagerImpl.getInstance();
            SDKCore.setCredentials(credentials);

            if(null == credentials){
                throw new RuntimeException("can't invoke setCredentials with a null object!");
            }

            final MerchantLocationApi locationApi = CheckInManager.getInstance();

            // Only OAuth credentials start the merchant lookup. For any other auth method,
            // responseHandler is never called.
            if(Credentials.AuthMethod.OAUTH == credentials.getAuthMethod()){
                // Two requests in sequence: merchant info first, and the user info request is
                // issued only from inside its success branch. The merchant is therefore built only
                // after both replies have returned.
                locationApi.getMerchantInfo(new ResultCallback<LimitsConfig>() {
                    @Override
                    public void onResult(final LimitsConfig limitsConfig) {
                        // success...
                        if (isSuccess() && limitsConfig != null){
                            // limitsConfig is captured from the outer callback and used to create
                            // the merchant once the user info reply arrives.
                            locationApi.getUserInfo(new ResultCallback<AuthRequest>() {
                                @Override
                                public void onResult(AuthRequest userInfo) {
                                    // A null userInfo means the user info request failed;
                                    // its first error reaches responseHandler.
                                    if(null != userInfo){
                                        final Merchant merchant = merchantManagerImpl.createMerchant(limitsConfig);
                                        // Made active before onSuccess is called, so the handler
                                        // receives a merchant that is already set as active.
                                        merchantManagerImpl.setActiveMerchant(merchant, true);
                                        merchant.setEmail(userInfo.getEmail());
                                        responseHandler.onSuccess(merchant);
                                    } else {
                                        responseHandler.onError(new PPError<MerchantManager.MerchantErrors>(MerchantManager.MerchantErrors.Unknown, getErrors().get(0).getMessage()));
                                    }
                                } // end success
                            }); // locationApi.getUserInfo
                        } // end if success
                        else {
                            // error; a success that carried no limits has no error of its own
                            final String message = getErrors().isEmpty() ? null : getErrors().get(0).getMessage();
                            // Only the first error's message is passed on, under the Unknown code.
                            responseHandler.onError(new PPError<MerchantManager.MerchantErrors>(MerchantManager.MerchantErrors.Unknown, message));
                        }
                    }
                }); // locationApi.getMerchantInfo
            }
        } else {
            // Thrown when init has not run.
            throw new RuntimeException("The SDK must be initialized before this API can be invoked");
        }
    }

    /**
     * Register a listener for authentication failure events.<p>
     *
     * More than one listener may be registered with the SDK, all listeners will be notified in the order in which they were added.
     *
     * @param listener implementation of the authentication listener interface.
     */
    public static void registerAuthenticationListener(final AuthenticationListener listener) {
        // Duplicates are not filtered, so a listener added twice is notified twice on each
        // failure.
        sAuthenticationListeners.add(listener);
    }

    /**
     * Unregister a listener for authentication failure events.
     *
     * @param listener implementation of the authentication listener interface
     */
    public static void unregisterAuthenticationListener(final AuthenticationListener listener) {
        // remove drops only the first occurrence, so a listener registered twice needs two calls.
        // An unknown listener is ignored.
        if(sAuthenticationListeners.contains(listener)){
            sAuthenticationListeners.remove(listener);
        }
    }

    /**
     * Fires all registered authentication listeners on the calling thread.
     */
    public static void notifyAuthenticationListeners(){
        // Iterates the live list. A listener must not register or unregister from inside
        // onInvalidToken, or the loop throws ConcurrentModificationException.
        for(AuthenticationListener al : sAuthenticationListeners){
            al.onInvalidToken();
        }
    }

    /**
     * Retrieve the manager wrapping the card reader interface of the SDK.
     *
     * @return a manager API wrapping card reader operations.
     */
    public static CardReaderManager getCardReaderManager() {
        // Null until init has run.
        return cardReaderManager;
    }

    /**
     * Retrieve the manager wrapping the transaction interface of the SDK.
     *
     * @return a manager API wrapping transaction operations.
     */
    public static TransactionManager getTransactionManager() {
        // Null until init has run.
        return transactionManager;
    }

    /**
     * Retrieve the manager wrapping the Merchant methods of the SDK.
     *
     * @return a manager API wrapping merchant operations.
     */
    public static MerchantManager getMerchantManager() {
        // Null until init has run.
        return merchantManager;
    }

    /**
     * Provides an array of Strings that provide the names of the server environments the SDK can be configured to use.
     *
     * @return array of strings corresponding to server environment names
     */
    public static String[] getAvailableServers() {
        return ServerRegistry.getServerNames();
    }

    /**
     * Retrieve the complete mapping of Key/Value pairs that describe the names of the configured server environments
     * and their urls.
     *
     * @return Map containing a mapping of server environment names to URLs
     */
    public static HashMap<String, String> getAllConfiguredServersMap() {
        return ServerRegistry.getServers();
    }

    /**
     * Allow user to set the server the SDK talks to.
     *
     * @param serverName
     */
    public static void setServerName(final String serverName) {
        SDKCore.setEnvironmentName(serverName);
    }

    // returns the server currently configured in the SDK
    public static String getCurrentServer() {
        return SDKCore.getEnvironmentName();
    }

    /**
     * Adds further server configuration at run time.
     *
     * @param serverList
     */
    public static void setOptionalServerList(final String serverList) {
        SDKCore.loadServers(serverList);
    }

    /////////////////////////////////////////////////////////////////////////
    // domain boundary crossing methods
    /////////////////////////////////////////////////////////////////////////

    /**
     * Internal method to determine whether the merchant using this SDK is setup and configured for being able to
     * process transactions.
     *
     * @return whether the merchant manager reports a known location
     */
    private boolean isTransactionPermitted() {
        boolean isPermitted = false;

        if (transactionManager != null && merchantManager != null && cardReaderManager != null) {
            isPermitted = ((MerchantManagerImpl) merchantManager).isLocationFound();
        } else {
            throw new RuntimeException("The SDK must be initialized before this API can be invoked");
        }

        return isPermitted;
    }
}
