/*
 * Holds one document entry read from a Firebase snapshot: the snapshot key plus the
 * "file_extension" and "name" children. documentUri is never read from the snapshot; it is set
 * through its setter or restored from a parcel. The class is Parcelable, and the Parcel
 * constructor reads fields in the same order writeToParcel writes them.
 */
package com.dorvanor.conference.SPIGlobal.models;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.firebase.database.DataSnapshot;

public class EventDocuments implements Parcelable {

    private String key;
    private String fileExtension;
    private String name;
    /**
     * Null until setDocumentUri is called or a parcel supplies it.
     */
    private Uri documentUri;

    public EventDocuments() {
    }

    /**
     * Keys are trimmed and lowercased before matching, so "File_Extension " still matches. Other
     * keys and non-String values are skipped, and those fields stay null.
     */
    public EventDocuments(DataSnapshot dataSnapshot) {
        this.key = dataSnapshot.getKey();

        for (DataSnapshot tempSnapshot : dataSnapshot.getChildren()) {
            if (tempSnapshot.getKey() != null)
                switch (tempSnapshot.getKey().trim().toLowerCase()) {
                    case "file_extension":
                        if (tempSnapshot.getValue() instanceof String)
                            this.fileExtension = (String) tempSnapshot.getValue();
                        break;
                    case "name":
                        if (tempSnapshot.getValue() instanceof String)
                            this.name = (String) tempSnapshot.getValue();
                        break;
                }
        }
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getFileExtension() {
        return fileExtension;
    }

    public void setFileExtension(String fileExtension) {
        this.fileExtension = fileExtension;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Uri getDocumentUri() {
        return documentUri;
    }

    public void setDocumentUri(Uri documentUri) {
        this.documentUri = documentUri;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.key);
        dest.writeString(this.fileExtension);
        dest.writeString(this.name);
        dest.writeParcelable(this.documentUri, flags);
    }

    /**
     * Reads in the write order. The Uri is resolved with Uri's class loader so its concrete
     * subclass can be recreated.
     */
    protected EventDocuments(Parcel in) {
        this.key = in.readString();
        this.fileExtension = in.readString();
        this.name = in.readString();
        this.documentUri = in.readParcelable(Uri.class.getClassLoader());
    }

    /**
     * Android looks up this static field to rebuild an EventDocuments from a Parcel and to
     * allocate arrays of it.
     */
    public static final Parcelable.Creator<EventDocuments> CREATOR = new Parcelable.Creator<EventDocuments>() {
        @Override
        public EventDocuments createFromParcel(Parcel source) {
            return new EventDocuments(source);
        }

        @Override
        public EventDocuments[] newArray(int size) {
            return new EventDocuments[size];
        }
    };

    @Override
    public String toString() {
        return "EventDocuments{" +
                "key='" + key + '\'' +
                ", fileExtension='" + fileExtension + '\'' +
                ", name='" + name + '\'' +
                ", documentUri=" + documentUri +
                '}';
    }
}
