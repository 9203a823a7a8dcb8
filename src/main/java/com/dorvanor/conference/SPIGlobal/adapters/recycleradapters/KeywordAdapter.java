/*
 * Shows a list of keywords in a RecyclerView, each row with a name, a checkbox and a button, in
 * one of two modes fixed at construction. In checkable mode, pressing a row's button flips the
 * checked flag stored on the Keyword model itself and rebinds that row, so the checkbox follows
 * the model. getAllCheckedKeywords later collects the selection from that same list. In the other
 * mode the checkbox is hidden and the button hands the keyword to the optional callback instead.
 */
package com.dorvanor.conference.SPIGlobal.adapters.recycleradapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.dorvanor.conference.SPIGlobal.R;
import com.dorvanor.conference.SPIGlobal.models.Keyword;

import java.util.ArrayList;

public class KeywordAdapter extends RecyclerView.Adapter<KeywordAdapter.KeywordViewHolder> {

    @SuppressWarnings("unused")
    private static final String TAG = KeywordAdapter.class.getSimpleName();

    private Context mContext;
    /**
     * Holds the caller's list by reference, not a copy, so changes the caller makes to it, and
     * checked flags toggled here, are shared both ways.
     */
    private ArrayList<Keyword> mKeywords;
    private boolean mIsCheckable;
    private OnKeywordClickedCallbacks mListener;

    public interface OnKeywordClickedCallbacks {
        void onKeywordClicked(Keyword keyword);
    }

    /**
     * Leaves mListener null, so in non-checkable mode button presses do nothing.
     */
    public KeywordAdapter(Context context, ArrayList<Keyword> topics, boolean isCheckable) {
        mContext = context;
        mKeywords = topics;
        mIsCheckable = isCheckable;
    }

    public KeywordAdapter(Context context,
                          ArrayList<Keyword> topics,
                          boolean isCheckable,
                          OnKeywordClickedCallbacks listener) {
        mContext = context;
        mKeywords = topics;
        mIsCheckable = isCheckable;
        mListener = listener;
    }

    @Override
    public KeywordViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View root = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_keyword, parent, false);
        return new KeywordViewHolder(root);
    }

    @Override
    public void onBindViewHolder(KeywordViewHolder holder, int position) {
        Keyword topic = mKeywords.get(position);
        holder.bindViewHolderItems(topic);
    }

    @Override
    public int getItemCount() {
        return mKeywords.size();
    }

    public ArrayList<Keyword> getKeywords() {
        return mKeywords;
    }

    /**
     * Walks the shared list in order and returns a new list of the keywords whose flag is set; an
     * empty adapter or no selection gives an empty list, never null.
     */
    public ArrayList<Keyword> getAllCheckedKeywords() {
        ArrayList<Keyword> checkedKeywords = new ArrayList<>();
        for (Keyword keyword : mKeywords) {
            if (keyword.isChecked()) {
                checkedKeywords.add(keyword);
            }
        }

        return checkedKeywords;
    }

    public class KeywordViewHolder extends RecyclerView.ViewHolder {

        private TextView mKeywordNameText;
        private CheckBox mKeywordCheckBox;
        private Button mKeywordButton;

        public KeywordViewHolder(View root) {
            super(root);
            mKeywordNameText = (TextView) root.findViewById(R.id.text_keyword_name);
            mKeywordCheckBox = (CheckBox) root.findViewById(R.id.checkbox_keyword);
            mKeywordButton = (Button) root.findViewById(R.id.button_keyword);
        }

        public void bindViewHolderItems(final Keyword keyword) {
            mKeywordNameText.setText(keyword.getName());

            // Both branches set the checkbox explicitly because a recycled holder keeps the
            // visibility and checked state of whatever row it showed before.
            if (mIsCheckable) {
                mKeywordCheckBox.setVisibility(View.VISIBLE);

                if (keyword.isChecked()) {
                    mKeywordCheckBox.setChecked(true);
                } else {
                    mKeywordCheckBox.setChecked(false);
                }

            } else {
                mKeywordCheckBox.setVisibility(View.GONE);
            }

            mKeywordButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mIsCheckable) {
                        keyword.setChecked(!keyword.isChecked());
                        // Rebinding the row is what updates the checkbox, since the new state
                        // lives only on the model; getAdapterPosition gives the holder's current
                        // index even after earlier inserts or removals.
                        notifyItemChanged(getAdapterPosition());
                    } else {
                        // Null when the adapter was built with the three-argument constructor.
                        if (mListener != null) {
                            mListener.onKeywordClicked(keyword);
                        }
                    }
                }
            });
        }
    }
}
