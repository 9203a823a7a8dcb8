/*
 * Represents one points entry awarded to a participant, read from a database node whose key
 * becomes the entry key and whose children give timestamp, description and value. The participant
 * key is passed in separately, and the day number is set only through its setter.
 * retrieveSessionFromSpecificDay then filters a list of entries by that day number. Parcelable
 * carries each entry between Android components.
 */
package com.dorvanor.conference.SPIGlobal.models;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.google.firebase.database.DataSnapshot;

import java.util.ArrayList;
import java.util.List;

public class EventParticipantPoints implements Parcelable{
    private String participantKey;
    private String key;
    private Long createdAtTimestamp;
    private String description;
    private Long value;
    private Integer dayNumber;

    /**
     * These are matched against child keys after lowercasing and trimming, so they must stay
     * lowercase to match.
     */
    private static final String CREATED_AT_TIMESTAMP = "created_at_timestamp";
    private static final String DESCRIPTION = "description";
    private static final String VALUE = "value";

    public EventParticipantPoints() {
    }

    /**
     * Unknown keys are ignored, and each value is kept only if it has the expected type. Firebase
     * returns whole numbers as Long, so a value stored as 2.5 arrives as a Double and leaves value
     * null. Fields not found stay null, and dayNumber is never set here.
     */
    public EventParticipantPoints(DataSnapshot dataSnapshot, String participantKey) {
        this.key = dataSnapshot.getKey();
        this.participantKey = participantKey;

        for (DataSnapshot childSnapshot : dataSnapshot.getChildren()) {
            if (childSnapshot.getKey() != null) {
                // Lowercasing and trimming make matching tolerant, so for example " Description"
                // still sets description.
                switch (childSnapshot.getKey().toLowerCase().trim()) {
                    case CREATED_AT_TIMESTAMP:
                        if (childSnapshot.getValue() instanceof Long) {
                            this.setCreatedAtTimestamp((Long) childSnapshot.getValue());
                        }
                        break;
                    case DESCRIPTION:
                        if (childSnapshot.getValue() instanceof String) {
                            this.setDescription((String) childSnapshot.getValue());
                        }
                        break;
                    case VALUE:
                        if (childSnapshot.getValue() instanceof Long) {
                            this.setValue((Long) childSnapshot.getValue());
                        }
                        break;
                }
            }
        }
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public Long getCreatedAtTimestamp() {
        return createdAtTimestamp;
    }

    public void setCreatedAtTimestamp(Long createdAtTimestamp) {
        this.createdAtTimestamp = createdAtTimestamp;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Long getValue() {
        return value;
    }

    public void setValue(Long value) {
        this.value = value;
    }

    public String getParticipantKey() {
        return participantKey;
    }

    public void setParticipantKey(String participantKey) {
        this.participantKey = participantKey;
    }

    public Integer getDayNumber() {
        return dayNumber;
    }

    public void setDayNumber(Integer dayNumber) {
        this.dayNumber = dayNumber;
    }

    /**
     * Returns a new list of entries whose dayNumber is at most day, so the result is cumulative
     * rather than one day's entries. For example, with entries from days 1, 2 and 3 and day 2, the
     * entries from days 1 and 2 are kept. The input list is left unchanged, and an empty input
     * gives an empty list.
     */
    public static ArrayList<EventParticipantPoints> retrieveSessionFromSpecificDay(List<EventParticipantPoints> pointsArrayList,
                                                                                   int day) {
        ArrayList<EventParticipantPoints> filteredParticipantPoints = new ArrayList<>();

        for (EventParticipantPoints participantPoints : pointsArrayList) {
            // An entry without a dayNumber is logged and left out, so callers must set dayNumber
            // before filtering or the entry never appears.
            if (participantPoints.getDayNumber() != null) {

                if (participantPoints.getDayNumber() <= day) {
                    filteredParticipantPoints.add(participantPoints);
                }
            } else {

                Log.e("EPP","Day is null");
            }
        }
        return filteredParticipantPoints;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The order here must match the Parcel constructor. The Long and Integer fields go through
     * writeValue, so nulls survive the round trip.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.participantKey);
        dest.writeString(this.key);
        dest.writeValue(this.createdAtTimestamp);
        dest.writeString(this.description);
        dest.writeValue(this.value);
        dest.writeValue(dayNumber);
    }

    protected EventParticipantPoints(Parcel in) {
        this.participantKey = in.readString();
        this.key = in.readString();
        this.createdAtTimestamp = (Long) in.readValue(Long.class.getClassLoader());
        this.description = in.readString();
        this.value = (Long) in.readValue(Long.class.getClassLoader());
        this.dayNumber = (Integer) in.readValue(Integer.class.getClassLoader());
    }

    public static final Parcelable.Creator<EventParticipantPoints> CREATOR = new Parcelable.Creator<EventParticipantPoints>() {
        @Override
        public EventParticipantPoints createFromParcel(Parcel source) {
            return new EventParticipantPoints(source);
        }

        @Override
        public EventParticipantPoints[] newArray(int size) {
            return new EventParticipantPoints[size];
        }
    };

    @Override
    public String toString() {
        return "EventParticipantPoints{" +
                "participantKey='" + participantKey + '\'' +
                ", key='" + key + '\'' +
                ", createdAtTimestamp=" + createdAtTimestamp +
                ", description='" + description + '\'' +
                ", value=" + value +
                ", dayNumber=" + dayNumber +
                '}';
    }
}
