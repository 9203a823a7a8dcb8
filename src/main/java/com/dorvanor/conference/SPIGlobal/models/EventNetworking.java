/*
 * Holds one participant's networking state: six flags saying which contact details they show, plus
 * notes, a favourite flag and the participant key. The snapshot constructor reads the flags from a
 * database node under the same key names that toWriteNetworking writes. As a result, a written map
 * read back gives the same six flags. The copy constructor duplicates only those flags, and
 * Parcelable carries all nine fields between Android components.
 */
package com.dorvanor.conference.SPIGlobal.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.Exclude;

import java.util.HashMap;
import java.util.Map;

public class EventNetworking implements Parcelable {
    /**
     * Every field starts with a non-null default, "" or false, so a node missing some keys still
     * yields usable values.
     */
    private String participantKey = "";
    private String userNetworkingNotes = "";
    private Boolean willShowEmail = false;
    private Boolean willShowContactNumber = false;
    private Boolean willShowFacebook = false;
    private Boolean willShowInstagram = false;
    private Boolean willShowLinkedIn = false;
    private Boolean willShowTwitter = false;
    private Boolean userIsFavorite = false;

    /**
     * Database keys for the visibility flags, shared by the snapshot constructor and
     * toWriteNetworking. Changing one changes both what is read and what is written.
     */
    private static final String SHOW_EMAIL = "shows_email";
    private static final String SHOW_CONTACT_NUMBER = "shows_contact_number";
    private static final String SHOW_FACEBOOK = "shows_facebook";
    private static final String SHOW_INSTAGRAM = "shows_instagram";
    private static final String SHOW_LINKED_IN = "shows_linkedin";
    private static final String SHOW_TWITTER = "shows_twitter";

    public EventNetworking() {}

    /**
     * Reads in exactly the order writeToParcel writes: two strings, then seven Boolean values. The
     * flags use readValue, so a null written by writeValue comes back as null.
     */
    protected EventNetworking(Parcel in) {
        this.participantKey = in.readString();
        this.userNetworkingNotes = in.readString();
        this.willShowEmail = (Boolean) in.readValue(Boolean.class.getClassLoader());
        this.willShowContactNumber = (Boolean) in.readValue(Boolean.class.getClassLoader());
        this.willShowFacebook = (Boolean) in.readValue(Boolean.class.getClassLoader());
        this.willShowInstagram = (Boolean) in.readValue(Boolean.class.getClassLoader());
        this.willShowLinkedIn = (Boolean) in.readValue(Boolean.class.getClassLoader());
        this.willShowTwitter = (Boolean) in.readValue(Boolean.class.getClassLoader());
        this.userIsFavorite = (Boolean) in.readValue(Boolean.class.getClassLoader());
    }

    /**
     * Walks each child of the node and matches its trimmed key against the six SHOW_ constants,
     * case-sensitively, skipping unknown keys. A value is taken only if Firebase returned it as a
     * Boolean, so a child such as shows_email: "yes" leaves willShowEmail at false.
     * participantKey, notes and userIsFavorite are not read here and keep their defaults.
     */
    public EventNetworking(DataSnapshot dataSnapshot) {
        for (DataSnapshot child : dataSnapshot.getChildren()) {
            switch (child.getKey().trim()) {
                case SHOW_EMAIL:
                    if (child.getValue() instanceof Boolean) {
                        this.willShowEmail = (Boolean) child.getValue();
                    }
                    break;
                case SHOW_CONTACT_NUMBER:
                    if (child.getValue() instanceof Boolean) {
                        this.willShowContactNumber = (Boolean) child.getValue();
                    }
                    break;
                case SHOW_FACEBOOK:
                    if (child.getValue() instanceof Boolean) {
                        this.willShowFacebook = (Boolean) child.getValue();
                    }
                    break;
                case SHOW_INSTAGRAM:
                    if (child.getValue() instanceof Boolean) {
                        this.willShowInstagram = (Boolean) child.getValue();
                    }
                    break;
                case SHOW_LINKED_IN:
                    if (child.getValue() instanceof Boolean) {
                        this.willShowLinkedIn = (Boolean) child.getValue();
                    }
                    break;
                case SHOW_TWITTER:
                    if (child.getValue() instanceof Boolean) {
                        this.willShowTwitter = (Boolean) child.getValue();
                    }
                    break;
            }
        }
    }

    /**
     * Copies only the six visibility flags from the source. participantKey, userNetworkingNotes
     * and userIsFavorite keep their defaults of "" and false.
     */
    public EventNetworking(EventNetworking eventNetworking) {
        this.willShowEmail = eventNetworking.getWillShowEmail();
        this.willShowContactNumber = eventNetworking.getWillShowContactNumber();
        this.willShowLinkedIn = eventNetworking.getWillShowLinkedIn();
        this.willShowFacebook = eventNetworking.getWillShowFacebook();
        this.willShowInstagram = eventNetworking.getWillShowInstagram();
        this.willShowTwitter = eventNetworking.getWillShowTwitter();
    }

    /**
     * Not part of this class's database mapping: it is neither read from a snapshot nor written by
     * toWriteNetworking. It lives only in memory and in a Parcel.
     */
    public Boolean getUserIsFavorite() {
        return userIsFavorite;
    }

    public void setUserIsFavorite(Boolean userIsFavorite) {
        this.userIsFavorite = userIsFavorite;
    }

    @Exclude
    public Map<String, Object> toWriteNetworking() {
        HashMap<String, Object> result = new HashMap<>();
        result.put(SHOW_EMAIL, this.willShowEmail);
        result.put(SHOW_CONTACT_NUMBER, this.willShowContactNumber);
        result.put(SHOW_FACEBOOK, this.willShowFacebook);
        result.put(SHOW_INSTAGRAM, this.willShowInstagram);
        result.put(SHOW_LINKED_IN, this.willShowLinkedIn);
        result.put(SHOW_TWITTER, this.willShowTwitter);
        return result;
    }

    public String getUserNetworkingNotes() {
        return userNetworkingNotes;
    }

    public void setUserNetworkingNotes(String userNetworkingNotes) {
        this.userNetworkingNotes = userNetworkingNotes;
    }

    public Boolean getWillShowEmail() {
        return willShowEmail;
    }

    public void setWillShowEmail(Boolean willShowEmail) {
        this.willShowEmail = willShowEmail;
    }

    public Boolean getWillShowContactNumber() {
        return willShowContactNumber;
    }

    public void setWillShowContactNumber(Boolean willShowContactNumber) {
        this.willShowContactNumber = willShowContactNumber;
    }

    public Boolean getWillShowFacebook() {
        return willShowFacebook;
    }

    public void setWillShowFacebook(Boolean willShowFacebook) {
        this.willShowFacebook = willShowFacebook;
    }

    public Boolean getWillShowInstagram() {
        return willShowInstagram;
    }

    public void setWillShowInstagram(Boolean willShowInstagram) {
        this.willShowInstagram = willShowInstagram;
    }

    public Boolean getWillShowLinkedIn() {
        return willShowLinkedIn;
    }

    public void setWillShowLinkedIn(Boolean willShowLinkedIn) {
        this.willShowLinkedIn = willShowLinkedIn;
    }

    public Boolean getWillShowTwitter() {
        return willShowTwitter;
    }

    public void setWillShowTwitter(Boolean willShowTwitter) {
        this.willShowTwitter = willShowTwitter;
    }

    public String getParticipantKey() {
        return participantKey;
    }

    public void setParticipantKey(String participantKey) {
        this.participantKey = participantKey;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The order here must match the Parcel constructor: participantKey, notes, then the seven
     * flags ending with userIsFavorite.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.participantKey);
        dest.writeString(userNetworkingNotes);
        dest.writeValue(willShowEmail);
        dest.writeValue(willShowContactNumber);
        dest.writeValue(willShowFacebook);
        dest.writeValue(willShowInstagram);
        dest.writeValue(willShowLinkedIn);
        dest.writeValue(willShowTwitter);
        dest.writeValue(userIsFavorite);
    }

    /**
     * Android uses this to rebuild instances from a Parcel. newArray only allocates an array of
     * nulls of the given size.
     */
    public static final Parcelable.Creator<EventNetworking> CREATOR = new Parcelable.Creator<EventNetworking>() {
        @Override
        public EventNetworking createFromParcel(Parcel source) {
            return new EventNetworking(source);
        }

        @Override
        public EventNetworking[] newArray(int size) {
            return new EventNetworking[size];
        }
    };
}
