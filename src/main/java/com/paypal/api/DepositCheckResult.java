package com.paypal.api;

/**
 * Holds default values, with the request result schemaVersion -1, when the deposit request fails
 * with an IOException.
 */
public class DepositCheckResult extends ReflectiveModel {
    public int amount;
    public String checkId;
    public int batchId;
    public boolean accepted;
    public String checkNumber;
    public String payerName;
    public int itemCount;
    public String resultMessage;
    public int resultCode;
}
