/*
 * Turns an OpenID user info reply into an AuthRequest built from the user id and email, adding
 * given and family names and the OpenID auth type. Every field is read with optString, so
 * onSuccess always reports success.
 */
package com.paypal.merchant.sdk.a.d.response.api;

import com.paypal.merchant.sdk.impl.data.AuthRequest;
import com.paypal.merchant.sdk.service.ServiceResponse;

import org.json.JSONObject;

/**
 * This class is responsible for handling an UserInfo response.
 */
public class UserInfoResponse extends JsonResponseHandler {

    private AuthRequest userInfo;

    /* (non-Javadoc)
     * @see JsonResponseHandler#onSuccess(org.json.JSONObject)
     */
    @Override
    public void onSuccess(JSONObject root) {
        // optString returns an empty string for an absent key, so a reply of {} gives an
        // AuthRequest with empty id, email and names.
        String family_name = root.optString("family_name");
        String user_id = root.optString("user_id");
        String given_name = root.optString("given_name");
        String email = root.optString("email");
        String email_verified = root.optString("verified");

        this.userInfo = new AuthRequest(user_id, email);
        this.userInfo.setGivenName(given_name);
        this.userInfo.setFamilyName(family_name);
        this.userInfo.setAuthType(AuthRequest.AuthType.TYPE_OPENID);
        this.success = true;
    }

    /* (non-Javadoc)
     * @see JsonResponseHandler#onError(com.paypal.merchant.sdk.service.ServiceResponse)
     */
    @Override
    public void onError(ServiceResponse serviceResponse) {
        // userInfo stays null when only this callback has run.
        this.success = false;
    }

    /**
     * @return the user info read from the response
     */
    public AuthRequest getUserInfo() {
        return this.userInfo;
    }
}
