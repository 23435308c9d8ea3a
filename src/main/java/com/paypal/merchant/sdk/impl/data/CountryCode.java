/*
 * Wraps a country code string and makes it Android Parcelable. The String constructor accepts only
 * "OTHER" or a two-character code and throws otherwise. The copy and Parcel constructors take the
 * stored string as is. Equality and hashing depend only on the code string.
 */
package com.paypal.merchant.sdk.impl.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.paypal.merchant.sdk.currency.HashCodeUtils;
import com.paypal.merchant.sdk.currency.SdkLog;
import com.paypal.merchant.sdk.exception.ErrorFormatException;

import java.util.Locale;

public class CountryCode implements Parcelable {

    private CountryCode() {
    }

    /**
     * Example: "US" and "OTHER" are accepted, while "USA", "" and null are logged and then
     * rejected with ErrorFormatException. Only length is checked, so any two characters, such as
     * "zz", pass.
     */
    public CountryCode(String code) {
        if (code == null || (!code.equals("OTHER") && 2 != code.length())) {
            SdkLog.error("PPHSDK", "Illegal country code <" + code + ">");
            throw new ErrorFormatException("PPHSDK",
                    "Illegal country code <" + code + ">");
        }
        this.code = code;
    }

    /**
     * Copies the string without revalidating it, which holds because the source already passed a
     * constructor.
     */
    public CountryCode(CountryCode cc) {
        this.code = cc.code;
    }

    public String getCode() {
        return this.code;
    }

    /**
     * Built from the code alone, matching equals, so equal codes hash alike.
     */
    public int hashCode() {
        return HashCodeUtils.append(47, this.code);
    }

    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Requires the exact same class, so an instance of a subclass never equals a plain
        // CountryCode.
        if (getClass() != obj.getClass()) {
            return false;
        }
        CountryCode other = (CountryCode) obj;

        return this.code.equals(other.code);
    }

    /**
     * Android calls createFromParcel and newArray; fromParcel and createArray are the helpers they
     * forward to.
     */
    public static final Parcelable.Creator<CountryCode> CREATOR
                                          = new Parcelable.Creator<CountryCode>() {
        public CountryCode fromParcel(Parcel in) {
            return new CountryCode(in);
        }

        public CountryCode[] createArray(int size) {
            return new CountryCode [size];
        }

        public CountryCode[] newArray(int size) {
            return createArray(size);
        }

        public CountryCode createFromParcel(Parcel in) {
            return fromParcel(in);
        }
    };

    public int describeContents() {
        return 0;
    }

    /**
     * Reads the one string that writeToParcel writes; the two must stay in the same order and
     * format. No validation runs here.
     */
    public CountryCode(Parcel in) {
        this.code = in.readString();
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.code);
    }

    public String getDisplayName() {
        return "";
    }

    public Locale getLocale() {
        return null;
    }

    public boolean isUnknown() {
        return false;
    }

    private String code;

}
