/*
 * Shows sessions as RecyclerView rows, each with a title, the venue plus a duration in minutes, a
 * comma-separated speaker list and a coloured track tag. The adapter holds the session list and
 * track list it is given; onBindViewHolder passes each session to its holder. The holder fills the
 * views, looks up the session's track and wires the details button to the SessionAdapterCallbacks
 * listener. updateSessionList swaps in a copy of a new list and redraws every row.
 */
package com.dorvanor.conference.SPIGlobal.adapters.recycleradapters;

import android.content.Context;
import android.graphics.Color;
import android.support.annotation.Nullable;
import android.support.annotation.StringDef;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.dorvanor.conference.SPIGlobal.R;
import com.dorvanor.conference.SPIGlobal.helpers.DateUtil;
import com.dorvanor.conference.SPIGlobal.models.Session;
import com.dorvanor.conference.SPIGlobal.models.Speaker;
import com.dorvanor.conference.SPIGlobal.models.Track;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.Date;

public class SpeakerSessionAdapter extends RecyclerView.Adapter<SpeakerSessionAdapter.TopicViewHolder> {
    private static final String TAG = SpeakerSessionAdapter.class.getSimpleName();
    private SessionAdapterCallbacks mListener;
    private Context mContext;
    /**
     * The constructor keeps the caller's list itself, so the caller's later edits show on the next
     * bind; updateSessionList replaces it with a private copy.
     */
    private ArrayList<Session> mSessionsMasterList;
    /**
     * Searched in order on every bind to find the track whose id matches the session's track id.
     */
    private ArrayList<Track> mEventTracksList;
    private String mFilterType;

    public static final String FILTER_SCHEDULE = "Schedule";
    public static final String FILTER_MY_AGENDA = "My Agenda";

    /**
     * The StringDef lets lint limit the filter argument to these two constants; SOURCE retention
     * means nothing is checked at runtime.
     */
    @StringDef({FILTER_SCHEDULE, FILTER_MY_AGENDA})
    @Retention(RetentionPolicy.SOURCE)
    public @interface SessionFilterType {
    }

    /**
     * Called from the details button of a row, and only under the conditions checked in the click
     * handler.
     */
    public interface SessionAdapterCallbacks {
        void onSessionClicked(Session session);
    }

    /**
     * Lists are kept by reference, not copied. The listener is called without a null check, so
     * pass a non-null one.
     */
    public SpeakerSessionAdapter(Context context, ArrayList<Session> sessions, ArrayList<Track> eventTracks, @Nullable @SessionFilterType String filterType, SessionAdapterCallbacks listener) {
        Log.d(TAG, "Sessions: " + sessions);
        mContext = context;
        mSessionsMasterList = sessions;
        mEventTracksList = eventTracks;
        mListener = listener;
    }

    @Override
    public TopicViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row view itself; attaching here
        // would add it twice.
        View holderView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_session, parent, false);
        TopicViewHolder topicViewHolder = new TopicViewHolder(holderView);
        return topicViewHolder;
    }

    @Override
    public void onBindViewHolder(TopicViewHolder holder, int position) {
        Session session = mSessionsMasterList.get(position);
        holder.bindViewHolderItems(session);
    }

    @Override
    public int getItemCount() {
        return mSessionsMasterList.size();
    }

    /**
     * Inner, not static, so it can reach mContext, mEventTracksList and mListener of the enclosing
     * adapter.
     */
    class TopicViewHolder extends RecyclerView.ViewHolder {
        private TextView mSessionSpeakerText;
        private TextView mSessionTimeText;
        private TextView mSessionNameText;
        private TextView mSessionVenueText;
        private TextView mSessionTagText;
        private ImageButton mViewSessionDetailsImageButton;
        private ImageButton mSessionJoinImageButton;

        public TopicViewHolder(View itemView) {
            super(itemView);
            mSessionTimeText = itemView.findViewById(R.id.text_session_time);
            mSessionNameText = itemView.findViewById(R.id.text_session_name);
            mSessionVenueText = itemView.findViewById(R.id.text_session_venue);
            mSessionSpeakerText = itemView.findViewById(R.id.text_session_speaker);
            mSessionTagText = itemView.findViewById(R.id.text_session_tag);
            mViewSessionDetailsImageButton = itemView.findViewById(R.id.image_button_view_session_details);
            mSessionJoinImageButton = itemView.findViewById(R.id.image_button_join_session);
        }

        public void bindViewHolderItems(final Session session) {
            String currentSessionTime = DateUtil.retrieveDateInSystemTime(mContext, new Date(session.getStartTimestamp()));
            mSessionTimeText.setText(currentSessionTime);
            // The formatted start time is set and then hidden, so it never appears in the row.
            mSessionTimeText.setVisibility(View.GONE);
            mSessionNameText.setText(session.getTitle());
            // String concatenation turns a null venue into the text "null". The number between
            // venue and " mins" is whatever DateUtil returns for the start and end dates.
            mSessionVenueText.setText(session.getVenue() + " - " + DateUtil.retrieveTimeDifferenceInMins(new Date(session.getStartTimestamp()), new Date(session.getEndTimestamp())) + " mins");
            ArrayList<Speaker> speakers = session.getSpeakers();
            // Holders are reused, so visibility is set in both branches; otherwise a row without
            // speakers could keep an earlier row's list.
            if (speakers != null && !speakers.isEmpty()) {
                mSessionSpeakerText.setVisibility(View.VISIBLE);
                StringBuilder stringBuilder = new StringBuilder();
                for (int ctr = 0; ctr < speakers.size(); ctr++) {
                    Speaker speaker = speakers.get(ctr);
                    // Speakers without a user object are skipped. If every one is skipped, the
                    // view stays visible with empty text.
                    if (speaker.getSpeakerUserObject() == null) {
                        continue;
                    }
                    // A separator goes only before names after the first, e.g. [Ann Lee, no user,
                    // Bo Kim] gives "Ann Lee, Bo Kim".
                    if (stringBuilder.length() > 0) {
                        stringBuilder.append(", ");
                    }
                    stringBuilder.append(speaker.getSpeakerUserObject().getFirstName() + " " + speaker.getSpeakerUserObject().getLastName());
                }
                mSessionSpeakerText.setText(stringBuilder.toString());
            } else {
                mSessionSpeakerText.setVisibility(View.GONE);
            }
            if (session.getEventTrackId() != null) {
                // The tag is hidden first and shown only on a match, so an unknown track id leaves
                // it hidden.
                mSessionTagText.setVisibility(View.GONE);
                for (Track track : mEventTracksList) {
                    if (session.getEventTrackId().equals(track.getTrackId())) {
                        mSessionTagText.setVisibility(View.VISIBLE);
                        mSessionTagText.setText(track.getName());
                        // Color.parseColor throws IllegalArgumentException for a colour code it
                        // cannot parse.
                        mSessionTagText.setBackgroundColor(Color.parseColor(track.getColorCode()));
                        break;
                    }
                }
            } else {
                mSessionTagText.setVisibility(View.GONE);
            }
            mViewSessionDetailsImageButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The click reaches the listener only if the session is ratable or has a
                    // description that is not blank; otherwise the tap does nothing.
                    if (session.isRatable()) {
                        mListener.onSessionClicked(session);
                    } else if (!session.isRatable() && session.getDescription() != null && !session.getDescription().trim().isEmpty()) {
                        mListener.onSessionClicked(session);
                    }
                }
            });
            // The join button is hidden on every bind.
            mSessionJoinImageButton.setVisibility(View.GONE);
        }
    }

    public void updateSessionList(ArrayList<Session> sessions) {
        // The copy separates the adapter from the caller's list; notifyDataSetChanged then rebinds
        // all rows.
        mSessionsMasterList = new ArrayList<>(sessions);
        notifyDataSetChanged();
    }
}
