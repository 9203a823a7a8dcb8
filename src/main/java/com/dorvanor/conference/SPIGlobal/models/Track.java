/*
 * Holds one schedule track in the shape the Firebase database mapper reads and writes, and carries
 * it between Android components as a Parcelable. Fields marked with Exclude stay app-side, so a
 * round trip through the database keeps only the name and the colour.
 */
package com.dorvanor.conference.SPIGlobal.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.firebase.database.Exclude;
import com.google.firebase.database.PropertyName;

/**
 * A schedule track of event-tracks/{eventId}/{trackId}: a name and a colour such as "#3F51B5".
 * The id is the database key; checked marks it chosen in the schedule filter.
 */
public class Track implements Parcelable {
    private String trackId;
    private String name;
    private String colorCode;
    private boolean checked;

    public Track() {
    }

    /**
     * The key lives in the node's path rather than its value, so the code that reads the snapshot
     * sets it by hand.
     */
    @Exclude
    public String getTrackId() {
        return trackId;
    }

    @Exclude
    public void setTrackId(String trackId) {
        this.trackId = trackId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Both accessors carry the same property name, so reads and writes use the same color_code
     * child.
     */
    @PropertyName("color_code")
    public String getColorCode() {
        return colorCode;
    }

    @PropertyName("color_code")
    public void setColorCode(String colorCode) {
        this.colorCode = colorCode;
    }

    @Exclude
    public boolean isChecked() {
        return checked;
    }

    @Exclude
    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    @Override
    public String toString() {
        return "Track{trackId='" + trackId + "', name='" + name + "', colorCode='" + colorCode + "', checked=" + checked + '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(trackId);
        dest.writeString(name);
        dest.writeString(colorCode);
        // The flag travels as one byte, 1 or 0, and any non-zero byte reads back as true.
        dest.writeByte((byte) (checked ? 1 : 0));
    }

    /**
     * Reads the four values in the exact order writeToParcel wrote them; reordering one side only
     * shifts every later value.
     */
    protected Track(Parcel in) {
        trackId = in.readString();
        name = in.readString();
        colorCode = in.readString();
        checked = in.readByte() != 0;
    }

    public static final Parcelable.Creator<Track> CREATOR = new Parcelable.Creator<Track>() {
        @Override
        public Track createFromParcel(Parcel source) {
            return new Track(source);
        }

        @Override
        public Track[] newArray(int size) {
            return new Track[size];
        }
    };
}
