/*
 * Represents one news feed post. It combines database fields (key, author, text, like and comment
 * counts, flag, creation time) with client-side state: whether it is liked, the author User, a
 * local image Uri and an orientation. The snapshot never fills that client-side state; only
 * setters or a Parcel supply it. The snapshot constructor copies each known child when it has the
 * expected type, and toMapPost builds the map for creating a post with a server-assigned time.
 * Instances pass between components through the Parcelable implementation.
 */
package com.dorvanor.conference.SPIGlobal.models;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.Exclude;
import com.google.firebase.database.ServerValue;

import java.util.HashMap;
import java.util.Map;

public class NewsFeedPosts implements Parcelable {

    /**
     * Shared by parsing and toMapPost, so the creation time is read back under the same key it is
     * written to.
     */
    public static final String NEWS_FEED_TIMESTAMP = "created_at_timestamp";
    private String newsFeedKey = "";
    private String authorKey = "";
    private String content = "";
    private Long totalLikes = 0L;
    private Long totalComments = 0L;
    private Boolean isFlagged = false;
    private Long timestamp = 0L;
    private Boolean isLiked = false;
    private User authorUser;
    private Uri imageUri;
    /**
     * Defaults to 0 and is never read from the database; only setOrientation or a Parcel changes
     * it.
     */
    private Integer orientation = 0;


    public NewsFeedPosts() {
    }

    /**
     * Reads in the same order writeToParcel writes; a null authorUser or imageUri is carried
     * through as null by writeParcelable and readParcelable.
     */
    protected NewsFeedPosts(Parcel in) {
        this.newsFeedKey = in.readString();
        this.authorKey = in.readString();
        this.content = in.readString();
        this.totalLikes = (Long) in.readValue(Long.class.getClassLoader());
        this.totalComments = (Long) in.readValue(Long.class.getClassLoader());
        this.isFlagged = (Boolean) in.readValue(Boolean.class.getClassLoader());
        this.timestamp = (Long) in.readValue(Long.class.getClassLoader());
        this.isLiked = (Boolean) in.readValue(Boolean.class.getClassLoader());
        this.authorUser = in.readParcelable(User.class.getClassLoader());
        this.imageUri = in.readParcelable(Uri.class.getClassLoader());
        this.orientation = (Integer) in.readValue(Integer.class.getClassLoader());
    }

    /**
     * Child keys are trimmed before matching, so a key stored as "content " still matches; unknown
     * keys are ignored and absent ones keep the field defaults.
     */
    public NewsFeedPosts(DataSnapshot dataSnapshot) {
        this.newsFeedKey = dataSnapshot.getKey();

        for (DataSnapshot dataSnap :
                dataSnapshot.getChildren()) {

            switch (dataSnap.getKey().trim()) {
                // Both author_id and author fill authorKey; if a snapshot has both, whichever
                // child is iterated later wins.
                case "author_id":
                    if (dataSnap.getValue() instanceof String) {
                        authorKey = (String) dataSnap.getValue();
                    }
                    break;
                case "author":
                    if (dataSnap.getValue() instanceof String) {
                        authorKey = (String) dataSnap.getValue();
                    }
                    break;
                case "content":
                    if (dataSnap.getValue() instanceof String) {
                        content = (String) dataSnap.getValue();
                    }
                    break;
                case "total_likes":
                    // Counts are taken only as Long; any other type leaves them at 0.
                    if (dataSnap.getValue() instanceof Long) {
                        totalLikes = (Long) dataSnap.getValue();
                    }
                    break;
                case "total_comments":
                    if (dataSnap.getValue() instanceof Long) {
                        totalComments = (Long) dataSnap.getValue();
                    }
                    break;
                case "is_flagged":
                    if (dataSnap.getValue() instanceof Boolean) {
                        isFlagged = (Boolean) dataSnap.getValue();
                    }
                    break;
                case NEWS_FEED_TIMESTAMP:
                    if (dataSnap.getValue() instanceof Long) {
                        timestamp = (Long) dataSnap.getValue();
                    } else if (dataSnap.getValue() instanceof Double) {
                        timestamp = ((Double) dataSnap.getValue()).longValue();
                    }
                    break;
            }

        }
    }

    @Exclude
    public Map<String, Object> toMapPost() {
        HashMap<String, Object> result = new HashMap<>();
        result.put("content", content);
        result.put("author_id", authorKey);
        result.put(NEWS_FEED_TIMESTAMP, ServerValue.TIMESTAMP);

        return result;
    }

    //region Getter Setters
    public String getNewsFeedKey() {
        return newsFeedKey;
    }

    public void setNewsFeedKey(String newsFeedKey) {
        this.newsFeedKey = newsFeedKey;
    }

    public String getAuthorKey() {
        return authorKey;
    }

    public void setAuthorKey(String authorKey) {
        this.authorKey = authorKey;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public Long getTotalLikes() {
        return totalLikes;
    }

    public void setTotalLikes(Long totalLikes) {
        this.totalLikes = totalLikes;
    }

    public Long getTotalComments() {
        return totalComments;
    }

    public void setTotalComments(Long totalComments) {
        this.totalComments = totalComments;
    }

    public Boolean getFlagged() {
        return isFlagged;
    }

    public void setFlagged(Boolean flagged) {
        isFlagged = flagged;
    }

    public Long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(Long timestamp) {
        this.timestamp = timestamp;
    }

    public User getAuthorUser() {
        return authorUser;
    }

    public void setAuthorUser(User authorUser) {
        this.authorUser = authorUser;
    }

    public Boolean getLiked() {
        return isLiked;
    }

    public void setLiked(Boolean liked) {
        isLiked = liked;
    }

    public Uri getImageUri() {
        return imageUri;
    }

    public void setImageUri(Uri imageUri) {
        this.imageUri = imageUri;
    }

    public Integer getOrientation() {
        return orientation;
    }

    public void setOrientation(Integer orientation) {
        this.orientation = orientation;
    }

    //endregion

    //region Parcelable Implementation
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Order must match the Parcel constructor; a new field has to be added at the same place
        // in both.
        dest.writeString(this.newsFeedKey);
        dest.writeString(this.authorKey);
        dest.writeString(this.content);
        dest.writeValue(this.totalLikes);
        dest.writeValue(this.totalComments);
        dest.writeValue(this.isFlagged);
        dest.writeValue(this.timestamp);
        dest.writeValue(this.isLiked);
        dest.writeParcelable(this.authorUser, flags);
        dest.writeParcelable(this.imageUri, flags);
        dest.writeValue(this.orientation);
    }

    public static final Creator<NewsFeedPosts> CREATOR = new Creator<NewsFeedPosts>() {
        @Override
        public NewsFeedPosts createFromParcel(Parcel source) {
            return new NewsFeedPosts(source);
        }

        @Override
        public NewsFeedPosts[] newArray(int size) {
            return new NewsFeedPosts[size];
        }
    };
    //endregion
}
