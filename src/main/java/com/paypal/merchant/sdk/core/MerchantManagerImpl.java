/*
 * Keeps one shared merchant manager that holds the active merchant and checks it in at a
 * server-side location. A check-in runs in two steps. checkinMerchant saves the caller's handler
 * and location id, asks the platform for a single location fix and arms a five-minute timer.
 * onLocationChanged then cancels the timer and sends the fix to the check-in service through
 * checkInAt; if the timer fires first, onTimeout posts LocationUnknown to the saved handler on the
 * main thread. A successful check-in is written to shared preferences. isCheckedIn falls back to
 * that saved record, and checkout, the client list and the logo calls are gated on it. Service
 * failures are turned into MerchantErrors by mapErrorCode.
 */
package com.paypal.merchant.sdk.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;

import com.paypal.merchant.sdk.MerchantListener;
import com.paypal.merchant.sdk.MerchantManager;
import com.paypal.merchant.sdk.impl.data.AddressImpl;
import com.paypal.merchant.sdk.impl.data.LimitsConfig;
import com.paypal.merchant.sdk.impl.data.MerchantImpl;
import com.paypal.merchant.sdk.exception.ServiceException;
import com.paypal.merchant.sdk.service.CheckInManager;
import com.paypal.merchant.sdk.service.MerchantLocationApi;
import com.paypal.merchant.sdk.service.ResponseCallback;
import com.paypal.merchant.sdk.service.ResultCallback;
import com.paypal.merchant.sdk.service.ServiceExecutor;
import com.paypal.merchant.sdk.service.ServiceInterface;
import com.paypal.merchant.sdk.invoice.api.InitializeRequest;
import com.paypal.merchant.sdk.invoice.api.InitializeResponse;
import com.paypal.merchant.sdk.currency.SdkLog;
import com.paypal.merchant.sdk.currency.StringUtils;
import com.paypal.merchant.sdk.domain.Address;
import com.paypal.merchant.sdk.domain.CheckedInClient;
import com.paypal.merchant.sdk.domain.CheckedInMerchantLocation;
import com.paypal.merchant.sdk.domain.DefaultResponseHandler;
import com.paypal.merchant.sdk.domain.Merchant;
import com.paypal.merchant.sdk.domain.MerchantLogo;
import com.paypal.merchant.sdk.domain.PPError;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Currency;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Registers itself as the LocationListener for every provider it asks, so each fix from any
 * provider arrives in onLocationChanged on this one object.
 */
public class MerchantManagerImpl implements LocationListener, MerchantManager {
    private static final String LOG_TAG      = "PPHSDK.MerchantManagerImpl";
    private static final String PREFS_NAME   = "MerchantPrefs";
    private static final String KEY_LOCATION_ID   = "locationId";
    private static final String KEY_CREATE_DATE   = "createDate";
    private static final String KEY_UPDATE_DATE   = "updateDate";
    private static final String KEY_LATITUDE      = "latitude";
    private static final String KEY_LONGITUDE     = "longitude";
    private static final String KEY_STATUS        = "status";

    /**
     * Five minutes: 5 * 60 * 1000 = 300000 ms after construction, or after a check-in request,
     * before a missing fix is reported as LocationUnknown.
     */
    private static final  long LOCATION_TIMEOUT_MS = 5 * 60 * 1000;

    /**
     * True once a fix has arrived; onTimeout sets it back to false.
     */
    private boolean locationFound = false;
    /**
     * The running timeout timer, or null after a fix has cancelled it; a new Timer is created each
     * time the timeout is armed.
     */
    private Timer timeoutTimer;
    /**
     * Handler of the check-in that is waiting for a fix. onLocationChanged or onTimeout uses it
     * once and then clears it, so each check-in gets at most one answer from this path.
     */
    private DefaultResponseHandler<Merchant, PPError<MerchantErrors>> pendingHandler;
    /**
     * Location id that goes with pendingHandler and is passed to checkInAt when the fix arrives.
     */
    private String pendingLocationId;
    /**
     * Built eagerly when the class loads. The constructor and the mainHandler initializer read
     * SDKCore.getContext(), so the SDK context must be set before this class is first used.
     */
    private static MerchantManager instance = new MerchantManagerImpl();

    /**
     * Reassigned from the context on every load, save and clear, so its earlier value is never
     * relied on.
     */
    private static SharedPreferences sharedPreferences;

    //Currently, one Active Merchant
    private Merchant activeMerchant = null;

    /**
     * Bound to the main looper; errors from the timer thread are posted through it so handlers run
     * on the main thread.
     */
    private final Handler mainHandler = new Handler(SDKCore.getContext().getMainLooper());

    private LocationManager locationManager;
    private MerchantListener merchantListener;

    /**
     * Only when this is true does a fix trigger a call to checkInAt; the constructor starts it as
     * false, so the fix it asks for only updates SDKCore's location.
     */
    private boolean checkingIn;

    private ServiceInterface merchantApi;

    private MerchantLocationApi locationApi;

    /**
     * Requests a fix right away and arms the timeout. checkinMerchant arms it afresh, so each
     * check-in that gets no fix in time is answered with LocationUnknown.
     */
    private MerchantManagerImpl(){
        merchantApi = ServiceExecutor.getInstance();
        locationApi = CheckInManager.getInstance();

        // The field has no initializer, so this check always passes here and the system location
        // service is fetched.
        if(null == locationManager){
            locationManager = (LocationManager) SDKCore.getContext().getSystemService(Context.LOCATION_SERVICE);
        }

        requestLocationUpdates();

        startTimeout();

        checkingIn = false;
    }


    public static MerchantManager getInstance(){
        return instance;
    }

    /**
     * Asks the passive and GPS providers every time and the network provider only when it is
     * enabled. Each request is for a single fix and reports to this listener. The null looper
     * makes the callbacks run on the calling thread's looper.
     */
    private void requestLocationUpdates() {
        locationManager.requestSingleUpdate(LocationManager.PASSIVE_PROVIDER,
                this, null);

        // Register the listener with the Location Manager to receive location updates
        locationManager.requestSingleUpdate(LocationManager.GPS_PROVIDER, this, null);

        if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {

            locationManager.requestSingleUpdate(LocationManager.NETWORK_PROVIDER, this, null);

        }
    }

    @Override
    public void registerMerchantListener(MerchantListener merchantListener){
        SdkLog.error(LOG_TAG, "Invoking the registerMerchantListener API");
        // A null argument is ignored and leaves any earlier listener in place; a non-null one
        // replaces it, since only one listener is held.
        if(null == merchantListener){
            return;
        }
        this.merchantListener = merchantListener;
    }


    @Override
    public void unregisterMerchantListener(MerchantListener merchantListener){
        SdkLog.error(LOG_TAG, "Invoking the unregisterMerchantListener API");

        // Clears only when the same instance is passed (reference equality), so unregistering a
        // different listener leaves the current one registered.
        if(null != this.merchantListener && this.merchantListener == merchantListener){
            this.merchantListener = null;
        }
    }

    @Override
    public Merchant getActiveMerchant(){
        // Both branches return the field; they differ only in what they log.
        if(null != activeMerchant){
            SdkLog.debug(LOG_TAG, "Active merchant is present.");
            return activeMerchant;
        }else{
            SdkLog.debug(LOG_TAG, "No active merchant. Returning null.");
            return null;
        }
    }

    /**
     * Sets the active merchant.
     *
     * @see #getActiveMerchant()
     */
    public void setActiveMerchant(Merchant merchant, boolean isNotifyActivityPresent){
        SdkLog.debug(LOG_TAG, "Setting the active merchant.");
        this.activeMerchant = merchant;

        // Calls getPayerId on the argument, so merchant must not be null.
        String paypalMerchantId = merchant.getPayerId();
        if(paypalMerchantId != null) SdkLog.info(paypalMerchantId);
    }


    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager =
                (ConnectivityManager) SDKCore.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // True only when there is an active network and it reports connected; no active network
        // gives false.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }



    /**
     * Runs on the Timer's own background thread, which is why onTimeout posts its error instead of
     * calling the handler directly.
     */
    private class ResetTimeoutTask extends TimerTask{

        @Override
        public void run() {
            onTimeout();
        }
    }

    private void startTimeout(){
        // A Timer can't be rescheduled after cancel, so each arming makes a new one;
        // checkinMerchant cancels the old one before calling this.
        timeoutTimer = new Timer();
        timeoutTimer.schedule(new ResetTimeoutTask(), LOCATION_TIMEOUT_MS);
    }

    private void onTimeout() {
        //cancel the location listener
        locationFound=false;
        // Stops all outstanding single-update requests on this listener, so no late fix reaches
        // onLocationChanged after the timeout has answered.
        locationManager.removeUpdates(this);

        final PPError<MerchantErrors> merchantError = new PPError<MerchantErrors>(MerchantErrors.LocationUnknown, "Merchant's location couldn't be found.");

        // pendingHandler is null for the timeout armed in the constructor, or after a fix has
        // already taken it; ErrorRunnable then drops the error.
        postError(merchantError, pendingHandler);
        // Cleared so a later timeout or fix cannot answer the same check-in a second time.
        pendingHandler = null;
    }

    /**
     * Carries an error and its handler onto the main thread; a null handler makes run a no-op.
     */
    private class ErrorRunnable implements Runnable{

        PPError<MerchantErrors> error;
        DefaultResponseHandler<Merchant, PPError<MerchantErrors>> handler;
        public ErrorRunnable(PPError<MerchantErrors> error,DefaultResponseHandler<Merchant, PPError<MerchantErrors>> handler){
            this.error = error;
            this.handler = handler;
        }

       @Override
        public void run(){
            if(null != handler){
                handler.onError(error);
            }
       }
    }

    private void postError(PPError<MerchantErrors> error, DefaultResponseHandler<Merchant, PPError<MerchantErrors>> handler){
        mainHandler.post(new ErrorRunnable(error, handler));
    }

    @Override
    public void checkinMerchant(String locationId, final DefaultResponseHandler<Merchant, PPError<MerchantErrors>> handler) {
        //first get Merchant Lat/Lon
        if(isCheckedIn()) {
            SdkLog.debug(LOG_TAG, "Merchant already checked in.");

            handler.onError(new PPError<MerchantErrors>(MerchantErrors.MerchantAlreadyCheckedIn, "Cannot perform operation. Merchant already checked in."));
            return;
        }

        // onLocationChanged and onTimeout read these two fields, so they must be set before a fix
        // or the timeout can arrive.
        pendingHandler = handler;
        pendingLocationId = locationId;

        // A fix from an earlier request removed all updates from this listener, so a new request
        // is needed for this check-in.
        requestLocationUpdates();
        // Cancelling first keeps only one timeout counting, and the check-in gets a full 300000 ms
        // window from now.
        if(null != timeoutTimer) {
            timeoutTimer.cancel();
        }
        startTimeout();

        checkingIn = true;

        SdkLog.error(LOG_TAG, "checking in the merchant. Looking up geo location.");
    }

    /**
     * Checks in this device to the specified location and notifies the given handler when the call completes
     */
    private void checkInAt(double latitude, double longitude, String locationId, final DefaultResponseHandler<Merchant, PPError<MerchantErrors>> handler) {
        //save the location we are checking into as pending
        pendingLocationId = locationId;

        // The ResultCallback's isSuccess and getErrors report how the service call went; onResult
        // is called with the decoded location, which may be null.
        locationApi.checkIn(latitude, longitude, locationId, new ResultCallback<CheckedInMerchantLocation>() {
            @Override
            public void onResult(CheckedInMerchantLocation checkedInMerchantLocation) {
                // On success the location is attached to the active merchant, if one is active
                // (the envelope flavour signs in none), and persisted before the handler runs, so
                // isCheckedIn sees it on its next call.
                if(isSuccess() && null != checkedInMerchantLocation){
                    if(null != getActiveMerchant()) {
                        ((MerchantImpl)getActiveMerchant()).setCheckedInMerchant(checkedInMerchantLocation);
                    }
                    saveLocation(checkedInMerchantLocation);
                    handler.onSuccess(getActiveMerchant());
                }else{
                    // On failure the first ServiceException is used, so the callback is expected
                    // to hold at least one error here.
                    ServiceException exception = getErrors().get(0);
                    handler.onError(toPPError(exception));
                }
            }
        });
   }

    @Override
    public void checkoutMerchant(final DefaultResponseHandler<Merchant, PPError<MerchantErrors>> handler) {
        // Uses the same check as checkinMerchant, so a location saved in preferences also counts
        // as checked in.
        if(!isCheckedIn()) {
            SdkLog.debug(LOG_TAG, "Merchant not checked in.");

            handler.onError(new PPError<MerchantErrors>(MerchantErrors.MerchantNotCheckedIn, "Cannot perform operation. Merchant not checked in."));
            return;
        }

        // The saved record is removed before the server call is made; the in-memory location on
        // the active merchant stays until a successful reply clears it.
        clearStoredLocation();

        locationApi.checkOut(new ResultCallback<Boolean>() {
            @Override
            public void onResult(Boolean res) {
                // Success needs both the callback's success flag and a TRUE result; anything else
                // goes to the error branch.
                if(isSuccess() && res == Boolean.TRUE){
                    //clear the checked in location of the merchant, then return it
                    MerchantImpl merchant = (MerchantImpl) MerchantManagerImpl.this.getActiveMerchant();
                    merchant.setCheckedInMerchant(null);
                    handler.onSuccess(merchant);
                }else {
                    ServiceException exception = getErrors().get(0);
                    handler.onError(toPPError(exception));
                }
            }
        });
    }

    /**
     * Retrieves a list of the clients who have checked in at this merchant location
     */
    @Override
    public void getCheckedInClientsList(final DefaultResponseHandler<List<CheckedInClient>, PPError<MerchantErrors>> handler) {
        if(!isCheckedIn()) {
            SdkLog.debug(LOG_TAG, "Merchant not checked in.");

            handler.onError(new PPError<MerchantErrors>(MerchantErrors.MerchantNotCheckedIn, "Cannot perform operation. Merchant not checked in."));
            return;
        }

        // The service answers for the current check-in, so the gate above must pass first.
        locationApi.getCheckedInClients(new ResultCallback<List<CheckedInClient>>() {
            @Override
            public void onResult(List<CheckedInClient> checkedInClients) {
                if(isSuccess() && null != checkedInClients){
                    handler.onSuccess(checkedInClients);
                }else{
                    ServiceException exception = getErrors().get(0);
                    handler.onError(toPPError(exception));
                }
            }
        });

    }

    /**
     * Retrieves the checked in merchant locations
     */
    @Override
    public void getCheckedInMerchantLocationsList(final DefaultResponseHandler<List<CheckedInMerchantLocation>, PPError<MerchantErrors>> handler) {

        // Unlike the calls around it, this one is not gated on a check-in and goes to the service
        // directly.
        locationApi.getCheckedInLocations(new ResultCallback<List<CheckedInMerchantLocation>>() {
            @Override
            public void onResult(List<CheckedInMerchantLocation> checkedInMerchantLocations) {
                if(isSuccess() && null != checkedInMerchantLocations){
                    handler.onSuccess(checkedInMerchantLocations);
                }else{
                    ServiceException exception = getErrors().get(0);
                    handler.onError(toPPError(exception));
                }
            }
        });
    }

    /**
     * The logo belongs to the location the merchant is checked in at, so the three logo calls
     * need a check-in, as the client list does.
     */
    @Override
    public void setMerchantLogo(Bitmap merchantLogo, final DefaultResponseHandler<Merchant, PPError<MerchantErrors>> handler) {
        if(isCheckedIn(handler)) {
            locationApi.uploadLogo(merchantLogo, logoResult(handler, false));
        }
    }


    @Override
    public void removeMerchantLogo(final DefaultResponseHandler<Merchant, PPError<MerchantErrors>> handler) {
        if(isCheckedIn(handler)) {
            locationApi.deleteLogo(logoResult(handler, false));
        }
    }


    /**
     * Answers the logo image the server holds, or null when the location has none.
     */
    @Override
    public void getMerchantLogo(final DefaultResponseHandler<Bitmap, PPError<MerchantErrors>> handler) {
        if(isCheckedIn(handler)) {
            locationApi.getLogo(logoResult(handler, true));
        }
    }

    /**
     * Tells the handler MerchantNotCheckedIn and answers false when the merchant is not checked in.
     */
    private boolean isCheckedIn(DefaultResponseHandler<?, PPError<MerchantErrors>> handler) {
        if(!isCheckedIn()) {
            handler.onError(new PPError<MerchantErrors>(MerchantErrors.MerchantNotCheckedIn, "Cannot perform operation. Merchant not checked in."));
            return false;
        }
        return true;
    }

    /**
     * Hands a logo call's result on: the logo's image when asked for it, else the active merchant.
     */
    @SuppressWarnings("unchecked")
    private <T> ResultCallback<MerchantLogo> logoResult(final DefaultResponseHandler<T, PPError<MerchantErrors>> handler, final boolean image) {
        return new ResultCallback<MerchantLogo>() {
            @Override
            public void onResult(MerchantLogo logo) {
                if(isSuccess() && null != logo){
                    // The unchecked cast holds only if T matches the flag: getMerchantLogo passes
                    // true with a Bitmap handler and gets the logo's image, while setMerchantLogo
                    // and removeMerchantLogo pass false with a Merchant handler and get the active
                    // merchant.
                    handler.onSuccess((T) (image ? logo.getMerchantLogo() : getActiveMerchant()));
                }else{
                    ServiceException exception = getErrors().get(0);
                    handler.onError(toPPError(exception));
                }
            }
        };
    }

    //Location callbacks
    @Override
    public void onLocationChanged(Location location) {
        SdkLog.debug("MerchantManagerImpl", "onLocationChanged");
        // The same listener was registered with up to three providers, so removing it here makes
        // the first fix win and drops the other requests.
        locationManager.removeUpdates(this);
        locationFound = true;

        // Cancelling the timer means onTimeout will not post LocationUnknown for this check-in.
        if(null != timeoutTimer) {
            timeoutTimer.cancel();
            timeoutTimer.purge();
            timeoutTimer = null;
        }

        // Runs only while a check-in is waiting. A fix that answers the constructor's request
        // finds checkingIn false and only updates SDKCore's location.
        if(checkingIn && null != pendingHandler){
          checkInAt(location.getLatitude(),
                    location.getLongitude(),
                    pendingLocationId,
                  pendingHandler);
          // Cleared once handed to checkInAt, so the same handler is not used twice.
          pendingHandler = null;
        }

        // Every fix is shared with SDKCore, whether or not a check-in is waiting.
        SDKCore.setLocation(location.getLatitude(), location.getLongitude());
    }

    public boolean isLocationFound() {
        return locationFound;
    }

    @Override
    public void onProviderDisabled(String provider) {

    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }


   /**
    * Sends an InitializeRequest and, on success, builds a merchant from the payer id, business
    * name, currency code and phone in the response. That merchant becomes the active one.
    */
   public void fetchMerchant(final DefaultResponseHandler<Merchant, PPError<PPError.BasicErrors>> handler) {

       InitializeRequest initializeRequest = new InitializeRequest();

       merchantApi.submit(initializeRequest, new ResponseCallback<InitializeResponse>(){
           @Override
           public InitializeResponse getResponse() {
               // Gives the service executor a fresh InitializeResponse object for this call's
               // reply.
               return new InitializeResponse();
           }

           @Override
           public void onResponse(InitializeResponse response) {
               if(response.isSuccess()) {
                   String payerId =  response.getPayerId();
                   String businessName =  response.getBusinessName();
                   String merchantCurrencyCode = response.getCurrencyCode();
                   String merchantPhone = response.getFullPhone();

                   Address address = null;

                   // Currency.getInstance throws for a code that is not a known ISO 4217 currency
                   // code, so the response must carry a valid one.
                   Currency currency = Currency.getInstance(merchantCurrencyCode);

                   MerchantImpl merchant = new MerchantImpl(businessName, null,
                           address, payerId, currency, merchantPhone);

                   // The merchant is made active before onSuccess runs, so getActiveMerchant
                   // called inside the handler already returns it.
                   MerchantManagerImpl.this.setActiveMerchant(merchant, true);
                   handler.onSuccess(merchant);
               } else {
                   SdkLog.debug("PayPal", "Fail");
                   // Every failed response is reported as BasicErrors.Unknown, without the
                   // service's own error.
                   handler.onError(new PPError<PPError.BasicErrors>(PPError.BasicErrors.Unknown));
               }
           }
       });

   }

    /**
     * Maps api exceptions to merchant error codes. Returns the resulting PPError after mapping.
     */
    private PPError<MerchantErrors> toPPError(ServiceException e) {
        // The PPError keeps the service's own error code and message next to the mapped
        // MerchantErrors value.
        MerchantErrors code = mapErrorCode(e);
        return new PPError<MerchantErrors>(code, e.getErrorCode(), e.getMessage());
    }

    /**
     * Maps api exceptions to merchant error codes
     */
    private MerchantErrors mapErrorCode(ServiceException e){

        ErrorCodeMapper.ErrorType errorType = e.getErrorDetails();

        // A ServiceException with no error details maps to InvalidOperation.
        if (errorType == null) {
            return MerchantErrors.InvalidOperation;
        }
        // Several service error types collapse into one merchant error. For example, ConnectError
        // and AirplaneModeError both give NetworkError, InvalidLatitude and InvalidLongitude both
        // give InvalidLocation, and LocationAlreadyExists gives MerchantAlreadyCheckedIn.
        if (errorType == ErrorCodeMapper.ErrorType.UnparsableServerError) {
            return MerchantErrors.ServerError;
        } else if (errorType == ErrorCodeMapper.ErrorType.ConnectError ||
                errorType == ErrorCodeMapper.ErrorType.AirplaneModeError) {
            return MerchantErrors.NetworkError;
        } else if (errorType == ErrorCodeMapper.ErrorType.SocketTimeoutError) {
            return MerchantErrors.NetworkTimeout;
        } else if (errorType == ErrorCodeMapper.ErrorType.RequestAlreadyInFlight) {
            return MerchantErrors.RequestAlreadyInFlight;
        } else if (errorType == ErrorCodeMapper.ErrorType.NoTokenError ||
                errorType == ErrorCodeMapper.ErrorType.AuthenticationError ||
                errorType == ErrorCodeMapper.ErrorType.OAuthInvalidToken ||
                errorType == ErrorCodeMapper.ErrorType.OAuthMissingToken ||
                errorType == ErrorCodeMapper.ErrorType.OAuthScopeFailure) {
            return MerchantErrors.InvalidCredentials;
        } else if (errorType == ErrorCodeMapper.ErrorType.InvalidField ||
                errorType == ErrorCodeMapper.ErrorType.InvalidFieldType ||
                errorType == ErrorCodeMapper.ErrorType.InvalidJson ||
                errorType == ErrorCodeMapper.ErrorType.MissingField ||
                errorType == ErrorCodeMapper.ErrorType.InvalidPhoneNumber ||
                errorType == ErrorCodeMapper.ErrorType.InvalidInfo||
                errorType == ErrorCodeMapper.ErrorType.DomainBadInput) {

            return MerchantErrors.BadConfiguration;
        } else if (errorType == ErrorCodeMapper.ErrorType.UnsupportedRegion) {
            return MerchantErrors.UnsupportedRegion;
        } else if (errorType == ErrorCodeMapper.ErrorType.InvalidLongitude) {
            return MerchantErrors.InvalidLocation;
        } else if (errorType == ErrorCodeMapper.ErrorType.InvalidLatitude) {
            return MerchantErrors.InvalidLocation;
        } else if (errorType == ErrorCodeMapper.ErrorType.LocationClosed ||
                errorType == ErrorCodeMapper.ErrorType.LocationDeleted ||
                errorType == ErrorCodeMapper.ErrorType.LocationNotFound || errorType == ErrorCodeMapper.ErrorType.TabCircularTab ||
                errorType == ErrorCodeMapper.ErrorType.TabDisabled ||
                errorType == ErrorCodeMapper.ErrorType.TabNoFundingSource ||
                errorType == ErrorCodeMapper.ErrorType.TabNotFound) {

            // The tab errors are reported as LocationNotFound along with the closed, deleted and
            // missing location errors.
            return MerchantErrors.LocationNotFound;
        } else if (errorType == ErrorCodeMapper.ErrorType.LocationNotOwned) {
            return MerchantErrors.LocationNotOwned;
        } else if (errorType == ErrorCodeMapper.ErrorType.LocationAlreadyExists) {
            return MerchantErrors.MerchantAlreadyCheckedIn;
        } else {
            SdkLog.error(LOG_TAG, "An unknown error! Error code: " + e.getErrorCode() + " , Details: " + e.getLongMessage());
            // Any type not listed above ends here and is logged with its code and long message.
            return MerchantErrors.Unknown;
        }

    }

    /**
     * The in-memory location wins. Otherwise a location saved by an earlier check-in is loaded and
     * attached to the active merchant, if one is active, so check-in state survives a restart.
     */
    private boolean isCheckedIn(){
        // An in-memory location counts only if its location id is non-empty.
        if(null != activeMerchant && null != activeMerchant.getCheckedInMerchant() &&  StringUtils.isNotEmpty(activeMerchant.getCheckedInMerchant().getLocationId())){
            return true;
        }

        //if active merchant does not have a location, check stored prefs
        CheckedInMerchantLocation location = loadStoredLocation();

        // A saved location counts as checked in even when no merchant is active; it is attached
        // only when one is.
        if(null != location){
            if(null != activeMerchant) {
                ((MerchantImpl)activeMerchant).setCheckedInMerchant(location);
            }
            return true;
        }


        return false;
    }

    private CheckedInMerchantLocation loadStoredLocation(){
        CheckedInMerchantLocationImpl location = null;

        sharedPreferences = SDKCore.getContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String locationId = sharedPreferences.getString(KEY_LOCATION_ID, null);

        // The location id marks that a record exists. An empty or missing id gives null, which is
        // the state clearStoredLocation leaves behind.
        if(StringUtils.isNotEmpty(locationId)){
            //found location id
            //fetch latitude and longitude
            location = new CheckedInMerchantLocationImpl();
            location.setLocationId(locationId);
            location.setStatus(sharedPreferences.getString(KEY_STATUS, null));
            location.setCreateDate(sharedPreferences.getString(KEY_CREATE_DATE, null));
            location.setUpdateDate(sharedPreferences.getString(KEY_UPDATE_DATE, null));
            // Latitude and longitude are parsed back from the strings saveLocation wrote with
            // String.valueOf; for example, 37.5 is stored as "37.5" and read back as 37.5.
            location.setLatitude(Double.valueOf(sharedPreferences.getString(KEY_LATITUDE, null)));
            location.setLongitude(Double.valueOf(sharedPreferences.getString(KEY_LONGITUDE, null)));
        }

        return location;
    }

    private void saveLocation(CheckedInMerchantLocation location){
        sharedPreferences = SDKCore.getContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = sharedPreferences.edit();

        editor.putString(KEY_LOCATION_ID, location.getLocationId());
        editor.putString(KEY_STATUS, location.getStatus());
        editor.putString(KEY_CREATE_DATE, location.getCreateDate());
        editor.putString(KEY_UPDATE_DATE, location.getUpdateDate());
        editor.putString(KEY_LATITUDE, String.valueOf(location.getLatitude()));
        editor.putString(KEY_LONGITUDE, String.valueOf(location.getLongitude()));
        // commit writes synchronously, so the record is in place before checkInAt calls the
        // handler and the next isCheckedIn can read it.
        editor.commit();
    }

    private void clearStoredLocation(){
        sharedPreferences = SDKCore.getContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = sharedPreferences.edit();

        // All six keys are removed together; once the location id is gone, loadStoredLocation
        // returns null.
        editor.remove(KEY_LOCATION_ID);
        editor.remove(KEY_STATUS);
        editor.remove(KEY_CREATE_DATE);
        editor.remove(KEY_UPDATE_DATE);
        editor.remove(KEY_LATITUDE);
        editor.remove(KEY_LONGITUDE);
        editor.commit();
    }


    private String formatGmtTimestamp(){
        //GMT timestamp
        TimeZone utcTimeZone = TimeZone.getTimeZone("GMT");
        // Formats the current time in GMT as day name, day, month name, four-digit year, 24-hour
        // time and zone. Day and month names come from the default locale, since no locale is
        // passed.
        DateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z");
        format.setTimeZone(utcTimeZone);
        return format.format(new Date());
    }

    /**
     * Builds a merchant from fixed values: a US address, USD currency, and no category. The fourth
     * constructor argument, which fetchMerchant fills with the payer id, is null here.
     */
    private Merchant createDefaultMerchant(){
        String merchantCategory = null;
        String merchantEmail = null;
        String businessName = "PayPalHere POS";
        String merchantCountry = "US";
        String addressLine1 = "100 Example Street";
        String merchantCity = "Sampleville";
        String merchantState = "CA";
        String merchantCurrencyCode = "USD";
        String postalCode = "00000";
        String merchantPhone = "0000000000";

        Address.Builder builder = new AddressImpl.AddressBuilder();
        builder.setLine1(addressLine1).setCity(merchantCity).setState(merchantState)
                .setPostalCode(postalCode).setCountryCode(merchantCountry);
        Address address = builder.build();

        Currency currency = Currency.getInstance(merchantCurrencyCode);

        return new MerchantImpl(businessName, merchantCategory, address, merchantEmail, currency, merchantPhone);

    }

    public Merchant createMerchant(LimitsConfig limits) {
        Merchant merchant = createDefaultMerchant();

        //apply payment limit settings
        ((MerchantImpl) merchant).applyPaymentSettings(limits);

        return merchant;
    }
}
