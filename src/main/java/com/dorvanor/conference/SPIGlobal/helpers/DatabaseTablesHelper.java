/*
 * Builds Firebase Realtime Database references by appending fixed top-level node names and ids to
 * a root the caller supplies, so the app's read and write paths are spelled out in one class.
 * Nothing is fetched: each public method chains child() calls through the private path helper and
 * hands the reference back for the caller to query or write. Most event nodes are keyed first by
 * event id and then, where deeper, by user or session id.
 */
package com.dorvanor.conference.SPIGlobal.helpers;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DatabaseReference;

/**
 * The one place that names the database paths. Each method returns a reference below the given
 * root and reads nothing.
 */
public class DatabaseTablesHelper {

    /**
     * Appends each child in the order given, so path(root, "users", "u1") gives root/users/u1;
     * with no children it returns root unchanged, and only the local parameter is reassigned.
     */
    private static DatabaseReference path(DatabaseReference root, String... children) {
        for (String child : children) {
            root = root.child(child);
        }
        return root;
    }

    /**
     * The whole user list, the parent of the per-user paths below.
     */
    public static DatabaseReference getUserListDatabaseReference(DatabaseReference root) {
        return path(root, "users");
    }

    public static DatabaseReference getUserDatabaseReference(DatabaseReference root, String uid) {
        return path(root, "users", uid);
    }

    /**
     * Gives exactly the same users/{uid} path as getUserDatabaseReference.
     */
    public static DatabaseReference getUserDetailsDatabaseReference(DatabaseReference root,
            String uid) {
        return path(root, "users", uid);
    }

    public static DatabaseReference getCurrentUserLoggedInDatabaseReference(
            DatabaseReference root) {
        // The uid is taken from FirebaseAuth at call time, so this must only be called while a
        // user is signed in, as getCurrentUser() is null otherwise.
        return path(root, "users", FirebaseAuth.getInstance().getCurrentUser().getUid());
    }

    public static DatabaseReference getUserEventsListDatabaseReference(DatabaseReference root,
            String uid) {
        return path(root, "user-events", uid);
    }

    public static DatabaseReference getCurrentEventDatabaseReference(DatabaseReference root,
            String eventId) {
        return path(root, "events", eventId);
    }

    public static DatabaseReference getEventParticipantsDatabaseReference(DatabaseReference root,
            String eventId) {
        return path(root, "event-participants", eventId);
    }

    public static DatabaseReference getEventSessionParticipantsDatabaseReference(
            DatabaseReference root, String eventId, String sessionId, String uid) {
        // The only path here three ids deep: event, then session, then user.
        return path(root, "event-session-participants", eventId, sessionId, uid);
    }

    public static DatabaseReference getEventParticipantSessions(DatabaseReference root,
            String eventId, String uid) {
        // Keyed event then user, whereas the session participants path above is keyed event,
        // session, user.
        return path(root, "event-participant-sessions", eventId, uid);
    }

    public static DatabaseReference getEventKeywordsListDatabaseReference(DatabaseReference root,
            String eventId) {
        return path(root, "event-keywords", eventId);
    }

    public static DatabaseReference getEventSessionKeywordsDatabaseReference(DatabaseReference root,
            String eventId) {
        return path(root, "event-session-keywords", eventId);
    }

    public static DatabaseReference getEventUserKeywordsList(DatabaseReference root,
            String eventId) {
        // The keyword lists of every user for one event; getEventUserKeywords below narrows the
        // same node to one uid.
        return path(root, "event-user-keywords", eventId);
    }

    public static DatabaseReference getEventUserKeywords(DatabaseReference root, String eventId,
            String uid) {
        return path(root, "event-user-keywords", eventId, uid);
    }

    public static DatabaseReference getEventSessionsListDatabaseReference(DatabaseReference root,
            String eventId) {
        return path(root, "event-sessions", eventId);
    }

    public static DatabaseReference getEventSpeakersListDatabaseReference(DatabaseReference root,
            String eventId) {
        return path(root, "event-speakers", eventId);
    }

    public static DatabaseReference getEventTracksListDatabaseReference(DatabaseReference root,
            String eventId) {
        return path(root, "event-tracks", eventId);
    }

    public static DatabaseReference getEventPartnersDatabaseReference(DatabaseReference root,
            String eventId) {
        return path(root, "event-partners", eventId);
    }

    public static DatabaseReference getEventDocumentsDatabaseReference(DatabaseReference root,
            String eventId) {
        return path(root, "event-documents", eventId);
    }

    public static DatabaseReference getEventFaqsDatabaseReference(DatabaseReference root,
            String eventId) {
        return path(root, "event-faqs", eventId);
    }

    public static DatabaseReference getEventNotificationsDatabaseReference(DatabaseReference root,
            String eventId) {
        return path(root, "event-notifications", eventId);
    }

    public static DatabaseReference getUserEventNotificationsDatabaseReference(
            DatabaseReference root, String eventId, String uid) {
        return path(root, "user-event-notifications", eventId, uid);
    }

    public static DatabaseReference getEventFeedbackQuestionsDatabaseReference(
            DatabaseReference root, String eventId) {
        return path(root, "event-feedback-questions", eventId);
    }

    public static DatabaseReference getEventParticipantFeedbackResponsesDatabaseReference(
            DatabaseReference root, String eventId, String uid) {
        return path(root, "event-participant-feedback-responses", eventId, uid);
    }

    public static DatabaseReference getEventSessionQuestionsDatabaseReference(
            DatabaseReference root, String eventId, String sessionId) {
        return path(root, "event-session-questions", eventId, sessionId);
    }

    public static DatabaseReference getEventSessionQuestionLikesDatabaseReference(
            DatabaseReference root, String eventId, String sessionId) {
        // Likes are kept apart from the questions in their own node, keyed by the same event and
        // session ids.
        return path(root, "event-session-question-likes", eventId, sessionId);
    }

    public static DatabaseReference getEventSessionRatingsListDatabaseReference(
            DatabaseReference root, String eventId) {
        return path(root, "event-session-ratings", eventId);
    }

    public static DatabaseReference getEventSpeakerRatingsListDatabaseReference(
            DatabaseReference root, String eventId) {
        return path(root, "event-speaker-ratings", eventId);
    }

    public static DatabaseReference getEventExhibitorRatingsListDatabaseReference(
            DatabaseReference root, String eventId) {
        // The node name says partner, not exhibitor: these ratings are stored under
        // event-partner-ratings, alongside the event-partners list.
        return path(root, "event-partner-ratings", eventId);
    }

    public static DatabaseReference getEventParticipantExhibitorsDatabaseRefernece(
            DatabaseReference root, String eventId, String uid) {
        return path(root, "event-participant-exhibitors", eventId, uid);
    }

    public static DatabaseReference getEventParticpantFavoritesDatabaseReference(
            DatabaseReference root, String eventId, String uid) {
        return path(root, "event-participant-favorites", eventId, uid);
    }

    public static DatabaseReference getEventParticipantPoints(DatabaseReference root,
            String eventId) {
        // Both this and getEventUserPoints use event-participant-points; this returns the whole
        // event's table, the other one user's entry inside it.
        return path(root, "event-participant-points", eventId);
    }

    public static DatabaseReference getEventUserPoints(DatabaseReference root, String eventId,
            String uid) {
        return path(root, "event-participant-points", eventId, uid);
    }

    public static DatabaseReference getEventPostsListDatabaseReference(DatabaseReference root,
            String eventId) {
        return path(root, "event-posts", eventId);
    }

    /**
     * Post likes and comments sit in their own per-event nodes rather than under event-posts.
     */
    public static DatabaseReference getEventPostsLikesDatabaseReference(DatabaseReference root,
            String eventId) {
        return path(root, "event-post-likes", eventId);
    }

    public static DatabaseReference getEventPostsCommentsDatabaseReference(DatabaseReference root,
            String eventId) {
        return path(root, "event-post-comments", eventId);
    }
}
