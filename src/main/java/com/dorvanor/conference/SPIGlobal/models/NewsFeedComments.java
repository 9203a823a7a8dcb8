/*
 * Represents one comment on a news feed post, read from a Realtime Database snapshot, rebuilt from
 * a Parcel, or turned into a map for writing. Both snapshot constructors take the comment key from
 * the snapshot and copy the author, text and timestamp children only when they hold the expected
 * type, so absent or mistyped children keep the empty-string and 0 defaults. The post key and
 * author User are not read from the comment's children; they come from the second constructor or
 * the setters.
 */
package com.dorvanor.conference.SPIGlobal.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.Exclude;
import com.google.firebase.database.ServerValue;
import com.dorvanor.conference.SPIGlobal.ConferenceApplication;

import java.util.HashMap;
import java.util.Map;

public class NewsFeedComments implements Parcelable {
    /**
     * These child keys are shared by parsing and toMapComment, so renaming one changes both what
     * is written and what is read back.
     */
    private static final String COMMENT_AUTHOR_KEY = "comment_by";
    private static final String COMMENT_CONTENT = "comment";
    private static final String COMMENT_TIMESTAMP = "timestamp";

    private String newsFeedPostKey = "";
    private String commentKey = "";
    private String commentAuthorKey = "";
    private Long commentTimestamp = 0L;
    private String comment = "";
    private User commentAuthorUser;

    public NewsFeedComments() {
    }

    /**
     * Field order here must match writeToParcel exactly, or later values are read into the wrong
     * fields.
     */
    protected NewsFeedComments(Parcel in) {
        this.newsFeedPostKey = in.readString();
        this.commentKey = in.readString();
        this.commentAuthorKey = in.readString();
        this.commentTimestamp = (Long) in.readValue(Long.class.getClassLoader());
        this.comment = in.readString();
        this.commentAuthorUser = in.readParcelable(User.class.getClassLoader());
    }

    /**
     * Leaves newsFeedPostKey empty; child keys other than the three constants are ignored.
     */
    public NewsFeedComments(DataSnapshot dataSnapshot) {
        this.commentKey = dataSnapshot.getKey();

        for (DataSnapshot dataSnap :
                dataSnapshot.getChildren()) {
            switch (dataSnap.getKey()) {
                case COMMENT_AUTHOR_KEY:
                    if (dataSnap.getValue() instanceof String) {
                        commentAuthorKey = (String) dataSnap.getValue();
                    }
                    break;
                case COMMENT_TIMESTAMP:
                    if (dataSnap.getValue() instanceof Long) {
                        commentTimestamp = (Long) dataSnap.getValue();
                    } else if (dataSnap.getValue() instanceof Double) {
                        commentTimestamp = ((Double) dataSnap.getValue()).longValue();
                    }
                    break;
                case COMMENT_CONTENT:
                    if (dataSnap.getValue() instanceof String) {
                        comment = (String) dataSnap.getValue();
                    }
                    break;
            }

        }
    }

    /**
     * Unlike the single-argument constructor, this one accepts only a Long timestamp; a Double
     * leaves it at 0.
     */
    public NewsFeedComments(DataSnapshot dataSnapshot, String commentNewsFeedPostKey) {
        this.newsFeedPostKey = commentNewsFeedPostKey;
        this.commentKey = dataSnapshot.getKey();

        for (DataSnapshot dataSnap :
                dataSnapshot.getChildren()) {
            switch (dataSnap.getKey()) {
                case COMMENT_AUTHOR_KEY:
                    if (dataSnap.getValue() instanceof String) {
                        commentAuthorKey = (String) dataSnap.getValue();
                    }
                    break;
                case COMMENT_TIMESTAMP:
                    if (dataSnap.getValue() instanceof Long) {
                        commentTimestamp = (Long) dataSnap.getValue();
                    }
                    break;
                case COMMENT_CONTENT:
                    if (dataSnap.getValue() instanceof String) {
                        comment = (String) dataSnap.getValue();
                    }
                    break;
            }

        }
    }

    @Exclude
    public Map<String, Object> toMapComment() {
        HashMap<String, Object> result = new HashMap<>();
        result.put(COMMENT_CONTENT, comment);
        // The author is the uid of ConferenceApplication's current Firebase user at call time, not
        // commentAuthorKey, so the comment is attributed to whoever is signed in when the map is
        // built.
        result.put(COMMENT_AUTHOR_KEY, ConferenceApplication.getInstance().getFirebaseUser().getUid());
        // ServerValue.TIMESTAMP is a placeholder the database replaces with its own time on write,
        // so the local commentTimestamp is not sent.
        result.put(COMMENT_TIMESTAMP, ServerValue.TIMESTAMP);

        return result;
    }

    //region Getter Setter
    public String getNewsFeedPostKey() {
        return newsFeedPostKey;
    }

    public void setNewsFeedPostKey(String newsFeedPostKey) {
        this.newsFeedPostKey = newsFeedPostKey;
    }

    public String getCommentKey() {
        return commentKey;
    }

    public void setCommentKey(String commentKey) {
        this.commentKey = commentKey;
    }

    public String getCommentAuthorKey() {
        return commentAuthorKey;
    }

    public void setCommentAuthorKey(String commentAuthorKey) {
        this.commentAuthorKey = commentAuthorKey;
    }

    public Long getCommentTimestamp() {
        return commentTimestamp;
    }

    public void setCommentTimestamp(Long commentTimestamp) {
        this.commentTimestamp = commentTimestamp;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public User getCommentAuthorUser() {
        return commentAuthorUser;
    }

    public void setCommentAuthorUser(User commentAuthorUser) {
        this.commentAuthorUser = commentAuthorUser;
    }
    //endregion

    //region Parcelable
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.newsFeedPostKey);
        dest.writeString(this.commentKey);
        dest.writeString(this.commentAuthorKey);
        dest.writeValue(this.commentTimestamp);
        dest.writeString(this.comment);
        dest.writeParcelable(this.commentAuthorUser, flags);
    }

    public static final Creator<NewsFeedComments> CREATOR = new Creator<NewsFeedComments>() {
        @Override
        public NewsFeedComments createFromParcel(Parcel source) {
            return new NewsFeedComments(source);
        }

        @Override
        public NewsFeedComments[] newArray(int size) {
            return new NewsFeedComments[size];
        }
    };

    //endregion
}
