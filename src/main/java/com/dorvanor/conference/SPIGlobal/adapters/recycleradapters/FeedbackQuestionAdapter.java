/*
 * Shows feedback questions as a list where each row is either a one-to-five rating or a free-text
 * comment, and writes the user's answers straight back into the question objects it holds.
 * Questions are sorted by category so that questions of the same category sit together. While rows
 * are bound, the holder records each position that starts a new category, and the question numbers
 * restart from one at each of these positions. The answered list is read back through
 * getEventFeedbackQuestions, and areAllQuestionsAnswered checks it before it is used.
 */
package com.dorvanor.conference.SPIGlobal.adapters.recycleradapters;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorvanor.conference.SPIGlobal.R;
import com.dorvanor.conference.SPIGlobal.models.EventFeedbackQuestion;
import com.dorvanor.conference.SPIGlobal.themed.ThemedViewHolder;
import com.dorvanor.conference.SPIGlobal.themed.utils.ThemeUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class FeedbackQuestionAdapter extends RecyclerView.Adapter<FeedbackQuestionAdapter.FeedbackQuestionViewHolder> {

    private static final String TAG = FeedbackQuestionAdapter.class.getSimpleName();

    private Context mContext;
    /**
     * The list that ratings and comments are written into; the constructor keeps the caller's list
     * itself, while setData keeps a copy of the list it is given.
     */
    private ArrayList<EventFeedbackQuestion> mQuestions;
    /**
     * Adapter positions at which a category header is shown. Holders add to it as rows are bound,
     * and setData clears it because the positions change with new data.
     */
    private ArrayList<Integer> mHeaderStartPositions;
    private final ThemeUtil mThemeUtil;

    public FeedbackQuestionAdapter(Context context, ArrayList<EventFeedbackQuestion> questions,
                                   ThemeUtil themeUtil) {
        mContext = context;
        // Sorts the caller's list in place before keeping it, so the caller sees the new order
        // too.
        sortData(questions);
        mQuestions = questions;
        mThemeUtil = themeUtil;
        mHeaderStartPositions = new ArrayList<>();
    }

    @Override
    public FeedbackQuestionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(mContext)
                .inflate(R.layout.item_feedback_question, parent, false);
        return new FeedbackQuestionViewHolder(itemView);
    }

    @Override
    public int getItemCount() {
        return mQuestions.size();
    }

    public void setData(List<EventFeedbackQuestion> data) {
        // The incoming list is sorted in place first and only then copied, so both the caller's
        // list and the copy end up in category order.
        sortData(data);
        mQuestions = new ArrayList<>(data);
        mHeaderStartPositions.clear();
        notifyDataSetChanged();
    }

    /**
     * Sorts by category with a case-sensitive String.compareTo, so a null category on any question
     * makes the sort throw.
     */
    private void sortData(List<EventFeedbackQuestion> data) {
        Collections.sort(data, new Comparator<EventFeedbackQuestion>() {
            @Override
            public int compare(EventFeedbackQuestion eventFeedbackQuestion, EventFeedbackQuestion t1) {
                return eventFeedbackQuestion.getCategory().compareTo(t1.getCategory());
            }
        });
    }

    @Override
    public void onBindViewHolder(FeedbackQuestionViewHolder holder, int position) {
        // Check if the position exists.
        if (position < mQuestions.size())
            holder.bindViewHolderItems();
    }

    /**
     * Returns false for a null or empty list. A "rating" question (matched ignoring case) needs a
     * rating above zero, and any other type needs a comment that is not blank after trimming. For
     * example, a rating of 0 or a comment of "  " returns false at once, without checking the
     * remaining questions.
     */
    public boolean areAllQuestionsAnswered() {
        boolean allQuestionsAnswered = false;
        if (mQuestions != null && !mQuestions.isEmpty()) {
            for (EventFeedbackQuestion eventFeedbackQuestion : mQuestions) {
                if (eventFeedbackQuestion.getType().equalsIgnoreCase("rating")) {
                    if (eventFeedbackQuestion.getRating() == null
                            || eventFeedbackQuestion.getRating() <= 0) {
                        return false;
                    }
                } else {
                    if (eventFeedbackQuestion.getComment() == null
                            || eventFeedbackQuestion.getComment().trim().isEmpty()) {
                        return false;
                    }
                }
            }
            // This is reached only when every question passed its check.
            allQuestionsAnswered = true;
        }
        return allQuestionsAnswered;
    }

    /**
     * Returns the held list itself, with the answers the holders have written into it.
     */
    public ArrayList<EventFeedbackQuestion> getEventFeedbackQuestions() {
        return mQuestions;
    }

    /**
     * One holder serves both kinds of question and switches between the rating row and the comment
     * box. The holder is the click listener for all five rating buttons and tells them apart by
     * view id.
     */
    class FeedbackQuestionViewHolder extends ThemedViewHolder implements View.OnClickListener {
        private TextView mQuestionCategoryHeaderText;
        private TextView mQuestionNumberText;
        private TextView mQuestionText;

        private LinearLayout mRatingLinearLayout;

        private LinearLayout mRatingOneButtonLinearLayout;
        private TextView mRatingOneText;
        private TextView mRatingOneLabel;

        private LinearLayout mRatingTwoButtonLinearLayout;
        private TextView mRatingTwoText;
        private TextView mRatingTwoLabel;

        private LinearLayout mRatingThreeButtonLinearLayout;
        private TextView mRatingThreeText;
        private TextView mRatingThreeLabel;

        private LinearLayout mRatingFourButtonLinearLayout;
        private TextView mRatingFourText;
        private TextView mRatingFourLabel;

        private LinearLayout mRatingFiveButtonLinearLayout;
        private TextView mRatingFiveText;
        private TextView mRatingFiveLabel;

        private LinearLayout mCommentsLinearLayout;
        private EditText mCommentsSuggestionsEditText;

        FeedbackQuestionViewHolder(View itemView) {
            super(itemView, FeedbackQuestionAdapter.this.mThemeUtil);

            // Views in item_feedback_question
            mQuestionCategoryHeaderText = (TextView) itemView.findViewById(R.id.text_question_category_header);
            mQuestionNumberText = (TextView) itemView.findViewById(R.id.text_question_number);
            mQuestionText = (TextView) itemView.findViewById(R.id.text_question);
            mRatingLinearLayout = (LinearLayout) itemView.findViewById(R.id.linear_layout_rating);

            // Rating 1
            mRatingOneButtonLinearLayout = (LinearLayout) itemView.findViewById(R.id.linear_layout_button_rating_1);
            mRatingOneText = (TextView) itemView.findViewById(R.id.text_rating_value_1);
            mRatingOneLabel = (TextView) itemView.findViewById(R.id.text_rating_label_1);

            // Rating 2
            mRatingTwoButtonLinearLayout = (LinearLayout) itemView.findViewById(R.id.linear_layout_button_rating_2);
            mRatingTwoText = (TextView) itemView.findViewById(R.id.text_rating_value_2);
            mRatingTwoLabel = (TextView) itemView.findViewById(R.id.text_rating_label_2);

            // Rating 3
            mRatingThreeButtonLinearLayout = (LinearLayout) itemView.findViewById(R.id.linear_layout_button_rating_3);
            mRatingThreeText = (TextView) itemView.findViewById(R.id.text_rating_value_3);
            mRatingThreeLabel = (TextView) itemView.findViewById(R.id.text_rating_label_3);

            // Rating 4
            mRatingFourButtonLinearLayout = (LinearLayout) itemView.findViewById(R.id.linear_layout_button_rating_4);
            mRatingFourText = (TextView) itemView.findViewById(R.id.text_rating_value_4);
            mRatingFourLabel = (TextView) itemView.findViewById(R.id.text_rating_label_4);

            // Rating 5
            mRatingFiveButtonLinearLayout = (LinearLayout) itemView.findViewById(R.id.linear_layout_button_rating_5);
            mRatingFiveText = (TextView) itemView.findViewById(R.id.text_rating_value_5);
            mRatingFiveLabel = (TextView) itemView.findViewById(R.id.text_rating_label_5);

            // Comments
            mCommentsLinearLayout = (LinearLayout) itemView.findViewById(R.id.linear_layout_comments);
            mCommentsSuggestionsEditText = (EditText) itemView.findViewById(R.id.edit_text_comments_suggestions);
            // Tints the comment box background with colorPrimary using SRC_IN.
            mCommentsSuggestionsEditText.getBackground().setColorFilter(
                    ContextCompat.getColor(mContext, R.color.colorPrimary),
                    PorterDuff.Mode.SRC_IN);

            mRatingOneButtonLinearLayout.setOnClickListener(this);
            mRatingTwoButtonLinearLayout.setOnClickListener(this);
            mRatingThreeButtonLinearLayout.setOnClickListener(this);
            mRatingFourButtonLinearLayout.setOnClickListener(this);
            mRatingFiveButtonLinearLayout.setOnClickListener(this);

            mCommentsSuggestionsEditText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    // The clear and setText calls made while binding are not the user's input.
                    if (!mIsBinding) {
                        mQuestions.get(getAdapterPosition()).setComment(s.toString());
                    }
                }
            });
        }

        /**
         * Set only for the span of bindViewHolderItems, so that the text watcher can ignore text
         * that the code itself sets.
         */
        private boolean mIsBinding;

        /**
         * Reads its question from getAdapterPosition rather than from the position passed to
         * onBindViewHolder. The guard is raised before resetUi, because clearing the comment box
         * fires afterTextChanged, and without the guard that would overwrite the stored comment
         * with an empty one.
         */
        void bindViewHolderItems() {

            updateUIElements();

            mIsBinding = true;
            resetUi();

            EventFeedbackQuestion currentEventFeedbackQuestion = mQuestions.get(getAdapterPosition());

            Log.d(TAG, "Current question " + (getAdapterPosition() + 1) + ": " + currentEventFeedbackQuestion.toString());

            // A question with no category shows no header and is not recorded as a header start.
            if (currentEventFeedbackQuestion.getCategory() == null || currentEventFeedbackQuestion.getCategory().isEmpty()) {
                mQuestionCategoryHeaderText.setVisibility(View.GONE);
            } else {
                mQuestionCategoryHeaderText.setText(currentEventFeedbackQuestion.getCategory());
                if (getAdapterPosition() > 0) {
                    EventFeedbackQuestion previousEventFeedbackQuestion = mQuestions.get(getAdapterPosition() - 1);
                    // The header is shown only where the category differs from the previous row's
                    // category, ignoring case. A row with the same category as the one before it
                    // hides the header, which keeps each group under a single heading.
                    if (currentEventFeedbackQuestion.getCategory().equalsIgnoreCase(previousEventFeedbackQuestion.getCategory())) {
                        mQuestionCategoryHeaderText.setVisibility(View.GONE);
                    } else {
                        // The contains check keeps a position from being added twice when a row is
                        // bound again.
                        if (!mHeaderStartPositions.contains(getAdapterPosition())) {
                            mHeaderStartPositions.add(getAdapterPosition());
                        }
                        mQuestionCategoryHeaderText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (!mHeaderStartPositions.contains(getAdapterPosition())) {
                        mHeaderStartPositions.add(getAdapterPosition());
                    }
                    mQuestionCategoryHeaderText.setVisibility(View.VISIBLE);
                }
            }

            // The number is the row's place within its category group, not its overall position.
            mQuestionNumberText.setText(String.format(Locale.getDefault(), mContext.getString(R.string.format_question_number), determineQuestionNumber(getAdapterPosition())));
            mQuestionText.setText(currentEventFeedbackQuestion.getQuestion());
            if (currentEventFeedbackQuestion.getType().equalsIgnoreCase("rating")) {
                mRatingLinearLayout.setVisibility(View.VISIBLE);
                mCommentsLinearLayout.setVisibility(View.GONE);

                // A stored rating is restored through the button's own click handling, which
                // selects it and tints it. Because resetUi has just cleared the selection, the
                // isSelected check in onClick lets the click through. A null rating leaves every
                // button unselected.
                if (currentEventFeedbackQuestion.getRating() != null) {
                    switch (currentEventFeedbackQuestion.getRating()) {
                        case 1:
                            mRatingOneButtonLinearLayout.callOnClick();
                            break;
                        case 2:
                            mRatingTwoButtonLinearLayout.callOnClick();
                            break;
                        case 3:
                            mRatingThreeButtonLinearLayout.callOnClick();
                            break;
                        case 4:
                            mRatingFourButtonLinearLayout.callOnClick();
                            break;
                        case 5:
                            mRatingFiveButtonLinearLayout.callOnClick();
                            break;
                        // Stored values outside one to five leave the buttons unselected.
                        default:
                            resetRatingsUi();
                            break;
                    }
                }
            } else {
                mCommentsLinearLayout.setVisibility(View.VISIBLE);
                mRatingLinearLayout.setVisibility(View.GONE);

                // The comment is set while the guard is still up, so the watcher does not write it
                // back. With a null comment the box stays empty after resetUi.
                if (currentEventFeedbackQuestion.getComment() != null) {
                    mCommentsSuggestionsEditText.setText(currentEventFeedbackQuestion.getComment());
                }
            }
            mIsBinding = false;

        }

        /**
         * Finds the last recorded header start at or before the position and counts from it,
         * starting at one. For example, with headers at 0 and 3, position 4 stops the loop at 3
         * and gives 4 - 3 + 1 = 2. With no recorded headers the result is the position plus one,
         * and the count depends on the header starts that earlier binds have recorded.
         */
        int determineQuestionNumber(int currentAdapterPosition) {
            int questionNumber = 0;
            if (!mHeaderStartPositions.isEmpty()) {
                // The sort is needed because headers are recorded in bind order, which follows
                // scrolling rather than position.
                Collections.sort(mHeaderStartPositions);
                int previousHeaderStartPosition = 0;
                for (int headerStartPosition : mHeaderStartPositions) {
                    if (headerStartPosition > currentAdapterPosition) {
                        break;
                    }
                    previousHeaderStartPosition = headerStartPosition;
                }
                questionNumber = currentAdapterPosition - previousHeaderStartPosition + 1;
            } else {
                questionNumber = currentAdapterPosition + 1;
            }
            return questionNumber;
        }

        @Override
        public void onClick(View view) {
            LinearLayout selectedLinearLayout = (LinearLayout) view;
            // A tap on the button that is already selected does nothing, so tapping it again keeps
            // the rating instead of clearing it.
            if (!selectedLinearLayout.isSelected()) {
                resetRatingsUi();
                EventFeedbackQuestion currentEventFeedbackQuestion = mQuestions.get(getAdapterPosition());

                // Logged before the rating is set, so it shows the previous rating.
                Log.d(TAG, "Rated " + currentEventFeedbackQuestion.getRating() + " to question " + getAdapterPosition());

                if (view.getId() == mRatingOneButtonLinearLayout.getId()) {
                    mRatingOneButtonLinearLayout.setSelected(true);
                    mRatingOneLabel.setVisibility(View.VISIBLE);

                    mRatingOneText.setSelected(true);
                    Drawable textOneBackground = mRatingOneText.getBackground();
                    ThemeUtil.tintDrawableColor(textOneBackground, mThemeUtil.getPrefsEventPrimaryColor());

                    // The stored rating is parsed from the digit text shown on the button, so that
                    // text must be a plain integer or parseInt throws NumberFormatException.
                    currentEventFeedbackQuestion.setRating(Integer.parseInt(mRatingOneText.getText().toString()));
                } else if (view.getId() == mRatingTwoButtonLinearLayout.getId()) {
                    mRatingTwoButtonLinearLayout.setSelected(true);
                    mRatingTwoLabel.setVisibility(View.VISIBLE);

                    mRatingTwoText.setSelected(true);
                    Drawable textTwoBackground = mRatingTwoText.getBackground();
                    ThemeUtil.tintDrawableColor(textTwoBackground, mThemeUtil.getPrefsEventPrimaryColor());

                    currentEventFeedbackQuestion.setRating(Integer.parseInt(mRatingTwoText.getText().toString()));
                } else if (view.getId() == mRatingThreeButtonLinearLayout.getId()) {
                    mRatingThreeButtonLinearLayout.setSelected(true);
                    mRatingThreeLabel.setVisibility(View.VISIBLE);

                    mRatingThreeText.setSelected(true);
                    Drawable textThreeBackground = mRatingThreeText.getBackground();
                    ThemeUtil.tintDrawableColor(textThreeBackground, mThemeUtil.getPrefsEventPrimaryColor());

                    currentEventFeedbackQuestion.setRating(Integer.parseInt(mRatingThreeText.getText().toString()));
                } else if (view.getId() == mRatingFourButtonLinearLayout.getId()) {
                    mRatingFourButtonLinearLayout.setSelected(true);
                    mRatingFourLabel.setVisibility(View.VISIBLE);

                    mRatingFourText.setSelected(true);
                    Drawable textFourBackground = mRatingFourText.getBackground();
                    ThemeUtil.tintDrawableColor(textFourBackground, mThemeUtil.getPrefsEventPrimaryColor());

                    currentEventFeedbackQuestion.setRating(Integer.parseInt(mRatingFourText.getText().toString()));
                } else if (view.getId() == mRatingFiveButtonLinearLayout.getId()) {
                    mRatingFiveButtonLinearLayout.setSelected(true);
                    mRatingFiveLabel.setVisibility(View.VISIBLE);

                    mRatingFiveText.setSelected(true);
                    Drawable textFiveBackground = mRatingFiveText.getBackground();
                    ThemeUtil.tintDrawableColor(textFiveBackground, mThemeUtil.getPrefsEventPrimaryColor());

                    currentEventFeedbackQuestion.setRating(Integer.parseInt(mRatingFiveText.getText().toString()));
                }

                Log.d(TAG, "Current rating selected: " + currentEventFeedbackQuestion.getRating());
            }
        }

        /**
         * Labels are made INVISIBLE rather than GONE, so they keep their space and the row does
         * not change size when a rating is picked.
         */
        private void resetRatingsUi() {
            mRatingOneButtonLinearLayout.setSelected(false);
            mRatingOneLabel.setVisibility(View.INVISIBLE);

            mRatingTwoButtonLinearLayout.setSelected(false);
            mRatingTwoLabel.setVisibility(View.INVISIBLE);

            mRatingThreeButtonLinearLayout.setSelected(false);
            mRatingThreeLabel.setVisibility(View.INVISIBLE);

            mRatingFourButtonLinearLayout.setSelected(false);
            mRatingFourLabel.setVisibility(View.INVISIBLE);

            mRatingFiveButtonLinearLayout.setSelected(false);
            mRatingFiveLabel.setVisibility(View.INVISIBLE);
        }

        /**
         * Clearing the comment box fires the text watcher, so this must run only while mIsBinding
         * is set.
         */
        private void resetUi() {
            resetRatingsUi();
            mCommentsSuggestionsEditText.getText().clear();
        }

    }
}
