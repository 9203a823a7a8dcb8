/*
 * Lists the live questions of a session, each with asker, text, time since asked and a like button
 * with its count. The adapter holds its own question list, which the set, add, change and remove
 * methods edit. setData, clearData and the positional changeData post their refresh through the
 * Activity context to the UI thread, while the other methods notify on the calling thread. Like
 * taps are allowed only when the parent SessionDetailsFragment reports the user as participating.
 * Allowed taps go to OnQuestionInteractionCallbacks, and the count changes on screen at once.
 */
package com.dorvanor.conference.SPIGlobal.adapters.recycleradapters;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.google.firebase.database.DatabaseReference;
import com.dorvanor.conference.SPIGlobal.ConferenceApplication;
import com.dorvanor.conference.SPIGlobal.R;
import com.dorvanor.conference.SPIGlobal.fragments.session.SessionDetailsFragment;
import com.dorvanor.conference.SPIGlobal.helpers.DatabaseTablesHelper;
import com.dorvanor.conference.SPIGlobal.helpers.DateFormatUtil;
import com.dorvanor.conference.SPIGlobal.helpers.UiUtil;
import com.dorvanor.conference.SPIGlobal.models.EventSessionQuestion;
import com.dorvanor.conference.SPIGlobal.themed.ThemedViewHolder;
import com.dorvanor.conference.SPIGlobal.themed.utils.ThemeUtil;

import java.util.ArrayList;
import java.util.List;

public class SessionLiveQuestionsAdapter extends RecyclerView.Adapter<SessionLiveQuestionsAdapter.SessionLiveQuestionsViewHolder> {
    private static final String TAG = SessionLiveQuestionsAdapter.class.getSimpleName();
    private Context mContext;
    /**
     * Current rows; setData replaces this with a copy, and getData returns this same list, not a
     * copy.
     */
    private List<EventSessionQuestion> data;
    private SessionLiveQuestionsAdapter.OnQuestionInteractionCallbacks listener;
    private final ThemeUtil mThemeUtil;
    private DatabaseReference eventLikesDatabaseReference;
    /**
     * Set only when the given fragment is a SessionDetailsFragment; like taps read its
     * isUserParticipating flag.
     */
    private SessionDetailsFragment sessionDetailsFragment;

    public SessionLiveQuestionsAdapter(Context context, Fragment fragment, SessionLiveQuestionsAdapter.OnQuestionInteractionCallbacks callbacks, ThemeUtil themeUtil) {
        this.mContext = context;
        this.data = new ArrayList<>();
        eventLikesDatabaseReference = DatabaseTablesHelper.getEventPostsLikesDatabaseReference(ConferenceApplication.getInstance()
                .getRootFirebaseDatabaseReference(), ConferenceApplication.getInstance().getEvent().getEventId());

        if (fragment instanceof SessionDetailsFragment) {
            sessionDetailsFragment = (SessionDetailsFragment) fragment;
        } else {
            Log.w(TAG, "Parent fragment's not an instance of sessionDetailsFragment");
        }

        this.listener = callbacks;
        mThemeUtil = themeUtil;
    }

    public void setData(List<EventSessionQuestion> data) {
        this.data = new ArrayList<>(data);

        ((Activity) mContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                notifyDataSetChanged();
            }
        });
    }

    /**
     * Change single data item
     *
     * @param eventSessionQuestion
     */
    public void changeData(EventSessionQuestion eventSessionQuestion) {

        // Replaces every question with the same id and notifies each of those positions; with no
        // match the list is unchanged.
        for (int i = 0; i < data.size(); i++) {
            if (data.get(i).getQuestionId().equals(eventSessionQuestion.getQuestionId())) {
                data.set(i, eventSessionQuestion);
                notifyItemChanged(i);
            }
        }
    }

    public void addData(List<EventSessionQuestion> data) {
        this.data.addAll(data);
        notifyDataSetChanged();
    }

    public void addData(EventSessionQuestion data) {
        // Appends and refreshes every row on the calling thread, unlike setData.
        this.data.add(data);
        notifyDataSetChanged();
    }

    public void clearData() {
        // The list empties at once, but the refresh may run later on the main thread.
        this.data.clear();

        ((Activity) mContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                notifyDataSetChanged();
            }
        });
    }

    /**
     * Change single data item
     *
     * @param data
     * @param pos
     */
    public void changeData(final EventSessionQuestion data, int pos) {
        // pos must be a valid index, or List.set throws IndexOutOfBoundsException.
        this.data.set(pos, data);

        ((Activity) mContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                notifyDataSetChanged();
            }
        });
    }

    public void removeData(int pos) {
        data.remove(pos);
        // notifyItemRemoved lets later rows shift up without rebinding every row.
        notifyItemRemoved(pos);
    }

    public void removeData(EventSessionQuestion eventSessionQuestion) {
        // Only the first question with a matching id is removed.
        for (int i = 0; i < data.size(); i++) {
            if (data.get(i).getQuestionId().equals(eventSessionQuestion.getQuestionId())) {
                removeData(i);
                return;
            }
        }
    }

    public List<EventSessionQuestion> getData() {
        return data;
    }

    @Override
    public SessionLiveQuestionsAdapter.SessionLiveQuestionsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View root = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_session_question, parent, false);
        return new SessionLiveQuestionsViewHolder(root);
    }

    @Override
    public void onBindViewHolder(SessionLiveQuestionsAdapter.SessionLiveQuestionsViewHolder holder, int position) {
        final EventSessionQuestion data = this.data.get(position);
        holder.bindViewHolderItems(data);
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    class SessionLiveQuestionsViewHolder extends ThemedViewHolder {
        private TextView askerNameText;
        private TextView questionText;
        private TextView elapsedTimeText;
        private ImageButton likeImageButton;
        private TextView likeCountText;

        SessionLiveQuestionsViewHolder(View root) {
            super(root, mThemeUtil);
            askerNameText = (TextView) root.findViewById(R.id.text_question_asker);
            questionText = (TextView) root.findViewById(R.id.text_question);
            elapsedTimeText = (TextView) root.findViewById(R.id.text_question_elapsed_time);
            likeImageButton = (ImageButton) root.findViewById(R.id.image_button_question_like);
            likeCountText = (TextView) root.findViewById(R.id.text_question_like_count);
        }

        void bindViewHolderItems(final EventSessionQuestion eventSessionQuestion) {
            askerNameText.setText(eventSessionQuestion.getAuthor().getFirstName() + " " +
                    eventSessionQuestion.getAuthor().getLastName());
            questionText.setText(eventSessionQuestion.getQuestion());
            // Elapsed time is derived from the creation timestamp by
            // DateFormatUtil.timeSinceSeconds.
            elapsedTimeText.setText(DateFormatUtil.timeSinceSeconds(eventSessionQuestion.getCreatedAtTimestamp()));
            likeImageButton.setSelected(eventSessionQuestion.isLiked());
            likeCountText.setText(String.valueOf(eventSessionQuestion.getTotalLikes()));

            likeImageButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The button is disabled while the tap is handled and enabled again on both
                    // branches before the handler returns.
                    view.setEnabled(false);

                    // First, update the like button's status
                    if (sessionDetailsFragment.isUserParticipating) {
                        // A selected button means liked, so tapping it unlikes and otherwise
                        // likes. The selected state is flipped right after the callback.
                        if (likeImageButton.isSelected()) {
                            listener.unlikeQuestion(eventSessionQuestion);
                            likeImageButton.setSelected(false);
                            // The count changes on screen only. The model's total is not changed,
                            // so a rebind shows the stored total until a new question object
                            // arrives. A shown count of 5 shows 4 after an unlike. At a count of 0
                            // the text is left as is rather than showing -1.
                            int likeCountInt = Integer.parseInt(likeCountText.getText().toString()) - 1;

                            if (likeCountInt >= 0) {
                                likeCountText.setText(String.valueOf(likeCountInt));
                            }
                        } else {
                            listener.likeQuestion(eventSessionQuestion);
                            likeImageButton.setSelected(true);
                            // Shown one above the shown count, e.g. a count of 5 shows 6.
                            int likeCountInt = Integer.parseInt(likeCountText.getText().toString()) + 1;
                            likeCountText.setText(String.valueOf(likeCountInt));
                        }

                        view.setEnabled(true);
                    } else {
                        view.setEnabled(true);
                        try {
                            UiUtil.showToastMessage(mContext, mContext.getString(R.string.error_message_prohibited_interaction_session));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
        }
    }

    /**
     * Implemented by the host to send like and unlike requests; each allowed tap calls exactly one
     * of these.
     */
    public interface OnQuestionInteractionCallbacks {
        void likeQuestion(EventSessionQuestion eventSessionQuestion);

        void unlikeQuestion(EventSessionQuestion eventSessionQuestion);
    }
}
