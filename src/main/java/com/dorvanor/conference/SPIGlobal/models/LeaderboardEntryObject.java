/*
 * Models one leaderboard row for a participant: their key, an optional User, their point entries
 * and summed total, whether and when they won, and a day number. A row comes from a Realtime
 * Database snapshot (winner flag, win time, stored total), from a list of point entries (total
 * summed here), or from a Parcel. arrangeParticipantPointsByDayAndTime sorts rows by win time and
 * assigns day numbers, and retrieveWinnerForSpecificDay filters on those numbers, so arrange must
 * run first. filterLeaderboardList splits rows by winner flag. setFilteredEventPointsList narrows
 * one row's entries to a single day and recomputes its total.
 */
package com.dorvanor.conference.SPIGlobal.models;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.google.firebase.database.DataSnapshot;
import com.dorvanor.conference.SPIGlobal.helpers.DateUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class LeaderboardEntryObject implements Parcelable {
    private User eventUser;
    private String eventuserKey;
    /**
     * Starts empty, so a row built from a snapshot or the no-arg constructor has zero entries
     * rather than null.
     */
    private List<EventParticipantPoints> eventParticipantPointsList = new ArrayList<>();
    /**
     * These defaults (0 points, not a winner, win time 0) stay in place when a snapshot lacks the
     * matching child.
     */
    private Long totalEventUserPoints = 0L;
    private Boolean isAlreadyAWinner = false;
    private Long wonAtTimestamp = 0L;

    public LeaderboardEntryObject() {
    }

    /**
     * Reads values in exactly the order writeToParcel writes them; a field added to one must go at
     * the same position in the other, or every later value is misread.
     */
    protected LeaderboardEntryObject(Parcel in) {
        eventUser = in.readParcelable(User.class.getClassLoader());
        eventuserKey = in.readString();
        eventParticipantPointsList = in.createTypedArrayList(EventParticipantPoints.CREATOR);
        totalEventUserPoints = (Long) in.readValue(Long.class.getClassLoader());
        isAlreadyAWinner = (Boolean) in.readValue(Boolean.class.getClassLoader());
        wonAtTimestamp = (Long) in.readValue(Long.class.getClassLoader());
        dayNumber = (Integer) in.readValue(Integer.class.getClassLoader());
    }

    /**
     * Reads only the key, win time and stored total; the User, points list and day number are left
     * for callers to fill in.
     */
    public LeaderboardEntryObject(DataSnapshot dataSnapshot) {
        this.eventuserKey = dataSnapshot.getKey();

        // The mere presence of won_at_timestamp marks the row as a winner; without it the flag
        // stays false and the win time stays 0.
        if (dataSnapshot.hasChild("won_at_timestamp")) {
            this.isAlreadyAWinner = true;
            this.wonAtTimestamp = (Long) dataSnapshot.child("won_at_timestamp").getValue();
        }

        if (dataSnapshot.hasChild("total_points")) {
            this.totalEventUserPoints = (Long) dataSnapshot.child("total_points").getValue();
        }
    }

    /**
     * Copies the list so later changes to the caller's list don't alter this row, and sums the
     * non-null values, e.g. entries worth 5, null and 3 give a total of 8.
     */
    public LeaderboardEntryObject(List<EventParticipantPoints> eventParticipantPointsList) {
        this.eventParticipantPointsList = new ArrayList<>(eventParticipantPointsList);

        for (EventParticipantPoints eventParticipantPoints :
                eventParticipantPointsList) {
            if (eventParticipantPoints.getValue() != null) {
                totalEventUserPoints += eventParticipantPoints.getValue();
            }
        }

        // The key is taken from the first entry only; an empty list leaves the key null and the
        // total 0.
        if (eventParticipantPointsList.size() > 0) {
            eventuserKey = eventParticipantPointsList.get(0).getParticipantKey();
        }
    }

    /**
     * Filter the List based on the day.
     */
    public void setFilteredEventPointsList(int day) {
        // Passes day + 1 to the helper, so a caller's day 0 selects the helper's day 1; the row's
        // list is then replaced, dropping entries from other days.
        ArrayList<EventParticipantPoints> filteredPointsList =
                EventParticipantPoints.retrieveSessionFromSpecificDay(eventParticipantPointsList, day + 1);
        eventParticipantPointsList = new ArrayList<>(filteredPointsList);

        // update new total points
        totalEventUserPoints = 0L;
        // The total is rebuilt from the filtered entries alone, skipping null values, so it no
        // longer counts points from other days.
        for (EventParticipantPoints eventParticipantPoints :
                eventParticipantPointsList) {
            Log.e("TAG", "Event Points: " + eventParticipantPoints.toString());
            if (eventParticipantPoints.getValue() != null) {
                totalEventUserPoints += eventParticipantPoints.getValue();
            }
        }
    }

    /**
     * This only filters the given list based on the
     * isAlreadyAWinner attribute.
     */
    public static ArrayList<LeaderboardEntryObject> filterLeaderboardList(
            ArrayList<LeaderboardEntryObject> pointsArrayList,
            boolean isWinner) {
        // Builds a new list in input order and leaves the input untouched; an empty input yields
        // an empty list.
        ArrayList<LeaderboardEntryObject> filteredParticipantPoints = new ArrayList<>();

        for (LeaderboardEntryObject participantPoints :
                pointsArrayList) {

            if (participantPoints.getAlreadyAWinner().equals(isWinner)) {
                filteredParticipantPoints.add(participantPoints);
            }
        }

        return filteredParticipantPoints;
    }

    /**
     * This filters the given list by the given Day.
     *
     * @param day Day 1 -> Day n
     */
    public static ArrayList<LeaderboardEntryObject> retrieveWinnerForSpecificDay(
            ArrayList<LeaderboardEntryObject> pointsArrayList,
            int day) {
        // Rows never given a day number are skipped here, and arrangeParticipantPointsByDayAndTime
        // is what assigns them, so arrange the list first.
        ArrayList<LeaderboardEntryObject> filteredParticipantPoints = new ArrayList<>();

        for (LeaderboardEntryObject participantPoints :
                pointsArrayList) {

            if (participantPoints.getDayNumber() != null) {
                Log.e("EPP", "Participant " + participantPoints.getEventuserKey());
                Log.e("EPP", "Participant " + participantPoints.getDayNumber());

                if (participantPoints.getDayNumber() == day) {
                    filteredParticipantPoints.add(participantPoints);
                }
            } else {
                Log.e("EPP", "Day is null");
            }

        }

        return filteredParticipantPoints;
    }

    /**
     * Sorts the list in place by win time. It then numbers days starting from the event day that
     * contains the first in-event win. After that, each change of calendar date between
     * neighbouring rows advances the day by one, so numbering follows distinct win dates rather
     * than event day boundaries: wins on dates A, A, C, with A as day 1, number as 1, 1, 2. Rows
     * before the first in-event win stay unnumbered.
     */
    public static void arrangeParticipantPointsByDayAndTime(List<LeaderboardEntryObject> pointsArrayList,
                                                            Event event) {

        // sort ArrayList by won timestamp
        Collections.sort(pointsArrayList, new Comparator<LeaderboardEntryObject>() {

            @Override
            public int compare(LeaderboardEntryObject o1, LeaderboardEntryObject o2) {
                // Rows with a null win time compare equal to anything; rows keeping the default 0
                // sort ahead of real timestamps.
                if (o1.getWonAtTimestamp() != null && o2.getWonAtTimestamp() != null) {
                    Date currentPointDate = new Date(o1.getWonAtTimestamp());
                    Date nextPointDate = new Date(o2.getWonAtTimestamp());
                    return currentPointDate.compareTo(nextPointDate);
                }

                return 0;
            }
        });

        // Stays false until some row's win time falls inside the event; rows before that get no
        // day number.
        boolean isSet = false;

        int day = 1;
        // An event with daySpan 2 is treated as three days numbered 1 to 3, and its timestamp list
        // must hold at least daySpan + 1 entries, since indexes 0 to daySpan are read.
        int daySpan = event.getEventDaySpan();
        for (int ctr = 0; ctr < pointsArrayList.size(); ++ctr) {
            final LeaderboardEntryObject eventParticipantPoints = pointsArrayList.get(ctr);

            // The starting day is determined only once, from the first point
            // that falls within one of the event days.
            if (!isSet) {

                // get day
                // check if the points is within event
                // it is ignored if its outside of event
                if (eventParticipantPoints.getWonAtTimestamp() >= event.getEventStartTimestamp() &&
                        eventParticipantPoints.getWonAtTimestamp() <= event.getEventEndTimestamp()) {

                    //  iterate for each day
                    for (int i = 0; i < daySpan + 1; ++i) {

                        // check if the point is not the last day
                        if (i < daySpan) {
                            // Day i + 1 covers times from list entry i inclusive to entry i + 1
                            // exclusive; e.g. a win between entries 1 and 2 gives a starting day
                            // of 2.
                            if (eventParticipantPoints.getWonAtTimestamp() >= event.getTimestampList().get(i) &&
                                    eventParticipantPoints.getWonAtTimestamp() < event.getTimestampList().get(i + 1)) {
                                // since that condition has been effective set that day
                                day = i + 1;
                                isSet = true;
                            }
                        } else { // if it is the last day
                            // The last day runs from its start entry to the event end inclusive,
                            // giving day daySpan + 1.
                            if (eventParticipantPoints.getWonAtTimestamp() >= event.getTimestampList().get(i) &&
                                    eventParticipantPoints.getWonAtTimestamp() <= event.getEventEndTimestamp()) {
                                // since that condition has been effective set that day
                                day = daySpan + 1;
                                isSet = true;
                            }
                        }
                    }
                }
            }

            // Main logic for Point Retrieval to View sorting categorized by Day
            if (isSet) {
                // A first row already inside the event takes the starting day directly, having no
                // predecessor to compare dates with.
                if (ctr == 0) { // the first entry
                    eventParticipantPoints.setDayNumber(day);
                } else {
                    // Checked before the increment below, so once day has passed daySpan + 1 no
                    // later row is numbered.
                    if (day <= daySpan + 1) {
                        // if the day is the same as the previous, just set it to the same day
                        Date currentScheduleDate = new Date(eventParticipantPoints.getWonAtTimestamp());
                        Date previousScheduleDate = new Date(pointsArrayList.get(ctr - 1).getWonAtTimestamp());

                        Log.e("TAG", "Current:Previous " + currentScheduleDate.toString() + ":" + previousScheduleDate.toString());

                        // Rows won on the same calendar date as the previous row share its day
                        // number.
                        if (DateUtil.areSameDay(currentScheduleDate, previousScheduleDate)) {
                            eventParticipantPoints.setDayNumber(day);
                        } else {
                            // check if the previous day has a value
                            if (pointsArrayList.get(ctr - 1).getDayNumber() != null) {
                                // if its not the same day increment day number to
                                // make day separate from each other
                                // day 1 -> day n
                                day += 1;
                                // A new date after a numbered row opens the next day number,
                                // whatever the gap between the dates.
                                eventParticipantPoints.setDayNumber(day);
                            } else {
                                // Reached when the previous row is unnumbered, as for the first
                                // in-event row, which keeps the starting day found above.
                                eventParticipantPoints.setDayNumber(day);
                            }
                        }
                    }
                }
            }
        }
    }

    //region Getter Setter
    private Integer dayNumber;

    public Integer getDayNumber() {
        return dayNumber;
    }

    public void setDayNumber(Integer dayNumber) {
        this.dayNumber = dayNumber;
    }

    public Long getWonAtTimestamp() {
        return wonAtTimestamp;
    }

    public void setWonAtTimestamp(Long wonAtTimestamp) {
        this.wonAtTimestamp = wonAtTimestamp;
    }

    public String getEventuserKey() {
        return eventuserKey;
    }

    public void setEventuserKey(String eventuserKey) {
        this.eventuserKey = eventuserKey;
    }

    public User getEventUser() {
        return eventUser;
    }

    public void setEventUser(User eventUser) {
        this.eventUser = eventUser;
    }

    /**
     * Returns the stored list itself, so changes made through it affect this row but not its
     * total.
     */
    public List<EventParticipantPoints> getEventParticipantPointsList() {
        return eventParticipantPointsList;
    }

    /**
     * Stores the list as given and leaves totalEventUserPoints unchanged; only the list
     * constructor and setFilteredEventPointsList recompute the total.
     */
    public void setEventParticipantPointsList(List<EventParticipantPoints> eventParticipantPointsList) {
        this.eventParticipantPointsList = eventParticipantPointsList;
    }

    public Long getTotalEventUserPoints() {
        return totalEventUserPoints;
    }

    public void setTotalEventUserPoints(Long totalEventUserPoints) {
        this.totalEventUserPoints = totalEventUserPoints;
    }

    public Boolean getAlreadyAWinner() {
        return isAlreadyAWinner;
    }

    public void setAlreadyAWinner(Boolean alreadyAWinner) {
        isAlreadyAWinner = alreadyAWinner;
    }

    //endregion
    //region Parcelable Implementation
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(this.eventUser, flags);
        dest.writeString(this.eventuserKey);
        dest.writeTypedList(this.eventParticipantPointsList);
        dest.writeValue(this.totalEventUserPoints);
        dest.writeValue(this.isAlreadyAWinner);
        dest.writeValue(this.wonAtTimestamp);
        dest.writeValue(this.dayNumber);
    }

    public static final Creator<LeaderboardEntryObject> CREATOR = new Creator<LeaderboardEntryObject>() {
        @Override
        public LeaderboardEntryObject createFromParcel(Parcel source) {
            return new LeaderboardEntryObject(source);
        }

        @Override
        public LeaderboardEntryObject[] newArray(int size) {
            return new LeaderboardEntryObject[size];
        }
    };
    //endregion
}
