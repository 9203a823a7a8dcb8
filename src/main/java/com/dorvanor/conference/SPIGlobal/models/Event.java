/*
 * Holds one event and builds it from a Firebase snapshot by matching each child's key against the
 * EVENT_* constants. A value is stored only when its runtime type matches the field, so unknown
 * keys and mistyped values leave the field defaults in place. After reading the children, the
 * constructor derives a day count and one timestamp per day. The class is Parcelable: the Parcel
 * constructor must read fields in exactly the order writeToParcel writes them. Tracks and keywords
 * are never filled from the snapshot; they arrive only through setters or a parcel.
 */
package com.dorvanor.conference.SPIGlobal.models;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.google.firebase.database.DataSnapshot;
import com.dorvanor.conference.SPIGlobal.helpers.DateFormatUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class Event implements Parcelable {
    private static final String TAG = Event.class.getSimpleName();

    /**
     * Child key names in lowercase. The snapshot constructor lowercases and trims each key before
     * comparing, so a child named " Name" still matches EVENT_NAME.
     */
    public static final String EVENT_NAME = "name";
    public static final String EVENT_TAG_LINE = "tag_line";
    public static final String EVENT_BANNER_URL = "banner_url";
    public static final String EVENT_DESCRIPTION = "description";
    public static final String EVENT_PARTY_FEATURE = "is_party_feature_enabled";
    public static final String EVENT_START_TIMESTAMP = "start_timestamp";
    public static final String EVENT_END_TIMESTAMP = "end_timestamp";
    public static final String EVENT_ADDRESS = "address";
    public static final String EVENT_LATITUDE = "latitude";
    public static final String EVENT_LONGITUDE = "longitude";
    public static final String EVENT_APP_PRIMARY_COLOR = "app_primary_color";
    public static final String EVENT_APP_ACCENT_COLOR = "app_accent_color";
    public static final String EVENT_ACTIVITIES_MAP_URL = "activities_map_url";
    public static final String EVENT_FACEBOOK_ID = "facebook_id";
    public static final String EVENT_TWITTER_SCREEN_NAME = "twitter_screen_name";
    public static final String EVENT_INSTAGRAM_USERNAME = "instagram_username";
    public static final String EVENT_TIMESTAMP = "timestamp";
    public static final String EVENT_COMPANY_ID = "company_id";
    public static final String EVENT_STATUS = "status";
    public static final String EVENT_LINKEDIN_ID = "linkedin_id";

    /**
     * Not part of the parcel, so a copy rebuilt from a Parcel has the empty default here.
     */
    private String companyId = "";
    private String eventId = "";
    private String eventName = "";
    private Long eventStartTimestamp = 0L;
    private Long eventEndTimestamp = 0L;
    private String eventAddress = "";
    /**
     * Kept at 0.0 if the stored number is integral, because Firebase returns whole numbers as Long
     * and the constructor accepts only Double here.
     */
    private Double eventLatitude = 0.0;
    private Double eventLongitude = 0.0;
    private String eventFacebookId = "";
    private String eventTwitterScreenName = "";
    private String eventInstagramUsername = "";
    private String eventLinkedinId = "";
    private String eventStringDescription = "";
    private String eventActivitiesMapUrl = "";
    private String eventBannersUrl = "";
    private Long eventTimestamp = 0L;
    private String eventStatus = "";
    private Boolean eventIsPartyFeatureEnabled = false;
    /**
     * Fallback colour strings, kept whenever the snapshot has no String value under the colour
     * keys.
     */
    private String eventAppPrimaryColor = "#FF93298E";
    private String eventAppAccentColor = "#FF319AED";
    /**
     * Empty unless set by a setter or read from a parcel; the snapshot constructor does not touch
     * these.
     */
    private ArrayList<Track> eventTracks = new ArrayList<>();
    private ArrayList<Keyword> eventKeywords = new ArrayList<>();
    private String eventTagLine = "";
    /**
     * Derived in the snapshot constructor from the start and end timestamps through
     * DateFormatUtil; the setters do not recompute it or timestampList.
     */
    private int eventDaySpan = 0;
    /**
     * One entry per day, starting at eventStartTimestamp and stepping by one day in milliseconds,
     * eventDaySpan + 1 entries in all.
     */
    private List<Long> timestampList = new ArrayList<>();

    public Event() {
    }

    /**
     * Reads in the same order as writeToParcel writes; moving or adding a field on one side only
     * misaligns every later read. Boxed values go through readValue, so a null written by
     * writeValue comes back as null.
     */
    protected Event(Parcel in) {
        eventId = in.readString();
        eventName = in.readString();
        eventStartTimestamp = (Long) in.readValue(Long.class.getClassLoader());
        eventEndTimestamp = (Long) in.readValue(Long.class.getClassLoader());
        eventAddress = in.readString();
        eventLatitude = (Double) in.readValue(Double.class.getClassLoader());
        eventLongitude = (Double) in.readValue(Double.class.getClassLoader());
        eventFacebookId = in.readString();
        eventTwitterScreenName = in.readString();
        eventInstagramUsername = in.readString();
        eventLinkedinId = in.readString();
        eventStringDescription = in.readString();
        eventActivitiesMapUrl = in.readString();
        eventBannersUrl = in.readString();
        eventTimestamp = (Long) in.readValue(Long.class.getClassLoader());
        eventStatus = in.readString();
        eventIsPartyFeatureEnabled = (Boolean) in.readValue(Boolean.class.getClassLoader());
        eventAppPrimaryColor = in.readString();
        eventAppAccentColor = in.readString();
        eventTracks = in.createTypedArrayList(Track.CREATOR);
        eventKeywords = in.createTypedArrayList(Keyword.CREATOR);
        eventTagLine = in.readString();
        eventDaySpan = in.readInt();
        // readList appends into the list it is given, so a fresh list is needed here.
        timestampList = new ArrayList<>();
        in.readList(timestampList, Long.class.getClassLoader());
    }

    public Event(DataSnapshot dataSnapshot) {
        this.eventId = dataSnapshot.getKey();
        // One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000.
        long timeStampInterval = 86400000L;
        Log.e(TAG, "Event ID: " + eventId);
        // Children can arrive in any order. Each matched key overwrites its field, so if two keys
        // normalise to the same constant, the later child wins.
        for (DataSnapshot eventDataSnapshot : dataSnapshot.getChildren()) {
            if (eventDataSnapshot.getKey() != null) {
                // Normalising the key makes the match ignore case and surrounding spaces. Keys
                // with no matching case fall through the switch silently.
                switch (eventDataSnapshot.getKey().toLowerCase().trim()) {
                    case EVENT_COMPANY_ID:
                        if (eventDataSnapshot.getValue() instanceof String)
                            this.companyId = (String) eventDataSnapshot.getValue();
                        break;
                    case EVENT_TAG_LINE:
                        if (eventDataSnapshot.getValue() instanceof String)
                            this.eventTagLine = (String) eventDataSnapshot.getValue();
                        break;
                    case EVENT_NAME:
                        if (eventDataSnapshot.getValue() instanceof String)
                            this.eventName = (String) eventDataSnapshot.getValue();
                        break;
                    // Accepted only as Long. A timestamp stored as a non-integral number comes
                    // back as Double and is skipped, keeping 0L.
                    case EVENT_START_TIMESTAMP:
                        if (eventDataSnapshot.getValue() instanceof Long)
                            this.eventStartTimestamp = (Long) eventDataSnapshot.getValue();
                        break;
                    case EVENT_END_TIMESTAMP:
                        if (eventDataSnapshot.getValue() instanceof Long)
                            this.eventEndTimestamp = (Long) eventDataSnapshot.getValue();
                        break;
                    case EVENT_ADDRESS:
                        if (eventDataSnapshot.getValue() instanceof String)
                            this.eventAddress = (String) eventDataSnapshot.getValue();
                        break;
                    case EVENT_LATITUDE:
                        if (eventDataSnapshot.getValue() instanceof Double)
                            this.eventLatitude = (Double) eventDataSnapshot.getValue();
                        break;
                    case EVENT_LONGITUDE:
                        if (eventDataSnapshot.getValue() instanceof Double)
                            this.eventLongitude = (Double) eventDataSnapshot.getValue();
                        break;
                    case EVENT_FACEBOOK_ID:
                        if (eventDataSnapshot.getValue() instanceof String)
                            this.eventFacebookId = (String) eventDataSnapshot.getValue();
                        break;
                    case EVENT_TWITTER_SCREEN_NAME:
                        if (eventDataSnapshot.getValue() instanceof String)
                            this.eventTwitterScreenName = (String) eventDataSnapshot.getValue();
                        break;
                    case EVENT_INSTAGRAM_USERNAME:
                        if (eventDataSnapshot.getValue() instanceof String)
                            this.eventInstagramUsername = (String) eventDataSnapshot.getValue();
                        break;
                    case EVENT_LINKEDIN_ID:
                        if (eventDataSnapshot.getValue() instanceof String)
                            this.eventLinkedinId = (String) eventDataSnapshot.getValue();
                        break;
                    case EVENT_DESCRIPTION:
                        if (eventDataSnapshot.getValue() instanceof String)
                            this.eventStringDescription = (String) eventDataSnapshot.getValue();
                        break;
                    case EVENT_ACTIVITIES_MAP_URL:
                        if (eventDataSnapshot.getValue() instanceof String)
                            this.eventActivitiesMapUrl = (String) eventDataSnapshot.getValue();
                        break;
                    case EVENT_BANNER_URL:
                        if (eventDataSnapshot.getValue() instanceof String)
                            this.eventBannersUrl = (String) eventDataSnapshot.getValue();
                        break;
                    case EVENT_TIMESTAMP:
                        if (eventDataSnapshot.getValue() instanceof Long)
                            this.eventTimestamp = (Long) eventDataSnapshot.getValue();
                        break;
                    case EVENT_STATUS:
                        if (eventDataSnapshot.getValue() instanceof String)
                            this.eventStatus = (String) eventDataSnapshot.getValue();
                        break;
                    case EVENT_PARTY_FEATURE:
                        if (eventDataSnapshot.getValue() instanceof Boolean)
                            this.eventIsPartyFeatureEnabled = (Boolean) eventDataSnapshot.getValue();
                        break;
                    case EVENT_APP_PRIMARY_COLOR:
                        if (eventDataSnapshot.getValue() instanceof String)
                            this.eventAppPrimaryColor = (String) eventDataSnapshot.getValue();
                        break;
                    case EVENT_APP_ACCENT_COLOR:
                        if (eventDataSnapshot.getValue() instanceof String)
                            this.eventAppAccentColor = (String) eventDataSnapshot.getValue();
                        break;
                }
            }
        }

        // Computed after the loop so that both timestamps are final whatever order the children
        // came in. If neither is present, both Dates are the epoch.
        this.eventDaySpan = DateFormatUtil.retriveTimeDifferenceDays(new Date(eventStartTimestamp), new Date(eventEndTimestamp));
        // Inclusive bound gives eventDaySpan + 1 entries. For example, a span of 2 with start S
        // gives S, S + 86,400,000 and S + 172,800,000. A negative span adds nothing.
        for (int i = 0; i <= eventDaySpan; i++) {
            timestampList.add(timeStampInterval * i + eventStartTimestamp);
        }
    }

    public int getEventDaySpan() {
        return eventDaySpan;
    }

    public void setEventDaySpan(int eventDaySpan) {
        this.eventDaySpan = eventDaySpan;
    }

    /**
     * Returns the live list, so changes made by the caller change this event.
     */
    public List<Long> getTimestampList() {
        return timestampList;
    }

    public void setTimestampList(List<Long> timestampList) {
        this.timestampList = timestampList;
    }

    public String getCompanyId() {
        return companyId;
    }

    public void setCompanyId(String companyId) {
        this.companyId = companyId;
    }

    public String getEventTagLine() {
        return eventTagLine;
    }

    public void setEventTagLine(String eventTagLine) {
        this.eventTagLine = eventTagLine;
    }

    public String getEventId() {
        return eventId;
    }

    public void setEventId(String eventId) {
        this.eventId = eventId;
    }

    public String getEventName() {
        return eventName;
    }

    public void setEventName(String eventName) {
        this.eventName = eventName;
    }

    public Long getEventStartTimestamp() {
        return eventStartTimestamp;
    }

    /**
     * Changing the start or end here does not rebuild eventDaySpan or timestampList; those are
     * only derived in the snapshot constructor.
     */
    public void setEventStartTimestamp(Long eventStartTimestamp) {
        this.eventStartTimestamp = eventStartTimestamp;
    }

    public Long getEventEndTimestamp() {
        return eventEndTimestamp;
    }

    public void setEventEndTimestamp(Long eventEndTimestamp) {
        this.eventEndTimestamp = eventEndTimestamp;
    }

    public String getEventAddress() {
        return eventAddress;
    }

    public void setEventAddress(String eventAddress) {
        this.eventAddress = eventAddress;
    }

    public Double getEventLatitude() {
        return eventLatitude;
    }

    public void setEventLatitude(Double eventLatitude) {
        this.eventLatitude = eventLatitude;
    }

    public Double getEventLongitude() {
        return eventLongitude;
    }

    public void setEventLongitude(Double eventLongitude) {
        this.eventLongitude = eventLongitude;
    }

    public String getEventFacebookId() {
        return eventFacebookId;
    }

    public void setEventFacebookId(String eventFacebookId) {
        this.eventFacebookId = eventFacebookId;
    }

    public String getEventTwitterScreenName() {
        return eventTwitterScreenName;
    }

    public void setEventTwitterScreenName(String eventTwitterScreenName) {
        this.eventTwitterScreenName = eventTwitterScreenName;
    }

    public String getEventInstagramUsername() {
        return eventInstagramUsername;
    }

    public void setEventInstagramUsername(String eventInstagramUsername) {
        this.eventInstagramUsername = eventInstagramUsername;
    }

    public String getEventLinkedinId() {
        return eventLinkedinId;
    }

    public void setEventLinkedinId(String eventLinkedinId) {
        this.eventLinkedinId = eventLinkedinId;
    }

    public String getEventStringDescription() {
        return eventStringDescription;
    }

    public void setEventStringDescription(String eventStringDescription) {
        this.eventStringDescription = eventStringDescription;
    }

    public String getEventActivitiesMapUrl() {
        return eventActivitiesMapUrl;
    }

    public void setEventActivitiesMapUrl(String eventActivitiesMapUrl) {
        this.eventActivitiesMapUrl = eventActivitiesMapUrl;
    }

    public String getEventBannersUrl() {
        return eventBannersUrl;
    }

    public void setEventBannersUrl(String eventBannersUrl) {
        this.eventBannersUrl = eventBannersUrl;
    }

    public Long getEventTimestamp() {
        return eventTimestamp;
    }

    public void setEventTimestamp(Long eventTimestamp) {
        this.eventTimestamp = eventTimestamp;
    }

    public String getEventStatus() {
        return eventStatus;
    }

    public void setEventStatus(String eventStatus) {
        this.eventStatus = eventStatus;
    }

    public String getEventAppPrimaryColor() {
        return eventAppPrimaryColor;
    }

    public void setEventAppPrimaryColor(String eventAppPrimaryColor) {
        this.eventAppPrimaryColor = eventAppPrimaryColor;
    }

    public String getEventAppAccentColor() {
        return eventAppAccentColor;
    }

    public void setEventAppAccentColor(String eventAppAccentColor) {
        this.eventAppAccentColor = eventAppAccentColor;
    }

    public ArrayList<Track> getEventTracks() {
        return eventTracks;
    }

    public void setEventTracks(ArrayList<Track> eventTracks) {
        this.eventTracks = eventTracks;
    }

    public ArrayList<Keyword> getEventKeywords() {
        return eventKeywords;
    }

    public void setEventKeywords(ArrayList<Keyword> eventKeywords) {
        this.eventKeywords = eventKeywords;
    }

    /**
     * Lists every field except companyId, for logging.
     */
    @Override
    public String toString() {
        return "Event{" +
                "eventId='" + eventId + '\'' +
                ", eventName='" + eventName + '\'' +
                ", eventStartTimestamp=" + eventStartTimestamp +
                ", eventEndTimestamp=" + eventEndTimestamp +
                ", eventAddress='" + eventAddress + '\'' +
                ", eventLatitude=" + eventLatitude +
                ", eventLongitude=" + eventLongitude +
                ", eventFacebookId='" + eventFacebookId + '\'' +
                ", eventTwitterScreenName='" + eventTwitterScreenName + '\'' +
                ", eventInstagramUsername='" + eventInstagramUsername + '\'' +
                ", eventLinkedinId='" + eventLinkedinId + '\'' +
                ", eventStringDescription='" + eventStringDescription + '\'' +
                ", eventActivitiesMapUrl='" + eventActivitiesMapUrl + '\'' +
                ", eventBannersUrl='" + eventBannersUrl + '\'' +
                ", eventTimestamp=" + eventTimestamp +
                ", eventStatus='" + eventStatus + '\'' +
                ", eventIsPartyFeatureEnabled=" + eventIsPartyFeatureEnabled +
                ", eventAppPrimaryColor='" + eventAppPrimaryColor + '\'' +
                ", eventAppAccentColor='" + eventAppAccentColor + '\'' +
                ", eventTracks=" + eventTracks +
                ", eventKeywords=" + eventKeywords +
                ", eventTagLine='" + eventTagLine + '\'' +
                ", eventDaySpan=" + eventDaySpan +
                ", timestampList=" + timestampList +
                '}';
    }

    public Boolean getEventIsPartyFeatureEnabled() {
        return eventIsPartyFeatureEnabled;
    }

    public void setEventIsPartyFeatureEnabled(Boolean eventIsPartyFeatureEnabled) {
        this.eventIsPartyFeatureEnabled = eventIsPartyFeatureEnabled;
    }

    /**
     * Zero tells Android that the parcel holds no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Order must match the Parcel constructor field for field. writeValue writes a type tag with
     * each boxed value, so null timestamps, coordinates and flags survive the round trip.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(eventId);
        dest.writeString(eventName);
        dest.writeValue(eventStartTimestamp);
        dest.writeValue(eventEndTimestamp);
        dest.writeString(eventAddress);
        dest.writeValue(eventLatitude);
        dest.writeValue(eventLongitude);
        dest.writeString(eventFacebookId);
        dest.writeString(eventTwitterScreenName);
        dest.writeString(eventInstagramUsername);
        dest.writeString(eventLinkedinId);
        dest.writeString(eventStringDescription);
        dest.writeString(eventActivitiesMapUrl);
        dest.writeString(eventBannersUrl);
        dest.writeValue(eventTimestamp);
        dest.writeString(eventStatus);
        dest.writeValue(eventIsPartyFeatureEnabled);
        dest.writeString(eventAppPrimaryColor);
        dest.writeString(eventAppAccentColor);
        // A null list is written as a -1 length, and createTypedArrayList then returns null on the
        // reading side.
        dest.writeTypedList(eventTracks);
        dest.writeTypedList(eventKeywords);
        dest.writeString(eventTagLine);
        dest.writeInt(eventDaySpan);
        // The Longs are written as generic values and read back with Long's class loader in the
        // Parcel constructor.
        dest.writeList(timestampList);
    }

    /**
     * Android looks up this static field by name to rebuild an Event from a Parcel, and to
     * allocate arrays of it.
     */
    public static final Parcelable.Creator<Event> CREATOR = new Parcelable.Creator<Event>() {
        @Override
        public Event createFromParcel(Parcel source) {
            return new Event(source);
        }

        @Override
        public Event[] newArray(int size) {
            return new Event[size];
        }
    };
}
