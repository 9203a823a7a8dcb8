/*
 * Shows one event partner passed in as a Parcelable argument: its name, average rating, rating
 * count, photo and optional description. It also shows either the exhibitor button row or the
 * installation button row, depending on the partner's type. Each onStart re-reads the current
 * user's rating for this partner to show or hide the review section, and increments the partner's
 * Android view counter in a database transaction. The review buttons open WriteReviewActivity and
 * the menu item opens the booth QR scanner, both for a result. onActivityResult then refreshes the
 * review section from the returned rating or hides the scan item, using the menu and eventRatings
 * kept in fields.
 */
package com.dorvanor.conference.SPIGlobal.fragments.exhibitors;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.AppCompatRatingBar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.MutableData;
import com.google.firebase.database.Query;
import com.google.firebase.database.Transaction;
import com.google.firebase.database.ValueEventListener;
import com.dorvanor.conference.SPIGlobal.ConferenceApplication;
import com.dorvanor.conference.SPIGlobal.R;
import com.dorvanor.conference.SPIGlobal.activities.review.WriteReviewActivity;
import com.dorvanor.conference.SPIGlobal.helpers.ConstantsHelper;
import com.dorvanor.conference.SPIGlobal.helpers.DatabaseTablesHelper;
import com.dorvanor.conference.SPIGlobal.helpers.ToastUtil;
import com.dorvanor.conference.SPIGlobal.helpers.UiUtil;
import com.dorvanor.conference.SPIGlobal.models.EventPartners;
import com.dorvanor.conference.SPIGlobal.models.EventRatings;
import com.dorvanor.conference.SPIGlobal.qr.barcode.ScanQrWithToolbarActivity;
import com.dorvanor.conference.SPIGlobal.themed.ThemedFragment;

public class ExhibitorDetailsFragment extends ThemedFragment {

    // TAG
    public static final String TAG = ExhibitorDetailsFragment.class.getSimpleName();

    // ARGUMENT(S)
    private static final String ARG_EVENT_PARTNER = "event_partner_object";
    /**
     * onActivityResult uses these codes to tell a returning review screen (100) from a returning
     * scan (101).
     */
    private static final int REQUEST_CODE_WRITE_REVIEW = 100;
    private static final int REQUEST_CODE_SCAN_OBJECT = 101;

    // EXTRA(S)
    public static final String EVENT_RATING_OBJECT = "event_rating_object";


    // ACTIVITY
    private Activity mActivity;

    // LAYOUT SECTIONS
    private LinearLayout layoutExhibitorButtons;
    /**
     * Exhibitor-type partners show layoutExhibitorButtons; every other type shows this row
     * instead.
     */
    private LinearLayout layoutInstallationButtons;
    private LinearLayout layoutBoothsDescription;
    private TextView textViewBoothsDescription;
    /**
     * Kept from onCreateOptionsMenu so onActivityResult can hide the scan item after a successful
     * scan; it stays null until the menu is created.
     */
    private Menu menu;

    // LAYOUT ELEMENTS
    private ImageView mExhibitorPhoto;
    private TextView mExhibitorName;
    private RatingBar mExhibitorRatingBar;
    private TextView mExhibitorRatingCount;
    private TextView goToWebsiteButton;

    // REVIEW LAYOUT
    private LinearLayout layoutExhibitorReview;
    private TextView textViewReviewAuthor;
    private TextView textViewReviewTimestamp;
    private TextView textViewReviewBody;
    private AppCompatRatingBar ratingBarReview;
    private TextView writeReviewButton;
    private TextView writeReviewInstallation;

    // DATA
    private EventPartners eventPartners;
    /**
     * Null until findReview finds a stored rating or a review screen returns one; it is passed to
     * WriteReviewActivity as it stands, so that screen can receive null.
     */
    private EventRatings eventRatings;
    private Query findReviewQuery;

    // DATABASE REFERENCE(S)
    private DatabaseReference exhibitorDatabaseRef;

    ///////////////////////////////
    //
    // STANDARD METHODS
    //
    ///////////////////////////////

    public ExhibitorDetailsFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param eventPartners The exhibitor to display
     * @return A new instance of fragment ExhibitorDetailsFragment.
     */
    public static ExhibitorDetailsFragment newInstance(EventPartners eventPartners) {
        // Create new instance
        ExhibitorDetailsFragment fragment = new ExhibitorDetailsFragment();

        // Set arguments
        Bundle args = new Bundle();
        // The partner travels as a Parcelable in the arguments, so it is restored with the
        // fragment; onCreate reads it back.
        args.putParcelable(ARG_EVENT_PARTNER, eventPartners);
        fragment.setArguments(args);

        // Return new instance
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Process arguments
        if (getArguments() != null) {
            // With no arguments eventPartners stays null, and most later code reads it directly,
            // so this fragment relies on being created through newInstance with a partner.
            eventPartners = getArguments().getParcelable(ARG_EVENT_PARTNER);
        }
    }

    /////////////////////////////////
    //
    // STANDARD METHODS
    //
    /////////////////////////////////

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate this fragment
        View view = inflater.inflate(R.layout.fragment_exhibitor_details, container, false);

        // Grab Activity
        mActivity = getActivity();
        // Without this call onCreateOptionsMenu is not called and the scan item never appears.
        setHasOptionsMenu(true);

        // GRAB ELEMENTS
        mExhibitorPhoto = (ImageView) view.findViewById(R.id.image_exhibitor_photo);
        mExhibitorName = (TextView) view.findViewById(R.id.text_exhibitor_name);
        mExhibitorRatingBar = (RatingBar) view.findViewById(R.id.rating_bar_exhibitor);
        mExhibitorRatingCount = (TextView) view.findViewById(R.id.text_exhibitor_ratings_count);

        layoutExhibitorButtons = (LinearLayout) view.findViewById(R.id.layout_exhibitor_buttons);
        layoutInstallationButtons = (LinearLayout) view.findViewById(R.id.layout_installation_buttons);
        layoutBoothsDescription = (LinearLayout) view.findViewById(R.id.layout_booth_details);
        textViewBoothsDescription = (TextView) view.findViewById(R.id.text_booths_description);

        if (eventPartners != null) {

            // The booth description section is shown only for a description that is non-null and
            // non-empty.
            if (eventPartners.getDescription() != null && eventPartners.getDescription().length() > 0) {
                layoutBoothsDescription.setVisibility(View.VISIBLE);
                textViewBoothsDescription.setText(eventPartners.getDescription());
            } else {
                layoutBoothsDescription.setVisibility(View.GONE);
            }


            // Uses the same type test as the exhibitor list: the trimmed type equals "exhibitor"
            // ignoring case, or contains the lower-case word.
            if (eventPartners.getType().trim().equalsIgnoreCase("exhibitor")
                    || eventPartners.getType().trim().contains("exhibitor")) {
                layoutExhibitorButtons.setVisibility(View.VISIBLE);
                layoutInstallationButtons.setVisibility(View.GONE);
            } else {
                layoutExhibitorButtons.setVisibility(View.GONE);
                layoutInstallationButtons.setVisibility(View.VISIBLE);
            }
        }

        // SET DATA TO LAYOUT ELEMENTS
        mExhibitorName.setText(eventPartners.getName());
        // The average rating is shown as a float on the rating bar, and the total count appears in
        // parentheses; 12 ratings show as "(12)".
        mExhibitorRatingBar.setRating(eventPartners.getAverageRating().floatValue());
        mExhibitorRatingCount.setText("(" + eventPartners.getTotalRatingCount() + ")");

        //Load image
        if (eventPartners.getImageUrl() != null) {
            Log.e(TAG, "Loads Image");
            // Loads the stored image URL with the large profile placeholder; when no URL is
            // stored, the same placeholder is set directly.
            UiUtil.loadImageCircle(mActivity, eventPartners.getImageUrl(), R.drawable.img_placeholder_profile_photo_large, mExhibitorPhoto);
        } else {
            mExhibitorPhoto.setImageResource(R.drawable.img_placeholder_profile_photo_large);
        }

        goToWebsiteButton = (TextView) view.findViewById(R.id.textview_go_to_website_button);

        layoutExhibitorReview = (LinearLayout) view.findViewById(R.id.layout_exhibitor_review);
        textViewReviewAuthor = (TextView) view.findViewById(R.id.textview_review_author);
        textViewReviewTimestamp = (TextView) view.findViewById(R.id.textview_review_timestamp);
        textViewReviewBody = (TextView) view.findViewById(R.id.textview_review);
        ratingBarReview = (AppCompatRatingBar) view.findViewById(R.id.rating_bar_review);
        writeReviewButton = (TextView) view.findViewById(R.id.textview_write_review_button);
        writeReviewInstallation = (TextView) view.findViewById(R.id.textview_write_review_button_installation);

        try {
            // If building this reference throws, the field stays null and findReview skips the
            // lookup, so the review section keeps its layout visibility.
            exhibitorDatabaseRef = DatabaseTablesHelper.getEventExhibitorRatingsListDatabaseReference(
                    ConferenceApplication.getInstance().getRootFirebaseDatabaseReference(),
                    ConferenceApplication.getInstance().getEvent().getEventId());

        } catch (Exception e) {
            e.printStackTrace();
        }

        // Both review buttons launch the same review screen with the same flags, partner key and
        // current eventRatings, and the result returns under REQUEST_CODE_WRITE_REVIEW.
        writeReviewInstallation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent goToReviewIntent = WriteReviewActivity.newIntent(mActivity, false,
                        false, true, eventPartners.getKey(), eventRatings);
                startActivityForResult(goToReviewIntent, REQUEST_CODE_WRITE_REVIEW);
            }
        });

        // Set on click listener
        writeReviewButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent goToReviewIntent = WriteReviewActivity.newIntent(mActivity, false,
                        false, true, eventPartners.getKey(), eventRatings);
                startActivityForResult(goToReviewIntent, REQUEST_CODE_WRITE_REVIEW);
            }
        });

        goToWebsiteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A null or empty website URL shows a toast instead of opening anything.
                if (eventPartners.getWebsiteUrl() != null && eventPartners.getWebsiteUrl().length() > 0) {
                    openWebPage(eventPartners.getWebsiteUrl());
                } else {
                    ToastUtil.makeToast(mActivity, "Sorry, no link to website found");
                }
            }
        });

        // Return the view
        return view;
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        this.menu = menu;
        // The visibility logic below treats the scan item as index 0 of the inflated menu.
        inflater.inflate(R.menu.menu_scan_booth, menu);
        if (menu != null) {
            if (menu.getItem(0) != null) {
                // The scan item is visible only when the TradeX preference is on and this partner
                // is not marked as scanned; every other case hides it.
                if (ConstantsHelper.getPrefsTradeXEnabled(mActivity)) {
                    if (eventPartners.getScanned()) {
                        menu.getItem(0).setVisible(false);
                    } else {
                        menu.getItem(0).setVisible(true);
                    }
                } else {
                    menu.getItem(0).setVisible(false);
                }

            }
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Initialize
        boolean didAction;

        // Grab item id
        int itemId = item.getItemId();

        // Determine action to take
        switch (itemId) {
            // Scan the booth QR code
            case R.id.item_scan_qr:
                // Opens the QR scanner in exhibitor mode for this partner's key; a RESULT_OK
                // returned under REQUEST_CODE_SCAN_OBJECT hides the scan item.
                Intent intent = ScanQrWithToolbarActivity.newIntentBooth(getContext(), ScanQrWithToolbarActivity.TYPE_QR_EXHIBITOR, this.eventPartners.getKey());
                startActivityForResult(intent, REQUEST_CODE_SCAN_OBJECT);

                // Update boolean
                didAction = true;
                break;
            // Default, do nothing
            default:
                // Log
                Log.w(TAG, "No implementation yet for menu item: " + itemId);

                // Update boolean
                didAction = false;
                // Unhandled items return false, so the menu event is left for other handlers.
                break;
        }

        // Return did action
        return didAction;
    }

    // OPEN WEB PAGE METHOD
    public void openWebPage(String url) {
        Uri webpage = Uri.parse(url);
        Intent intent = new Intent(Intent.ACTION_VIEW, webpage);
        // Starts the browser only if some installed activity can handle the VIEW intent; otherwise
        // the tap does nothing.
        if (intent.resolveActivity(mActivity.getPackageManager()) != null) {
            startActivity(intent);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on every start, so returning from the review or scan screen re-reads the review and
        // also counts another view.
        findReview();
        runTransaction();
    }

    /**
     * Adds one to event-partners/<event id>/<partner key>/views/android on the default
     * FirebaseDatabase instance, taking the event id from the stored preference. Firebase may call
     * doTransaction more than once with the latest value, so the handler computes only from
     * mutableData. A missing counter reads as 0 and becomes 1.
     */
    private void runTransaction() {
        try {
            FirebaseDatabase.getInstance().getReference().child("event-partners")
                    .child(ConstantsHelper.getPrefsEventId(mActivity))
                    .child(eventPartners.getKey())
                    .child("views").child("android")
                    .runTransaction(new Transaction.Handler() {
                        @Override
                        public Transaction.Result doTransaction(MutableData mutableData) {
                            if (mutableData == null) {
                                return Transaction.success(mutableData);
                            } else {
                                long value = 0;
                                if (mutableData.getValue() != null) {
                                    // The database returns integer values as Long, which this cast
                                    // relies on.
                                    value = (long) mutableData.getValue();
                                }
                                mutableData.setValue(value + 1);
                                return Transaction.success(mutableData);
                            }
                        }

                        @Override
                        public void onComplete(DatabaseError databaseError, boolean b, DataSnapshot dataSnapshot) {

                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Both review-layout helpers post to the UI thread because database callbacks and
     * onActivityResult call them.
     */
    private void hideReviewLayout() {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                layoutExhibitorReview.setVisibility(View.GONE);
            }
        });
    }

    private void showReviewLayout() {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                layoutExhibitorReview.setVisibility(View.VISIBLE);
                // The author shown is the current user, because the rating read belongs to this
                // user's id. Runs of tab, newline or carriage-return characters become one space,
                // so "Ann\n" + " " + "Lee" gives "by Ann  Lee".
                String userName = ConferenceApplication.getInstance().getCurrentUser().getFirstName()
                        + " " + ConferenceApplication.getInstance().getCurrentUser().getLastName();
                textViewReviewAuthor.setText("by " + userName.replaceAll("[\\t\\n\\r]+", " "));

                if (eventRatings.getReview().length() > 0) {
                    textViewReviewBody.setText(eventRatings.getReview());
                } else {
                    textViewReviewBody.setText("");
                }
                // longValue drops any fraction, so a stored rating of 3.5 shows as 3 stars.
                ratingBarReview.setRating(eventRatings.getRating().longValue());
            }
        });
    }

    /**
     * Find the current user's review of this exhibitor
     */
    public void findReview() {

        if (exhibitorDatabaseRef != null) {

            // Query Firebase to see if one exists already
            findReviewQuery = exhibitorDatabaseRef.child(eventPartners.getKey()).child(ConferenceApplication.getInstance().getFirebaseUser().getUid());
            // keepSynced keeps the local cache of this path updated from the server, so the
            // single-value read is less likely to return stale cached data.
            findReviewQuery.keepSynced(true);
            findReviewQuery.addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    // Show the review if one exists
                    if (dataSnapshot != null && dataSnapshot.getValue() != null) {
                        eventRatings = new EventRatings(dataSnapshot, eventPartners.getKey());
                        showReviewLayout();
                    } else {
                        hideReviewLayout();
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    // Getting the review failed, log a message
                    Log.e("Speaker Rating", "DB Error Details: " + databaseError.getDetails());
                    // A failed read is only logged, and the review section keeps its current
                    // visibility.
                    Log.e("Speaker Rating", "DB Error Message: " + databaseError.getMessage());
                }
            });


        }

    }


    /////////////////////////////////
    //
    // OVERRODE METHOD
    //
    /////////////////////////////////

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "In onActivityResult(...)");

        // Check the request code and response code passed back  to us
        if (requestCode == REQUEST_CODE_WRITE_REVIEW) {
            if (resultCode == Activity.RESULT_OK) {
                Log.i(TAG, "User updated review");
                if (data != null) {
                    if (data.getExtras() != null) {
                        // A saved review comes back as EventRatings under EVENT_RATING_OBJECT; a
                        // null rating in the extras hides the section, and data with no extras
                        // changes nothing.
                        eventRatings = data.getExtras().getParcelable(EVENT_RATING_OBJECT);
                        if (eventRatings != null) {
                            showReviewLayout();
                        } else {
                            hideReviewLayout();
                        }
                    }

                } else {
                    Log.i(TAG, "No filter data received");
                }
            } else {
                Log.i(TAG, "User did not update the filter list. Doing nothing");
            }
        } else if (requestCode == REQUEST_CODE_SCAN_OBJECT) {
            Log.e(TAG, "User Scanned Object");
            if (resultCode == Activity.RESULT_OK) {
                Log.e(TAG, "Scanned Object Is Ok");
                // Hide the scan item once the booth has been scanned
                if (menu != null) {
                    if (menu.getItem(0) != null) {
                        // Hides the scan item in the current menu as soon as a scan succeeds.
                        menu.getItem(0).setVisible(false);
                    }
                }
            }
        } else {
            // Any other request code goes to the default handling.
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

}
