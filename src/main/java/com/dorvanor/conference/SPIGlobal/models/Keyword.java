/*
 * A named topic that may carry its database key and a chosen flag, passed between screens as a
 * Parcelable. writeToParcel and the Parcel constructor share one order, id, name, flag, and the
 * boolean travels as a byte.
 */
package com.dorvanor.conference.SPIGlobal.models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * An event topic: event-keywords/{eventId}/{keywordId} holds its name. checked marks it chosen
 * on screen.
 */
public class Keyword implements Parcelable {
    private String keywordId;
    private String name;
    /**
     * Neither public constructor sets this, so it starts false.
     */
    private boolean checked;

    /**
     * keywordId stays null; writeString and readString carry null through a parcel.
     */
    public Keyword(String name) {
        this.name = name;
    }

    public Keyword(String keywordId, String name) {
        this.keywordId = keywordId;
        this.name = name;
    }

    public String getKeywordId() {
        return keywordId;
    }

    public String getName() {
        return name;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    @Override
    public String toString() {
        return "Keyword{keywordId='" + keywordId + "', name='" + name + "', checked=" + checked + '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(keywordId);
        dest.writeString(name);
        // 1 stands for true and 0 for false; the Parcel constructor treats any non-zero byte as
        // true.
        dest.writeByte((byte) (checked ? 1 : 0));
    }

    protected Keyword(Parcel in) {
        keywordId = in.readString();
        name = in.readString();
        checked = in.readByte() != 0;
    }

    public static final Parcelable.Creator<Keyword> CREATOR = new Parcelable.Creator<Keyword>() {
        @Override
        public Keyword createFromParcel(Parcel source) {
            return new Keyword(source);
        }

        @Override
        public Keyword[] newArray(int size) {
            return new Keyword[size];
        }
    };
}
