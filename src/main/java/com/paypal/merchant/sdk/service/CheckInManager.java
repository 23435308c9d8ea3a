/*
 * Exposes merchant location operations (merchant status, check-in and check-out, logos, checked-in
 * locations and clients, user info, nearby-merchant search) behind one shared instance. Each
 * public method reloads credentials from SDKCore and builds a request plus an empty response
 * object. It wraps both in an anonymous ResponseCallback and hands them to the service client,
 * returning before any reply arrives. When the reply comes, onResponse turns it into one of three
 * outcomes: success with a value, failure with mapped errors, or failure with a synthetic "-1"
 * error. State shared across calls is the credentials field and the check-in flag; location-scoped
 * calls take their location id from the active merchant's checked-in record.
 */
package com.paypal.merchant.sdk.service;

import android.graphics.Bitmap;

import com.paypal.merchant.sdk.core.CheckedInMerchantLocationImpl;
import com.paypal.merchant.sdk.core.ErrorCodeMapper;
import com.paypal.merchant.sdk.core.MerchantManagerImpl;
import com.paypal.merchant.sdk.core.SDKCore;
import com.paypal.merchant.sdk.impl.data.AuthRequest;
import com.paypal.merchant.sdk.impl.data.LimitsConfig;
import com.paypal.merchant.sdk.impl.data.MerchantList;
import com.paypal.merchant.sdk.exception.ServiceException;
import com.paypal.merchant.sdk.a.d.response.api.AcknowledgementResponse;
import com.paypal.merchant.sdk.a.d.response.api.CheckedInClientsHandler;
import com.paypal.merchant.sdk.a.d.response.api.CheckedInClientsRequest;
import com.paypal.merchant.sdk.a.d.response.api.CheckedInLocationResponse;
import com.paypal.merchant.sdk.a.d.response.api.CheckedInMerchantLocationsHandler;
import com.paypal.merchant.sdk.a.d.response.api.CheckedInMerchantLocationsRequest;
import com.paypal.merchant.sdk.a.d.response.api.CreateLocationRequest;
import com.paypal.merchant.sdk.a.d.response.api.DeleteLocationRequest;
import com.paypal.merchant.sdk.a.d.response.api.LogoResponse;
import com.paypal.merchant.sdk.a.d.response.api.MerchantLogoDeleteHandler;
import com.paypal.merchant.sdk.a.d.response.api.MerchantLogoDeleteRequest;
import com.paypal.merchant.sdk.a.d.response.api.MerchantLogoGetHandler;
import com.paypal.merchant.sdk.a.d.response.api.MerchantLogoRequest;
import com.paypal.merchant.sdk.a.d.response.api.MerchantStatusResponse;
import com.paypal.merchant.sdk.a.d.response.api.StatusRequest;
import com.paypal.merchant.sdk.a.d.response.api.UploadLogoRequest;
import com.paypal.merchant.sdk.a.d.response.api.UserInfoRequest;
import com.paypal.merchant.sdk.a.d.response.api.UserInfoResponse;
import com.paypal.merchant.sdk.invoice.api.CheckinResponse;
import com.paypal.merchant.sdk.invoice.api.MerchantCheckinRequest;
import com.paypal.merchant.sdk.invoice.api.SearchMerchantsRequest;
import com.paypal.merchant.sdk.invoice.api.SearchMerchantsResponse;
import com.paypal.merchant.sdk.domain.CheckedInClient;
import com.paypal.merchant.sdk.domain.CheckedInMerchantLocation;
import com.paypal.merchant.sdk.domain.Merchant;
import com.paypal.merchant.sdk.domain.MerchantLogo;
import com.paypal.merchant.sdk.domain.credentials.Credentials;

import java.util.List;

/**
 * Singleton that routes each call by the auth method SDKCore reports at call time. OAUTH sends the
 * matching request through the service client. GMADAPTER is refused with 01045 through the
 * callback for most operations. The exceptions are checkIn, which has an adapter request, and the
 * two nearby-merchant searches, which accept only GMADAPTER. Results, errors and the success flag
 * reach the caller only through the ResultCallback setters, never as return values.
 */
public class CheckInManager implements MerchantLocationApi {

  /**
   * Created eagerly when the class initialises, so the constructor's calls to SDKCore and
   * VolleyServiceImpl run at that moment, before any caller can pass in anything.
   */
  private static MerchantLocationApi instance = new CheckInManager();
  /**
   * Every request in this class goes through this one client, obtained once in the constructor and
   * never replaced.
   */
  private ServiceInterface client;
  /**
   * Overwritten at the start of every public method except checkIn's early-refusal path, so the
   * auth method that decides a call is the one SDKCore reports at that call, not the one seen at
   * construction.
   */
  private Credentials credentials;
  // guards against a second check-in while one is still running
  private boolean checkInInProgress = false;

  /**
   * Private so the static field above stays the only instance; the credentials read here are
   * replaced by each method's own fresh read.
   */
  private CheckInManager() {
    this.credentials = SDKCore.getCredentials();
    this.client = VolleyServiceImpl.getInstance();
  }

  /**
   * Returns the same object on every call, so the checkInInProgress flag is shared by all callers.
   */
  public static MerchantLocationApi getInstance() {
    return instance;
  }

  /**
   * Fetches merchant status; on success the callback receives the LimitsConfig that the response's
   * getMerchantStatus() returns.
   */
  @Override
  public void getMerchantInfo(final ResultCallback<LimitsConfig> callback) {
    // Re-read here rather than relying on the constructor, so switching credentials in SDKCore
    // takes effect on the next call without a new manager.
    this.credentials = SDKCore.getCredentials();
    if (this.credentials.getAuthMethod() == Credentials.AuthMethod.OAUTH) {
      StatusRequest req = new StatusRequest();
      MerchantStatusResponse res = new MerchantStatusResponse();

      // Runs later, when the client delivers the reply; the callback's setters are only touched
      // from here in the OAUTH path.
      ResponseCallback<MerchantStatusResponse> responseCallback = new ResponseCallback<MerchantStatusResponse>() {
        @Override
        public void onResponse(MerchantStatusResponse response) {
          // Success is judged only by isSuccess(); any errors the response may also carry are
          // ignored on this branch.
          if (response.isSuccess()) {
            callback.setSuccess(true);
            callback.onResult(response.getMerchantStatus());
          } else if (!response.isSuccess() && response.hasErrors()) {
            // addError is called once per returned error, in the order the response lists them.
            for (ServiceException e : response.getErrors()) {
              callback.addError(ErrorCodeMapper.mapError(e));
            }
            callback.setSuccess(false);
            callback.onResult(null);
          } else {
            // Reached when the reply is a failure that lists no errors, so the caller still gets
            // exactly one error explaining that something went wrong.
            callback.addError(new ServiceException("-1", "The response indicates a failure " +
                              "but provided no message."
                ,null, ErrorCodeMapper.ErrorType.UnknownError));
            callback.setSuccess(false);
            callback.onResult(null);
          }
        }

        // Returns the same object built before submit, each time it is asked.
        @Override
        public MerchantStatusResponse getResponse() {
          return res;
        }
      };
      // Returns at once; the result reaches the caller later through onResponse, not through this
      // method.
      client.submit(req, responseCallback);
    } else if (this.credentials.getAuthMethod() == Credentials.AuthMethod.GMADAPTER) {
      // Refused locally with no network call; the callback is driven in the same order as a failed
      // reply: addError, then setSuccess(false), then onResult(null).
      callback.addError(new ServiceException("01045", "Your authentication " +
              "method does not support this operation.", null, ErrorCodeMapper.ErrorType.UnSupportedOperationError));
      callback.setSuccess(false);
      callback.onResult(null);
    } else {
      // Unlike the 01045 case, this branch reports by throwing and never touches the callback, so
      // callers must catch ServiceException as well as wait for the callback.
      throw new ServiceException("01046", "You are attempting to use a method with no " +
              "authentication method specified.", null, ErrorCodeMapper.ErrorType.NoTokenError);
    }
  }

  /**
   * Creates a check-in at the given coordinates, with OAUTH and GMADAPTER each sending their own
   * request type; only one check-in may be outstanding at a time.
   */
  @Override
  public void checkIn(double lat, double lon, String taxId,
                      final ResultCallback<CheckedInMerchantLocation> callback) {
    // A second call while the first is pending is refused through the callback and returns without
    // changing the flag, so the first request's reply is still the one that clears it.
    if (checkInInProgress) {
      callback.addError(new ServiceException("01047", "Please Wait for the first checkInMerchant " +
              "request to end.", null, ErrorCodeMapper.ErrorType.RequestAlreadyInFlight));
      callback.setSuccess(false);
      callback.onResult(null);
      return;
    }
    // Set before the auth check so the flag covers the whole time from here until a reply arrives
    // or the no-auth branch clears it.
    checkInInProgress = true;
    this.credentials = SDKCore.getCredentials();
    if (this.credentials.getAuthMethod() == Credentials.AuthMethod.OAUTH) {
      // The OAUTH request carries the active merchant along with lat, lon and taxId.
      Merchant merchant = MerchantManagerImpl.getInstance().getActiveMerchant();
      CreateLocationRequest req = new CreateLocationRequest(merchant, lat, lon, taxId);
      final CheckedInLocationResponse res = new CheckedInLocationResponse();
      ResponseCallback<CheckedInLocationResponse> responseCallback = new ResponseCallback<CheckedInLocationResponse>() {
        @Override
        public void onResponse(CheckedInLocationResponse response) {
          // Cleared before the callback runs, so a caller that starts another check-in from inside
          // its result handler is accepted rather than refused with 01047.
          checkInInProgress = false;
          if (response.isSuccess()) {
            callback.setSuccess(true);
            // The location passed on comes from the service reply, unlike the GMADAPTER branch,
            // which builds its own.
            callback.onResult(response.getLocation());
          } else if (!response.isSuccess() && response.hasErrors()) {
            for (ServiceException e : response.getErrors()) {
              callback.addError(ErrorCodeMapper.mapError(e));
            }
            callback.setSuccess(false);
            callback.onResult(null);
          } else {
            callback.addError(new ServiceException("-1", "The response indicates a failure " +
                    "but provided no message."
                    ,null, ErrorCodeMapper.ErrorType.UnknownError));
            callback.setSuccess(false);
            callback.onResult(null);
          }
        }

        @Override
        public CheckedInLocationResponse getResponse() {
          return res;
        }
      };
      // The flag stays true until onResponse runs for this request.
      client.submit(req, responseCallback);
    } else if (this.credentials.getAuthMethod() == Credentials.AuthMethod.GMADAPTER) {
      // The adapter request is built from the coordinates and taxId alone, without the active
      // merchant used on the OAUTH path.
      MerchantCheckinRequest req = new MerchantCheckinRequest(lat, lon, taxId);
      CheckinResponse res = new CheckinResponse();
      ResponseCallback<CheckinResponse> responseCallback = new ResponseCallback<CheckinResponse>() {
        @Override
        public void onResponse(CheckinResponse response) {
          // Cleared first here too, for the same reason as in the OAUTH callback.
          checkInInProgress = false;
          if (response.isSuccess()) {
            callback.setSuccess(true);
            // The envelope reply names no location: the merchant is checked in at the one it
            // named, where the fix was taken.
            CheckedInMerchantLocationImpl location = new CheckedInMerchantLocationImpl();
            // taxId becomes the location id; for example checkIn(37.5, -122.1, "T1", cb) reports a
            // location with id "T1", latitude 37.5 and longitude -122.1.
            location.setLocationId(taxId);
            location.setLatitude(lat);
            location.setLongitude(lon);
            callback.onResult(location);
          } else if (!response.isSuccess() && response.hasErrors()) {
            for (ServiceException e : response.getErrors()) {
              callback.addError(ErrorCodeMapper.mapError(e));
            }
            callback.setSuccess(false);
            callback.onResult(null);
          } else {
            callback.addError(new ServiceException("-1", "The response indicates a failure " +
                    "but provided no message."
                    ,null, ErrorCodeMapper.ErrorType.UnknownError));
            callback.setSuccess(false);
            callback.onResult(null);
          }
        }

        @Override
        public CheckinResponse getResponse() {
          return res;
        }
      };
      // As on the OAUTH path, the flag is cleared only once this request's reply reaches
      // onResponse.
      client.submit(req, responseCallback);
    } else {
      // Cleared before throwing because no request was sent and no reply will clear it, which
      // would otherwise block every later checkIn with 01047.
      checkInInProgress = false;
      throw new ServiceException("01046", "You are attempting to use a method with no " +
              "authentication method specified.", null, ErrorCodeMapper.ErrorType.NoTokenError);
    }
  }

  /**
   * Deletes the location the active merchant is checked in at; the callback receives true on
   * success.
   */
  @Override
  public void checkOut(final ResultCallback<Boolean> callback) {
    this.credentials = SDKCore.getCredentials();
    if (this.credentials.getAuthMethod() == Credentials.AuthMethod.OAUTH) {
      Merchant merchant = MerchantManagerImpl.getInstance().getActiveMerchant();
      // getActiveMerchant() and getCheckedInMerchant() must both return non-null here, otherwise
      // the chained call throws before any request is built or sent.
      String locationId = merchant.getCheckedInMerchant().getLocationId();

      DeleteLocationRequest req = new DeleteLocationRequest(locationId);

      final AcknowledgementResponse res = new AcknowledgementResponse();

      ResponseCallback<AcknowledgementResponse> responseCallback = new ResponseCallback<AcknowledgementResponse>() {
        @Override
        public void onResponse(AcknowledgementResponse response) {
          if (response.isSuccess()) {
            callback.setSuccess(true);
            // Success is reported as Boolean true, while both failure branches pass null rather
            // than false, so callers should test isSuccess-style state or null, not the Boolean
            // value alone.
            callback.onResult(true);
          } else if (!response.isSuccess() && response.hasErrors()) {
            for (ServiceException e : response.getErrors()) {
              callback.addError(ErrorCodeMapper.mapError(e));
            }
            callback.setSuccess(false);
            callback.onResult(null);
          } else {
            callback.addError(new ServiceException("-1", "The response indicates a failure " +
                    "but provided no message."
                    ,null, ErrorCodeMapper.ErrorType.UnknownError));
            callback.setSuccess(false);
            callback.onResult(null);
          }
        }

        @Override
        public AcknowledgementResponse getResponse() {
          return res;
        }
      };
      client.submit(req, responseCallback);
    } else if (this.credentials.getAuthMethod() == Credentials.AuthMethod.GMADAPTER) {
      callback.addError(new ServiceException("01045", "Your authentication " +
              "method does not support this operation.", null, ErrorCodeMapper.ErrorType.UnSupportedOperationError));
      callback.setSuccess(false);
      callback.onResult(null);
    } else {
      throw new ServiceException("01046", "You are attempting to use a method with no " +
              "authentication method specified.", null, ErrorCodeMapper.ErrorType.NoTokenError);
    }
  }

  /**
   * Lists the checked-in locations; on success the callback receives the list returned by the
   * handler's getCheckedInMerchantLocations().
   */
  @Override
  public void getCheckedInLocations(final ResultCallback<List<CheckedInMerchantLocation>> callback) {
    this.credentials = SDKCore.getCredentials();
    if (this.credentials.getAuthMethod() == Credentials.AuthMethod.OAUTH) {
      CheckedInMerchantLocationsRequest req = new CheckedInMerchantLocationsRequest();

      final CheckedInMerchantLocationsHandler res = new CheckedInMerchantLocationsHandler();

      ResponseCallback<CheckedInMerchantLocationsHandler> responseCallback = new ResponseCallback<CheckedInMerchantLocationsHandler>() {
        @Override
        public void onResponse(CheckedInMerchantLocationsHandler response) {
          if (response.isSuccess()) {
            callback.setSuccess(true);
            // Whatever list the handler returns is passed straight through, with no filtering or
            // copying here.
            callback.onResult(response.getCheckedInMerchantLocations());
          } else if (!response.isSuccess() && response.hasErrors()) {
            for (ServiceException e: response.getErrors()) {
              callback.addError(ErrorCodeMapper.mapError(e));
            }
            callback.setSuccess(false);
            callback.onResult(null);
          } else {
            callback.addError(new ServiceException("-1", "The response indicates a failure " +
                    "but provided no message."
                    ,null, ErrorCodeMapper.ErrorType.UnknownError));
            callback.setSuccess(false);
            callback.onResult(null);
          }
        }

        @Override
        public CheckedInMerchantLocationsHandler getResponse() {
          return res;
        }
      };
      client.submit(req, responseCallback);
    } else if (this.credentials.getAuthMethod() == Credentials.AuthMethod.GMADAPTER) {
      callback.addError(new ServiceException("01045", "Your authentication " +
              "method does not support this operation.", null, ErrorCodeMapper.ErrorType.UnSupportedOperationError));
      callback.setSuccess(false);
      callback.onResult(null);
    } else {
      throw new ServiceException("01046", "You are attempting to use a method with no " +
              "authentication method specified.", null, ErrorCodeMapper.ErrorType.NoTokenError);
    }
  }

  @Override
  public void startLocationUpdates() {

  }

  @Override
  public void stopLocationUpdates() {

  }

  /**
   * Uploads the bitmap as the logo of the active merchant's checked-in location and returns the
   * service's view of the stored logo.
   */
  @Override
  public void uploadLogo(Bitmap logo, final ResultCallback<MerchantLogo> callback) {
    this.credentials = SDKCore.getCredentials();
    if (this.credentials.getAuthMethod() == Credentials.AuthMethod.OAUTH) {
      Merchant merchant = MerchantManagerImpl.getInstance().getActiveMerchant();
      // Same precondition as checkOut: the active merchant must already have a checked-in record,
      // or this chain throws before the upload is sent.
      String locationId = merchant.getCheckedInMerchant().getLocationId();

      // The bitmap is handed to the request as given; this method does no resizing or encoding.
      UploadLogoRequest req = new UploadLogoRequest(locationId, logo);
      LogoResponse res = new LogoResponse();

      ResponseCallback<LogoResponse> responseCallback = new ResponseCallback<LogoResponse>() {
        @Override
        public void onResponse(LogoResponse response) {
          if (response.isSuccess()) {
            callback.setSuccess(true);
            callback.onResult(response.getLogo());
          } else if (!response.isSuccess() && response.hasErrors()) {
            for (ServiceException e: response.getErrors()) {
              callback.addError(ErrorCodeMapper.mapError(e));
            }
            callback.setSuccess(false);
            callback.onResult(null);
          } else {
            callback.addError(new ServiceException("-1", "The response indicates a failure " +
                    "but provided no message."
                    ,null, ErrorCodeMapper.ErrorType.UnknownError));
            callback.setSuccess(false);
            callback.onResult(null);
          }
        }

        @Override
        public LogoResponse getResponse() {
          return res;
        }
      };
      client.submit(req, responseCallback);
    } else if (this.credentials.getAuthMethod() == Credentials.AuthMethod.GMADAPTER) {
      callback.addError(new ServiceException("01045", "Your authentication " +
              "method does not support this operation.", null, ErrorCodeMapper.ErrorType.UnSupportedOperationError));
      callback.setSuccess(false);
      callback.onResult(null);
    } else {
      throw new ServiceException("01046", "You are attempting to use a method with no " +
              "authentication method specified.", null, ErrorCodeMapper.ErrorType.NoTokenError);
    }
  }

  /**
   * Fetches the logo of the active merchant's checked-in location; the location id is read fresh
   * from the active merchant on each call.
   */
  @Override
  public void getLogo(final ResultCallback<MerchantLogo> callback) {
    this.credentials = SDKCore.getCredentials();
    if (this.credentials.getAuthMethod() == Credentials.AuthMethod.OAUTH) {
      Merchant merchant = MerchantManagerImpl.getInstance().getActiveMerchant();
      // Throws before sending if the active merchant or its checked-in record is missing.
      String locationId = merchant.getCheckedInMerchant().getLocationId();

      MerchantLogoRequest req = new MerchantLogoRequest(locationId);
      MerchantLogoGetHandler res = new MerchantLogoGetHandler();

      ResponseCallback<MerchantLogoGetHandler> responseCallback = new ResponseCallback<MerchantLogoGetHandler>() {
        @Override
        public void onResponse(MerchantLogoGetHandler response) {
          if (response.isSuccess()) {
            callback.setSuccess(true);
            callback.onResult(response.getLogo());
          } else if (!response.isSuccess() && response.hasErrors()) {
            for (ServiceException t: response.getErrors()) {
              callback.addError(ErrorCodeMapper.mapError(t));
            }
            callback.setSuccess(false);
            callback.onResult(null);
          } else {
            callback.addError(new ServiceException("-1", "The response indicates a failure " +
                    "but provided no message."
                    ,null, ErrorCodeMapper.ErrorType.UnknownError));
            callback.setSuccess(false);
            callback.onResult(null);
          }
        }

        @Override
        public MerchantLogoGetHandler getResponse() {
          return res;
        }
      };
      client.submit(req, responseCallback);
    } else if (this.credentials.getAuthMethod() == Credentials.AuthMethod.GMADAPTER) {
      callback.addError(new ServiceException("01045", "Your authentication " +
              "method does not support this operation.", null, ErrorCodeMapper.ErrorType.UnSupportedOperationError));
      callback.setSuccess(false);
      callback.onResult(null);
    } else {
      throw new ServiceException("01046", "You are attempting to use a method with no " +
              "authentication method specified.", null, ErrorCodeMapper.ErrorType.NoTokenError);
    }
  }

  /**
   * Deletes the logo for the active merchant's checked-in location; on success the callback still
   * receives a MerchantLogo, the value of the handler's getLogo().
   */
  @Override
  public void deleteLogo(final ResultCallback<MerchantLogo> callback) {
    this.credentials = SDKCore.getCredentials();
    if (this.credentials.getAuthMethod() == Credentials.AuthMethod.OAUTH) {
      Merchant merchant = MerchantManagerImpl.getInstance().getActiveMerchant();
      // Location id comes from the same chain as in getLogo, so both calls target whatever
      // location the active merchant is checked in at when each is made.
      String locationId = merchant.getCheckedInMerchant().getLocationId();

      MerchantLogoDeleteRequest req = new MerchantLogoDeleteRequest(locationId);

      MerchantLogoDeleteHandler res = new MerchantLogoDeleteHandler();
      ResponseCallback<MerchantLogoDeleteHandler> responseCallback = new ResponseCallback<MerchantLogoDeleteHandler>() {
        @Override
        public void onResponse(MerchantLogoDeleteHandler response) {
          if (response.isSuccess()) {
            callback.setSuccess(true);
            callback.onResult(response.getLogo());
          } else if (!response.isSuccess() && response.hasErrors()) {
            for (ServiceException t: response.getErrors()) {
              callback.addError(ErrorCodeMapper.mapError(t));
            }
            callback.setSuccess(false);
            callback.onResult(null);
          } else {
            callback.addError(new ServiceException("-1", "The response indicates a failure " +
                    "but provided no message."
                    ,null, ErrorCodeMapper.ErrorType.UnknownError));
            callback.setSuccess(false);
            callback.onResult(null);
          }
        }

        @Override
        public MerchantLogoDeleteHandler getResponse() {
          return res;
        }
      };
      client.submit(req, responseCallback);
    } else if (this.credentials.getAuthMethod() == Credentials.AuthMethod.GMADAPTER) {
      callback.addError(new ServiceException("01045", "Your authentication " +
              "method does not support this operation.", null, ErrorCodeMapper.ErrorType.UnSupportedOperationError));
      callback.setSuccess(false);
      callback.onResult(null);
    } else {
      throw new ServiceException("01046", "You are attempting to use a method with no " +
              "authentication method specified.", null, ErrorCodeMapper.ErrorType.NoTokenError);
    }
  }

  /**
   * Lists the clients checked in at the active merchant's current location.
   */
  @Override
  public void getCheckedInClients(final ResultCallback<List<CheckedInClient>> callback) {
    this.credentials = SDKCore.getCredentials();
    if (this.credentials.getAuthMethod() == Credentials.AuthMethod.OAUTH) {
      // All three calls must return non-null for the request to be built; any null in the chain
      // surfaces as an exception thrown from this method, not through the callback.
      String locationId = MerchantManagerImpl.getInstance().getActiveMerchant().getCheckedInMerchant().getLocationId();

      final CheckedInClientsRequest req = new CheckedInClientsRequest(locationId);
      final CheckedInClientsHandler res = new CheckedInClientsHandler();

      ResponseCallback<CheckedInClientsHandler> responseCallback = new ResponseCallback<CheckedInClientsHandler>() {
        @Override
        public void onResponse(CheckedInClientsHandler response) {
          if (response.isSuccess()) {
            callback.setSuccess(true);
            callback.onResult(response.getCheckedInClients());
          } else if (!response.isSuccess() && response.hasErrors()) {
            for (ServiceException t: response.getErrors()) {
              callback.addError(ErrorCodeMapper.mapError(t));
            }
            callback.setSuccess(false);
            callback.onResult(null);
          } else {
            callback.addError(new ServiceException("-1", "The response indicates a failure " +
                    "but provided no message."
                    ,null, ErrorCodeMapper.ErrorType.UnknownError));
            callback.setSuccess(false);
            callback.onResult(null);
          }
        }

        @Override
        public CheckedInClientsHandler getResponse() {
          return res;
        }
      };
      client.submit(req, responseCallback);
    } else if (this.credentials.getAuthMethod() == Credentials.AuthMethod.GMADAPTER) {
      callback.addError(new ServiceException("01045", "Your authentication " +
              "method does not support this operation.", null, ErrorCodeMapper.ErrorType.UnSupportedOperationError));
      callback.setSuccess(false);
      callback.onResult(null);
    } else {
      throw new ServiceException("01046", "You are attempting to use a method with no " +
              "authentication method specified.", null, ErrorCodeMapper.ErrorType.NoTokenError);
    }
  }

  /**
   * Fetches the signed-in user's details; on success the callback receives the AuthRequest that
   * getUserInfo() returns.
   */
  @Override
  public void getUserInfo(final ResultCallback<AuthRequest> callback) {
    this.credentials = SDKCore.getCredentials();
    if (this.credentials.getAuthMethod() == Credentials.AuthMethod.OAUTH) {
      final UserInfoRequest req = new UserInfoRequest();
      final UserInfoResponse res = new UserInfoResponse();

      ResponseCallback<UserInfoResponse> responseCallback = new ResponseCallback<UserInfoResponse>() {
        @Override
        public void onResponse(UserInfoResponse response) {
          if (response.isSuccess()) {
            callback.setSuccess(true);
            callback.onResult(response.getUserInfo());
          } else if (!response.isSuccess() && response.hasErrors()) {
            for (ServiceException t: response.getErrors()) {
              callback.addError(ErrorCodeMapper.mapError(t));
            }
            callback.setSuccess(false);
            callback.onResult(null);
          } else {
            callback.addError(new ServiceException("-1", "The response indicates a failure " +
                    "but provided no message."
                    ,null, ErrorCodeMapper.ErrorType.UnknownError));
            callback.setSuccess(false);
            callback.onResult(null);
          }
        }

        @Override
        public UserInfoResponse getResponse() {
          return res;
        }
      };
      client.submit(req, responseCallback);
    } else if (this.credentials.getAuthMethod() == Credentials.AuthMethod.GMADAPTER) {
      callback.addError(new ServiceException("01045", "Your authentication " +
              "method does not support this operation.", null, ErrorCodeMapper.ErrorType.UnSupportedOperationError));
      callback.setSuccess(false);
      callback.onResult(null);
    } else {
      throw new ServiceException("01046", "You are attempting to use a method with no " +
              "authentication method specified.", null, ErrorCodeMapper.ErrorType.NoTokenError);
    }
  }

  /**
   * Searches merchants around the given coordinates; only GMADAPTER sends a request, the reverse
   * of most methods in this class.
   */
  @Override
  public void findNearbyMerchants(final double lat, final double lon,
                                  final ResultCallback<MerchantList> callback) {
    this.credentials = SDKCore.getCredentials();
    // No 01046 branch here: OAUTH and a missing auth method both fall to the else below.
    if (this.credentials.getAuthMethod() == Credentials.AuthMethod.GMADAPTER) {
      ResponseCallback<SearchMerchantsResponse> responseCallback;
      final SearchMerchantsRequest req = new SearchMerchantsRequest(lat, lon);
      final SearchMerchantsResponse res = new SearchMerchantsResponse();
      responseCallback = new ResponseCallback<SearchMerchantsResponse>() {
        @Override
        public void onResponse(SearchMerchantsResponse response) {
          if (response.isSuccess()) {
            // On success a null callback is skipped quietly; the failure path through searchFailed
            // has no such check and calls the callback directly.
            if (null != callback) {
              callback.setSuccess(true);
              callback.onResult(response.getMerchantList());
            }
          } else {
            // Every non-success reply goes to searchFailed, whether or not it lists errors.
            searchFailed(response, callback);
          }
        }

        // Returns the response object made before submit, as the other methods' getResponse do.
        public SearchMerchantsResponse getResponse() {
          return res;
        }
      };
      client.submit(req, responseCallback);

    } else {
      // Reached for any auth method other than GMADAPTER, including none, so this method reports
      // through the callback and never throws 01046.
      callback.addError(new ServiceException("01045", "Your authentication " +
              "method does not support this operation.", null, ErrorCodeMapper.ErrorType.UnSupportedOperationError));
      callback.setSuccess(false);
      callback.onResult(null);
    }
  }

  /**
   * Same flow as findNearbyMerchants; the only difference is that the keywords are passed into the
   * search request.
   */
  @Override
  public void searchNearbyMerchants(final double lat, final double lon, String keywords,
                                    final ResultCallback<MerchantList> callback) {
    this.credentials = SDKCore.getCredentials();
    if (this.credentials.getAuthMethod() == Credentials.AuthMethod.GMADAPTER) {
      ResponseCallback<SearchMerchantsResponse> responseCallback;
      // keywords go into the request as given, with no trimming or null check here.
      final SearchMerchantsRequest req = new SearchMerchantsRequest(lat, lon, keywords);
      final SearchMerchantsResponse res = new SearchMerchantsResponse();
      responseCallback = new ResponseCallback<SearchMerchantsResponse>() {
        @Override
        public void onResponse(SearchMerchantsResponse response) {
          if (response.isSuccess()) {
            if (null != callback) {
              callback.setSuccess(true);
              callback.onResult(response.getMerchantList());
            }
          } else {
            // Failures take the same shared path as in findNearbyMerchants.
            searchFailed(response, callback);
          }
        }

        public SearchMerchantsResponse getResponse() {
          return res;
        }
      };
      // As elsewhere, returns before the search completes; results arrive only through the
      // callback.
      client.submit(req, responseCallback);

    } else {
      // As in findNearbyMerchants, OAUTH and a missing auth method are both refused here with
      // 01045 instead of throwing.
      callback.addError(new ServiceException("01045", "Your authentication " +
              "method does not support this operation.", null, ErrorCodeMapper.ErrorType.UnSupportedOperationError));
      callback.setSuccess(false);
      callback.onResult(null);
    }
  }

  /** Hands a failed merchant search's errors on to the callback. */
  private static void searchFailed(SearchMerchantsResponse response, ResultCallback<MerchantList> callback) {
    // If the response lists no errors the loop adds nothing, so unlike the other methods' third
    // branch the callback gets only setSuccess(false) and a null result, with no "-1" error added.
    for (ServiceException e : response.getErrors()) {
      callback.addError(ErrorCodeMapper.mapError(e));
    }
    // Order matches the other failure paths: all errors first, then the flag, then onResult(null),
    // so a handler reading errors in onResult sees the full set.
    callback.setSuccess(false);
    callback.onResult(null);
  }
}
