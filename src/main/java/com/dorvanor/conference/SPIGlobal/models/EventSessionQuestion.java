/*
 * Represents a question asked in a session. Firebase maps its annotated accessors to snake_case
 * keys, and toMapPost builds the map used to post a new question with a server-side timestamp.
 * questionId, isLiked and author carry no @PropertyName and are not part of the posted map. The
 * class is Parcelable, with writeToParcel and the Parcel constructor sharing one field order.
 */
package com.dorvanor.conference.SPIGlobal.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.firebase.database.Exclude;
import com.google.firebase.database.PropertyName;
import com.google.firebase.database.ServerValue;

import java.util.HashMap;
import java.util.Map;

public class EventSessionQuestion implements Parcelable {
    public static final Creator<EventSessionQuestion> CREATOR = new Creator<EventSessionQuestion>() {
        @Override
        public EventSessionQuestion createFromParcel(Parcel source) {
            return new EventSessionQuestion(source);
        }

        @Override
        public EventSessionQuestion[] newArray(int size) {
            return new EventSessionQuestion[size];
        }
    };
    public static final String ASKED_BY = "asked_by";
    public static final String QUESTION = "question";
    public static final String CREATED_AT_TIMESTAMP = "created_at_timestamp";
    public static final String TOTAL_LIKES = "total_likes";
    private String questionId;
    private String askedBy;
    private String question;
    private Long createdAtTimestamp;
    /**
     * totalLikes is a primitive int and defaults to 0 when never set; createdAtTimestamp is boxed
     * and stays null until read or set.
     */
    private int totalLikes;
    private boolean isLiked;
    private User author;

    /**
     * Only asked_by, question and the server timestamp are posted, so a new question starts
     * without total_likes. ServerValue.TIMESTAMP is replaced by the server's time when written, so
     * the local createdAtTimestamp is not used here.
     */
    @Exclude
    public Map<String, Object> toMapPost(){
        HashMap<String, Object> result = new HashMap<>();
        result.put(ASKED_BY, askedBy);
        result.put(QUESTION, question);
        result.put(CREATED_AT_TIMESTAMP, ServerValue.TIMESTAMP);
        return result;

    }

    public String getQuestionId() {
        return questionId;
    }

    public void setQuestionId(String questionId) {
        this.questionId = questionId;
    }

    @PropertyName(ASKED_BY)
    public String getAskedBy() {
        return askedBy;
    }

    @PropertyName(ASKED_BY)
    public void setAskedBy(String askedBy) {
        this.askedBy = askedBy;
    }

    @PropertyName(QUESTION)
    public String getQuestion() {
        return question;
    }

    @PropertyName(QUESTION)
    public void setQuestion(String question) {
        this.question = question;
    }

    @PropertyName(CREATED_AT_TIMESTAMP)
    public Long getCreatedAtTimestamp() {
        return createdAtTimestamp;
    }

    @PropertyName(CREATED_AT_TIMESTAMP)
    public void setCreatedAtTimestamp(Long createdAtTimestamp) {
        this.createdAtTimestamp = createdAtTimestamp;
    }

    @PropertyName(TOTAL_LIKES)
    public int getTotalLikes() {
        return totalLikes;
    }

    @PropertyName(TOTAL_LIKES)
    public void setTotalLikes(int totalLikes) {
        this.totalLikes = totalLikes;
    }

    public boolean isLiked() {
        return isLiked;
    }

    public void setLiked(boolean liked) {
        isLiked = liked;
    }

    public User getAuthor() {
        return author;
    }

    public void setAuthor(User author) {
        this.author = author;
    }

    @Override
    public String toString() {
        return "EventSessionQuestion{" +
                "questionId='" + questionId + '\'' +
                ", askedBy='" + askedBy + '\'' +
                ", question='" + question + '\'' +
                ", createdAtTimestamp=" + createdAtTimestamp +
                ", totalLikes=" + totalLikes +
                ", isLiked=" + isLiked +
                ", author=" + author +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * isLiked is stored as byte 1 or 0, and the reader treats any non-zero byte as true. author
     * goes through writeParcelable, which requires User to be Parcelable; a null author is read
     * back as null.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.questionId);
        dest.writeString(this.askedBy);
        dest.writeString(this.question);
        dest.writeValue(this.createdAtTimestamp);
        dest.writeInt(this.totalLikes);
        dest.writeByte(this.isLiked ? (byte) 1 : (byte) 0);
        dest.writeParcelable(this.author, flags);
    }

    public EventSessionQuestion() {
    }

    /**
     * The field order must match writeToParcel exactly, or later fields will read the wrong
     * values.
     */
    protected EventSessionQuestion(Parcel in) {
        this.questionId = in.readString();
        this.askedBy = in.readString();
        this.question = in.readString();
        this.createdAtTimestamp = (Long) in.readValue(Long.class.getClassLoader());
        this.totalLikes = in.readInt();
        this.isLiked = in.readByte() != 0;
        this.author = in.readParcelable(User.class.getClassLoader());
    }
}
