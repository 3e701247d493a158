/*
 * Carries a client's stored card as plain strings, with one check, hasValidFields, that tells
 * whether the parts a card needs are present. Like Client, it parcels itself through Java
 * serialization, so its Parcel and Serializable forms hold the same fields.
 */
package com.weldaza.fma.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.io.Serializable;

/**
 * The credit card stored on a client's studio record. When sent, lastFour may carry the whole
 * number; the studio keeps only its last four digits.
 */
public class ClientCreditCard implements Serializable, Parcelable {

    private String lastFour;
    /**
     * Month and year are strings, so leading zeros such as "07" stay as given, and nothing here
     * checks their range.
     */
    private String expMonth;
    private String expYear;
    private String cardHolder;
    private String address;
    private String city;
    private String state;
    private String postalCode;
    private String cardType;

    public String getLastFour() {
        return lastFour;
    }

    public void setLastFour(String lastFour) {
        this.lastFour = lastFour;
    }

    public String getExpMonth() {
        return expMonth;
    }

    public void setExpMonth(String expMonth) {
        this.expMonth = expMonth;
    }

    public String getExpYear() {
        return expYear;
    }

    public void setExpYear(String expYear) {
        this.expYear = expYear;
    }

    public String getCardHolder() {
        return cardHolder;
    }

    public void setCardHolder(String cardHolder) {
        this.cardHolder = cardHolder;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getPostalCode() {
        return postalCode;
    }

    public void setPostalCode(String postalCode) {
        this.postalCode = postalCode;
    }

    public String getCardType() {
        return cardType;
    }

    public void setCardType(String cardType) {
        this.cardType = cardType;
    }

    /**
     * True when the number's last four, the holder and the expiry month and year are all filled.
     */
    public boolean hasValidFields() {
        // TextUtils.isEmpty is true for null and for "", so each of the four fields needs at least
        // one character; a lone space passes. Example: lastFour "1234", cardHolder "A B", expMonth
        // "", expYear "2030" gives false because of the month. Address, city, state, postal code
        // and card type are not checked.
        return !TextUtils.isEmpty(lastFour) && !TextUtils.isEmpty(cardHolder)
                && !TextUtils.isEmpty(expMonth) && !TextUtils.isEmpty(expYear);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Same serialized-blob form as Client, so a card nested in a parcelled Client and a card
        // parcelled alone are read back the same way.
        dest.writeSerializable(this);
    }

    public static final Creator<ClientCreditCard> CREATOR = new Creator<ClientCreditCard>() {
        @Override
        public ClientCreditCard createFromParcel(Parcel in) {
            // Yields a new card built from the bytes, not the instance that was written.
            return (ClientCreditCard) in.readSerializable();
        }

        @Override
        public ClientCreditCard[] newArray(int size) {
            return new ClientCreditCard[size];
        }
    };
}
