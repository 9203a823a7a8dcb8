/*
 * Models one conference session as stored in the Firebase Realtime Database and as passed between
 * Android components in a Parcel. Fields whose accessors carry @PropertyName map to snake_case
 * database keys, while the @Exclude fields (session id, day number, keywords, joined flag, speaker
 * objects) exist only in the app and move only through the Parcel. The static helpers work on
 * whole lists. arrangeSessionsByDayAndTime sorts a list in place and stamps each session's
 * dayNumber from the owning Event's timestamps; retrieveSessionsSortedByDay and
 * retrieveSessionFromSpecificDay then group or filter by that number, so they see day numbers only
 * after the arrange step has run. Two further checks decide whether a session may be joined:
 * overlap with already joined sessions, and a ten-minute cutoff before the start.
 */
package com.dorvanor.conference.SPIGlobal.models;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.google.firebase.database.Exclude;
import com.google.firebase.database.PropertyName;
import com.dorvanor.conference.SPIGlobal.helpers.DateUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;

public class Session implements Parcelable{

    private static final String TAG = Session.class.getSimpleName();

    public static final String SESSION_TITLE = "title";
    public static final String SESSION_START_TIMESTAMP = "start_timestamp";
    public static final String SESSION_END_TIMESTAMP = "end_timestamp";
    public static final String SESSION_IS_RATABLE = "is_ratable";
    public static final String SESSION_SHOW_TIME_IN_APP = "show_time_in_app";
    public static final String SESSION_AVERAGE_RATING = "average_rating";
    public static final String SESSION_TOTAL_REVIEWS = "ratings_count";
    public static final String SESSION_TRACK_ID = "track_id";
    public static final String SESSION_MAX_SEATS = "max_seats";
    public static final String SESSION_CURRENT_SEATS = "current_seats";
    public static final String SESSION_RESERVED_SEATS = "reserved_seats";
    public static final String SESSION_IS_OPEN_TO_ALL = "is_open_to_all";
    /**
     * This key backs the eventSpeakerIdsList map, not the eventSpeakerId list.
     */
    public static final String SESSION_EVENT_SPEAKER_ID = "speaker_ids";

    private String sessionId;
    private String title;
    private String description;
    private String venue;
    /**
     * Epoch milliseconds: they are wrapped in java.util.Date and compared directly with the
     * Event's timestamps.
     */
    private long startTimestamp;
    private long endTimestamp;
    private boolean isRatable;
    private boolean showTimeInApp;
    private double averageRating;
    private int totalReviews;
    private ArrayList<String> eventSpeakerId;
    private String eventTrackId;
    private int maxSeats;
    private int currentSeats;
    private int reservedSeats;
    private boolean isOpenToAll;
    private HashMap<String, Boolean> eventSpeakerIdsList;

    /**
     * Android calls this to rebuild a Session from a Parcel through the protected Session(Parcel)
     * constructor.
     */
    public static final Creator<Session> CREATOR = new Creator<Session>() {
        @Override
        public Session createFromParcel(Parcel source) {
            return new Session(source);
        }

        @Override
        public Session[] newArray(int size) {
            return new Session[size];
        }
    };

    @Exclude
    public String getSessionId() {
        return sessionId;
    }

    @Exclude
    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    @PropertyName(SESSION_TITLE)
    public String getTitle() {
        return title;
    }

    @PropertyName(SESSION_TITLE)
    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getVenue() {
        return venue;
    }

    public void setVenue(String venue) {
        this.venue = venue;
    }

    @PropertyName(SESSION_START_TIMESTAMP)
    public long getStartTimestamp() {
        return startTimestamp;
    }

    @PropertyName(SESSION_START_TIMESTAMP)
    public void setStartTimestamp(long startTimestamp) {
        this.startTimestamp = startTimestamp;
    }

    @PropertyName(SESSION_END_TIMESTAMP)
    public long getEndTimestamp() {
        return endTimestamp;
    }

    @PropertyName(SESSION_END_TIMESTAMP)
    public void setEndTimestamp(long endTimestamp) {
        this.endTimestamp = endTimestamp;
    }

    @PropertyName(SESSION_IS_RATABLE)
    public boolean isRatable() {
        return isRatable;
    }

    /**
     * Firebase would otherwise derive the name "ratable" from isRatable/setRatable; the annotation
     * pins both to is_ratable.
     */
    @PropertyName(SESSION_IS_RATABLE)
    public void setRatable(boolean ratable) {
        isRatable = ratable;
    }

    @PropertyName(SESSION_SHOW_TIME_IN_APP)
    public boolean isShowTimeInApp() {
        return showTimeInApp;
    }

    @PropertyName(SESSION_SHOW_TIME_IN_APP)
    public void setShowTimeInApp(boolean showTimeInApp) {
        this.showTimeInApp = showTimeInApp;
    }

    @PropertyName(SESSION_AVERAGE_RATING)
    public double getAverageRating() {
        return averageRating;
    }

    @PropertyName(SESSION_AVERAGE_RATING)
    public void setAverageRating(double averageRating) {
        this.averageRating = averageRating;
    }

    @PropertyName(SESSION_TOTAL_REVIEWS)
    public int getTotalReviews() {
        return totalReviews;
    }

    @PropertyName(SESSION_TOTAL_REVIEWS)
    public void setTotalReviews(int totalReviews) {
        this.totalReviews = totalReviews;
    }

    @PropertyName(SESSION_TRACK_ID)
    public String getEventTrackId() {
        return eventTrackId;
    }

    @PropertyName(SESSION_TRACK_ID)
    public void setEventTrackId(String eventTrackId) {
        this.eventTrackId = eventTrackId;
    }

    @PropertyName(SESSION_EVENT_SPEAKER_ID)
    public HashMap<String, Boolean> getEventSpeakerIdsList() {
        return eventSpeakerIdsList;
    }

    @PropertyName(SESSION_EVENT_SPEAKER_ID)
    public void setEventSpeakerIdsList(HashMap<String, Boolean> eventSpeakerIdsList) {
        this.eventSpeakerIdsList = eventSpeakerIdsList;
    }

    @PropertyName(SESSION_MAX_SEATS)
    public int getMaxSeats() {
        return maxSeats;
    }

    @PropertyName(SESSION_MAX_SEATS)
    public void setMaxSeats(int maxSeats) {
        this.maxSeats = maxSeats;
    }

    @PropertyName(SESSION_CURRENT_SEATS)
    public int getCurrentSeats() {
        return currentSeats;
    }

    @PropertyName(SESSION_CURRENT_SEATS)
    public void setCurrentSeats(int currentSeats) {
        this.currentSeats = currentSeats;
    }

    @PropertyName(SESSION_RESERVED_SEATS)
    public int getReservedSeats() {
        return reservedSeats;
    }

    @PropertyName(SESSION_RESERVED_SEATS)
    public void setReservedSeats(int reservedSeats) {
        this.reservedSeats = reservedSeats;
    }

    @PropertyName(SESSION_IS_OPEN_TO_ALL)
    public boolean isOpenToAll() {
        return isOpenToAll;
    }

    /**
     * As with isRatable, the annotation keeps the derived name "openToAll" from replacing
     * is_open_to_all.
     */
    @PropertyName(SESSION_IS_OPEN_TO_ALL)
    public void setOpenToAll(boolean openForAll) {
        isOpenToAll = openForAll;
    }

    /**
     * Boxed Integer so that null can mean "no day assigned"; both retrieve methods test for null
     * before comparing.
     */
    @Exclude
    public Integer getDayNumber() {
        return dayNumber;
    }

    @Exclude
    public void setDayNumber(Integer dayNumber) {
        this.dayNumber = dayNumber;
    }

    @Exclude
    public ArrayList<String> getKeywords() {
        return keywords;
    }

    @Exclude
    public void setKeywords(ArrayList<String> keywords) {
        this.keywords = keywords;
    }

    @Exclude
    public boolean isJoined() {
        return isJoined;
    }

    @Exclude
    public void setJoined(boolean joined) {
        isJoined = joined;
    }

    @Exclude
    public ArrayList<Speaker> getSpeakers() {
        return speakers;
    }

    @Exclude
    public void setSpeakers(ArrayList<Speaker> speakers) {
        this.speakers = speakers;
    }

    private Integer dayNumber;
    private ArrayList<String> keywords;

    private boolean isJoined;
    private ArrayList<Speaker> speakers;


    /**
     * Used by the static helpers' debug logging to dump whole session lists.
     */
    @Override
    public String toString() {
        return "Session{" +
                "sessionId='" + sessionId + '\'' +
                ", title='" + title + '\'' +
                ", description='" + description + '\'' +
                ", venue='" + venue + '\'' +
                ", startTimestamp=" + startTimestamp +
                ", endTimestamp=" + endTimestamp +
                ", isRatable=" + isRatable +
                ", showTimeInApp=" + showTimeInApp +
                ", averageRating=" + averageRating +
                ", totalReviews=" + totalReviews +
                ", eventSpeakerId=" + eventSpeakerId +
                ", eventTrackId='" + eventTrackId + '\'' +
                ", maxSeats=" + maxSeats +
                ", currentSeats=" + currentSeats +
                ", reservedSeats=" + reservedSeats +
                ", isOpenToAll=" + isOpenToAll +
                ", eventSpeakerIdsList=" + eventSpeakerIdsList +
                ", dayNumber=" + dayNumber +
                ", keywords=" + keywords +
                ", isJoined=" + isJoined +
                ", speakers=" + speakers +
                '}';
    }

    /**
     * Firebase needs this no-argument constructor to deserialize records. keywords starts empty so
     * getKeywords does not return null on a fresh object.
     */
    public Session() {
        keywords = new ArrayList<>();
    }

    /**
     * this sorts the provided sessions chronologically and sets the date day index based on the event's date span
     * returns the total number of days after this
     *
     * @param sessions list of sessions to sort
     * @param thisEvent the event where the sessions belong to
     * @return the number of total days
     */
    public static int arrangeSessionsByDayAndTime(ArrayList<Session> sessions, Event thisEvent){
        Log.d(TAG, "Before chronologically sorting: "+sessions.toString());
        //arrange the sessions chronologically
        Collections.sort(sessions, new Comparator<Session>() {
            @Override
            public int compare(Session o1, Session o2) {
                return (new Date(o1.getStartTimestamp()).compareTo(new Date(o2.getStartTimestamp())));
            }
        });
        Log.d(TAG, "Chronologically ordered schedules: "+sessions.toString());

        // Current day number and the method's return value; with an empty list nothing changes it
        // and 1 is returned.
        int day = 1;
        int daySpan = thisEvent.getEventDaySpan();
        // Once a session has been placed on the event's day grid, this stays true. Later sessions
        // skip the grid search and are numbered by comparing them with the session before them.
        boolean isSet = false;

        // iterate through all the sessions to set the date of each session
        for (int ctr = 0; ctr < sessions.size(); ctr++) {
            Session currentSchedule = sessions.get(ctr);

            if (!isSet) {
                try {
                    // Only a session that starts inside the event window is searched for on the
                    // grid; one outside it stays unnumbered unless it comes after a placed
                    // session.
                    if (currentSchedule.getStartTimestamp() >= thisEvent.getEventStartTimestamp() &&
                            currentSchedule.getStartTimestamp() <= thisEvent.getEventEndTimestamp()) {
                        // Needs getTimestampList to hold daySpan + 1 day-start times, since the
                        // day i test reads index i + 1. The loop does not break, so the last
                        // matching i decides. Example: with a two-day event (daySpan 1), a session
                        // inside day one matches at i = 0 and day becomes 1.
                        for (int i = 0; i < daySpan + 1; i++) {
                            if (i < daySpan) {
                                //session lies between the start of day i and the start of the next day
                                if (currentSchedule.getStartTimestamp() >= thisEvent.getTimestampList().get(i)
                                        && currentSchedule.getEndTimestamp() < thisEvent.getTimestampList().get(i + 1)) {
                                    day = i + 1;

                                    isSet = true;
                                }
                            } else {
                                //session lies on the last day of the event
                                if (currentSchedule.getStartTimestamp() >= thisEvent.getTimestampList().get(i)
                                        && currentSchedule.getEndTimestamp() <= thisEvent.getEventEndTimestamp()) {
                                    day = daySpan + 1;

                                    isSet = true;
                                }
                            }
                        }
                    }
                } catch (IndexOutOfBoundsException exception) {
                    exception.printStackTrace();
                }
            }

            if (isSet) {
                // In sorted order the first session takes the day the grid search just found.
                if (ctr == 0) {
                    //first session
                    currentSchedule.setDayNumber(day);
                } else {
                    // This check comes before the increment below, so it limits which sessions can
                    // still be numbered, not the value that is written.
                    if (day <= daySpan + 1) {
                        //current : previous
                        Date currentScheduleDate = new Date(currentSchedule.getStartTimestamp());
                        Date previousScheduleDate = new Date(sessions.get(ctr - 1).getStartTimestamp());

                        Log.d(TAG, "Current:Previous " + currentScheduleDate.toString() + ":" + previousScheduleDate.toString());
                        // Same calendar start day as the predecessor, as DateUtil.areSameDay
                        // reports, so the session shares its day number.
                        if (DateUtil.areSameDay(currentScheduleDate, previousScheduleDate)) {//both are the same day
                            if (currentSchedule.getStartTimestamp() <= thisEvent.getEventEndTimestamp() &&
                                    currentSchedule.getStartTimestamp() >= thisEvent.getEventStartTimestamp()) {
                                //within event span
                                currentSchedule.setDayNumber(day);
                            }
                        } else {//current is different from previous
                            // A new calendar day: day advances only if the predecessor was
                            // numbered. Example: A and B on day one, C the next morning; C sees B
                            // numbered 1, so day becomes 2 and arrange returns 2.
                            if (currentSchedule.getStartTimestamp() <= thisEvent.getEventEndTimestamp() &&
                                    currentSchedule.getStartTimestamp() >= thisEvent.getEventStartTimestamp()) {
                                //within the event span
                                if (sessions.get(ctr - 1).getDayNumber() != null) {
                                    //previous was set
                                    day++;
                                    currentSchedule.setDayNumber(day); //then set current as next day
                                } else {
                                    //previous was not set, set same day
                                    currentSchedule.setDayNumber(day);
                                }
                            }
                        }
                    }
                }
            }
        }
        Log.d(TAG, "Updated schedules: "+sessions.toString());
        Log.d(TAG, "Total number of days: "+day);

        // The last day number reached, which retrieveSessionsSortedByDay uses as its count of
        // days.
        return day;
    }

    /**
     * retrieves the specific sessions that are on a specific day
     * usable on the view after sorting out the sessions from each day
     * @param sessions the list of session from the database
     * @param dayNum the day number per transaction display tab
     */
    public static ArrayList<Session> retrieveSessionFromSpecificDay(ArrayList<Session> sessions, int dayNum){
        // Keeps the input order, so a list that arrangeSessionsByDayAndTime has already sorted
        // yields that day's sessions chronologically.
        ArrayList<Session> sessionsOnDay = new ArrayList<Session>();
        for (Session day: sessions){
            // Needed because comparing a null Integer with an int unboxes it and would throw
            // NullPointerException.
            if (day.getDayNumber()!=null){
                if (day.getDayNumber()==dayNum){
                    sessionsOnDay.add(day);
                }
            }
        }
        return sessionsOnDay;
    }


    /**
     * this only needs the session and event instances
     * this sorts the sessions according to schedule and day
     * @param sessions the list of sessions retrieved from the database
     * @param thisEvent the relevant event object
     * @return a map of each day number to the sessions on that day
     */
    public static HashMap<Integer, ArrayList<Session>> retrieveSessionsSortedByDay(ArrayList<Session> sessions, Event thisEvent){
        HashMap<Integer, ArrayList<Session>> orderedSessions = new HashMap<Integer, ArrayList<Session>>();
        // Side effects: this reorders the caller's list and overwrites dayNumber on each session
        // it numbers.
        int totalNumberOfDays = Session.arrangeSessionsByDayAndTime(sessions, thisEvent);
        // Keys run from 1 to the day count, and a day with no sessions maps to an empty list; an
        // empty input therefore gives {1=[]}.
        for (int i = 1; i <= totalNumberOfDays; i++){
            ArrayList<Session> retrieved = new ArrayList<Session>();
            for (Session day: sessions){
                if (day.getDayNumber()!=null){
                    if (day.getDayNumber()==i){
                        retrieved.add(day);
                    }
                }
            }
            orderedSessions.put(i,retrieved);
        }

        Log.d(TAG, "Ordered sessions: "+orderedSessions.toString()+"\n Size: "+orderedSessions.size());


        return orderedSessions;
    }

    /**
     * checks whether joining the selected session will create a conflict with the sessions that the user already took
     * @param sessionToJoin the desired session to join
     * @param joinedSessions the event's list of sessions that the user joined
     * @return a boolean stating whether it will or not
     */
    public static boolean isSessionConflict(Session sessionToJoin, ArrayList<Session> joinedSessions){
        // Set to true as soon as one joined session overlaps.
        boolean convert = false;
        for (Session session : joinedSessions){
            // Skips the candidate's own entry by case-insensitive id match.
            if (!session.getSessionId().equalsIgnoreCase(sessionToJoin.getSessionId())){
                if (session.isJoined()){
                    //this session is part of what the user joined
                    if ((sessionToJoin.getStartTimestamp()>= session.getStartTimestamp()) &&
                            (sessionToJoin.getStartTimestamp() < session.getEndTimestamp())) {
                        Log.d(TAG, "Attempted to join session: "+sessionToJoin.toString());
                        Log.d(TAG, "Session conflicted with: "+session.toString());
                        convert = true;
                        break;
                    }
                }
            }
        }
        return convert;
    }

    /**
     * checks whether or not the joining period of a session has expired
     * @param session the desired session to check
     * @return true if the session can no longer be joined
     */
    public static boolean isSessionJoiningPeriodExpired(Session session){
        // Starts as expired; only the branch below can reopen joining.
        boolean convert = true;
        Date currentTime = Calendar.getInstance().getTime();
        Date sessionTime = new Date(session.getStartTimestamp());

        Log.d(TAG, "Current time : Session start time ->" + currentTime.toString() + ":" + sessionTime.toString());

        // A start that is now or already past keeps the result true.
        if (currentTime.before(sessionTime)){
            long diff = DateUtil.retrieveTimeDifferenceInMins(currentTime, sessionTime);
            Log.d(TAG, "Time difference between now and the session: "+diff);
            // If the helper reports 25, joining stays open; a gap of 10 or less counts as expired.
            if (diff > 10) {
                //if the difference is only 10, or less, don't allow session joining anymore
                convert = false;
            }
        }

        return convert;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The write order must match Session(Parcel) field for field, or every value read after the
     * first mismatch is shifted.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.sessionId);
        dest.writeString(this.title);
        dest.writeString(this.description);
        dest.writeString(this.venue);
        dest.writeLong(this.startTimestamp);
        dest.writeLong(this.endTimestamp);
        // Booleans are written as single bytes, and the reader turns any non-zero byte back into
        // true.
        dest.writeByte(this.isRatable ? (byte) 1 : (byte) 0);
        dest.writeByte(this.showTimeInApp ? (byte) 1 : (byte) 0);
        dest.writeDouble(this.averageRating);
        dest.writeInt(this.totalReviews);
        dest.writeStringList(this.eventSpeakerId);
        dest.writeString(this.eventTrackId);
        dest.writeInt(this.maxSeats);
        dest.writeInt(this.currentSeats);
        dest.writeInt(this.reservedSeats);
        dest.writeByte(this.isOpenToAll ? (byte) 1 : (byte) 0);
        // The map goes through Java serialization and comes back through an unchecked cast.
        dest.writeSerializable(this.eventSpeakerIdsList);
        // writeValue keeps a null dayNumber null across the Parcel.
        dest.writeValue(this.dayNumber);
        dest.writeStringList(this.keywords);
        dest.writeByte(this.isJoined ? (byte) 1 : (byte) 0);
        // Read back with Speaker.CREATOR, so the Speaker class must keep its own write and read
        // order in step.
        dest.writeTypedList(this.speakers);
    }

    protected Session(Parcel in) {
        this.sessionId = in.readString();
        this.title = in.readString();
        this.description = in.readString();
        this.venue = in.readString();
        this.startTimestamp = in.readLong();
        this.endTimestamp = in.readLong();
        this.isRatable = in.readByte() != 0;
        this.showTimeInApp = in.readByte() != 0;
        this.averageRating = in.readDouble();
        this.totalReviews = in.readInt();
        this.eventSpeakerId = in.createStringArrayList();
        this.eventTrackId = in.readString();
        this.maxSeats = in.readInt();
        this.currentSeats = in.readInt();
        this.reservedSeats = in.readInt();
        this.isOpenToAll = in.readByte() != 0;
        this.eventSpeakerIdsList = (HashMap<String, Boolean>) in.readSerializable();
        // The Integer class loader lets readValue rebuild the boxed value, or null.
        this.dayNumber = (Integer) in.readValue(Integer.class.getClassLoader());
        this.keywords = in.createStringArrayList();
        this.isJoined = in.readByte() != 0;
        this.speakers = in.createTypedArrayList(Speaker.CREATOR);
    }
}
