/*
 * Holds either one merchant id or a list of merchants, depending on which constructor built it;
 * the other field stays null.
 */
package com.paypal.merchant.sdk.impl.data;

import com.paypal.merchant.sdk.domain.Merchant;

import java.util.ArrayList;

public class MerchantList {

    /**
     * Only this constructor creates ids, so getId relies on an instance built this way.
     */
    public MerchantList(String id) {
        ids = new ArrayList<String>();
        ids.add(id);
    }

    public MerchantList(ArrayList<Merchant> merchants) {
        this.merchants = merchants;
    }

    /**
     * Returns the first stored id; with this constructor that is the one passed in.
     */
    public String getId() {
        if (!ids.isEmpty()) {
            return ids.get(0);
        }
        else {
            return null;
        }
    }

    public ArrayList<Merchant> getMerchants() {
        return merchants;
    }

    private ArrayList<String> ids;
    private ArrayList<Merchant> merchants;
}
