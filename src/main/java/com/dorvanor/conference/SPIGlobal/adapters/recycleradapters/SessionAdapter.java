/*
 * Shows conference sessions in a RecyclerView list and narrows them with a Filter driven by a
 * filter-name constraint. The adapter keeps a master list of every session and a filtered list
 * that supplies the rows, and `getFilter` rebuilds the filtered list from the master list. "My
 * Agenda" keeps joined or open sessions, while "Schedule" matches the user's saved track and
 * recommendation preferences against the current user's chosen keywords. Each row shows time,
 * title, venue with duration, speakers and a track tag. Details and join buttons report back
 * through `SessionAdapterCallbacks`, and `updateSessionAttendance` patches a row in place once a
 * join or unjoin result arrives.
 */
package com.dorvanor.conference.SPIGlobal.adapters.recycleradapters;

import android.content.Context;
import android.graphics.Color;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dorvanor.conference.SPIGlobal.ConferenceApplication;
import com.dorvanor.conference.SPIGlobal.R;
import com.dorvanor.conference.SPIGlobal.helpers.ConstantsHelper;
import com.dorvanor.conference.SPIGlobal.helpers.DateUtil;
import com.dorvanor.conference.SPIGlobal.helpers.UiUtil;
import com.dorvanor.conference.SPIGlobal.models.Keyword;
import com.dorvanor.conference.SPIGlobal.models.Session;
import com.dorvanor.conference.SPIGlobal.models.Speaker;
import com.dorvanor.conference.SPIGlobal.models.Track;
import com.dorvanor.conference.SPIGlobal.models.User;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.Date;

/**
 * Rows come from mSessionsFilteredList, while the join conflict check and every filter pass read
 * mSessionsMasterList, so the two lists play different roles even when they are the same object.
 */
public class SessionAdapter extends RecyclerView.Adapter<SessionAdapter.TopicViewHolder> implements Filterable {
    private static final String TAG = SessionAdapter.class.getSimpleName();

    /**
     * These two strings serve both as the constraint passed to `getFilter().filter(...)` and as
     * the value of mFilterType, so a caller must pass exactly these texts for either case to
     * match.
     */
    public static final String FILTER_MY_AGENDA = "My Agenda";
    public static final String FILTER_SCHEDULE = "Schedule";
    /**
     * Marks String parameters that should carry one of the filter names above; with SOURCE
     * retention the marker is dropped at compile time and checks nothing at run time.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface SessionFilterType {}

    private Context mContext;
    /**
     * May be null; only `updateSessionAttendance` reads it, to decide whether an unjoined session
     * leaves the list.
     */
    private String mFilterType;
    /**
     * Backs `getItemCount` and `onBindViewHolder`, and is replaced wholesale in `publishResults`.
     */
    private ArrayList<Session> mSessionsFilteredList;
    private ArrayList<Session> mSessionsMasterList;
    /**
     * Searched linearly on every bind to turn a session's track id into a tag label and color.
     */
    private ArrayList<Track> mEventTracksList;
    private SessionAdapterCallbacks mListener;

    public SessionAdapter(Context context,
                          ArrayList<Session> sessions,
                          ArrayList<Track> eventTracks,
                          @SessionFilterType @Nullable String filterType,
                          SessionAdapterCallbacks listener) {
        Log.d(TAG, "Sessions: " + sessions);
        mContext = context;
        // Both fields start as the same list reference, so until a filter pass returns a new list,
        // edits through one are seen through the other.
        mSessionsMasterList = sessions;
        mSessionsFilteredList = sessions;

        mEventTracksList = eventTracks;

        mFilterType = filterType;
        mListener = listener;
    }

    public interface SessionAdapterCallbacks {
        void onJoinButtonClicked(Session session);
        void onSessionClicked(Session session);
    }

    @Override
    public Filter getFilter() {
        // A fresh Filter per call; the Android Filter runs performFiltering on a worker thread and
        // publishResults on the UI thread, so the master list should not be replaced while a pass
        // is in flight.
        return new Filter() {
            @Override
            protected FilterResults performFiltering(final CharSequence constraint) {
                FilterResults results = new FilterResults();

                // A null or empty constraint skips the switch and shows the whole master list.
                if (constraint != null && constraint.length() != 0) {
                    ArrayList<Session> filterResultsData = new ArrayList<>();
                    Log.i(TAG, "Filtering for: " + mFilterType);
                    switch (constraint.toString()) {
                        // Keeps sessions the user has joined plus sessions open to all, which need
                        // no joining.
                        case FILTER_MY_AGENDA:
                            for (Session session : mSessionsMasterList) {
                                if (session.isJoined() || session.isOpenToAll()) {
                                    filterResultsData.add(session);
                                }
                            }
                            break;
                        case FILTER_SCHEDULE:
                            // The saved selections mix track ids with the marker string
                            // "isRecommended", which turns on keyword matching.
                            ArrayList<String> selectedFilters = ConstantsHelper.getPrefsUserSelectedFilters(mContext);
                            if (selectedFilters.size() > 0) {
                                boolean recommendedFilter = selectedFilters.contains("isRecommended");
                                User currentUser = ConferenceApplication.getInstance().getCurrentUser();

                                Log.d("FilterTest", "Interested keywords: " + currentUser.getChosenKeywords().toString());
                                Log.d("FilterTest", "Masterlist size: " + mSessionsMasterList.size());
                                for (Session session : mSessionsMasterList) {
                                    Log.d("FilterTest", "Session keywords: " + session.getKeywords());
                                    // True when this session's track id is one of the saved
                                    // selections, meaning the user picked its track.
                                    boolean isTopicRecommended = selectedFilters.contains(session.getEventTrackId());

                                    // Set when any keyword the user has checked appears among the
                                    // session's keyword ids; sessions without keywords stay false.
                                    boolean sessionRecommended = false;
                                    if (session.getKeywords() != null && !session.getKeywords().isEmpty()) {
                                        for (Keyword interestedKeyword : currentUser.getChosenKeywords()) {
                                            Log.d("FilterTest", "Session with keyword: " + session.toString());
                                            if (interestedKeyword.isChecked() && session.getKeywords().contains(interestedKeyword.getKeywordId())) {
                                                sessionRecommended = true;
                                                break;
                                            }
                                        }
                                    } else {
                                        Log.w("FilterTest", "No keywords for session: " + session.getSessionId());
                                    }

                                    // Open sessions always show; otherwise combine the recommended filter with the selected tracks
                                    if (session.isOpenToAll()) {
                                        Log.d("FilterTest", "A - " + session.getSessionId());
                                        filterResultsData.add(session);
                                    } else if (recommendedFilter && selectedFilters.size() > 1) {
                                        Log.d("FilterTest", "B - " + session.getSessionId());
                                        if (isTopicRecommended && sessionRecommended) {
                                            filterResultsData.add(session);
                                        }
                                    } else if (recommendedFilter) {
                                        Log.d("FilterTest", "C - " + session.getSessionId());
                                        if (sessionRecommended) {
                                            Log.d("FilterTest", "C-1");
                                            filterResultsData.add(session);
                                        }
                                    } else if (selectedFilters.size() > 0) {
                                        Log.d("FilterTest", "D - " + session.getSessionId());
                                        if (isTopicRecommended) {
                                            filterResultsData.add(session);
                                        }
                                    }
                                }
                            } else {
                                // With no saved selections the result is the master list itself
                                // rather than a copy.
                                filterResultsData = mSessionsMasterList;
                            }
                            Log.d(TAG, "Filtered results data: " + filterResultsData.toString());
                            break;
                        // An unrecognized constraint leaves filterResultsData as the new empty
                        // list, so no rows are shown.
                        default:
                            Log.w(TAG, "No implementation yet for filter type: " + constraint.toString());
                            break;
                    }

                    results.values = filterResultsData;
                    results.count = filterResultsData.size();
                } else {
                    Log.d(TAG, "Empty search constraint");
                    results.values = mSessionsMasterList;
                    results.count = mSessionsMasterList.size();
                }
                return results;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // The cast holds because every branch of performFiltering stores an ArrayList of
                // Session in results.values.
                mSessionsFilteredList = (ArrayList<Session>)results.values;
                Log.d(TAG, "Filtered results size: " + mSessionsFilteredList.size());
                notifyDataSetChanged();
            }
        };
    }

    @Override
    public TopicViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View root = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_session, parent, false);
        return new TopicViewHolder(root);
    }

    @Override
    public void onBindViewHolder(TopicViewHolder holder, int position) {
        // The position indexes the filtered list, so it must be the same list that `getItemCount`
        // measured.
        final Session session = mSessionsFilteredList.get(position);
        holder.bindViewHolderItems(session);
    }

    @Override
    public int getItemCount() {
        return mSessionsFilteredList.size();
    }

    /**
     * Recycled holders are reused across sessions, so `bindViewHolderItems` sets visibility,
     * enabled state and listeners in every branch instead of relying on their defaults.
     */
    class TopicViewHolder extends RecyclerView.ViewHolder {
        private TextView mSessionTimeText;
        private TextView mSessionNameText;
        private TextView mSessionVenueText;
        private TextView mSessionSpeakerText;
        private TextView mSessionTagText;

        private ImageButton mViewSessionDetailsImageButton;
        private ImageButton mSessionJoinImageButton;

        private ProgressBar mProgressBar;

        public TopicViewHolder(View root) {
            super(root);

            mSessionTimeText = root.findViewById(R.id.text_session_time);
            mSessionNameText = root.findViewById(R.id.text_session_name);
            mSessionVenueText = root.findViewById(R.id.text_session_venue);
            mSessionSpeakerText = root.findViewById(R.id.text_session_speaker);
            mSessionTagText = root.findViewById(R.id.text_session_tag);

            mViewSessionDetailsImageButton = root.findViewById(R.id.image_button_view_session_details);
            mSessionJoinImageButton = root.findViewById(R.id.image_button_join_session);

            mProgressBar = root.findViewById(R.id.progress_bar);
        }

        public void bindViewHolderItems(final Session session) {
            String currentSessionTime
                    = DateUtil.retrieveDateInSystemTime(mContext, new Date(session.getStartTimestamp()));
            mSessionTimeText.setText(currentSessionTime);
            // Hides any spinner left by an earlier join tap; the rebind triggered by
            // `updateSessionAttendance` clears it this way.
            mProgressBar.setVisibility(View.GONE);

            // Groups rows by start time: when the previous row's formatted time is the same
            // string, for example both "9:00 AM", this row hides its time label so the time shows
            // once per group.
            if (getAdapterPosition()>0) {
                String previousSessionTime
                        = DateUtil.retrieveDateInSystemTime(
                        mContext,
                        new Date(mSessionsFilteredList.get(getAdapterPosition() - 1).getStartTimestamp()));

                if (currentSessionTime.equals(previousSessionTime)) {
                    mSessionTimeText.setVisibility(View.GONE);
                } else {
                    mSessionTimeText.setVisibility(View.VISIBLE);
                }
            } else {
                mSessionTimeText.setVisibility(View.VISIBLE);
            }

            mSessionNameText.setText(session.getTitle());
            // Builds text such as "Hall A - 45 mins" from the venue and the minutes between the
            // start and end timestamps.
            mSessionVenueText.setText(session.getVenue() + " - "
                    + DateUtil.retrieveTimeDifferenceInMins(new Date(session.getStartTimestamp()),
                    new Date(session.getEndTimestamp())) + " mins");

            ArrayList<Speaker> speakers = session.getSpeakers();
            if (speakers!=null && !speakers.isEmpty()) {
                mSessionSpeakerText.setVisibility(View.VISIBLE);
                StringBuilder stringBuilder = new StringBuilder();
                // Separates names with ", " on every speaker except the last, so two speakers read
                // "Ann Lee, Bo Kim"; speakers with no user object add nothing.
                for (int ctr=0; ctr<speakers.size(); ctr++) {
                    Speaker speaker = speakers.get(ctr);

                    if (ctr==speakers.size()-1) {
                        if (speaker!=null && speaker.getSpeakerUserObject()!=null) {
                            stringBuilder.append(speaker.getSpeakerUserObject().getFirstName()
                                    + " " + speaker.getSpeakerUserObject().getLastName());
                        }
                    } else {
                        if (speaker!=null && speaker.getSpeakerUserObject()!=null) {
                            stringBuilder.append(speaker.getSpeakerUserObject().getFirstName()
                                    + " " + speaker.getSpeakerUserObject().getLastName() + ", ");
                        }
                    }
                }
                mSessionSpeakerText.setText(stringBuilder.toString());
            } else {
                mSessionSpeakerText.setVisibility(View.GONE);
            }

            // The tag starts hidden and is shown only when a track with a matching id is found, so
            // an unknown track id leaves no stale label from a recycled row.
            if (session.getEventTrackId()!=null) {
                mSessionTagText.setVisibility(View.GONE);
                for (Track track : mEventTracksList) {
                    if (session.getEventTrackId().equals(track.getTrackId())) {
                        mSessionTagText.setVisibility(View.VISIBLE);
                        mSessionTagText.setText(track.getName());
                        if (track.getColorCode()!=null) {
                            // The color code must be a string that Color.parseColor accepts, such
                            // as "#RRGGBB", or parsing throws.
                            mSessionTagText.setBackgroundColor(Color.parseColor(track.getColorCode()));
                        }
                        break;
                    }
                }
            } else {
                mSessionTagText.setVisibility(View.GONE);
            }

            // The condition comes down to: enabled when the session is ratable or has a non-blank
            // description. A disabled button delivers no clicks, so any listener left from a
            // recycled row does not fire.
            if (session.isRatable() ||
                    (!session.isRatable() && session.getDescription()!=null
                            && !session.getDescription().trim().isEmpty())) {
                mViewSessionDetailsImageButton.setEnabled(true);
                mViewSessionDetailsImageButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mListener.onSessionClicked(session);
                    }
                });
            } else {
                mViewSessionDetailsImageButton.setEnabled(false);
            }

            // Only sessions that are not open to all can be joined; the selected state picks the
            // unjoin or join drawable.
            if (!session.isOpenToAll()) {
                mSessionJoinImageButton.setVisibility(View.VISIBLE);
                mSessionJoinImageButton.setSelected(session.isJoined());
                if (mSessionJoinImageButton.isSelected()) {
                    mSessionJoinImageButton.setImageDrawable(ContextCompat.getDrawable(mContext,
                            R.drawable.btn_unjoin_yellow));
                } else {
                    mSessionJoinImageButton.setImageDrawable(ContextCompat.getDrawable(mContext,
                            R.drawable.btn_join_purple));
                }

                mSessionJoinImageButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Checks the time conflict against every session in the master list first,
                        // then the joining deadline, and only when both pass does it call the
                        // listener and show the spinner while the result is pending.
                        if (!Session.isSessionConflict(session, mSessionsMasterList)) {
                            if (!Session.isSessionJoiningPeriodExpired(session)) {
                                mListener.onJoinButtonClicked(session);
                                mProgressBar.setVisibility(View.VISIBLE);
                            } else {
                                try {
                                    UiUtil.showToastMessage(mContext,
                                            mContext.getString(R.string.error_message_session_joining_expired));
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        } else {
                            try {
                                UiUtil.showToastMessage(mContext,
                                        mContext.getString(R.string.error_message_session_time_conflict));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });
            } else {
                mSessionJoinImageButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Finds the first row in the displayed list whose id matches, updates its joined flag and
     * refreshes it; ids not shown are ignored.
     */
    public void updateSessionAttendance(String sessionId, boolean isJoined) {
        for (int ctr=0; ctr<mSessionsFilteredList.size(); ctr++) {
            Session session = mSessionsFilteredList.get(ctr);

            if (session.getSessionId().equals(sessionId)) {
                Log.d(TAG, isJoined + " session: " + sessionId.toString());
                session.setJoined(isJoined);
                // A null filter type is treated as "" so it falls to the default branch rather
                // than throwing inside the switch.
                switch (mFilterType != null ? mFilterType : "") {
                    case FILTER_MY_AGENDA:
                        if (!isJoined) {
                            // Unjoining in My Agenda drops the row. Because the filtered list can
                            // be the master list itself, as after construction, this removal can
                            // also take the session out of the master list.
                            mSessionsFilteredList.remove(ctr);
                            notifyItemRemoved(ctr);
                            if (mSessionsFilteredList.size()>0) {
                                // Refreshes the row that now sits at this index so it re-checks
                                // whether its time label should show against its new neighbor
                                // above.
                                notifyItemChanged(ctr);
                            }
                        }
                        break;
                    default:
                        Log.w(TAG, "No implementation yet for filter type: " + mFilterType);
                        notifyItemChanged(ctr);
                        break;
                }
                break;
            }
        }
    }

    /**
     * Replaces only the master list; rows are still read from mSessionsFilteredList, so a caller
     * must run `getFilter().filter(...)` afterward for the new sessions to appear.
     */
    public void updateSessionList(ArrayList<Session> sessions) {
        mSessionsMasterList = sessions;
        notifyDataSetChanged();
    }
}
