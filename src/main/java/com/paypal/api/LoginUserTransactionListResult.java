/*
 * Pairs the login user details with a transaction list in one result.
 */
package com.paypal.api;

public class LoginUserTransactionListResult extends ReflectiveModel {
    public LoginUserResult userInfo;
    public TransactionListResult transactions;
}
