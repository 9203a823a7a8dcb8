/*
 * Holds a speaker's rating summary, biography and the ids of the sessions they present, plus a
 * User object for the person. An instance can be filled from a Firebase DataSnapshot, through
 * setters, or rebuilt from a Parcel via CREATOR, and writeToParcel and Speaker(Parcel) must keep
 * the same field order. The User object is never read from the snapshot and has to be attached
 * with setSpeakerUserObject.
 */
package com.dorvanor.conference.SPIGlobal.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.firebase.database.DataSnapshot;

import java.util.HashMap;

public class Speaker implements Parcelable {

    private User speakerUserObject;
    /**
     * These defaults stay in place when the snapshot lacks a child, so callers get 0.0, 0 or ""
     * instead of null. sessionIdList stays null unless a session_ids child is present.
     */
    private Double averageRating = 0.0;
    private Long totalReviews = 0L;
    private String speakerKey = "";
    private String biography = "";
    private HashMap<String, Boolean> sessionIdList;

    public Speaker() {
    }

    /**
     * The snapshot key becomes the speaker key; children with unrecognised keys are ignored.
     */
    public Speaker(DataSnapshot dataSnapshot){
        speakerKey = dataSnapshot.getKey();
        for (DataSnapshot snapshot : dataSnapshot.getChildren()){
            switch (snapshot.getKey()){
                case "average_rating" :
                    // Firebase returns whole numbers as Long, so a stored rating of 4 arrives as
                    // Long 4 and becomes 4.0; any other type leaves 0.0.
                    if (snapshot.getValue() instanceof Double) {
                        averageRating = (Double) snapshot.getValue();
                    } else if (snapshot.getValue() instanceof Long){
                        averageRating = ((Long)snapshot.getValue()).doubleValue();
                    }
                    break;
                case "ratings_count" :
                    if (snapshot.getValue() instanceof Long)
                        totalReviews = (Long) snapshot.getValue();
                    break;
                case "session_ids" :
                    // Each child maps a session id to its value cast to Boolean; a non-boolean
                    // value makes the cast throw.
                    if (snapshot.getValue() != null) {
                        sessionIdList = new HashMap<>();
                        for (DataSnapshot snapshotChild : snapshot.getChildren()) {
                            sessionIdList.put(snapshotChild.getKey(), (Boolean) snapshotChild.getValue());
                        }
                    }
                    else {
                        sessionIdList = new HashMap<>();
                    }
                    break;
                case "biography" :
                    // Any non-string value falls back to an empty biography.
                    if (snapshot.getValue() instanceof String)
                        biography = (String) snapshot.getValue();
                    else
                        biography = "";
                    break;
                default: break;
            }
        }
    }

    public User getSpeakerUserObject() {
        return speakerUserObject;
    }

    public void setSpeakerUserObject(User speakerUserObject) {
        this.speakerUserObject = speakerUserObject;
    }

    public Double getAverageRating() {
        return averageRating;
    }

    public void setAverageRating(Double averageRating) {
        this.averageRating = averageRating;
    }

    public Long getTotalReviews() {
        return totalReviews;
    }

    public void setTotalReviews(Long totalReviews) {
        this.totalReviews = totalReviews;
    }

    public String getSpeakerKey() {
        return speakerKey;
    }

    public void setSpeakerKey(String speakerKey) {
        this.speakerKey = speakerKey;
    }

    public HashMap<String, Boolean> getSessionIdList() {
        return sessionIdList;
    }

    public void setSessionIdList(HashMap<String, Boolean> sessionIdList) {
        this.sessionIdList = sessionIdList;
    }

    public String getBiography() {
        return biography;
    }

    public void setBiography(String biography) {
        this.biography = biography;
    }

    @Override
    public String toString() {
        return "Speaker{" +
                "speakerUserObject=" + speakerUserObject +
                ", averageRating=" + averageRating +
                ", totalReviews=" + totalReviews +
                ", speakerKey='" + speakerKey + '\'' +
                ", biography='" + biography + '\'' +
                ", sessionIdList=" + sessionIdList +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order here must match Speaker(Parcel).
        dest.writeParcelable(this.speakerUserObject, flags);
        // writeValue is used for the boxed Double and Long so that a null survives the round trip.
        dest.writeValue(this.averageRating);
        dest.writeValue(this.totalReviews);
        dest.writeString(this.speakerKey);
        dest.writeString(this.biography);
        dest.writeSerializable(this.sessionIdList);
    }

    protected Speaker(Parcel in) {
        this.speakerUserObject = in.readParcelable(User.class.getClassLoader());
        this.averageRating = (Double) in.readValue(Double.class.getClassLoader());
        this.totalReviews = (Long) in.readValue(Long.class.getClassLoader());
        this.speakerKey = in.readString();
        this.biography = in.readString();
        // Unchecked cast back from the serialized HashMap written above.
        this.sessionIdList = (HashMap<String, Boolean>) in.readSerializable();
    }

    public static final Parcelable.Creator<Speaker> CREATOR = new Parcelable.Creator<Speaker>() {
        @Override
        public Speaker createFromParcel(Parcel source) {
            return new Speaker(source);
        }

        @Override
        public Speaker[] newArray(int size) {
            return new Speaker[size];
        }
    };
}
