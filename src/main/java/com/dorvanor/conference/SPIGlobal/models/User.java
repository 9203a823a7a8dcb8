/*
 * Maps a user profile between the Firebase database, the app and Android parcels. The String
 * constants are the child names used both by the PropertyName accessors and by the maps the
 * profile code sends as partial updates. Excluded members live only in memory and in parcels, so a
 * parcel carries the whole object while the database sees just the profile strings. The copy
 * constructor lets a screen edit networking settings and keywords on a working copy.
 */
package com.dorvanor.conference.SPIGlobal.models;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.firebase.database.Exclude;
import com.google.firebase.database.PropertyName;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * A user record of users/{uid}. The key, photo, photo orientation, networking settings and chosen
 * keywords are filled in by the app from other nodes and are never written with the record.
 */
public class User implements Parcelable {
    /**
     * These keys are shared by the getters, the setters and the update maps; renaming one moves
     * the database child for all of them at once.
     */
    public static final String FIRST_NAME = "first_name";
    public static final String LAST_NAME = "last_name";
    public static final String EMAIL = "email";
    public static final String CONTACT_NUMBER = "contact_number";
    public static final String COMPANY = "company";
    public static final String POSITION = "position";
    public static final String FACEBOOK_ID = "facebook_id";
    public static final String TWITTER_SCREEN_NAME = "twitter_screen_name";
    public static final String LINKEDIN_ID = "linkedin_id";
    public static final String INSTAGRAM_USERNAME = "instagram_username";

    /**
     * The ten profile strings match the constants one for one and are the only values the database
     * mapper reads or writes.
     */
    private String firstName;
    private String lastName;
    private String email;
    private String contactNumber;
    private String company;
    private String position;
    private String facebookId;
    private String twitterScreenName;
    private String linkedinId;
    private String instagramUsername;

    private String userKey;
    private transient Uri imageUrl;
    /**
     * Starts at 0 for new users and users read from the database; the parcel path can restore a
     * null here because writeValue and readValue keep a null Integer.
     */
    private Integer imageOrientation = 0;
    private EventNetworking eventNetworking;
    private ArrayList<Keyword> chosenKeywords;

    public User() {
    }

    /**
     * Only the first name is set; every other field stays null and the orientation stays 0.
     */
    public User(String firstName) {
        this.firstName = firstName;
    }

    /**
     * A copy whose networking settings and keyword list can be edited without touching the
     * original.
     */
    public User(User user) {
        firstName = user.firstName;
        lastName = user.lastName;
        email = user.email;
        contactNumber = user.contactNumber;
        company = user.company;
        position = user.position;
        facebookId = user.facebookId;
        twitterScreenName = user.twitterScreenName;
        linkedinId = user.linkedinId;
        instagramUsername = user.instagramUsername;
        userKey = user.userKey;
        imageUrl = user.imageUrl;
        imageOrientation = user.imageOrientation;
        // The networking settings are copied through EventNetworking's own copy constructor; a
        // null stays null.
        eventNetworking = user.eventNetworking != null ? new EventNetworking(user.eventNetworking) : null;
        // The list itself is new, so adding or removing entries leaves the original alone, but the
        // Keyword objects in it are the same instances in both users.
        chosenKeywords = user.chosenKeywords != null ? new ArrayList<>(user.chosenKeywords) : null;
    }

    /** Names, company, position, e-mail and contact number. */
    @Exclude
    public Map<String, Object> toMapDetails() {
        // A fresh map on each call, so callers may add to it; null fields are put as null values
        // rather than left out.
        HashMap<String, Object> result = new HashMap<>();
        result.put(FIRST_NAME, firstName);
        result.put(LAST_NAME, lastName);
        result.put(COMPANY, company);
        result.put(POSITION, position);
        result.put(EMAIL, email);
        result.put(CONTACT_NUMBER, contactNumber);
        return result;
    }

    /** The linked social accounts; an empty value marks an unlinked one. */
    @Exclude
    public Map<String, Object> toMapSocialMedia() {
        // Same form as toMapDetails: a new HashMap with all four keys present even when a value is
        // null.
        HashMap<String, Object> result = new HashMap<>();
        result.put(FACEBOOK_ID, facebookId);
        result.put(TWITTER_SCREEN_NAME, twitterScreenName);
        result.put(LINKEDIN_ID, linkedinId);
        result.put(INSTAGRAM_USERNAME, instagramUsername);
        return result;
    }

    /** Everything the edit-profile screen changes: the details and the social accounts. */
    @Exclude
    public Map<String, Object> toEditProfile() {
        // Starts from the details map and copies the four social keys into it; the two key sets do
        // not overlap, so nothing is overwritten and the result has ten entries.
        Map<String, Object> result = toMapDetails();
        result.putAll(toMapSocialMedia());
        return result;
    }

    /**
     * Appends the stored id to the base address as is; a null id yields an address ending in the
     * text null.
     */
    @Exclude
    public String getFacebookProfilePageUrl() {
        return "https://www.facebook.com/" + facebookId;
    }

    @Exclude
    public String getTwitterProfilePageUrl() {
        return "https://twitter.com/" + twitterScreenName;
    }

    @Exclude
    public String getInstagramProfilePageUrl() {
        return "https://www.instagram.com/" + instagramUsername;
    }

    @PropertyName(FIRST_NAME)
    public String getFirstName() {
        return firstName;
    }

    @PropertyName(FIRST_NAME)
    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    @PropertyName(LAST_NAME)
    public String getLastName() {
        return lastName;
    }

    @PropertyName(LAST_NAME)
    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    @PropertyName(EMAIL)
    public String getEmail() {
        return email;
    }

    @PropertyName(EMAIL)
    public void setEmail(String email) {
        this.email = email;
    }

    @PropertyName(CONTACT_NUMBER)
    public String getContactNumber() {
        return contactNumber;
    }

    @PropertyName(CONTACT_NUMBER)
    public void setContactNumber(String contactNumber) {
        this.contactNumber = contactNumber;
    }

    @PropertyName(COMPANY)
    public String getCompany() {
        return company;
    }

    @PropertyName(COMPANY)
    public void setCompany(String company) {
        this.company = company;
    }

    @PropertyName(POSITION)
    public String getPosition() {
        return position;
    }

    @PropertyName(POSITION)
    public void setPosition(String position) {
        this.position = position;
    }

    @PropertyName(FACEBOOK_ID)
    public String getFacebookId() {
        return facebookId;
    }

    @PropertyName(FACEBOOK_ID)
    public void setFacebookId(String facebookId) {
        this.facebookId = facebookId;
    }

    @PropertyName(TWITTER_SCREEN_NAME)
    public String getTwitterScreenName() {
        return twitterScreenName;
    }

    @PropertyName(TWITTER_SCREEN_NAME)
    public void setTwitterScreenName(String twitterScreenName) {
        this.twitterScreenName = twitterScreenName;
    }

    @PropertyName(LINKEDIN_ID)
    public String getLinkedinId() {
        return linkedinId;
    }

    @PropertyName(LINKEDIN_ID)
    public void setLinkedinId(String linkedinId) {
        this.linkedinId = linkedinId;
    }

    @PropertyName(INSTAGRAM_USERNAME)
    public String getInstagramUsername() {
        return instagramUsername;
    }

    @PropertyName(INSTAGRAM_USERNAME)
    public void setInstagramUsername(String instagramUsername) {
        this.instagramUsername = instagramUsername;
    }

    /**
     * Excluded like the other app-side members, so the mapper neither fills it from nor writes it
     * to the record.
     */
    @Exclude
    public String getUserKey() {
        return userKey;
    }

    @Exclude
    public void setUserKey(String userKey) {
        this.userKey = userKey;
    }

    @Exclude
    public Uri getImageUrl() {
        return imageUrl;
    }

    @Exclude
    public void setImageUrl(Uri imageUrl) {
        this.imageUrl = imageUrl;
    }

    @Exclude
    public Integer getImageOrientation() {
        return imageOrientation;
    }

    @Exclude
    public void setImageOrientation(Integer imageOrientation) {
        this.imageOrientation = imageOrientation;
    }

    @Exclude
    public EventNetworking getEventNetworking() {
        return eventNetworking;
    }

    @Exclude
    public void setEventNetworking(EventNetworking eventNetworking) {
        this.eventNetworking = eventNetworking;
    }

    @Exclude
    public ArrayList<Keyword> getChosenKeywords() {
        return chosenKeywords;
    }

    @Exclude
    public void setChosenKeywords(ArrayList<Keyword> chosenKeywords) {
        this.chosenKeywords = chosenKeywords;
    }

    @Override
    public String toString() {
        return "User{userKey='" + userKey + "', firstName='" + firstName + "', lastName='" + lastName
                + "', email='" + email + "', contactNumber='" + contactNumber + "', company='" + company
                + "', position='" + position + "', facebookId='" + facebookId + "', twitterScreenName='"
                + twitterScreenName + "', linkedinId='" + linkedinId + "', instagramUsername='"
                + instagramUsername + "', imageUrl=" + imageUrl + ", eventNetworking=" + eventNetworking
                + ", chosenKeywords=" + chosenKeywords + '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /** Written in the order User(Parcel) reads; change both together. */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(firstName);
        dest.writeString(lastName);
        dest.writeString(email);
        dest.writeString(contactNumber);
        dest.writeString(company);
        dest.writeString(position);
        dest.writeString(facebookId);
        dest.writeString(twitterScreenName);
        dest.writeString(linkedinId);
        dest.writeString(instagramUsername);
        dest.writeString(userKey);
        // writeParcelable writes a null marker for a null Uri or EventNetworking, and
        // readParcelable gives null back, so these fields may be absent after unparcelling.
        dest.writeParcelable(imageUrl, flags);
        dest.writeValue(imageOrientation);
        dest.writeParcelable(eventNetworking, flags);
        // writeTypedList records a null list as a count of -1, which createTypedArrayList turns
        // back into null, so a null list and an empty list stay distinct.
        dest.writeTypedList(chosenKeywords);
    }

    protected User(Parcel in) {
        firstName = in.readString();
        lastName = in.readString();
        email = in.readString();
        contactNumber = in.readString();
        company = in.readString();
        position = in.readString();
        facebookId = in.readString();
        twitterScreenName = in.readString();
        linkedinId = in.readString();
        instagramUsername = in.readString();
        userKey = in.readString();
        // Class loaders are passed so the Uri and EventNetworking classes can be found when
        // reading.
        imageUrl = in.readParcelable(Uri.class.getClassLoader());
        // The cast is needed because readValue returns Object; it pairs with the writeValue call
        // in writeToParcel.
        imageOrientation = (Integer) in.readValue(Integer.class.getClassLoader());
        eventNetworking = in.readParcelable(EventNetworking.class.getClassLoader());
        // Keyword.CREATOR builds each element, so Keyword's own write and read must match for the
        // fields after this list to line up.
        chosenKeywords = in.createTypedArrayList(Keyword.CREATOR);
    }

    public static final Parcelable.Creator<User> CREATOR = new Parcelable.Creator<User>() {
        @Override
        public User createFromParcel(Parcel source) {
            return new User(source);
        }

        @Override
        public User[] newArray(int size) {
            return new User[size];
        }
    };
}
