/*
 * Holds one user's rating and review of an item. It is built from a snapshot whose own key becomes
 * writerKey, while the item's key is passed in separately. toMapRating produces the map written
 * back to Firebase. The class is also Parcelable, with writeToParcel and the Parcel constructor
 * sharing one field order.
 */
package com.dorvanor.conference.SPIGlobal.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.Exclude;
import com.google.firebase.database.ServerValue;

import java.util.HashMap;
import java.util.Map;

public class EventRatings implements Parcelable {
    public static final Creator<EventRatings> CREATOR = new Creator<EventRatings>() {
        @Override
        public EventRatings createFromParcel(Parcel in) {
            return new EventRatings(in);
        }

        @Override
        public EventRatings[] newArray(int size) {
            return new EventRatings[size];
        }
    };

    /**
     * itemKey and review default to empty and rating to 0. writerKey stays null until a snapshot
     * or setter supplies it.
     */
    private String itemKey = "";
    private String writerKey;
    private String review = "";
    private Long rating = 0L;

    public EventRatings() {

    }

    protected EventRatings(Parcel in) {
        this.itemKey = in.readString();
        this.writerKey = in.readString();
        this.review = in.readString();
        this.rating = (Long) in.readValue(Long.class.getClassLoader());
    }

    /**
     * Child keys are trimmed before matching, so " rating" still counts. Rating is taken only as a
     * Long, so 4.5 arrives as a Double and is ignored, leaving 0. Other children, such as a stored
     * timestamp, are skipped.
     */
    public EventRatings(DataSnapshot eventRatingsSnapshot, String itemKey) {
        this.writerKey = eventRatingsSnapshot.getKey();
        this.itemKey = itemKey;
        for (DataSnapshot dataSnapshot : eventRatingsSnapshot.getChildren()) {
            switch (dataSnapshot.getKey().trim()) {
                case "rating":
                    if (dataSnapshot.getValue() instanceof Long)
                        this.rating = (Long) dataSnapshot.getValue();
                    break;
                case "review":
                    if (dataSnapshot.getValue() instanceof String)
                        this.review = (String) dataSnapshot.getValue();
            }
        }
    }

    @Exclude
    public Map<String, Object> toMapRating(){
        HashMap<String, Object> result = new HashMap<>();
        result.put("rating", rating);
        result.put("review", review);
        result.put("created_at_timestamp", ServerValue.TIMESTAMP);
        return result;

    }

    public String getWriterKey() {
        return writerKey;
    }

    public void setWriterKey(String writerKey) {
        this.writerKey = writerKey;
    }

    public String getReview() {
        return review;
    }

    public void setReview(String review) {
        this.review = review;
    }

    public Long getRating() {
        return rating;
    }

    public void setRating(Long rating) {
        this.rating = rating;
    }

    public String getItemKey() {
        return itemKey;
    }

    public void setItemKey(String itemKey) {
        this.itemKey = itemKey;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes in the same order the Parcel constructor reads: itemKey, writerKey, review, then
     * rating through writeValue so a null rating survives.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.itemKey);
        dest.writeString(this.writerKey);
        dest.writeString(this.review);
        dest.writeValue(this.rating);
    }
}
