/*
 * Shows a list of FAQ entries in a RecyclerView, where each row has a title and details that a
 * button expands or collapses. The list is held in mData. setData swaps it for a copy and
 * clearData empties it, and both post a full refresh to the UI thread. onBindViewHolder hands the
 * item at each position to FaqViewHolder. Expanded state lives on each Faq object, not in the
 * holder, so a recycled row returns to the right state whenever it is rebound. The Context must be
 * an Activity, because refreshes are posted through it.
 */
package com.dorvanor.conference.SPIGlobal.adapters.faq;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.AppCompatImageButton;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.TextView;

import com.dorvanor.conference.SPIGlobal.R;
import com.dorvanor.conference.SPIGlobal.models.Faq;
import com.dorvanor.conference.SPIGlobal.themed.utils.ThemeUtil;

import java.util.ArrayList;

public class FaqAdapter extends RecyclerView.Adapter<FaqAdapter.FaqViewHolder> {
    private static final String TAG                     = FaqAdapter.class.getSimpleName();

    private Context mContext;
    private ArrayList<Faq> mData;
    private final ThemeUtil mThemeUtil;

    /**
     * Keeps the caller's list itself, not a copy, so until setData replaces it, clearData empties
     * the caller's list as well.
     */
    public FaqAdapter (final ThemeUtil themeUtil, final Context context, final ArrayList<Faq> data) {
        mContext = context;
        mData = data;
        mThemeUtil = themeUtil;
    }

    public void setData(final ArrayList<Faq> data){
        // Copies the incoming list so that later changes by the caller can't alter what is shown
        // without a notify. The cast to Activity throws ClassCastException if the adapter was
        // built with a context that is not an Activity.
        mData = new ArrayList<>(data);
        ((Activity)mContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                FaqAdapter.this.notifyDataSetChanged();
            }
        });
    }

    public void clearData(){
        // Empties in place, so whichever list the adapter currently holds is cleared. The refresh
        // is then posted through the Activity's runOnUiThread.
        mData.clear();
        ((Activity)mContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                FaqAdapter.this.notifyDataSetChanged();
            }
        });
    }

    @Override
    public FaqViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final View view = LayoutInflater.from(mContext).inflate(R.layout.item_faq, parent, false);
        return new FaqViewHolder(view);
    }

    @Override
    public void onBindViewHolder(FaqViewHolder holder, int position) {
        final Faq faq = mData.get(position);
        holder.bindViewHolder(faq);
    }

    @Override
    public int getItemCount() {
        return mData.size();
    }

    public class FaqViewHolder extends RecyclerView.ViewHolder {
        private TextView                mFaqTitleText;
        private TextView                mFaqDetailsText;
        private AppCompatImageButton    mExpandFaqImageButton;
        private Button                  mExpandFaqButton;

        public FaqViewHolder(final View itemView) {
            super(itemView);
            mFaqTitleText = (TextView) itemView.findViewById(R.id.textview_faq_title);
            mFaqDetailsText = (TextView) itemView.findViewById(R.id.textView_faq_details);
            mExpandFaqImageButton = (AppCompatImageButton) itemView.findViewById(R.id.image_button_expand_faq);
            mExpandFaqButton = (Button) itemView.findViewById(R.id.button_expand_faq);
        }

        public void bindViewHolder (final Faq faq) {
            // Runs first so that a recycled holder drops the expanded or collapsed look its
            // previous item left behind before the new text is shown.
            toggleFaqDetails(faq);
            mFaqTitleText.setText(faq.getTitle());
            mFaqDetailsText.setText(faq.getDetails());
            mExpandFaqButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Flips the flag on the model and then redraws from it. Because the state is
                    // stored on the Faq, scrolling the row away and back keeps it open or closed.
                    faq.setExpanded(!faq.isExpanded);
                    toggleFaqDetails(faq);
                }
            });
        }

        /**
         * Sets the details text and the image button from faq.isExpanded. When expanded, the
         * details animate in and the button is activated. Otherwise the details become GONE,
         * taking no space, and the button is deactivated. Both branches tint the button with
         * ThemeUtil's prefs event primary colour, so only the activated state tells them apart.
         */
        private void toggleFaqDetails(final Faq faq) {
            if(faq.isExpanded) {
                // The animation resource is loaded again on every expand, and it starts before the
                // view is made VISIBLE.
                final Animation slideInUp = AnimationUtils.loadAnimation(mContext, R.anim.fade_in);
                mFaqDetailsText.startAnimation(slideInUp);
                mFaqDetailsText.setVisibility(View.VISIBLE);
                mExpandFaqImageButton.setActivated(true);
                mExpandFaqImageButton.setColorFilter(mThemeUtil.getPrefsEventPrimaryColor());
            } else {
                mFaqDetailsText.setVisibility(View.GONE);
                mExpandFaqImageButton.setActivated(false);
                mExpandFaqImageButton.setColorFilter(mThemeUtil.getPrefsEventPrimaryColor());
            }
        }
    }

}
