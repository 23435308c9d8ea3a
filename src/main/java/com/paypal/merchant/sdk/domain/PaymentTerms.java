/*
 * Maps payment terms to their text form. fromString matches case-insensitively, so "dueonreceipt"
 * gives DUE_ON_RECEIPT, unknown text gives null, and a null argument throws NullPointerException.
 */
package com.paypal.merchant.sdk.domain;

public enum PaymentTerms {

    DUE_ON_RECEIPT("DueOnReceipt"), DUE_ON_DATE_SPECIFIED("DueOnDateSpecified");

    private String mTerms;

    PaymentTerms(String terms) {
        mTerms = terms;
    }

    public String getTerms() {
        return mTerms;
    }

    public static PaymentTerms fromString(final String terms) {
        for (PaymentTerms p : PaymentTerms.values()) {
            if (terms.equalsIgnoreCase(p.getTerms())) return p;
        }
        return null;
    }
}
