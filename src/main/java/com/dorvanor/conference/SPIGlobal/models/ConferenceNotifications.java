/*
 * Holds one notification entry read from a Firebase Realtime Database snapshot, for either of two
 * stored layouts. The snapshot constructor picks the layout from a caller-supplied flag and copies
 * the matching children into fields. The other two constructors and the getters and setters do no
 * mapping. In each layout the snapshot's own key becomes conferenceNotificationKey.
 */
package com.dorvanor.conference.SPIGlobal.models;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.Exclude;

public class ConferenceNotifications {
    private String conferenceNotificationMessage = "";
    private Long conferenceNotificationTimestamp = 0L;
    private Boolean isPushNotif = false;
    private String fromUserId;
    private String commentId;
    private String postId;
    /**
     * Marked with Firebase's Exclude annotation; its value comes from the snapshot key, not from a
     * child node.
     */
    @Exclude
    private String conferenceNotificationKey;

    public ConferenceNotifications() {
    }

    /**
     * The flag only picks which child names to read. The isPushNotif field becomes true only when
     * a "types" child with a "push" child exists, so passing true can still leave it false. A null
     * flag throws on unboxing. A missing child makes getValue return null, which replaces the ""
     * or 0L default with null.
     */
    public ConferenceNotifications(Boolean isPushNotif, DataSnapshot dataSnapshot) {
        if (isPushNotif) {
            this.conferenceNotificationKey = dataSnapshot.getKey();
            this.conferenceNotificationMessage = dataSnapshot.child("body").getValue(String.class);
            this.conferenceNotificationTimestamp = dataSnapshot.child("send_by_timestamp").getValue(Long.class);
            if (dataSnapshot.hasChild("types") && dataSnapshot.child("types").hasChild("push"))
                this.isPushNotif = true;
        } else {
            this.conferenceNotificationKey = dataSnapshot.getKey();
            this.conferenceNotificationMessage = dataSnapshot.child("description").getValue(String.class);
            this.conferenceNotificationTimestamp = dataSnapshot.child("timestamp").getValue(Long.class);
            this.fromUserId = dataSnapshot.child("from_user_id").getValue(String.class);
            // comment_id is optional; when it is absent, commentId stays null.
            if (dataSnapshot.hasChild("comment_id"))
                this.commentId = dataSnapshot.child("comment_id").getValue(String.class);
            this.postId = dataSnapshot.child("post_id").getValue(String.class);
        }
    }

    /**
     * Leaves the key and the user, comment and post ids null and isPushNotif false.
     */
    public ConferenceNotifications(String conferenceNotificationMessage, Long conferenceNotificationTimestamp) {
        this.conferenceNotificationMessage = conferenceNotificationMessage;
        this.conferenceNotificationTimestamp = conferenceNotificationTimestamp;
    }

    public Boolean getPushNotif() {
        return isPushNotif;
    }

    public void setPushNotif(Boolean pushNotif) {
        isPushNotif = pushNotif;
    }

    public String getFromUserId() {
        return fromUserId;
    }

    public void setFromUserId(String fromUserId) {
        this.fromUserId = fromUserId;
    }

    public String getPostId() {
        return postId;
    }

    public void setPostId(String postId) {
        this.postId = postId;
    }

    public String getCommentId() {
        return commentId;
    }

    public void setCommentId(String commentId) {
        this.commentId = commentId;
    }

    public String getConferenceNotificationKey() {
        return conferenceNotificationKey;
    }

    public void setConferenceNotificationKey(String conferenceNotificationKey) {
        this.conferenceNotificationKey = conferenceNotificationKey;
    }

    public String getConferenceNotificationMessage() {
        return conferenceNotificationMessage;
    }

    public void setConferenceNotificationMessage(String conferenceNotificationMessage) {
        this.conferenceNotificationMessage = conferenceNotificationMessage;
    }

    public Long getConferenceNotificationTimestamp() {
        return conferenceNotificationTimestamp;
    }

    public void setConferenceNotificationTimestamp(Long conferenceNotificationTimestamp) {
        this.conferenceNotificationTimestamp = conferenceNotificationTimestamp;
    }
}
