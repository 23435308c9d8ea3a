package com.paypal.merchant.sdk.impl.data;

import java.math.BigDecimal;
import java.util.List;

/**
 * Holds a merchant's status, scopes and card charge limits. Every field starts null and stays null until
 * its setter runs, so readers must allow for missing values. CardLimits copies the three amounts
 * from here.
 */
public class LimitsConfig {
    private String status;
    private List<String> scopes;
    private BigDecimal maxCardCharge;
    private BigDecimal minCardCharge;
    private BigDecimal signatureRequiredAbove;

    public LimitsConfig() {
    }

    public String getStatus() {
        return this.status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public List<String> getScopes() {
        return this.scopes;
    }

    public void setScopes(List<String> scopes) {
        this.scopes = scopes;
    }

    public BigDecimal getMaxCardCharge() {
        return this.maxCardCharge;
    }

    public BigDecimal getMinCardCharge() {
        return this.minCardCharge;
    }

    public BigDecimal getSignatureRequiredAbove() {
        return this.signatureRequiredAbove;
    }

    public void setMaxCardCharge(BigDecimal maxCardCharge) {
        this.maxCardCharge = maxCardCharge;
    }

    public void setMinCardCharge(BigDecimal minCardCharge) {
        this.minCardCharge = minCardCharge;
    }

    public void setSignatureRequiredAbove(BigDecimal signatureRequiredAbove) {
        this.signatureRequiredAbove = signatureRequiredAbove;
    }
}
