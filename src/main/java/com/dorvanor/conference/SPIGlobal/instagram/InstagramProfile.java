/*
 * Holds the Instagram access token and user that Gson reads from the sign-in answer, and carries
 * both between Android components as a Parcelable. Gson fills the fields directly by name or
 * @SerializedName. The Parcel constructors and writeToParcel must keep one field order: token then
 * user, and for User id, username, full name, picture.
 */
package com.dorvanor.conference.SPIGlobal.instagram;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

/**
 * The signed-in Instagram account: its access token and user, as Instagram's sign-in hands them
 * back ({"access_token": ..., "user": {...}}).
 */
public class InstagramProfile implements Parcelable {

    @SerializedName("access_token")
    private String accessToken;
    private User user;

    /**
     * Reads back in exactly the order writeToParcel writes; reordering either side shifts every
     * later value.
     */
    protected InstagramProfile(Parcel in) {
        accessToken = in.readString();
        user = in.readParcelable(User.class.getClassLoader());
    }

    public String getAccessToken() {
        return accessToken;
    }

    public User getUser() {
        return user;
    }

    @Override
    public String toString() {
        // The token stays out of the text, which callers log.
        return "InstagramProfile{user=" + user + '}';
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(accessToken);
        // The nested user is written through its own Parcelable code and read back in the
        // constructor with User's class loader.
        dest.writeParcelable(user, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android uses this to rebuild a profile from a Parcel and to create arrays of them.
     */
    public static final Creator<InstagramProfile> CREATOR = new Creator<InstagramProfile>() {
        @Override
        public InstagramProfile createFromParcel(Parcel in) {
            return new InstagramProfile(in);
        }

        @Override
        public InstagramProfile[] newArray(int size) {
            return new InstagramProfile[size];
        }
    };

    /**
     * Gson maps the user object's full_name and profile_picture keys onto these fields.
     */
    public static class User implements Parcelable {
        private String id;
        private String username;
        @SerializedName("full_name")
        private String fullName;
        @SerializedName("profile_picture")
        private String profilePicture;

        /**
         * Same order as User.writeToParcel.
         */
        protected User(Parcel in) {
            id = in.readString();
            username = in.readString();
            fullName = in.readString();
            profilePicture = in.readString();
        }

        public String getUsername() {
            return username;
        }

        @Override
        public String toString() {
            // Leaves out profilePicture.
            return "User{id='" + id + "', username='" + username + "', fullName='" + fullName + "'}";
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(id);
            dest.writeString(username);
            dest.writeString(fullName);
            dest.writeString(profilePicture);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public static final Creator<User> CREATOR = new Creator<User>() {
            @Override
            public User createFromParcel(Parcel in) {
                return new User(in);
            }

            @Override
            public User[] newArray(int size) {
                return new User[size];
            }
        };
    }
}
