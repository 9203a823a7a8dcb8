/*
 * Binds a list of User objects to rows and also serves a fast-scroll index. The constructor walks
 * the list once and records each distinct first-name initial together with the index of the first
 * user who has it. The sections therefore reflect the list as it stood when the adapter was built.
 * Each bind fills a recycled row from one User, and a tap starts the profile screen for that user.
 */
package com.dorvanor.conference.SPIGlobal.adapters.recycleradapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.dorvanor.conference.SPIGlobal.R;
import com.dorvanor.conference.SPIGlobal.activities.profile.ViewProfileActivity;
import com.dorvanor.conference.SPIGlobal.helpers.UiUtil;
import com.dorvanor.conference.SPIGlobal.models.Keyword;
import com.dorvanor.conference.SPIGlobal.models.User;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists networking users: photo, name, position and company, topics and a favourite mark. A tap
 * opens the user's profile. The sections of the A-Z index are the first-name initials in list
 * order, so the list is expected sorted by first name.
 */
public class NetworkingUsersAdapter extends RecyclerView.Adapter<NetworkingUsersAdapter.NetworkingUserViewHolder> implements SectionIndexer {
    private Context mContext;
    private ArrayList<User> data;
    /**
     * Parallel to sectionPositions: entry i is a section's initial, and sectionPositions entry i
     * is the list index where that initial first appears.
     */
    private List<String> sections = new ArrayList<>();
    private List<Integer> sectionPositions = new ArrayList<>();

    public NetworkingUsersAdapter(Context context, ArrayList<User> data) {
        this.mContext = context;
        this.data = data;
        for (int i = 0; i < data.size(); i++) {
            String initial = initial(data.get(i));
            // Only the first appearance of an initial opens a section, so in an unsorted list such
            // as Anna, Ben, Alice the result is sections [A, B] at positions [0, 1]. Alice then
            // falls under A's section, which starts at 0.
            if (!sections.contains(initial)) {
                sections.add(initial);
                sectionPositions.add(i);
            }
        }
    }

    /**
     * A null user, a null first name or a blank one all fall under "#". Otherwise the trimmed
     * name's first letter is upper-cased, so " anna" gives "A".
     */
    private static String initial(User user) {
        String name = user != null && user.getFirstName() != null ? user.getFirstName().trim() : "";
        return name.isEmpty() ? "#" : name.substring(0, 1).toUpperCase();
    }

    @Override
    public Object[] getSections() {
        return sections.toArray(new String[0]);
    }

    @Override
    public int getPositionForSection(int sectionIndex) {
        // With an empty list there are no sections, and every request maps to the top.
        if (sectionPositions.isEmpty()) {
            return 0;
        }
        // The index is clamped into range. With three sections, index 5 gives section 2's start
        // and index -1 gives section 0's start.
        return sectionPositions.get(Math.max(0, Math.min(sectionIndex, sectionPositions.size() - 1)));
    }

    @Override
    public int getSectionForPosition(int position) {
        // The section is found again from the row's own initial, so every row of one initial maps
        // to the same section index. Positions outside the list map to section 0.
        return position >= 0 && position < data.size() ? sections.indexOf(initial(data.get(position))) : 0;
    }

    @Override
    public NetworkingUserViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView attaches the row itself. The parent is
        // still passed so the row's layout params are resolved.
        View root = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_networking_user, parent, false);
        return new NetworkingUserViewHolder(root);
    }

    @Override
    public void onBindViewHolder(NetworkingUserViewHolder holder, int position) {
        holder.bindViewHolderItems(data.get(position));
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    /**
     * An inner class, so bindViewHolderItems can reach the adapter's mContext for image loading
     * and for starting the profile screen.
     */
    class NetworkingUserViewHolder extends RecyclerView.ViewHolder {
        private ImageView mPersonProfilePhoto;
        private TextView mPersonName;
        private TextView mPersonPosition;
        private TextView mPersonTopics;
        private ImageView mFavoriteImage;

        NetworkingUserViewHolder(View itemView) {
            super(itemView);
            mPersonProfilePhoto = (ImageView) itemView.findViewById(R.id.image_person_profile_photo);
            mPersonName = (TextView) itemView.findViewById(R.id.text_person_name);
            mPersonPosition = (TextView) itemView.findViewById(R.id.text_person_position);
            mPersonTopics = (TextView) itemView.findViewById(R.id.text_person_topics);
            mFavoriteImage = (ImageView) itemView.findViewById(R.id.image_favorite);
        }

        void bindViewHolderItems(final User user) {
            // Null name parts become empty strings, so a user with no last name shows as "Anna "
            // with a trailing space.
            mPersonName.setText((user.getFirstName() != null ? user.getFirstName() : "") + " " + (user.getLastName() != null ? user.getLastName() : ""));
            // The placeholder is also handed to the loader, and it is set directly when there is
            // no URL, so a recycled row never keeps the previous user's photo.
            if (user.getImageUrl() != null) {
                UiUtil.loadImageCircle(mContext, user.getImageUrl(), R.drawable.img_placeholder_profile_photo_large,
                        mPersonProfilePhoto, user.getImageOrientation());
            } else {
                mPersonProfilePhoto.setImageResource(R.drawable.img_placeholder_profile_photo_large);
            }

            boolean hasPosition = user.getPosition() != null && !user.getPosition().isEmpty();
            boolean hasCompany = user.getCompany() != null && !user.getCompany().isEmpty();
            // Position "CTO" with company "Acme" gives "CTO at Acme". If only one of the two is
            // present it is shown alone, and with neither the view is hidden.
            mPersonPosition.setText(hasPosition && hasCompany ? user.getPosition() + " at " + user.getCompany()
                    : hasPosition ? user.getPosition() : hasCompany ? user.getCompany() : "");
            mPersonPosition.setVisibility(hasPosition || hasCompany ? View.VISIBLE : View.GONE);

            StringBuilder topics = new StringBuilder();
            if (user.getChosenKeywords() != null) {
                for (Keyword keyword : user.getChosenKeywords()) {
                    // Keywords with a null name are skipped, and the comma goes in only before a
                    // later name. So ["Java", null, "UX"] gives "Java, UX".
                    if (keyword.getName() == null) {
                        continue;
                    }
                    if (topics.length() > 0) {
                        topics.append(", ");
                    }
                    topics.append(keyword.getName());
                }
            }
            mPersonTopics.setText(topics);
            mPersonTopics.setVisibility(topics.length() > 0 ? View.VISIBLE : View.GONE);

            // Boolean.TRUE.equals treats a null flag, or missing networking data, as not
            // favourite.
            boolean isFavorite = user.getEventNetworking() != null && Boolean.TRUE.equals(user.getEventNetworking().getUserIsFavorite());
            mFavoriteImage.setImageResource(R.drawable.ic_heart_puple_small);
            mFavoriteImage.setVisibility(isFavorite ? View.VISIBLE : View.GONE);

            // The listener is set again on each bind, so a recycled row opens the user it now
            // shows rather than an earlier one.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mContext.startActivity(ViewProfileActivity.newIntent(mContext, user));
                }
            });
        }
    }
}
