/*
 * Shows conference sessions whose keywords match a search word, one row per session with day and
 * start time, venue with duration, speakers, track tag and a join button. The adapter keeps two
 * lists. The master list is what the filter reads and what join conflicts are checked against. The
 * filtered list is what every row, the item count and attendance updates read. Construction starts
 * an asynchronous filter when a keyword is given, and the host learns the match count through
 * SessionAdapterCallbacks once the filtered rows are published.
 */
package com.dorvanor.conference.SPIGlobal.adapters.recycleradapters;

import android.content.Context;
import android.graphics.Color;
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
import com.dorvanor.conference.SPIGlobal.helpers.DateUtil;
import com.dorvanor.conference.SPIGlobal.helpers.UiUtil;
import com.dorvanor.conference.SPIGlobal.models.Session;
import com.dorvanor.conference.SPIGlobal.models.Speaker;
import com.dorvanor.conference.SPIGlobal.models.Track;

import java.util.ArrayList;
import java.util.Date;

public class SessionKeywordAdapter extends RecyclerView.Adapter<SessionKeywordAdapter.TopicViewHolder> implements Filterable {
    private static final String TAG = SessionKeywordAdapter.class.getSimpleName();
    private Context mContext;
    /**
     * Full session list from the constructor or updateSessionList; the filter reads it and join
     * conflict checks compare against it.
     */
    private ArrayList<Session> mSessionsMasterList;
    /**
     * Rows actually shown. It starts as the same list object as the master list and is replaced by
     * each published filter result, so counts and binding follow the last filter run.
     */
    private ArrayList<Session> mSessionsFilteredList;
    /**
     * Tracks of the current event, read once from the application singleton; a session's tag is
     * looked up here by track id.
     */
    private ArrayList<Track> mEventTracksList;
    private String mKeyword;
    private SessionAdapterCallbacks mListener;

    public SessionKeywordAdapter(Context context, ArrayList<Session> sessionsList, String keyword, SessionAdapterCallbacks listener) {
        mContext = context;

        // Both fields point at one list until a filter publishes, so the full list shows while
        // filtering runs or when no keyword is given.
        mSessionsMasterList = sessionsList;
        mSessionsFilteredList = sessionsList;
        mEventTracksList = ConferenceApplication.getInstance().getEvent().getEventTracks();
        mKeyword = keyword;
        mListener = listener;

        // Kick off filter
        if(mKeyword != null) {
            // Filter runs performFiltering on a worker thread, then publishResults and this
            // listener on the main thread, so the host's count arrives after the filtered rows are
            // in place.
            getFilter().filter(mKeyword, new Filter.FilterListener() {
                @Override
                public void onFilterComplete(int count) {
                    mListener.onFilterLoadingComplete(count);
                }
            });
        }
    }

    @Override
    public TopicViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View root = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_session_keyword, parent, false);
        return new TopicViewHolder(root);
    }

    @Override
    public void onBindViewHolder(TopicViewHolder holder, int position) {
        Session schedule = mSessionsFilteredList.get(position);
        holder.bindViewHolderItems(schedule);
    }

    @Override
    public int getItemCount() {
        return mSessionsFilteredList.size();
    }

    @Override
    public Filter getFilter() {
        // A new Filter is built on every call; its results are written back into
        // mSessionsFilteredList.
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults filterResults = new FilterResults();
                // A null or empty constraint yields the whole master list. Otherwise a session is
                // kept when its keywords contain mKeyword, the keyword stored at construction, and
                // sessions with null keywords are dropped. For example, with three sessions where
                // one has null keywords and one has the keyword, the result holds one session and
                // count is 1.
                if (constraint == null || constraint.length() == 0) {
                    Log.d(TAG, "Empty search constraint");
                    filterResults.values = mSessionsMasterList;
                    filterResults.count = mSessionsMasterList.size();
                } else {
                    ArrayList<Session> filterResultsData = new ArrayList<>();
                    for (Session session : mSessionsMasterList) {
                        if (session.getKeywords() != null) {
                            if (session.getKeywords().contains(mKeyword)) {
                                filterResultsData.add(session);
                            }
                        }
                    }
                    filterResults.values = filterResultsData;
                    filterResults.count = filterResultsData.size();
                }
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // The unchecked cast holds because both branches above store an
                // ArrayList<Session>: either the master list itself or the newly built list.
                mSessionsFilteredList = (ArrayList<Session>) results.values;
                Log.d(TAG, "Filtered results size: " + mSessionsFilteredList.size());
                notifyDataSetChanged();
            }
        };
    }

    class TopicViewHolder extends RecyclerView.ViewHolder {
        private TextView mSessionTimeText;
        private TextView mSessionNameText;
        private TextView mSessionVenueText;
        private TextView mSessionSpeakerText;
        private TextView mSessionTagText;
        private ImageButton mViewSessionDetailsImageButton;
        private ImageButton mSessionJoinImageButton;
        private ProgressBar mProgressBar;

        public TopicViewHolder(View itemView) {
            super(itemView);

            mSessionTimeText = (TextView) itemView.findViewById(R.id.text_session_time);
            mSessionNameText = (TextView) itemView.findViewById(R.id.text_session_name);
            mSessionVenueText = (TextView) itemView.findViewById(R.id.text_session_venue);
            mSessionSpeakerText = (TextView) itemView.findViewById(R.id.text_session_speaker);
            mSessionTagText = (TextView) itemView.findViewById(R.id.text_session_tag);
            mViewSessionDetailsImageButton = (ImageButton) itemView.findViewById(R.id.image_button_view_session_details);
            mSessionJoinImageButton = (ImageButton) itemView.findViewById(R.id.image_button_join_session);
            mProgressBar = (ProgressBar) itemView.findViewById(R.id.progress_bar);
        }

        /**
         * Fills one recycled row. The progress bar shown after a join tap is hidden again on every
         * bind.
         */
        public void bindViewHolderItems(final Session session) {
            // Make progress bar invisible
            mProgressBar.setVisibility(View.GONE);

            // The time text is set only when a day number exists, as "DAY " plus the number, then
            // the start time formatted by DateUtil.
            if(session.getDayNumber() != null) {
                mSessionTimeText.setText("DAY " + session.getDayNumber() + " - " +
                        DateUtil.retrieveDateInSystemTime(mContext, new Date(session.getStartTimestamp())));
            }
            mSessionNameText.setText(session.getTitle());
            // Venue followed by the start-to-end difference as formatted by DateUtil.
            mSessionVenueText.setText(session.getVenue() + " " +
                        DateUtil.retrieveTimeDifferenceInMins(new Date(session.getStartTimestamp()),
                                new Date(session.getEndTimestamp())));

            ArrayList<Speaker> speakerList = session.getSpeakers();
            if (speakerList == null || speakerList.isEmpty()) {
                mSessionSpeakerText.setVisibility(View.GONE);
            } else {
                mSessionSpeakerText.setVisibility(View.VISIBLE);
                StringBuilder stringBuilder = new StringBuilder();

                // Joins full names with ", " and no trailing separator, so speakers A B and C D
                // give "A B, C D". Each speaker's user object is read here.
                for (int ctr = 0; ctr < speakerList.size(); ctr++) {
                    Speaker speaker = speakerList.get(ctr);

                    if (ctr == (speakerList.size() - 1)) {
                        stringBuilder.append(speaker.getSpeakerUserObject().getFirstName() + " " +
                                speaker.getSpeakerUserObject().getLastName());
                    } else {
                        stringBuilder.append(speaker.getSpeakerUserObject().getFirstName() + " " +
                                speaker.getSpeakerUserObject().getLastName() + ", ");
                    }
                }

                mSessionSpeakerText.setText(stringBuilder.toString());
            }

            if (session.getEventTrackId() == null) {
                mSessionTagText.setVisibility(View.GONE);
            } else {
                // Hidden first, so the tag shows only when a track with the same id is found, and
                // the first match wins. Color.parseColor throws IllegalArgumentException for a
                // code it cannot parse.
                mSessionTagText.setVisibility(View.GONE);
                for (Track track : mEventTracksList) {
                    if (session.getEventTrackId().equals(track.getTrackId())) {
                        mSessionTagText.setVisibility(View.VISIBLE);
                        mSessionTagText.setText(track.getName());
                        mSessionTagText.setBackgroundColor(Color.parseColor(track.getColorCode()));
                        break;
                    }
                }
            }

            // Only sessions not open to all get a join button. Its selected state mirrors isJoined
            // and picks the unjoin or join drawable.
            if (!session.isOpenToAll()) {
                mSessionJoinImageButton.setVisibility(View.VISIBLE);

                mSessionJoinImageButton.setSelected(session.isJoined());

                // Change join button based on what state it is in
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

                        // check if there is a conflict
                        if (!Session.isSessionConflict(session, mSessionsMasterList)) {
                            // Only allow joining while the joining period is still open
                            if (!Session.isSessionJoiningPeriodExpired(session)) {
                                // The same callback is used whether the session is currently
                                // joined or not. The progress bar stays visible until this row is
                                // bound again.
                                mListener.onJoinButtonClicked(session);
                                mProgressBar.setVisibility(View.VISIBLE);
                            } else {
                                // A failure while showing the message is printed rather than
                                // thrown.
                                try {
                                    UiUtil.showToastMessage(mContext,
                                            mContext.getString(R.string.error_message_session_joining_expired));
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        } else {
                            try {
                                UiUtil.showToastMessage(mContext, mContext.getString(R.string.error_message_session_time_conflict));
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
     * Searches the shown list for the first session with this id, sets its joined flag and rebinds
     * only that row, which redraws the join button and hides the progress bar. An id not in the
     * filtered list changes nothing.
     */
    public void updateSessionAttendance(String sessionId, boolean attendMode) {
        for (int ctr = 0; ctr < mSessionsFilteredList.size(); ctr++) {
            Session session = mSessionsFilteredList.get(ctr);
            if (session.getSessionId().equals(sessionId)) {
                session.setJoined(attendMode);
                notifyItemChanged(ctr);
                break;
            }
        }
    }

    /**
     * Only the master list is replaced. The shown list stays as it was until a filter runs again,
     * while later conflict checks already use the new list.
     */
    public void updateSessionList(ArrayList<Session> sessionsList) {
        mSessionsMasterList = sessionsList;
        notifyDataSetChanged();
    }

    /**
     * Host callbacks. This adapter calls onJoinButtonClicked on an allowed join tap, and calls
     * onFilterLoadingComplete with the match count after the constructor's filter.
     */
    public interface SessionAdapterCallbacks {
        void onSessionClicked(Session session);

        void onJoinButtonClicked(Session session);

        void onFilterLoadingComplete(int resultsCount);
    }
}
