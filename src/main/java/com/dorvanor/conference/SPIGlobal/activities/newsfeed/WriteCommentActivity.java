/*
 * Shows one news feed post handed in through the intent and keeps it and its comments live from
 * the Firebase Realtime Database. The user can like the post, add a comment after a confirmation
 * dialog, and delete the post if they wrote it. onStart builds and attaches two child listeners,
 * one on the event's post list and one on this post's comment node; onStop and onDestroy detach
 * them. Each incoming comment passes through a user lookup and a storage download-URL lookup
 * before it is merged into newsFeedCommentsList, sorted and handed to the adapter on the UI
 * thread. When the shown post disappears from the database, a dialog appears and the screen closes
 * itself three seconds later.
 */
package com.dorvanor.conference.SPIGlobal.activities.newsfeed;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomSheetDialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.dorvanor.conference.SPIGlobal.ConferenceApplication;
import com.dorvanor.conference.SPIGlobal.R;
import com.dorvanor.conference.SPIGlobal.adapters.recycleradapters.NewsFeedCommentsAdapter;
import com.dorvanor.conference.SPIGlobal.helpers.DatabaseTablesHelper;
import com.dorvanor.conference.SPIGlobal.helpers.DateFormatUtil;
import com.dorvanor.conference.SPIGlobal.helpers.StorageHelper;
import com.dorvanor.conference.SPIGlobal.helpers.SystemUtils;
import com.dorvanor.conference.SPIGlobal.helpers.ToastUtil;
import com.dorvanor.conference.SPIGlobal.helpers.UiUtil;
import com.dorvanor.conference.SPIGlobal.models.NewsFeedComments;
import com.dorvanor.conference.SPIGlobal.models.NewsFeedPosts;
import com.dorvanor.conference.SPIGlobal.models.User;
import com.dorvanor.conference.SPIGlobal.views.CustomDialog;
import com.dorvanor.conference.SPIGlobal.views.bottomsheetdialogs.PostDeletionDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.ConcurrentModificationException;
import java.util.List;

/**
 * Implements both dialog callback interfaces. The confirm-comment dialog reports through
 * onPositivePressed and onNegativePressed, and the deletion sheet through onDeletePressed and
 * onCancelPressed.
 */
public class WriteCommentActivity extends AppCompatActivity implements CustomDialog.CustomDialogCallbacks,
        PostDeletionDialog.PostDeletionDialogCallbacks {

    public static final String TAG = WriteCommentActivity.class.getSimpleName();
    /**
     * Extra key under which newIntent stores the parcelable post and onCreate reads it back.
     */
    public static final String POST_OBJECT = "nf_post_object";

    /**
     * Holds a PostDeletionDialog created in onCreate. It is shown from the options menu and
     * dismissed by its own callbacks and in onStop.
     */
    private BottomSheetDialogFragment bottomSheetDialogFragment;
    private Context mContext;
    /**
     * The post-list reference is only set inside setNewsFeedPostListener, so deletePost relies on
     * onStart having run. The comments reference is set in setNewsFeedCommentsListener and is the
     * parent that sendComment pushes into.
     */
    private DatabaseReference newsFeedPostsDatabaseReference, eventCommentsDatabaseReference;
    private DatabaseReference eventLikesDatabaseReference;
    /**
     * Both queries stay null until the first onStart builds them; later starts reuse them.
     */
    private Query getNewsFeedPostsQuery, getNewsFeedCommentsQuery;
    /**
     * Created on the main thread in onCreate, so autoDismissTask is run on the main thread.
     */
    private Handler mHandler;
    private NewsFeedCommentsAdapter newsFeedCommentsAdapter;
    /**
     * The post on screen. It starts as the intent's parcel and is replaced by a merged copy each
     * time the post listener sees this post's key.
     */
    private NewsFeedPosts newsFeedPosts;
    private ChildEventListener newsFeedPostsChildListener;
    private ChildEventListener newsFeedCommentsChildListener;
    private CustomDialog postCommentDialog;
    private AlertDialog postDeletedDialog;
    private EditText editTextCommentBox;
    /**
     * Holds every comment whose author lookups have finished, kept sorted by timestamp; the
     * adapter receives the whole list after each change.
     */
    private List<NewsFeedComments> newsFeedCommentsList;
    private ImageView mProfilePhoto;
    private ImageView mImageViewContent;
    private ProgressBar progressBar;
    private RecyclerView recyclerViewComments;
    private TextView mProfileUserName;
    private TextView mPostTimestamp;
    private TextView mPostContent;
    private TextView mLikeButton;
    private TextView mCommentButton;
    private TextView mLikes;
    private TextView postCommentButton;
    private Toolbar mToolbar;
    private TextView mToolbarCenterTitleTextView, mToolbarNormalTitleTextView;

    /**
     * Posted with a three second delay once the post-removed dialog is shown, so the screen leaves
     * by itself after the post is gone.
     */
    private Runnable autoDismissTask = new Runnable() {
        @Override
        public void run() {
            onBackPressed();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_write_comment);

        // Without extras the post stays null and setPostDetails draws nothing.
        if (getIntent().getExtras() != null) {
            newsFeedPosts = getIntent().getExtras().getParcelable(POST_OBJECT);
        }

        // The likes reference needs the application's current event. If building it throws, the
        // field stays null and like taps only change the screen, because both writes in
        // likeCommentFunction check it first.
        try {
            eventLikesDatabaseReference = DatabaseTablesHelper.getEventPostsLikesDatabaseReference
                    (ConferenceApplication.getInstance().getRootFirebaseDatabaseReference(),
                            ConferenceApplication.getInstance().getEvent().getEventId());
        } catch (Exception e) {
            e.printStackTrace();
        }
        mContext = WriteCommentActivity.this;
        mHandler = new Handler();
        // Built once and reused; the click handler below checks isAdded so a second tap does not
        // add it again.
        postCommentDialog = CustomDialog.newInstance("Post Comment", "Are you sure " +
                "you want to post this comment? You will not be able to edit nor delete it.", "CANCEL", "POST");
        mProfilePhoto = (ImageView) findViewById(R.id.image_person_profile_photo);
        mProfileUserName = (TextView) findViewById(R.id.textview_post_user_name);
        mPostTimestamp = (TextView) findViewById(R.id.textview_post_timestamp);
        mPostContent = (TextView) findViewById(R.id.textview_post_message);
        mImageViewContent = (ImageView) findViewById(R.id.image_post_photo);
        mLikeButton = (TextView) findViewById(R.id.textview_post_like_button);
        mCommentButton = (TextView) findViewById(R.id.textview_comment_button);
        mLikes = (TextView) findViewById(R.id.textview_post_likes);
        recyclerViewComments = (RecyclerView) findViewById(R.id.recycler_view_comments);
        // The adapter starts empty and is filled only through setData and changeData from the
        // comment callbacks; newsFeedCommentsList is the separate source that setData receives.
        newsFeedCommentsAdapter = new NewsFeedCommentsAdapter(this);
        newsFeedCommentsList = new ArrayList<>();
        recyclerViewComments.setLayoutManager(new LinearLayoutManager(mContext));
        recyclerViewComments.setAdapter(newsFeedCommentsAdapter);
        editTextCommentBox = (EditText) findViewById(R.id.edit_text_comment_box);
        postCommentButton = (TextView) findViewById(R.id.textview_post_comment_button);
        progressBar = (ProgressBar) findViewById(R.id.progress_bar);

        mToolbar = SystemUtils.setupToolbar((AppCompatActivity) mContext, true);
        mToolbarNormalTitleTextView = (TextView) findViewById(R.id.text_toolbar_normal_title);
        mToolbarCenterTitleTextView = (TextView) findViewById(R.id.text_toolbar_center_title);
        // false selects the left-aligned title view and blanks the centred one.
        setToolbarTitle("Post Comment", false);

        postCommentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Text is trimmed before the length test, so a box holding only spaces or line
                // breaks gets the toast instead of the dialog; "  hi " passes and is later sent as
                // "hi".
                if (editTextCommentBox.getText().toString().trim().length() > 0) {
                    if (!postCommentDialog.isAdded()) {
                        postCommentDialog.show(getSupportFragmentManager(), postCommentDialog.getTag());
                    }
                } else {
                    ToastUtil.makeToast(mContext, "You cannot send a blank comment");
                }
            }
        });
        // Created before setPostDetails, so the sheet exists whenever the options menu can open
        // it.
        bottomSheetDialogFragment = new PostDeletionDialog();
        setPostDetails();
    }

    /**
     * Redraws every post view from newsFeedPosts. It runs at creation and again after each
     * listener refresh, so each branch sets its view in both cases (visible or gone, Like or
     * Liked) and nothing from an earlier post object remains.
     */
    private void setPostDetails() {
        if (newsFeedPosts != null) {
            if (newsFeedPosts.getAuthorUser() != null &&
                    newsFeedPosts.getAuthorUser().getImageUrl() != null) {
                UiUtil.loadImageCircle(mContext,
                        newsFeedPosts.getAuthorUser().getImageUrl(),
                        R.drawable.img_placeholder_profile_photo_large,
                        mProfilePhoto,
                        newsFeedPosts.getAuthorUser().getImageOrientation());
            } else {
                mProfilePhoto.setImageResource(R.drawable
                        .img_placeholder_profile_photo_large);
            }
            // A post without a photo hides the photo view entirely rather than showing the
            // placeholder.
            if (newsFeedPosts.getImageUri() != null) {
                mImageViewContent.setVisibility(View.VISIBLE);
                UiUtil.loadImageNewsFeedPost(mContext,
                        newsFeedPosts.getImageUri(),
                        R.drawable.img_placeholder_post,
                        mImageViewContent,
                        newsFeedPosts.getOrientation());
            } else {
                mImageViewContent.setVisibility(View.GONE);
            }
            if (newsFeedPosts.getAuthorUser() != null) {
                String name = newsFeedPosts.getAuthorUser().getFirstName() + " " +
                        newsFeedPosts.getAuthorUser().getLastName();
                // Runs of tabs, line feeds or carriage returns become one space, so a first name
                // "Mary\tJo" with last name "Smith" shows as "Mary Jo Smith".
                mProfileUserName.setText(name.replaceAll("[\\t\\n\\r]+", " "));
            }
            if (newsFeedPosts.getTimestamp() != null) {
                mPostTimestamp.setText(DateFormatUtil
                        .timeSinceSeconds(newsFeedPosts.getTimestamp()));
            }
            if (newsFeedPosts.getContent() != null) {
                mPostContent.setText(newsFeedPosts.getContent());
            }
            // The listener is set again on every redraw. It reads the newsFeedPosts field at click
            // time, so a like after a refresh acts on the newest merged copy.
            mLikeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    likeCommentFunction(newsFeedPosts);
                }
            });
            // getLiked may be null; null counts as not liked.
            if (newsFeedPosts.getLiked() != null && newsFeedPosts.getLiked()) {
                mLikeButton.setText("Liked");
                mLikeButton.setTextColor(UiUtil.getColorResource(R.color.colorPrimary, mContext));
            } else {
                mLikeButton.setText("Like");
                mLikeButton.setTextColor(UiUtil.getColorResource(R.color.colorEditTextHintTextColor, mContext));
            }
            // Disabled on every redraw; commenting on this screen goes through the comment box and
            // postCommentButton.
            mCommentButton.setEnabled(false);
            mLikes.setText(newsFeedPosts.getTotalLikes() + " likes");
        }
    }

    /**
     * Toggles the like optimistically. Text, colour, count and the liked flag change before the
     * database write finishes. On failure, all of them are set back.
     */
    private void likeCommentFunction(final NewsFeedPosts newsFeedPosts) {
        // Boolean.TRUE.equals treats a null liked flag as not liked, so the first tap on such a
        // post likes it.
        if (Boolean.TRUE.equals(newsFeedPosts.getLiked())) {
            mLikeButton.setText("Like");
            // The local total follows the like, so a later toggle counts from it. With 5 total
            // likes, unliking shows "4 likes".
            newsFeedPosts.setTotalLikes(newsFeedPosts.getTotalLikes() - 1);
            mLikes.setText(newsFeedPosts.getTotalLikes() + " likes");
            mLikeButton.setTextColor(UiUtil.getColorResource(R.color.colorEditTextHintTextColor, mContext));
            newsFeedPosts.setLiked(false);
            // When the likes reference could not be built in onCreate, the toggle stays local and
            // no rollback can happen.
            if (eventLikesDatabaseReference != null) {
                // The like is the node <post key>/<user uid> under the event likes reference, and
                // writing null deletes it. Only a failure listener is attached because the screen
                // already shows the outcome.
                eventLikesDatabaseReference
                        .child(newsFeedPosts.getNewsFeedKey())
                        .child(ConferenceApplication.getInstance().getFirebaseUser().getUid())
                        .setValue(null)
                        .addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(@NonNull Exception e) {
                                e.printStackTrace();
                                // Rollback reverses each optimistic step and adds the like back
                                // from the current total, so 4 shown returns to 5.
                                mLikeButton.setText("Liked");
                                mLikeButton.setTextColor(UiUtil.getColorResource(R.color.colorPrimary, mContext));
                                newsFeedPosts.setLiked(true);
                                newsFeedPosts.setTotalLikes(newsFeedPosts.getTotalLikes() + 1);
                                mLikes.setText(newsFeedPosts.getTotalLikes() + " likes");
                                ToastUtil.makeToast(mContext, "Sorry, an error occurred " +
                                        "during unliking the post");
                            }
                        });
            }
        } else {
            mLikeButton.setText("Liked");
            mLikeButton.setTextColor(UiUtil.getColorResource(R.color.colorPrimary, mContext));
            newsFeedPosts.setLiked(true);
            // With 5 total likes, liking shows "6 likes".
            newsFeedPosts.setTotalLikes(newsFeedPosts.getTotalLikes() + 1);
            mLikes.setText(newsFeedPosts.getTotalLikes() + " likes");
            if (eventLikesDatabaseReference != null) {
                // Writing true creates the same node that the unlike branch deletes with null.
                eventLikesDatabaseReference
                        .child(newsFeedPosts.getNewsFeedKey())
                        .child(ConferenceApplication.getInstance().getFirebaseUser().getUid())
                        .setValue(true)
                        .addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(@NonNull Exception e) {
                                e.printStackTrace();
                                // Rollback subtracts the added like, so 6 goes back to 5.
                                mLikeButton.setText("Like");
                                mLikeButton.setTextColor(UiUtil.getColorResource(R.color.colorEditTextHintTextColor, mContext));
                                newsFeedPosts.setLiked(false);
                                newsFeedPosts.setTotalLikes(newsFeedPosts.getTotalLikes() - 1);
                                mLikes.setText(newsFeedPosts.getTotalLikes() + " likes");
                                ToastUtil.makeToast(mContext, "Sorry, an error occurred " +
                                        "during liking the post");
                            }
                        });
            }
        }
    }

    /**
     * The bundle is attached even when the post is null, so onCreate then sees extras but reads a
     * null post.
     */
    public static Intent newIntent(Context context, NewsFeedPosts newsFeedPosts) {
        Intent intent = new Intent(context, WriteCommentActivity.class);
        Bundle bundle = new Bundle();
        if (newsFeedPosts != null) {
            bundle.putParcelable(POST_OBJECT, newsFeedPosts);
        }
        intent.putExtras(bundle);
        return intent;
    }

    /**
     * Exactly one of the two title views holds text afterwards; the other is blanked so the two
     * never show at once.
     */
    public void setToolbarTitle(String title, boolean isCenter) {
        if (isCenter) {
            mToolbarCenterTitleTextView.setText(title);
            mToolbarNormalTitleTextView.setText("");
        } else {
            mToolbarNormalTitleTextView.setText(title);
            mToolbarCenterTitleTextView.setText("");
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // On a restart both objects exist from the first start and onStop has detached the
        // listener. The list is cleared because re-attaching makes Firebase deliver every existing
        // comment again through onChildAdded, which rebuilds it. Removing the listener first
        // avoids a second registration if it is still attached.
        if (getNewsFeedCommentsQuery != null && newsFeedCommentsChildListener != null) {
            if (newsFeedCommentsList != null) {
                newsFeedCommentsList.clear();
            }
            getNewsFeedCommentsQuery.removeEventListener(newsFeedCommentsChildListener);
            // keepSynced(true) keeps this location downloaded and in sync even while no listener
            // is attached, as between onStop and onStart.
            getNewsFeedCommentsQuery.keepSynced(true);
            getNewsFeedCommentsQuery.addChildEventListener(newsFeedCommentsChildListener);
        } else {
            if (newsFeedCommentsList != null) {
                newsFeedCommentsList.clear();
            }
            // First start: the comments listener is built before the post listener, and building
            // it reads the post's key, so the post must have come with the intent.
            setNewsFeedCommentsListener();
            getNewsFeedCommentsQuery.addChildEventListener(newsFeedCommentsChildListener);
        }
        // Same restart handling as the comments query, but with no list to clear, because the post
        // itself is replaced on each matching callback.
        if (getNewsFeedPostsQuery != null && newsFeedPostsChildListener != null) {
            getNewsFeedPostsQuery.removeEventListener(newsFeedPostsChildListener);
            getNewsFeedPostsQuery.keepSynced(true);
            getNewsFeedPostsQuery.addChildEventListener(newsFeedPostsChildListener);
        } else {
            setNewsFeedPostListener();
            getNewsFeedPostsQuery.addChildEventListener(newsFeedPostsChildListener);
        }
    }

    /**
     * The progress bar shown here is hidden only on a failed delete; on success the removal dialog
     * and auto-close follow.
     */
    @Override
    public void onDeletePressed() {
        if (bottomSheetDialogFragment != null && bottomSheetDialogFragment.isAdded()) {
            bottomSheetDialogFragment.dismiss();
        }
        progressBar.setVisibility(View.VISIBLE);
        deletePost();
    }

    @Override
    public void onCancelPressed() {
        if (bottomSheetDialogFragment != null && bottomSheetDialogFragment.isAdded()) {
            bottomSheetDialogFragment.dismiss();
        }
    }

    /**
     * Cancelling the comment dialog does nothing here, so the typed text stays in the box.
     */
    @Override
    public void onNegativePressed() {
    }

    @Override
    public void onPositivePressed() {
        // Acts only while the confirmation dialog is attached, so a callback arriving once the
        // dialog is gone sends nothing.
        if (postCommentDialog.isAdded()) {
            // Trimmed again, matching the click handler's check. The comment carries only the
            // author's uid and text, and the box is cleared at once without waiting for the write.
            String commentString = editTextCommentBox.getText().toString().trim();
            NewsFeedComments newsFeedComments = new NewsFeedComments();
            newsFeedComments.setCommentAuthorKey(ConferenceApplication.getInstance().getFirebaseUser().getUid());
            newsFeedComments.setComment(commentString);
            sendComment(newsFeedComments);
            editTextCommentBox.setText("");
        }
    }

    @Override
    public void onDestroy() {
        // Repeats the detach done in onStop.
        super.onDestroy();
        if (getNewsFeedPostsQuery != null && newsFeedPostsChildListener != null) {
            getNewsFeedPostsQuery.removeEventListener(newsFeedPostsChildListener);
        }
        if (getNewsFeedCommentsQuery != null && newsFeedCommentsChildListener != null) {
            getNewsFeedCommentsQuery.removeEventListener(newsFeedCommentsChildListener);
        }
    }

    @Override
    protected void onStop() {
        // Dialogs are dismissed before the screen hides. Listeners are then detached so no
        // callback updates views while the screen is stopped; onStart attaches them again.
        super.onStop();
        if (bottomSheetDialogFragment != null && bottomSheetDialogFragment.isAdded()) {
            bottomSheetDialogFragment.dismiss();
        }
        if (postCommentDialog != null && postCommentDialog.isAdded() &&
                postCommentDialog.isVisible()) {
            postCommentDialog.dismiss();
        }
        if (postDeletedDialog != null) {
            postDeletedDialog.dismiss();
        }
        if (getNewsFeedPostsQuery != null && newsFeedPostsChildListener != null) {
            getNewsFeedPostsQuery.removeEventListener(newsFeedPostsChildListener);
        }
        if (getNewsFeedCommentsQuery != null && newsFeedCommentsChildListener != null) {
            getNewsFeedCommentsQuery.removeEventListener(newsFeedCommentsChildListener);
        }
    }

    /**
     * Called from two places when authors delete their own post: deletePost's success and the post
     * listener's onChildRemoved. The isShowing check keeps a single dialog. Because the dialog is
     * not cancelable, the user cannot dismiss it with back, and autoDismissTask closes the screen.
     */
    private void showPostDeletedDialog() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        View view = ((Activity) mContext).getLayoutInflater().inflate(R.layout.dialog_post_removed, null);
        builder.setView(view);
        builder.setCancelable(false);
        ((Activity) mContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (postDeletedDialog != null && postDeletedDialog.isShowing()) {
                    return;
                }
                postDeletedDialog = builder.show();
                // 3000 ms after showing, autoDismissTask calls onBackPressed.
                mHandler.postDelayed(autoDismissTask, 3000);
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Options are added only when the signed-in user's uid equals the post's author key. Any
        // exception leaves the menu empty, and true is returned either way.
        try {
            if (newsFeedPosts != null) {
                if (ConferenceApplication.getInstance().getFirebaseUser().getUid()
                        .equals(newsFeedPosts.getAuthorKey())) {
                    getMenuInflater().inflate(R.menu.menu_post_options, menu);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Unknown items are logged and reported as not consumed.
        boolean eventConsumed = true;
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                onBackPressed();
                break;
            case R.id.item_show_options:
                // isAdded stops a second show while the sheet is already up.
                if (!bottomSheetDialogFragment.isAdded()) {
                    bottomSheetDialogFragment.show(getSupportFragmentManager(),
                            bottomSheetDialogFragment.getTag());
                }
                break;
            default:
                Log.w(TAG, "No implementation yet for menu item: " + id);
                eventConsumed = false;
        }
        return eventConsumed;
    }

    /**
     * The listener watches the whole event post list, ordered by created_at_timestamp, and each
     * callback filters by the shown post's key.
     */
    private void setNewsFeedPostListener() {
        newsFeedPostsDatabaseReference = DatabaseTablesHelper.getEventPostsListDatabaseReference(
                ConferenceApplication.getInstance().getRootFirebaseDatabaseReference(),
                ConferenceApplication.getInstance().getEvent().getEventId());
        getNewsFeedPostsQuery = newsFeedPostsDatabaseReference
                .orderByChild("created_at_timestamp");
        newsFeedPostsChildListener = new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                // Attaching fires onChildAdded once for every post in the list; only the one
                // matching the shown key is rebuilt and redrawn.
                if (dataSnapshot != null && dataSnapshot.getValue() != null &&
                        dataSnapshot.getKey().equals(newsFeedPosts.getNewsFeedKey())) {
                    NewsFeedPosts newsFeedPostsNew = new NewsFeedPosts(dataSnapshot);
                    // The snapshot rebuilds the post. The author user, liked flag and photo are
                    // copied from the current object so they survive the refresh.
                    newsFeedPostsNew.setAuthorUser(newsFeedPosts.getAuthorUser());
                    newsFeedPostsNew.setLiked(newsFeedPosts.getLiked());
                    newsFeedPostsNew.setImageUri(newsFeedPosts.getImageUri());
                    newsFeedPostsNew.setOrientation(newsFeedPosts.getOrientation());
                    // The field is replaced before setPostDetails, so the redraw and later like
                    // taps use the merged copy.
                    newsFeedPosts = newsFeedPostsNew;
                    setPostDetails();
                }
            }

            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String s) {
                // Same merge and redraw as onChildAdded, for any later change to the shown post's
                // node.
                if (dataSnapshot.getKey().equals(newsFeedPosts.getNewsFeedKey())) {
                    NewsFeedPosts newsFeedPostsNew = new NewsFeedPosts(dataSnapshot);
                    newsFeedPostsNew.setAuthorUser(newsFeedPosts.getAuthorUser());
                    newsFeedPostsNew.setLiked(newsFeedPosts.getLiked());
                    newsFeedPostsNew.setImageUri(newsFeedPosts.getImageUri());
                    newsFeedPostsNew.setOrientation(newsFeedPosts.getOrientation());
                    newsFeedPosts = newsFeedPostsNew;
                    setPostDetails();
                }
            }

            @Override
            public void onChildRemoved(DataSnapshot dataSnapshot) {
                // Only the removal of the shown post opens the dialog; other posts leaving the
                // list are ignored.
                if (newsFeedPosts != null && newsFeedPosts.getNewsFeedKey() != null) {
                    if (dataSnapshot.getKey().equals(newsFeedPosts.getNewsFeedKey())) {
                        try {
                            showPostDeletedDialog();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

            @Override
            public void onChildMoved(DataSnapshot dataSnapshot, String s) {
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                Log.e("NFeed Post", "DB Error Details: " + databaseError.getDetails());
                Log.e("NFeed Post", "DB Error Message: " + databaseError.getMessage());
            }
        };
    }

    private void setNewsFeedCommentsListener() {
        eventCommentsDatabaseReference = DatabaseTablesHelper.getEventPostsCommentsDatabaseReference(
                ConferenceApplication.getInstance().getRootFirebaseDatabaseReference(),
                ConferenceApplication.getInstance().getEvent().getEventId());
        // Comments for this post sit under its key inside the event comments reference. The query
        // is the plain child reference without ordering; order comes from sortByTimestamp.
        getNewsFeedCommentsQuery = eventCommentsDatabaseReference
                .child(newsFeedPosts.getNewsFeedKey());
        newsFeedCommentsChildListener = new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                if (dataSnapshot != null && dataSnapshot.getValue() != null) {
                    NewsFeedComments newsFeedComments = new NewsFeedComments(dataSnapshot);
                    // Comments of a flagged post are not loaded, so the list stays empty.
                    // Otherwise each comment shows only after its author's profile and photo URL
                    // lookups finish in callUserDetailsListener and getUserProfilePicture.
                    if (!newsFeedPosts.getFlagged()) {
                        callUserDetailsListener(newsFeedComments);
                    }
                } else {
                    ((Activity) mContext).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // A snapshot without a value only hides the progress bar.
                            progressBar.setVisibility(View.GONE);
                        }
                    });
                }
            }

            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String s) {
                // The changed comment replaces the list entry with the same key and takes over
                // that entry's loaded author user. If no entry matches, the list is unchanged but
                // the adapter still receives the comment.
                NewsFeedComments newsFeedComments = new NewsFeedComments(dataSnapshot);
                for (int i = 0; i < newsFeedCommentsList.size(); i++) {
                    if (newsFeedCommentsList.get(i).getCommentKey()
                            .equals(newsFeedComments.getCommentKey())) {
                        newsFeedComments.setCommentAuthorUser(
                                newsFeedCommentsList.get(i).getCommentAuthorUser());
                        newsFeedCommentsList.set(i, newsFeedComments);
                        break;
                    }
                }
                newsFeedCommentsAdapter.changeData(newsFeedComments);
            }

            @Override
            public void onChildRemoved(DataSnapshot dataSnapshot) {
                // Only logged; neither newsFeedCommentsList nor the adapter changes when a comment
                // is deleted.
                Log.e("Write Comment Tag", "Comment Removed");
            }

            @Override
            public void onChildMoved(DataSnapshot dataSnapshot, String s) {
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                Log.e("CFeed Post", "DB Error Details: " + databaseError.getDetails());
                Log.e("CFeed Post", "DB Error Message: " + databaseError.getMessage());
            }
        };
    }

    /**
     * First step of loading a comment's author: one read of the user node for the comment's author
     * key. A missing user node ends the chain, so that comment is never added to the list.
     */
    private void callUserDetailsListener(NewsFeedComments newsFeedComments) {
        final NewsFeedComments actualNewsComment = newsFeedComments;
        Query getUserDetailsQuery = DatabaseTablesHelper.getUserDetailsDatabaseReference(
                ConferenceApplication.getInstance().getRootFirebaseDatabaseReference(),
                newsFeedComments.getCommentAuthorKey());
        // keepSynced(true) keeps this user location downloaded and in sync even after the single
        // read completes.
        getUserDetailsQuery.keepSynced(true);
        getUserDetailsQuery.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot != null && dataSnapshot.getValue() != null) {
                    // The author user is attached to the comment before the picture step, which
                    // writes the photo URL into that same user object.
                    actualNewsComment.setCommentAuthorUser(dataSnapshot.getValue(User.class));
                    getUserProfilePicture(actualNewsComment);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                Log.e("User Listener", "DB Error Details: " + databaseError.getDetails());
                Log.e("User Listener", "DB Error Message: " + databaseError.getMessage());
            }
        });
    }

    /**
     * Second step: asks storage for the author's photo download URL. Success and failure end the
     * same way, so a comment whose photo lookup fails still appears, just without an image URL.
     */
    private void getUserProfilePicture(NewsFeedComments newsFeedPosts) {
        final NewsFeedComments actualNewsFeedPost = newsFeedPosts;
        try {
            StorageHelper.getStorageRefForUsers(
                    ConferenceApplication.getInstance().getRootFirebaseStorage(),
                    newsFeedPosts.getCommentAuthorKey()
            ).getDownloadUrl()
                    .addOnSuccessListener(new OnSuccessListener<Uri>() {
                        @Override
                        public void onSuccess(Uri uri) {
                            if (uri != null) {
                                actualNewsFeedPost.getCommentAuthorUser().setImageUrl(uri);
                            }
                            // An entry with the same key is removed first, so a comment delivered
                            // twice ends up once. The new copy is then appended and sorted. With
                            // A(10) and C(30) listed, B(20) arriving gives A, C, B, then A, B, C
                            // after the sort.
                            for (int i = 0; i < newsFeedCommentsList.size(); i++) {
                                if (newsFeedCommentsList.get(i).getCommentKey()
                                        .equals(actualNewsFeedPost.getCommentKey())) {
                                    newsFeedCommentsList.remove(i);
                                    break;
                                }
                            }
                            newsFeedCommentsList.add(actualNewsFeedPost);
                            sortByTimestamp();
                            ((Activity) mContext).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Views and adapter are touched on the UI thread, and the
                                    // whole sorted list is handed over each time.
                                    progressBar.setVisibility(View.GONE);
                                    newsFeedCommentsAdapter.setData(newsFeedCommentsList);
                                }
                            });
                        }
                    })
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception e) {
                            for (int i = 0; i < newsFeedCommentsList.size(); i++) {
                                if (newsFeedCommentsList.get(i).getCommentKey()
                                        .equals(actualNewsFeedPost.getCommentKey())) {
                                    newsFeedCommentsList.remove(i);
                                    break;
                                }
                            }
                            newsFeedCommentsList.add(actualNewsFeedPost);
                            sortByTimestamp();
                            ((Activity) mContext).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    progressBar.setVisibility(View.GONE);
                                    newsFeedCommentsAdapter.setData(newsFeedCommentsList);
                                }
                            });
                        }
                    });
        } catch (Exception e) {
            // An exception while building the storage request is logged, and the comment is never
            // added.
            e.printStackTrace();
        }
    }

    /**
     * Orders comments oldest first by comment timestamp; a pair where either timestamp is null
     * compares as equal.
     */
    private void sortByTimestamp() {
        try {
            Collections.sort(newsFeedCommentsList, new Comparator<NewsFeedComments>() {
                @Override
                public int compare(NewsFeedComments o1, NewsFeedComments o2) {
                    return (o1 == null || o2 == null || o1.getCommentTimestamp() == null
                            || o2.getCommentTimestamp() == null) ?
                            0 : o1.getCommentTimestamp().compareTo(o2.getCommentTimestamp());
                }
            });
        } catch (ConcurrentModificationException e) {
            // Only a ConcurrentModificationException during the sort is caught.
            e.printStackTrace();
        }
    }

    /**
     * push() creates a new unique child under this post's comments, the same node the comments
     * listener watches. The new comment therefore reaches the list through onChildAdded, and the
     * success callback has nothing to do.
     */
    private void sendComment(NewsFeedComments newsFeedComments) {
        eventCommentsDatabaseReference
                .child(this.newsFeedPosts.getNewsFeedKey())
                .push()
                .setValue(newsFeedComments.toMapComment())
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        // On failure the progress bar is hidden on the UI thread and a toast asks
                        // the user to retry; the text already cleared from the box is not
                        // restored.
                        e.printStackTrace();
                        ((Activity) mContext).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                progressBar.setVisibility(View.GONE);
                            }
                        });
                        ToastUtil.makeToast(mContext, "Sorry an error occurred! Please try " +
                                "sending a comment again");
                    }
                });
    }

    /**
     * Deletes the post node by writing null under the post-list reference, which exists only once
     * setNewsFeedPostListener has run in onStart.
     */
    private void deletePost() {
        newsFeedPostsDatabaseReference.child(newsFeedPosts.getNewsFeedKey()).setValue(null)
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        // Only the author gets the dialog from this path. The post listener's
                        // onChildRemoved reacts to the same removal, and showPostDeletedDialog
                        // ignores the second call while its dialog is showing.
                        if (newsFeedPosts.getAuthorKey().equals(ConferenceApplication.getInstance().getFirebaseUser().getUid())) {
                            showPostDeletedDialog();
                        }
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        e.printStackTrace();
                        // Failure hides the progress bar shown in onDeletePressed and leaves the
                        // post on screen.
                        progressBar.setVisibility(View.GONE);
                        ToastUtil.makeToast(mContext, "Sorry, an error occurred " +
                                "during deleting the post");
                    }
                });
    }
}
