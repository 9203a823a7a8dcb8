/*
 * Shows speakers as rows with a round profile photo, name, average rating and review count, and
 * opens a speaker's details screen when a row is tapped. The adapter works on one list that the
 * set, add, change and remove methods edit. The constructor keeps the caller's list itself, while
 * setData and setDataWithHeaders store copies. Refreshes from setData, setDataWithHeaders,
 * clearData and the positional changeData are posted through the Activity context to the UI
 * thread.
 */
package com.dorvanor.conference.SPIGlobal.adapters.recycleradapters;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.dorvanor.conference.SPIGlobal.R;
import com.dorvanor.conference.SPIGlobal.fragments.speaker.SpeakerDetailsFragment;
import com.dorvanor.conference.SPIGlobal.helpers.FragmentNavigationHelper;
import com.dorvanor.conference.SPIGlobal.helpers.UiUtil;
import com.dorvanor.conference.SPIGlobal.models.Speaker;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

public class SpeakerAdapter extends RecyclerView.Adapter<SpeakerAdapter.SpeakerViewHolder> {
    private static final String TAG = SpeakerAdapter.class.getSimpleName();
    private Context mContext;
    private ArrayList<Speaker> data;

    public SpeakerAdapter(Context context, ArrayList<Speaker> data) {
        this.mContext = context;
        // The caller's list is kept, not copied, so addData, clearData and removeData also change
        // the caller's list until setData or setDataWithHeaders replaces it.
        this.data = data;
    }

    public void setData(ArrayList<Speaker> data) {
        this.data = new ArrayList<>(data);

        ((Activity) mContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                notifyDataSetChanged();
            }
        });
    }

    public void setDataWithHeaders(List<Speaker> data, TreeSet<Integer> mSeparatorsSet) {
        // Copies the speaker list and posts a full refresh, in the same way as setData.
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
     * @param speaker
     */
    public void changeData(Speaker speaker) {

        // Every speaker with the same key is replaced and its row rebound; with no match nothing
        // changes.
        for (int i = 0; i < data.size(); i++) {
            if (data.get(i).getSpeakerKey().equals(speaker.getSpeakerKey())) {
                data.set(i, speaker);
                notifyItemChanged(i);
            }
        }
    }

    public void addData(List<Speaker> data) {
        this.data.addAll(data);
        notifyDataSetChanged();
    }

    public void addData(Speaker data) {
        this.data.add(data);
        notifyDataSetChanged();
    }

    public void clearData() {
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
    public void changeData(final Speaker data, int pos) {
        this.data.set(pos, data);

        ((Activity) mContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                notifyDataSetChanged();
            }
        });
    }

    public void removeData(int pos) {
        // pos must be within the list; notifyItemRemoved lets later rows shift up.
        this.data.remove(pos);
        notifyItemRemoved(pos);
    }

    public ArrayList<Speaker> getData() {
        return data;
    }

    @Override
    public SpeakerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View root = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_person, parent, false);
        return new SpeakerViewHolder(root);
    }

    @Override
    public void onBindViewHolder(SpeakerViewHolder holder, int position) {
        final Speaker speaker = data.get(position);

        holder.bindViewHolderItems(speaker);
    }


    @Override
    public int getItemCount() {
        return data.size();
    }

    class SpeakerViewHolder extends RecyclerView.ViewHolder {
        private ImageView mPersonProfilePhoto;
        private TextView mPersonName;
        private RatingBar mPersonRatingBar;
        private TextView mPersonRatingCountText;
        private LinearLayout mSpeakerLayout;

         SpeakerViewHolder(View itemView) {
            super(itemView);
            mPersonProfilePhoto = (ImageView) itemView.findViewById(R.id.image_person_profile_photo);
            mPersonName = (TextView) itemView.findViewById(R.id.text_person_name);
            mPersonRatingBar = (RatingBar) itemView.findViewById(R.id.rating_bar_person);
            mPersonRatingCountText = (TextView) itemView.findViewById(R.id.text_person_ratings_count);
            mSpeakerLayout=(LinearLayout)itemView.findViewById(R.id.layout_speaker);
        }

        void bindViewHolderItems(final Speaker speaker) {
            // Set values
            if (speaker.getSpeakerUserObject() != null) {
                mPersonName.setText(speaker.getSpeakerUserObject().getFirstName() + " " + speaker.getSpeakerUserObject().getLastName());

                if (speaker.getSpeakerUserObject() != null) {
                    // With an image URL, UiUtil loads it as a circle, using the placeholder and
                    // the stored orientation. Without one, the placeholder is set directly.
                    if (speaker.getSpeakerUserObject().getImageUrl() != null) {
                        // Show profile image on speaker cell
                        UiUtil.loadImageCircle(mContext, speaker.getSpeakerUserObject().getImageUrl(),
                                R.drawable.img_placeholder_profile_photo_large,
                                mPersonProfilePhoto, speaker.getSpeakerUserObject().getImageOrientation());
                    } else {
                        mPersonProfilePhoto.setImageResource(R.drawable.img_placeholder_profile_photo_large);
                    }
                }
            } else {
                mPersonName.setText("");
                mPersonProfilePhoto.setImageResource(R.drawable.img_placeholder_profile_photo_large);
            }

            mPersonRatingBar.setRating(speaker.getAverageRating().floatValue());
            // The review count is shown in parentheses, so 12 reviews show as "(12)".
            mPersonRatingCountText.setText("(" + speaker.getTotalReviews() + ")");

            // The tap opens SpeakerDetailsFragment for this speaker through
            // FragmentNavigationHelper, which receives the context cast to an Activity.
            mSpeakerLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Open Speaker Details Frag
                    FragmentNavigationHelper.changeFragment(((Activity) mContext), SpeakerDetailsFragment
                            .newInstance(speaker), SpeakerDetailsFragment.SPEAKER_FRAG_TAG);
                }
            });
        }
    }
}
