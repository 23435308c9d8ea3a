/*
 * Carries the account name, email and user token for a login result.
 */
package com.paypal.api;

public class LoginUserResult extends ReflectiveModel {
    public String accountName;
    public String email;
    public String userToken;
}
