/*
 * A mutable rate with a name and a numeric id. It offers the rate in two forms, getRate and
 * getRateAsPercent.
 */
package com.paypal.merchant.sdk.domain.shopping;

import java.math.BigDecimal;

/**
 * A named tax rate applied to invoice items or shipping.
 */
public interface TaxRate {

    String getName();

    void setName(String name);

    BigDecimal getRate();

    BigDecimal getRateAsPercent();

    void setRate(BigDecimal rate);

    long getId();

    void setId(long id);
}
