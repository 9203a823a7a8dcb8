/*
 * Represents a schedule track whose id is the snapshot key and whose name and description come
 * from its children. Instances pass between components as Parcelables, written and read in the
 * same three-string order.
 */
package com.dorvanor.conference.SPIGlobal.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.firebase.database.DataSnapshot;

public class ScheduleTracks implements Parcelable {
    public static final String SCHEDULE_NAME = "name";
    public static final String SCHEDULE_DESCRIPTION = "description";

    /**
     * No defaults: the no-arg constructor, or a snapshot lacking a name or description child,
     * leaves those fields null.
     */
    private String scheduleTrackId;
    private String name;
    private String description;

    public ScheduleTracks() {
    }

    public ScheduleTracks(DataSnapshot dataSnapshot) {
        scheduleTrackId = dataSnapshot.getKey();
        for (DataSnapshot dataSnap :
                dataSnapshot.getChildren()) {
            // Children with a null key are skipped before the string calls below.
            if (dataSnap.getKey() != null) {
                // Keys are lowercased and trimmed before matching, so children named "Name" or "
                // description " are recognised; a present child with a non-String value sets the
                // field to an empty string instead of null.
                switch (dataSnap.getKey().toLowerCase().trim()) {
                    case SCHEDULE_NAME:
                        if (dataSnap.getValue() instanceof String) {
                            name = (String) dataSnap.getValue();
                        } else {
                            name = "";
                        }
                        break;
                    case SCHEDULE_DESCRIPTION:
                        if (dataSnap.getValue() instanceof String) {
                            description = (String) dataSnap.getValue();
                        } else {
                            description = "";
                        }
                        break;
                }
            }
        }
    }

    //region Getters Setters
    public String getScheduleTrackId() {
        return scheduleTrackId;
    }

    public void setScheduleTrackId(String scheduleTrackId) {
        this.scheduleTrackId = scheduleTrackId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    //endregion

    //region Parcelable Implementation
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.scheduleTrackId);
        dest.writeString(this.name);
        dest.writeString(this.description);
    }

    /**
     * Private, so Parcel reads go through CREATOR; reads must follow writeToParcel's order.
     */
    private ScheduleTracks(Parcel in) {
        this.scheduleTrackId = in.readString();
        this.name = in.readString();
        this.description = in.readString();
    }

    public static final Creator<ScheduleTracks> CREATOR = new Creator<ScheduleTracks>() {
        @Override
        public ScheduleTracks createFromParcel(Parcel in) {
            return new ScheduleTracks(in);
        }

        @Override
        public ScheduleTracks[] newArray(int size) {
            return new ScheduleTracks[size];
        }
    };
    //endregion
}
