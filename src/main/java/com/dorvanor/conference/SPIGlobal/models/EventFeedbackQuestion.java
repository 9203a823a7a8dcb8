/*
 * Models one feedback question together with the user's answer to it. Question text, type and
 * category come from the Firebase Realtime Database through the snapshot constructor, which takes
 * the node key as the id. Rating, comment and the answered flag are filled in later by setters,
 * and toFeedbackResultsMap turns the answer into the map that is written back. The Parcelable
 * members carry the whole object, answer included, between Android components.
 */
package com.dorvanor.conference.SPIGlobal.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.Exclude;
import com.google.firebase.database.PropertyName;
import com.google.firebase.database.ServerValue;

import java.util.HashMap;
import java.util.Map;

public class EventFeedbackQuestion implements Parcelable{
    private static final String TAG = EventFeedbackQuestion.class.getSimpleName();

    public static final String CATEGORY = "category";
    public static final String QUESTION = "question";
    public static final String TYPE = "type";


    /**
     * Possible values of type, telling whether the question expects a free-text comment or a
     * numeric rating. Nothing in this class checks type against them.
     */
    public static final String TYPE_COMMENT = "comment";
    public static final String TYPE_RATING = "rating";


    private String feedbackQuestionId;

    private String question;
    private String type;

    private Integer rating;
    private String comment;
    private boolean isAnswered;
    private String category;

    public  EventFeedbackQuestion(){

    }

    public EventFeedbackQuestion(String feedbackQuestionId,
                                 String question,
                                 String type,
                                 Integer rating,
                                 String comment,
                                 boolean isAnswered,
                                 String category) {
        this.feedbackQuestionId = feedbackQuestionId;
        this.question = question;
        this.type = type;
        this.rating = rating;
        this.comment = comment;
        this.isAnswered = isAnswered;
        this.category = category;
    }

    /**
     * Reads the id from the snapshot key, then lets Firebase map the node onto a temporary
     * instance through the no-argument constructor and the annotated setters. Only question, type
     * and category are copied from it; rating, comment and isAnswered stay null or false. A
     * missing category becomes "", so later code sees a non-null string. Example: a node keyed q1
     * holding only question and type yields feedbackQuestionId q1 and category "".
     */
    public EventFeedbackQuestion(DataSnapshot dataSnapshot) {
        this.feedbackQuestionId = dataSnapshot.getKey();
        EventFeedbackQuestion eventFeedbackQuestion = dataSnapshot.getValue(EventFeedbackQuestion.class);
        this.question = eventFeedbackQuestion.getQuestion();
        this.type = eventFeedbackQuestion.getType();
        if (eventFeedbackQuestion.getCategory() != null) {
            this.category = eventFeedbackQuestion.getCategory();
        } else {
            category = "";
        }
    }

    @Exclude
    public Map<String, Object> toFeedbackResultsMap() {
        HashMap<String, Object> result = new HashMap<>();
        result.put("comment", this.comment);
        result.put("rating", this.rating);
        result.put("created_at_timestamp", ServerValue.TIMESTAMP);
        return result;
    }

    public String getFeedbackQuestionId() {
        return feedbackQuestionId;
    }

    public void setFeedbackQuestionId(String feedbackQuestionId) {
        this.feedbackQuestionId = feedbackQuestionId;
    }

    @PropertyName(QUESTION)
    public String getQuestion() {
        return question;
    }

    @PropertyName(QUESTION)
    public void setQuestion(String question) {
        this.question = question;
    }

    @PropertyName(TYPE)
    public String getType() {
        return type;
    }

    @PropertyName(TYPE)
    public void setType(String type) {
        this.type = type;
    }

    public Integer getRating() {
        return rating;
    }

    public void setRating(Integer rating) {
        this.rating = rating;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public boolean isAnswered() {
        return isAnswered;
    }

    public void setAnswered(boolean answered) {
        isAnswered = answered;
    }

    @PropertyName(CATEGORY)
    public String getCategory() {
        return category;
    }

    @PropertyName(CATEGORY)
    public void setCategory(String category) {
        this.category = category;
    }

    @Override
    public String toString() {
        return "EventFeedbackQuestion{" +
                "feedbackQuestionId='" + feedbackQuestionId + '\'' +
                ", question='" + question + '\'' +
                ", type='" + type + '\'' +
                ", rating=" + rating +
                ", comment='" + comment + '\'' +
                ", isAnswered=" + isAnswered +
                ", category='" + category + '\'' +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes the fields in a fixed order that the Parcel constructor reads back in the same order.
     * Rating goes through writeValue so that a null rating survives, and the boolean is stored as
     * one byte, 1 or 0.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.feedbackQuestionId);
        dest.writeString(this.question);
        dest.writeString(this.type);
        dest.writeValue(this.rating);
        dest.writeString(this.comment);
        dest.writeByte(this.isAnswered ? (byte) 1 : (byte) 0);
        dest.writeString(this.category);
    }

    protected EventFeedbackQuestion(Parcel in) {
        this.feedbackQuestionId = in.readString();
        this.question = in.readString();
        this.type = in.readString();
        this.rating = (Integer) in.readValue(Integer.class.getClassLoader());
        this.comment = in.readString();
        this.isAnswered = in.readByte() != 0;
        this.category = in.readString();
    }

    public static final Parcelable.Creator<EventFeedbackQuestion> CREATOR = new Parcelable.Creator<EventFeedbackQuestion>() {
        @Override
        public EventFeedbackQuestion createFromParcel(Parcel source) {
            return new EventFeedbackQuestion(source);
        }

        @Override
        public EventFeedbackQuestion[] newArray(int size) {
            return new EventFeedbackQuestion[size];
        }
    };
}
