/*
 * Holds a client's studio profile as plain fields with getters and setters, plus a merge and an
 * Android parcel form. setClient copies every non-null field of another Client onto this one, so a
 * partial record, such as a server reply, can update a fuller local copy without wiping what it
 * lacks. Parcelling goes through Java serialization: writeToParcel stores the whole object graph
 * and CREATOR reads it back as a new instance, so every object held in a field, including the home
 * location and the card, has to be serializable for the write to succeed.
 */
package com.weldaza.fma.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

/**
 * The signed-in person's client record at the studio. Messages hold the server's remarks on the
 * last add or update (e.g. "City is required.").
 */
public class Client implements Serializable, Parcelable {

    private String id;
    private String firstName;
    private String middleName;
    private String lastName;
    private String email;
    private String gender;
    private String addressLine1;
    private String city;
    private String state;
    private String country;
    private String postalCode;
    private String mobilePhone;
    private String homePhone;
    private String workPhone;
    /**
     * A mutable Date kept by reference, so changing the object returned by getBirthDate changes
     * this client too.
     */
    private Date birthDate;
    private String emailOptIn;
    private String referredBy;
    private Location homeLocation;
    private String emergencyContactInfoName;
    private String emergencyContactInfoPhone;
    private String emergencyContactInfoRelationship;
    /**
     * Boxed so it has three states; null means the value is not known here, and setClient then
     * keeps the current value rather than clearing it.
     */
    private Boolean liabilityRelease;
    /**
     * Has a getter but no setter; within this class it changes only through setClient.
     */
    private String photoURL;
    /**
     * Card details carried with the record; ClientCreditCard.hasValidFields checks whether its
     * required parts are filled.
     */
    private ClientCreditCard clientCreditCard;
    /**
     * Read-only from outside apart from setClient, which swaps in the other copy's list as a whole
     * rather than appending to it.
     */
    private List<String> messages;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getMiddleName() {
        return middleName;
    }

    public void setMiddleName(String middleName) {
        this.middleName = middleName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public String getAddressLine1() {
        return addressLine1;
    }

    public void setAddressLine1(String addressLine1) {
        this.addressLine1 = addressLine1;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getPostalCode() {
        return postalCode;
    }

    public void setPostalCode(String postalCode) {
        this.postalCode = postalCode;
    }

    public String getMobilePhone() {
        return mobilePhone;
    }

    public void setMobilePhone(String mobilePhone) {
        this.mobilePhone = mobilePhone;
    }

    public String getHomePhone() {
        return homePhone;
    }

    public void setHomePhone(String homePhone) {
        this.homePhone = homePhone;
    }

    public String getWorkPhone() {
        return workPhone;
    }

    public void setWorkPhone(String workPhone) {
        this.workPhone = workPhone;
    }

    public Date getBirthDate() {
        return birthDate;
    }

    public void setBirthDate(Date birthDate) {
        this.birthDate = birthDate;
    }

    public String getEmailOptIn() {
        return emailOptIn;
    }

    public void setEmailOptIn(String emailOptIn) {
        this.emailOptIn = emailOptIn;
    }

    public String getReferredBy() {
        return referredBy;
    }

    public void setReferredBy(String referredBy) {
        this.referredBy = referredBy;
    }

    public Location getHomeLocation() {
        return homeLocation;
    }

    public void setHomeLocation(Location homeLocation) {
        this.homeLocation = homeLocation;
    }

    public String getEmergencyContactInfoName() {
        return emergencyContactInfoName;
    }

    public void setEmergencyContactInfoName(String emergencyContactInfoName) {
        this.emergencyContactInfoName = emergencyContactInfoName;
    }

    public String getEmergencyContactInfoPhone() {
        return emergencyContactInfoPhone;
    }

    public void setEmergencyContactInfoPhone(String emergencyContactInfoPhone) {
        this.emergencyContactInfoPhone = emergencyContactInfoPhone;
    }

    public String getEmergencyContactInfoRelationship() {
        return emergencyContactInfoRelationship;
    }

    public void setEmergencyContactInfoRelationship(String emergencyContactInfoRelationship) {
        this.emergencyContactInfoRelationship = emergencyContactInfoRelationship;
    }

    public Boolean getLiabilityRelease() {
        return liabilityRelease;
    }

    public void setLiabilityRelease(Boolean liabilityRelease) {
        this.liabilityRelease = liabilityRelease;
    }

    public String getPhotoURL() {
        return photoURL;
    }

    public ClientCreditCard getClientCreditCard() {
        return clientCreditCard;
    }

    public void setClientCreditCard(ClientCreditCard clientCreditCard) {
        this.clientCreditCard = clientCreditCard;
    }

    public List<String> getMessages() {
        return messages;
    }

    /**
     * Merges another copy of this client into this one: every field the other copy has (non-null)
     * replaces this one's.
     */
    public void setClient(Client other) {
        // Must not be called with null, since this first read of other.id throws a
        // NullPointerException. A null field on other never clears this one, so a merge cannot
        // blank a value; use the field's setter for that. Example: if this holds city "A" and
        // other holds city null and email "b", city stays "A" and email becomes "b".
        if (other.id != null) {
            id = other.id;
        }
        if (other.firstName != null) {
            firstName = other.firstName;
        }
        if (other.middleName != null) {
            middleName = other.middleName;
        }
        if (other.lastName != null) {
            lastName = other.lastName;
        }
        if (other.email != null) {
            email = other.email;
        }
        if (other.gender != null) {
            gender = other.gender;
        }
        if (other.addressLine1 != null) {
            addressLine1 = other.addressLine1;
        }
        if (other.city != null) {
            city = other.city;
        }
        if (other.state != null) {
            state = other.state;
        }
        if (other.country != null) {
            country = other.country;
        }
        if (other.postalCode != null) {
            postalCode = other.postalCode;
        }
        if (other.mobilePhone != null) {
            mobilePhone = other.mobilePhone;
        }
        if (other.homePhone != null) {
            homePhone = other.homePhone;
        }
        if (other.workPhone != null) {
            workPhone = other.workPhone;
        }
        if (other.birthDate != null) {
            birthDate = other.birthDate;
        }
        if (other.emailOptIn != null) {
            emailOptIn = other.emailOptIn;
        }
        if (other.referredBy != null) {
            referredBy = other.referredBy;
        }
        if (other.homeLocation != null) {
            // Objects such as homeLocation, birthDate, clientCreditCard and the messages list are
            // taken by reference, so afterwards both clients share them and a change through one
            // shows in the other.
            homeLocation = other.homeLocation;
        }
        if (other.emergencyContactInfoName != null) {
            emergencyContactInfoName = other.emergencyContactInfoName;
        }
        if (other.emergencyContactInfoPhone != null) {
            emergencyContactInfoPhone = other.emergencyContactInfoPhone;
        }
        if (other.emergencyContactInfoRelationship != null) {
            emergencyContactInfoRelationship = other.emergencyContactInfoRelationship;
        }
        if (other.liabilityRelease != null) {
            liabilityRelease = other.liabilityRelease;
        }
        if (other.photoURL != null) {
            photoURL = other.photoURL;
        }
        if (other.clientCreditCard != null) {
            clientCreditCard = other.clientCreditCard;
        }
        if (other.messages != null) {
            messages = other.messages;
        }
    }

    @Override
    public int describeContents() {
        // No file descriptors are written into the parcel, so no flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The whole client, nested card included, travels as one serialized blob, so a field added
        // to the class is carried without changing this method.
        dest.writeSerializable(this);
    }

    public static final Creator<Client> CREATOR = new Creator<Client>() {
        @Override
        public Client createFromParcel(Parcel in) {
            // Returns a fresh Client built from the serialized bytes, not the instance that was
            // written; the cast relies on the parcel having been written by writeToParcel above.
            return (Client) in.readSerializable();
        }

        @Override
        public Client[] newArray(int size) {
            // Only allocates; every slot starts null.
            return new Client[size];
        }
    };
}
