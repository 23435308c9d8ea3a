/*
 * Exposes card charge bounds through PaymentLimits: the minimum and maximum charge and the amount
 * above which a signature is needed. The constructor copies these three amounts from a
 * LimitsConfig once, so later setter calls on that config do not reach this object, while the
 * setters here change each bound on its own.
 */
package com.paypal.merchant.sdk.impl.data;

import com.paypal.merchant.sdk.domain.PaymentLimits;

import java.io.Serializable;
import java.math.BigDecimal;

public final class CardLimits implements PaymentLimits, Serializable {
    private BigDecimal minCardChargeAllowed = null;
    private BigDecimal maxCardChargeAllowed = null;
    private BigDecimal signatureRequiredAbove = null;

    /**
     * A null config throws NullPointerException; any amount still unset in the config stays null
     * here.
     */
    public CardLimits(LimitsConfig limits) {
        this.minCardChargeAllowed = limits.getMinCardCharge();
        this.maxCardChargeAllowed = limits.getMaxCardCharge();
        this.signatureRequiredAbove = limits.getSignatureRequiredAbove();
    }

    @Override
    public BigDecimal getMinCardChargeAllowed() {
        return this.minCardChargeAllowed;
    }

    @Override
    public BigDecimal getMaxCardChargeAllowed() {
        return this.maxCardChargeAllowed;
    }

    @Override
    public BigDecimal getSignatureRequiredAbove() {
        return this.signatureRequiredAbove;
    }

    public void setMinCardChargeAllowed(BigDecimal minCardChargeAllowed) {
        this.minCardChargeAllowed = minCardChargeAllowed;
    }

    public void setMaxCardChargeAllowed(BigDecimal maxCardChargeAllowed) {
        this.maxCardChargeAllowed = maxCardChargeAllowed;
    }

    public void setSignatureRequiredAbove(BigDecimal signatureRequiredAbove) {
        this.signatureRequiredAbove = signatureRequiredAbove;
    }
}
