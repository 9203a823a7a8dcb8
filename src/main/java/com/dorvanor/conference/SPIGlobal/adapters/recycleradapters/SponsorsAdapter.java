/*
 * Lists event partners with a logo, a name and a category header shown only on the first row of
 * each run of the same category. Tapping a row bumps a per-partner Android view counter in the
 * Firebase Realtime Database through a transaction, then opens the partner's website if an app can
 * handle the link. Some list mutators post notifyDataSetChanged via runOnUiThread, which needs
 * mContext to be an Activity (otherwise a ClassCastException is thrown). The others notify
 * directly and must be called on the main thread. Header visibility depends on the neighbouring
 * item, so removals also refresh the next row.
 */
package com.dorvanor.conference.SPIGlobal.adapters.recycleradapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.MutableData;
import com.google.firebase.database.Transaction;
import com.dorvanor.conference.SPIGlobal.R;
import com.dorvanor.conference.SPIGlobal.helpers.ConstantsHelper;
import com.dorvanor.conference.SPIGlobal.helpers.UiUtil;
import com.dorvanor.conference.SPIGlobal.models.EventPartners;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

public class SponsorsAdapter extends RecyclerView.Adapter<SponsorsAdapter.ExhibitorViewHolder> {
    private static final String TAG = SponsorsAdapter.class.getSimpleName();
    /**
     * Order matters: headers come from comparing each item with the one before it, so items of a
     * category must be next to each other.
     */
    private ArrayList<EventPartners> data;
    private Context mContext;

    /**
     * Keeps the caller's list, so clearData and addData also change that list until setData
     * replaces it with a copy.
     */
    public SponsorsAdapter(Context context, ArrayList<EventPartners> exhibitors) {
        mContext = context;
        data = exhibitors;
    }

    public void setData(ArrayList<EventPartners> data) {
        // The field is replaced at once, while the refresh is posted to the UI thread.
        this.data = new ArrayList<>(data);
        ((Activity) mContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                notifyDataSetChanged();
            }
        });
    }

    public void setDataWithHeaders(List<EventPartners> data, TreeSet<Integer> headerList) {
        // Copies the list and posts a full refresh like setData. Headers still come from the
        // category comparison in bindViewHolderItems.
        this.data = new ArrayList<>(data);
        ((Activity) mContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                notifyDataSetChanged();
            }
        });
    }

    /**
     * Matches by key and replaces every item with that key, notifying each index. E.g. keys [a, b,
     * a] with a new "a" update indexes 0 and 2.
     */
    public void changeData(EventPartners speaker) {
        for (int i = 0; i < data.size(); i++) {
            if (data.get(i).getKey().equals(speaker.getKey())) {
                data.set(i, speaker);
                notifyItemChanged(i);
            }
        }
    }

    /**
     * Appends to the current list in place and notifies directly, so call on the main thread.
     */
    public void addData(List<EventPartners> data) {
        this.data.addAll(data);
        notifyDataSetChanged();
    }


    public void addData(EventPartners data) {
        this.data.add(data);
        notifyDataSetChanged();
    }

    /**
     * Empties the list in place, which also empties the constructor's list if it is still the one
     * held.
     */
    public void clearData() {
        data.clear();
        ((Activity) mContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                notifyDataSetChanged();
            }
        });
    }

    public void changeData(EventPartners data, int pos) {
        // List.set throws IndexOutOfBoundsException unless 0 <= pos < size.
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
        notifyItemRemoved(pos);
        // The item that slides into pos gets a new predecessor, so it is rebound to recompute its
        // header. E.g. removing the first "Gold" item at 3 moves the next Gold item to 3, which
        // must now show the header.
        if (pos < data.size()) {
            notifyItemChanged(pos);
        }
    }

    /**
     * Returns the live list; changing it bypasses all notifications.
     */
    public ArrayList<EventPartners> getData() {
        return data;
    }

    @Override
    public ExhibitorViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View holderView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_sponsors, parent, false);
        ExhibitorViewHolder exhibitorViewHolder = new ExhibitorViewHolder(holderView);
        return exhibitorViewHolder;
    }

    @Override
    public void onBindViewHolder(final ExhibitorViewHolder holder, final int position) {
        final EventPartners exhibitors = data.get(position);
        holder.bindViewHolderItems(exhibitors);
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    class ExhibitorViewHolder extends RecyclerView.ViewHolder {
        private ImageView mExhibitorPhoto;
        private TextView mExhibitorName;
        private LinearLayout mExhibitorLayout;
        private TextView mExhibitorRatingCount;
        private TextView mExhibitorHeader;
        private RatingBar mExhibitorRatingBar;

        ExhibitorViewHolder(View itemView) {
            super(itemView);
            mExhibitorPhoto = (ImageView) itemView.findViewById(R.id.image_sponsor);
            mExhibitorName = (TextView) itemView.findViewById(R.id.textview_sponsor_name);
            mExhibitorLayout = (LinearLayout) itemView.findViewById(R.id.layout_exhibitor);
            mExhibitorHeader = itemView.findViewById(R.id.textview_sponsor_category);
        }

        void bindViewHolderItems(final EventPartners eventPartners) {
            // The raw category is shown first, and the chain below replaces known spellings with
            // fixed labels, case-insensitively. E.g. "MEDIA-PARTNER" becomes "Media Partners";
            // unknown categories stay as given. Category must be non-null, since it is compared
            // directly.
            mExhibitorHeader.setText(eventPartners.getCategory());
            if (eventPartners.getCategory().equalsIgnoreCase("media-partners")
                    || eventPartners.getCategory().equalsIgnoreCase("media partners")
                    || eventPartners.getCategory().equalsIgnoreCase("media partner")
                    || eventPartners.getCategory().equalsIgnoreCase("media-partner")) {
                mExhibitorHeader.setText("Media Partners");
            } else if (eventPartners.getCategory().equalsIgnoreCase("official-carrier")
                    || eventPartners.getCategory().equalsIgnoreCase("official-airline")
                    || eventPartners.getCategory().equalsIgnoreCase("official airline")
                    || eventPartners.getCategory().equalsIgnoreCase("official-airlines")) {
                mExhibitorHeader.setText("Official Carrier");
            } else if (eventPartners.getCategory().equalsIgnoreCase("valued-sponsors")) {
                mExhibitorHeader.setText("Valued Sponsors");
            } else if (eventPartners.getCategory().equalsIgnoreCase("official-hotel")) {
                mExhibitorHeader.setText("Official Hotel");
            }
            mExhibitorName.setText(eventPartners.getName());
            // A new listener is set on every bind so a reused holder opens the partner it now
            // shows.
            mExhibitorLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The counter is bumped before the link is checked, so a view is counted even
                    // when no app can open the site.
                    runTransaction(eventPartners);
                    Uri webpage = Uri.parse(eventPartners.getWebsiteUrl());
                    Intent intent = new Intent(Intent.ACTION_VIEW, webpage);
                    // resolveActivity returns null when no app handles the link; skipping
                    // startActivity then avoids ActivityNotFoundException.
                    if (intent.resolveActivity(mContext.getPackageManager()) != null) {
                        mContext.startActivity(intent);
                    }
                }
            });
            // Both branches set an image so a reused row never keeps a previous partner's logo.
            if (eventPartners.getImageUrl() != null) {
                UiUtil.loadImageCenterInside(mContext, eventPartners.getImageUrl(), R.drawable.img_placeholder_profile_photo_large, mExhibitorPhoto);
            } else {
                mExhibitorPhoto.setImageResource(R.drawable.img_placeholder_profile_photo_large);
            }
            // Show the category header only on the first item of each category
            if (getAdapterPosition() > 0) {
                // Categories are compared case-insensitively, e.g. [Gold, gold, Silver] shows
                // headers at 0 and 2 only.
                String previousCategory = data.get(getAdapterPosition() - 1).getCategory();
                if (previousCategory.equalsIgnoreCase(eventPartners.getCategory())) {
                    mExhibitorHeader.setVisibility(View.GONE);
                } else {
                    mExhibitorHeader.setVisibility(View.VISIBLE);
                }
            } else {
                mExhibitorHeader.setVisibility(View.VISIBLE);
            }
        }
    }

    private void runTransaction(EventPartners eventPartners) {
        try {
            // Path is event-partners/<event id from prefs>/<partner key>/views/android.
            FirebaseDatabase.getInstance().getReference()
                    .child("event-partners")
                    .child(ConstantsHelper.getPrefsEventId(mContext))
                    .child(eventPartners.getKey())
                    .child("views")
                    .child("android").runTransaction(new Transaction.Handler() {
                @Override
                public Transaction.Result doTransaction(MutableData mutableData) {
                    // Returns the data unchanged if it is null, rather than failing the
                    // transaction.
                    if (mutableData == null) {
                        return Transaction.success(mutableData);
                    }
                    // A missing value counts as 0, so the first view stores 1. Whole numbers read
                    // back from the database come as Long, which the cast expects.
                    long currentValue = 0;
                    if (mutableData.getValue() != null) {
                        currentValue = (Long) mutableData.getValue();
                    }
                    // The database may run doTransaction again with fresher data when another
                    // device wrote first. The increment is therefore computed from mutableData
                    // each time, so simultaneous taps are all counted.
                    mutableData.setValue(currentValue + 1);
                    return Transaction.success(mutableData);
                }

                // The outcome is ignored; a failed or aborted increment is not reported to the
                // user.
                @Override
                public void onComplete(DatabaseError databaseError, boolean b, DataSnapshot dataSnapshot) {

                }
            });
        } catch (Exception e) {
            // Any exception while building the reference or starting the transaction is only
            // printed, and the click goes on to open the website.
            e.printStackTrace();
        }
    }
}
