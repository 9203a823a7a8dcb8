/*
 * Hosts the main signed-in screen for one conference event. A navigation drawer and a bottom tab
 * bar both swap fragments into one container through changeFragment, and the toolbar icon switches
 * between a drawer menu and a back arrow depending on whether the shown fragment sits on the back
 * stack. On creation it binds view models to repositories keyed by the stored event id and the
 * signed-in uid, reads the event's feature list once, then starts a load chain in which each step
 * (event, tracks, keywords, user, networking, picture, chosen keywords) is started from the
 * previous step's observer. Shared fields such as mEvent, mUser, mIsDrawerShown and whiteCtr carry
 * state between these steps, the dialogs and the party light sequence.
 */
package com.dorvanor.conference.SPIGlobal.activities;

import android.Manifest;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.ProgressDialog;
import android.arch.lifecycle.LifecycleOwner;
import android.arch.lifecycle.Observer;
import android.arch.lifecycle.ViewModelProvider;
import android.arch.lifecycle.ViewModelProviders;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.annotation.IdRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.NavigationView;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.roughike.bottombar.BottomBar;
import com.roughike.bottombar.OnTabSelectListener;
import com.dorvanor.conference.SPIGlobal.ConferenceApplication;
import com.dorvanor.conference.SPIGlobal.R;
import com.dorvanor.conference.SPIGlobal.activities.welcome.EventsListActivity;
import com.dorvanor.conference.SPIGlobal.activities.welcome.SignInActivity;
import com.dorvanor.conference.SPIGlobal.fragments.DocumentsFragment;
import com.dorvanor.conference.SPIGlobal.fragments.GameMechanicsFragment;
import com.dorvanor.conference.SPIGlobal.fragments.PaginatedNewsFeedFragment;
import com.dorvanor.conference.SPIGlobal.fragments.PartyFeatureFragment;
import com.dorvanor.conference.SPIGlobal.fragments.SponsorsListFragment;
import com.dorvanor.conference.SPIGlobal.fragments.TradeXFragment;
import com.dorvanor.conference.SPIGlobal.fragments.exhibitors.ExhibitorsFragment;
import com.dorvanor.conference.SPIGlobal.fragments.faq.FaqFragment;
import com.dorvanor.conference.SPIGlobal.fragments.info.FeedbackFragment;
import com.dorvanor.conference.SPIGlobal.fragments.info.InfoFragment;
import com.dorvanor.conference.SPIGlobal.fragments.networking.NetworkingFragment;
import com.dorvanor.conference.SPIGlobal.fragments.networking.NetworkingInfoShareFragment;
import com.dorvanor.conference.SPIGlobal.fragments.notifications.MainNotificationFragment;
import com.dorvanor.conference.SPIGlobal.fragments.session.myagenda.MyAgendaFragment;
import com.dorvanor.conference.SPIGlobal.fragments.session.schedule.ScheduleFragment;
import com.dorvanor.conference.SPIGlobal.fragments.socialmedia.SocialFeedFragment;
import com.dorvanor.conference.SPIGlobal.fragments.speaker.SpeakerListFragment;
import com.dorvanor.conference.SPIGlobal.helpers.ConstantsHelper;
import com.dorvanor.conference.SPIGlobal.helpers.DatabaseTablesHelper;
import com.dorvanor.conference.SPIGlobal.helpers.PermissionUtil;
import com.dorvanor.conference.SPIGlobal.helpers.SystemUtils;
import com.dorvanor.conference.SPIGlobal.helpers.UiUtil;
import com.dorvanor.conference.SPIGlobal.models.Event;
import com.dorvanor.conference.SPIGlobal.models.EventFeatures;
import com.dorvanor.conference.SPIGlobal.models.FeaturesObject;
import com.dorvanor.conference.SPIGlobal.models.Keyword;
import com.dorvanor.conference.SPIGlobal.models.Track;
import com.dorvanor.conference.SPIGlobal.models.User;
import com.dorvanor.conference.SPIGlobal.repositories.EventsRepository;
import com.dorvanor.conference.SPIGlobal.repositories.FirebaseStorageImageRepository;
import com.dorvanor.conference.SPIGlobal.repositories.KeywordRepository;
import com.dorvanor.conference.SPIGlobal.repositories.TracksRepository;
import com.dorvanor.conference.SPIGlobal.repositories.UserRepository;
import com.dorvanor.conference.SPIGlobal.themed.utils.ThemeUtil;
import com.dorvanor.conference.SPIGlobal.viewmodels.EventsViewModel;
import com.dorvanor.conference.SPIGlobal.viewmodels.FirebaseStorageImageViewModel;
import com.dorvanor.conference.SPIGlobal.viewmodels.KeywordViewModel;
import com.dorvanor.conference.SPIGlobal.viewmodels.TracksViewModel;
import com.dorvanor.conference.SPIGlobal.viewmodels.UserViewmodel;
import com.dorvanor.conference.SPIGlobal.views.NegativeCustomDialog;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Extends PointsNotificationActivity and supplies its getEventId, getUserId_2 and
 * getSnackBarParentView overrides. By implementing four callback interfaces, the activity itself
 * is the listener for drawer item taps, bottom tab changes, both custom dialogs' buttons and
 * feedback submission, so those flows all come back into methods of this class.
 */
public class DashboardActivity extends PointsNotificationActivity
        implements NavigationView.OnNavigationItemSelectedListener,
        OnTabSelectListener,
        NegativeCustomDialog.NegativeCustomDialogCallbacks,
        FeedbackFragment.OnFeedbackFormSubmittedListener {
    
    private static final String TAG = DashboardActivity.class.getSimpleName();
    /**
     * Delay in milliseconds before the first party step runs after startSequence or a restart of
     * the sequence; later steps use their own delays in moveSequence.
     */
    private static int SPLASH_TIME_OUT = 100;
    
    /**
     * Step indexes that moveSequence switches on; whiteCtr holds the index of the next step to
     * run, advancing A to B to C and then back to 0.
     */
    private static final int STEP_A = 0;
    private static final int STEP_B = 1;
    private static final int STEP_C = 2;
    /**
     * Static so other code can reach the live dashboard; the WeakReference lets a destroyed
     * activity be garbage collected. onCreate overwrites it, so it points at the newest instance.
     */
    public static WeakReference<DashboardActivity> dashboardActivityWeakReference;
    /**
     * Index of the next party step; set by startSequence, advanced by moveSequence, and reset to 0
     * by STEP_C and resetPartyFeature.
     */
    private int whiteCtr = 0;
    private Boolean isWhite = true;
    // Header Fields
    private DrawerLayout mDrawerLayout;
    private ActionBarDrawerToggle mDrawerToggle;
    private NavigationView mNavigationView;
    private ImageButton mExitDrawerButton;
    
    // Others
    private FragmentManager mFragmentManager;
    private User mUser;
    private Event mEvent;
    private Context mContext;
    /**
     * True while the toolbar shows the menu icon and a tap opens the drawer; false while it shows
     * the back arrow and a tap goes back. Only showDrawerNavigation and showHomeNavigation change
     * it, and onBackPressed reads it when the back stack is empty.
     */
    private boolean mIsDrawerShown;
    private TextView mToolbarNormalTitleTextView;
    private TextView mToolbarCenterTitleTextView;
    private CoordinatorLayout coordinatorLayout;
    private Handler mHandler;
    /**
     * Both dialogs report to the same onNegativePressed/onPositivePressed callbacks, so
     * onPositivePressed uses isAdded to tell which one is on screen.
     */
    private NegativeCustomDialog mExitAppDialog;
    private NegativeCustomDialog mForceLogOutDialog;
    private EventsViewModel eventsViewModel;
    private UserViewmodel userViewmodel;
    private FirebaseStorageImageViewModel firebaseStorageImageViewModel;
    private TracksViewModel eventTracksViewModel;
    private KeywordViewModel keywordViewModel;
    private ProgressDialog mRetrievingEventDetailsProgressDialog;
    private LifecycleOwner lifecycleOwner;
    private DatabaseReference mUserDatabaseReference;
    private DatabaseReference eventFeaturesQueryDatabaseReference;
    /**
     * Holds the same reference as eventFeaturesQueryDatabaseReference, typed as a Query for the
     * single-value read in startEventFeaturesQuery.
     */
    private Query eventFeaturesQuery;
    /**
     * Filled by startEventFeaturesQuery and handed to ThemeUtil.updateDrawerUI in styleDashboard;
     * it is complete by then because getEventQuery is only started from the features callback.
     */
    private List<FeaturesObject> featuresObjectList;
    private ValueEventListener partyFeatureValueEventListener;
    private RelativeLayout layoutPartyFeature;
    private TextView textIlluminate;
    private ImageView imageViewLightBulb;
    private DrawerLayout nestedScrollViewInfoDetails;
    
    /**
     * One shared instance, posted to mHandler for each step, so removeCallbacks(blinkRunnable) can
     * cancel whichever step is pending.
     */
    private Runnable blinkRunnable = new Runnable() {
        @Override
        public void run() {
                moveSequence();
        }
    };

    /**
     * NEW_TASK together with CLEAR_TASK starts the dashboard as the root of a fresh task, so Back
     * from here does not return to screens that launched it.
     */
    public static Intent newIntent(Context packageContext){
        Intent intent = new Intent(packageContext, DashboardActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        return intent;
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dashboard);
        mContext = this;
        mFragmentManager = getSupportFragmentManager();
        featuresObjectList = new ArrayList<>();
        // Overwritten on every creation, including after a configuration change, so the static
        // reference follows the current instance.
        dashboardActivityWeakReference= new WeakReference<>(this);
    
        // Bind Views
        coordinatorLayout = findViewById(R.id.activity_coordinator_layout);
    
        // Created here and shown by getEventQuery; the load chain dismisses it at its last step or
        // when it stops early.
        mRetrievingEventDetailsProgressDialog =
                UiUtil.initializeProgressDialog(mContext, getString(R.string.prompt_retrieving_event_details));
    
        lifecycleOwner = this;
    
        // ViewModelProviders.of(activity) scopes each model to this activity so it survives
        // configuration changes; the null factory selects the default factory.
        eventsViewModel = getViewModelProvider(this, null).get(EventsViewModel.class);
        userViewmodel = getViewModelProvider(this, null).get(UserViewmodel.class);
        eventTracksViewModel = getViewModelProvider(this, null).get(TracksViewModel.class);
        keywordViewModel = getViewModelProvider(this, null).get(KeywordViewModel.class);
        firebaseStorageImageViewModel = getViewModelProvider(this, null).get(FirebaseStorageImageViewModel.class);
    
        // Every repository here is keyed by the same stored event id. The user repository reads
        // getFirebaseUser().getUid() directly, so a signed-in Firebase user is a precondition of
        // this screen.
        firebaseStorageImageViewModel.init(
                new FirebaseStorageImageRepository(ConstantsHelper.getPrefsEventId(mContext),
                        null));
        keywordViewModel.init(new KeywordRepository(ConstantsHelper.getPrefsEventId(mContext)));
        eventTracksViewModel.init(new TracksRepository(ConstantsHelper.getPrefsEventId(mContext)));
        eventsViewModel.init(new EventsRepository(ConstantsHelper.getPrefsEventId(mContext)));
        userViewmodel.init(new UserRepository(ConferenceApplication.getInstance().getFirebaseUser().getUid()));
    
        mUserDatabaseReference =
                DatabaseTablesHelper.getCurrentUserLoggedInDatabaseReference(ConferenceApplication.getInstance()
                        .getRootFirebaseDatabaseReference());
        // Points at event-features/<stored event id>. keepSynced(true) on the query keeps a local
        // copy of that node synchronized, so the single-value read can be answered from the client
        // cache.
        eventFeaturesQueryDatabaseReference = FirebaseDatabase.getInstance().getReference().child("event-features")
                .child(ConstantsHelper.getPrefsEventId(mContext));
        eventFeaturesQuery = eventFeaturesQueryDatabaseReference;
        eventFeaturesQuery.keepSynced(true);
    
        // mToolbar must be set before setupDrawer, because the ActionBarDrawerToggle is built with
        // it.
        mToolbar = SystemUtils.setupToolbar((AppCompatActivity) mContext, true);
        mToolbarNormalTitleTextView = findViewById(R.id.text_toolbar_normal_title);
        mToolbarCenterTitleTextView = findViewById(R.id.text_toolbar_center_title);
    
        // The drawer must exist before the load chain starts, since styleDashboard and
        // updateFeatures-style drawer work read mNavigationView.
        setupDrawer();
        // Info, the current tab, opens once the event has loaded (styleDashboard), not here.
        ((BottomBar) findViewById(R.id.bottom_bar)).setOnTabSelectListener(this, false);
    
        // Both dialogs are built up front and only shown later from callbacks; onStop dismisses
        // them if they are showing.
        mExitAppDialog =
                NegativeCustomDialog.newInstance("Exit",
                        "Are you sure you want to exit the application?", "No", "Yes");
        // The single-event preference picks the force-logout text and button label;
        // onPositivePressed checks the same preference to decide whether the button logs out or
        // returns to the events list.
        if (ConstantsHelper.getPrefsSingleEventOnly(mContext)) {
            mForceLogOutDialog =
                    NegativeCustomDialog.newInstance("No Valid Event Found",
                            "You are not a participant in any event hosted by this company. Please ask the organizers " +
                                    "regarding your " +
                                    "registration for this event.",
                            null, "Log-Out");
        } else {
            mForceLogOutDialog = NegativeCustomDialog.newInstance("Not a Valid Event",
                    "This event is not part of the company's list of events.", null, "Back to Events List");
        }
        
        setPartyFeatureVariables();
        
        // Starts the asynchronous load; it runs last because its callbacks use the dialogs, views
        // and view models set up above.
        startEventFeaturesQuery();
        
    }

    /**
     * Builds the toggle and click listeners, then ends in menu mode through showDrawerNavigation,
     * so a fresh dashboard starts with mIsDrawerShown true.
     */
    private void setupDrawer(){
        // Set up action bar toggle
        mDrawerLayout = findViewById(R.id.drawer_layout);
        mDrawerToggle =
                new ActionBarDrawerToggle((Activity) mContext, mDrawerLayout, mToolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        mDrawerLayout.addDrawerListener(mDrawerToggle);
        mDrawerToggle.syncState();
        // showDrawerNavigation disables the toggle's own indicator, and in that state the toggle
        // routes toolbar navigation taps here; menu mode opens the drawer and arrow mode acts as
        // Back.
        mDrawerToggle.setToolbarNavigationClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mIsDrawerShown) {
                    mDrawerLayout.openDrawer(GravityCompat.START);
                }else {
                    onBackPressed();
                }
            }
        });
        mNavigationView = findViewById(R.id.navigation_view);
        mNavigationView.setNavigationItemSelectedListener(this);
    
        // The exit button lives in header view 0. It can only be tapped while the drawer is open,
        // so onBackPressed's first branch closes the drawer.
        mExitDrawerButton =
                mNavigationView.getHeaderView(0).findViewById(R.id.button_exit_drawer);
        mExitDrawerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    
        showDrawerNavigation();
    }
    
    /**
     * Uses the given factory when one is passed, otherwise the default provider for the activity;
     * every call in onCreate passes null.
     */
    private ViewModelProvider getViewModelProvider(FragmentActivity fragmentActivity, @Nullable ViewModelProvider.Factory viewModelProviderFactory) {
        return ((viewModelProviderFactory != null) ? ViewModelProviders.of(fragmentActivity, viewModelProviderFactory) : ViewModelProviders.of(fragmentActivity));
    }
    
    /**
     * Reads the event's feature nodes once, converts each child to a FeaturesObject, then starts
     * the main load chain through getEventQuery whatever the outcome.
     */
    private void startEventFeaturesQuery() {
        if (eventFeaturesQuery != null) {
            // Clearing both the local list and the stored features first keeps a repeated call
            // from adding the same features twice.
            featuresObjectList.clear();
            ConstantsHelper.clearEventFeatures();
            eventFeaturesQuery.addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    // A missing or null node leaves the list empty; both branches still call
                    // getEventQuery, so the event load starts with or without features.
                    if (dataSnapshot.exists() && dataSnapshot.getValue() != null) {
                        for (DataSnapshot eventFeaturesSnapshot : dataSnapshot.getChildren()) {
                            FeaturesObject featuresObject = eventFeaturesSnapshot.getValue(FeaturesObject.class);
                            if (featuresObject != null) {
                                // The child's key is not part of the mapped value, so it is copied
                                // onto the object before setFeatureAvailability is called with the
                                // context.
                                featuresObject.setFeatureKey(eventFeaturesSnapshot.getKey());
                                featuresObject.setFeatureAvailability(mContext);
                                featuresObjectList.add(featuresObject);
                            }
                        }
                    
                        getEventQuery();
                    } else {
                        getEventQuery();
                    }
                }
            
                @Override
                public void onCancelled(DatabaseError databaseError) {
                    // On failure the load chain still starts, and the force-logout dialog is also
                    // shown on the UI thread; the isAdded check keeps it from being shown twice.
                    Log.e(TAG, "DB error on event features", databaseError.toException());
                    getEventQuery();
                    ((Activity) mContext).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            UiUtil.showToastMessage(mContext,
                                    "Sorry an error occurred while fetching the event's available features");
                            if (mForceLogOutDialog != null && !mForceLogOutDialog.isAdded()) {
                                mForceLogOutDialog.show(getSupportFragmentManager(),
                                        mForceLogOutDialog.getTag());
                            }
                        }
                    });
                }
            });
        }
    }
    
    private void updateFeatures() {
        EventFeatures eventFeatures = new EventFeatures(mContext);
        Log.d(TAG, "Navigation view size: " + mNavigationView.getMenu().size());
        for (int itemCtr = 0; itemCtr < mNavigationView.getMenu().size(); itemCtr++) {
            MenuItem currentMenuItem = mNavigationView.getMenu().getItem(itemCtr);
            String itemTitle = currentMenuItem.getTitle().toString();
            Log.d(TAG, "Drawer item: " + itemTitle);
            if (itemTitle.equalsIgnoreCase(getString(R.string.label_speakers))) {
                currentMenuItem.setVisible(eventFeatures.getSpeakersEnabled());
            } else if (itemTitle.equalsIgnoreCase(getString(R.string.label_exhibitors))) {
                currentMenuItem.setVisible(eventFeatures.getExhibitorsEnabled());
            } else if (itemTitle.equalsIgnoreCase(getString(R.string.label_sponsors))) {
                currentMenuItem.setVisible(eventFeatures.getSponsorsEnabled());
            } else if (itemTitle.equalsIgnoreCase(getString(R.string.label_social_feed))) {
                currentMenuItem.setVisible(eventFeatures.getSocialFeedEnabled());
            } else if (itemTitle.equalsIgnoreCase(getString(R.string.label_networking))) {
                currentMenuItem.setVisible(eventFeatures.getNetworkingEnabled());
            } else if (itemTitle.equalsIgnoreCase(getString(R.string.label_documents))) {
                currentMenuItem.setVisible(eventFeatures.getDocumentsEnabled());
            } else if (itemTitle.equalsIgnoreCase(getString(R.string.label_trade_x))) {
                // Trade X visibility is left unchanged
            } else if (itemTitle.equalsIgnoreCase(getString(R.string.label_game_mechanics))) {
                currentMenuItem.setVisible(eventFeatures.getLeaderboardEnabled());
            } else if (itemTitle.equalsIgnoreCase("FAQ")) {
                currentMenuItem.setVisible(eventFeatures.getFAQsEnabled());
            }
        }
    }

    /**
     * Dismisses whichever dialog is showing so neither is left attached when the screen is hidden;
     * a failure from dismiss, such as after the state is saved, is caught and printed.
     */
    @Override
    protected void onStop() {
        super.onStop();
        try {
            if (mExitAppDialog != null && mExitAppDialog.isAdded()) {
                mExitAppDialog.dismiss();
            }
            if (mForceLogOutDialog != null && mForceLogOutDialog.isAdded()) {
                mForceLogOutDialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A configuration change such as rotation keeps the cache; only a real destroy clears it.
        if (!isChangingConfigurations()) {
            deleteTempFiles(getCacheDir());
        }
    }
    
    /**
     * Deletes depth first: plain files are removed, subdirectories are recursed into, and then the
     * directory itself is deleted. For cache/a.txt and cache/img/b.png it removes a.txt, b.png,
     * img and finally cache. The return value is only the result of that last delete; listFiles
     * returning null is skipped.
     */
    private boolean deleteTempFiles(File file) {
        if (file.isDirectory()) {
            File[] files = file.listFiles();
            if (files != null) {
                for (File nested : files) {
                    if (nested.isDirectory()) {
                        deleteTempFiles(nested);
                    } else {
                        nested.delete();
                    }
                }
            }
        }
        return file.delete();
    }
    
    /**
     * Handles Back in three tiers: close an open drawer, else pop the fragment back stack, else
     * confirm exit or fall back to the default behaviour.
     */
    @Override
    public void onBackPressed() {
        // If drawer is currently opened, just close the drawer
        if (mDrawerLayout.isDrawerOpen(GravityCompat.START)){
            closeDrawer();
        }else {
            // Pop the fragment backstack to go back if possible
            if (mFragmentManager.getBackStackEntryCount() > 0){
                // popBackStackImmediate applies the pop at once, so the count checked next is
                // already updated; reaching zero means a first-level screen is showing again, so
                // the menu icon is restored.
                mFragmentManager.popBackStackImmediate();
                if (mFragmentManager.getBackStackEntryCount() == 0){
                    showDrawerNavigation();
                }
            }else {
                // With an empty back stack, arrow mode shows the exit confirmation while menu mode
                // uses the default Back. If showing the dialog throws, the default Back runs
                // instead.
                if (!mIsDrawerShown) {
                    try {
                        if (mExitAppDialog != null && !mExitAppDialog.isAdded()) {
                            mExitAppDialog.show(getSupportFragmentManager(),
                                    mExitAppDialog.getTag());
                        }
                    } catch (Exception e) {
                        super.onBackPressed();
                    }
                } else {
                    super.onBackPressed();
                }
            }
        }
    }

    /**
     * The home button follows the same rule as the toolbar listener in setupDrawer: it goes back
     * in arrow mode and opens the drawer in menu mode. Other ids return false so other handlers
     * may still process them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed;
        int id = item.getItemId();
        switch (id){
            case android.R.id.home:
                if (!mIsDrawerShown){
                    onBackPressed();
                }else {
                    mDrawerLayout.openDrawer(GravityCompat.START);
                }
                consumed = true;
                break;
            default:
                Log.w(TAG, "No implementation yet for menu item: " + id);
                consumed = false;
        }
        return consumed;
    }

    /**
     * Also called directly by styleDashboard and onFeedbackFormSubmitted with the first menu item.
     * Items are matched by title text, so menu titles must equal the case labels exactly;
     * unmatched titles are only logged. Every match replaces the content without adding to the
     * back stack. It always returns true, so the tapped item is shown as selected.
     */
    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        closeDrawer();
        showDrawerNavigation();
    
        Log.e("DW", "Drawer closing");
        Log.d(TAG, "Drawer item with name " + item.getTitle() + " is clicked");
    
        String fragmentTitle = item.getTitle().toString();
        switch (fragmentTitle) {
            case "Speakers":
                Log.e("DW", "Drawer speaker selected");
                Log.d("DW", "Drawer speakers is selected");
                SpeakerListFragment speakerListFragment = SpeakerListFragment.newInstance();
                changeFragment(speakerListFragment, speakerListFragment.getTag(), false);
                break;
            // This case falls through, so both titles open the exhibitors screen.
            case "Infinity Awards Winners":
            case "Exhibitors":
                Log.d(TAG, "Drawer exhibitors is selected");
                ExhibitorsFragment exhibitorsFragment = ExhibitorsFragment.newInstance();
                changeFragment(exhibitorsFragment, exhibitorsFragment.getTag(), false);
                break;
            case "Sponsors":
                Log.d(TAG, "Drawer sponsors is selected");
                SponsorsListFragment sponsorsListFragment = SponsorsListFragment.newInstance();
                changeFragment(sponsorsListFragment, sponsorsListFragment.getTag(), false);
                break;
            case "Social Feed":
                Log.d(TAG, "Drawer social feed is selected");
                SocialFeedFragment socialFeedFragment = SocialFeedFragment.newInstance();
                changeFragment(socialFeedFragment, socialFeedFragment.getTag(), false);
                break;
            case "Networking":
                Log.d(TAG, "Drawer networking is selected");
                // Reads mUser, which the load chain sets. A user with networking data gets the
                // full networking screen; otherwise the info-share screen opens under its fixed
                // TAG, which onActivityResult uses to find it.
                if (mUser.getEventNetworking() != null) {
                    NetworkingFragment networkingFragment = NetworkingFragment.newInstance();
                    changeFragment(networkingFragment, networkingFragment.getTag(), false);
                } else {
                    NetworkingInfoShareFragment networkingInfoShareFragment = NetworkingInfoShareFragment.newInstance();
                    changeFragment(networkingInfoShareFragment, NetworkingInfoShareFragment.TAG, false);
                }
                break;
            case "Documents":
                Log.d(TAG, "Drawer downloadables is selected");
                DocumentsFragment documentsFragment = DocumentsFragment.newInstance();
                changeFragment(documentsFragment, documentsFragment.getTag(), false);
                break;
            case "Trade X":
                Log.d(TAG, "Drawer trade x is selected");
                TradeXFragment tradeXFragment = TradeXFragment.newInstance();
                changeFragment(tradeXFragment, tradeXFragment.getTag(), false);
                break;
            case "Game Mechanics":
                Log.d(TAG, "Drawer game mechanics is selected");
                GameMechanicsFragment gameMechanicsFragment = GameMechanicsFragment.newInstance();
                changeFragment(gameMechanicsFragment, gameMechanicsFragment.getTag(), false);
                break;
            case "Party":
                Log.d(TAG, "Drawer game mechanics is selected");
                PartyFeatureFragment partyFeatureFragment = PartyFeatureFragment.newInstance();
                changeFragment(partyFeatureFragment, partyFeatureFragment.getTag(), false);
                break;
            case "FAQs":
                Log.d(TAG, "Drawer FAQ is selected");
                FaqFragment faqFragment = FaqFragment.newInstance();
                changeFragment(faqFragment, faqFragment.getTag(), false);
                break;
            case "Info":
                InfoFragment infoFragment = InfoFragment.newInstance();
                changeFragment(infoFragment, infoFragment.getTag(), false);
                break;
            case "Schedule":
                Log.d(TAG, "Tab schedules is selected");
                ScheduleFragment scheduleFragment = ScheduleFragment.newInstance();
                changeFragment(scheduleFragment, scheduleFragment.getTag(), false);
                break;
            case "My Agenda":
                Log.d(TAG, "Tab my agenda is selected");
                MyAgendaFragment myAgendaFragment = MyAgendaFragment.newInstance();
                changeFragment(myAgendaFragment, myAgendaFragment.getTag(), false);
                break;
            case "News Feed":
                Log.d(TAG, "Tab news feed is selected");
                PaginatedNewsFeedFragment newsFeedFragment = PaginatedNewsFeedFragment.newInstance();
                changeFragment(newsFeedFragment, newsFeedFragment.getTag(), false);
                break;
            case "Feedback Form":
                Log.d(TAG, "Drawer item feedback form is selected");
                if (mEvent != null) {
                    // Opens only once the current time reaches the last entry of the event's
                    // timestamp list. For entries t1, t2 and t3 in milliseconds, the form opens
                    // when now >= t3 and a toast shows before that. An empty list or a null event
                    // opens nothing.
                    if (mEvent.getTimestampList().size() > 0) {
                        if (new Date().getTime() >= mEvent.getTimestampList().get(mEvent.getTimestampList().size() - 1)) {
                            Log.d(TAG, "Opening feedback fragment");
                            FeedbackFragment feedbackFragment = FeedbackFragment.newInstance();
                            changeFragment(feedbackFragment, feedbackFragment.getTag(), false);
                        } else {
                            try {
                                UiUtil.showToastMessage(mContext, "Feedback form will be available on the last day");
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                } else {
                    Log.d(TAG, "Event is null");
                }
                break;
            default:
                Log.w(TAG, "No implementation yet for item " + fragmentTitle);
                break;
        }
        return true;
    }

    /**
     * Clears drawer checks first so no drawer item stays highlighted while a tab's screen shows.
     * Fragments are added without a tag and without the back stack, and an unknown tab id does
     * nothing.
     */
    @Override
    public void onTabSelected(@IdRes int tabId) {
        unselectDrawerItems();
        switch (tabId){
            case R.id.tab_info:
                Log.d(TAG, "Tab info is selected");
                InfoFragment infoFragment = InfoFragment.newInstance();
                changeFragment(infoFragment, null, false);
                break;
            case R.id.tab_my_agenda:
                Log.d(TAG, "Tab my agenda is selected");
                MyAgendaFragment myAgendaFragment = MyAgendaFragment.newInstance();
                changeFragment(myAgendaFragment, null, false);
                break;
            case R.id.tab_news_feed:
                Log.d(TAG, "Tab news feed is selected");
                PaginatedNewsFeedFragment newsFeedFragment = PaginatedNewsFeedFragment.newInstance();
                changeFragment(newsFeedFragment, null, false);
                break;
            case R.id.tab_schedule:
                Log.d(TAG, "Tab schedules is selected");
                ScheduleFragment scheduleFragment = ScheduleFragment.newInstance();
                changeFragment(scheduleFragment, null, false);
                break;
        }
    }

    private void unselectDrawerItems(){
        int itemCount = mNavigationView.getMenu().size();
        for(int i = 0; i < itemCount; i++){
            mNavigationView.getMenu().getItem(i).setChecked(false);
        }
    }

    /**
     * Reconnect restarts the chain at the event step through getEventQuery, not at the features
     * read, and observes the event data again.
     */
    private void showRetryConnectionDialog() {
        AlertDialog alertDialog = new AlertDialog.Builder(mContext)
                .setTitle("Network Error")
                .setMessage("Unable to connect to the internet. Please try again later.")
                .setPositiveButton("Reconnect", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        getEventQuery();
                    }
                })
                .create();
        alertDialog.show();
    }

    /**
     * Two modes. Without back stack it empties the stack, restores the menu icon and replaces the
     * content. With back stack it shows the back arrow, animates the swap and records it so
     * onBackPressed can pop it.
     */
    public void changeFragment(Fragment fragment, @Nullable String fragmentTag, boolean addToBackstack){
        if (!addToBackstack) {
            // Pop the back stack entries before replacing the fragment
            for (int i = 0; i < mFragmentManager.getBackStackEntryCount(); i++) {
                mFragmentManager.popBackStack();
            }
            // runOnUiThread runs the icon change at once when already on the UI thread, and
            // otherwise posts it there.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showDrawerNavigation();
                }
            });
            try {
                // commit throws IllegalStateException once the activity state has been saved; it
                // is caught and printed, so that swap is dropped rather than crashing.
                mFragmentManager.beginTransaction().replace(R.id.fragment_container, fragment, fragmentTag).commit();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showHomeNavigation();
                }
            });
            try {
                // The animations are enter slide_left, exit fade_out_instant, pop-enter
                // fade_out_instant and pop-exit slide_right, so a pushed screen slides in and
                // slides back out on Back.
                mFragmentManager.beginTransaction()
                        .setCustomAnimations(R.anim.slide_left, R.anim.fade_out_instant, R.anim.fade_out_instant, R.anim.slide_right)
                        .replace(R.id.fragment_container, fragment, fragmentTag)
                        .addToBackStack(null)
                        .commit();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
    }
    
    /**
     * Anchors the snackbar to the view from getSnackBarParentView, not to the coordinatorLayout
     * field bound in onCreate.
     */
    public void showSnackbar(String message) {
        Snackbar.make(getSnackBarParentView(), message, Snackbar.LENGTH_LONG).show();
    }

    /**
     * PermissionUtil asks through this Activity, so the fragments waiting for an answer get it here.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Permission requests from PermissionUtil come back to the activity, so the result is
        // passed on to every fragment the support manager holds.
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            fragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Switches the toolbar to arrow mode with a 500 ms decelerating animation.
     */
    private void showHomeNavigation(){
        // Animate toolbar back button
        ValueAnimator anim = ValueAnimator.ofFloat(0f, 1f);
        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                float slideOffset = (Float) valueAnimator.getAnimatedValue();
                // Feeding offsets from 0 to 1 into onDrawerSlide morphs the toggle as if the
                // drawer were opening. Each frame also sets the back arrow, tinted with the event
                // primary colour, as the indicator.
                mDrawerToggle.onDrawerSlide(mDrawerLayout, slideOffset);
                Drawable arrowDrawable =
                        ResourcesCompat.getDrawable(getResources(), R.drawable.btn_back_purple_24px,
                                getTheme());
                Drawable wrappedArrowDrawable = DrawableCompat.wrap(arrowDrawable);
                DrawableCompat.setTint(wrappedArrowDrawable, mThemeUtil.getPrefsEventPrimaryColor());
                mDrawerToggle.setHomeAsUpIndicator(wrappedArrowDrawable);
            }
        });
        anim.setInterpolator(new DecelerateInterpolator());
        anim.setDuration(500);
        anim.start();

        // The flag flips as soon as the animation starts, so a tap during the 500 ms already acts
        // as Back.
        mIsDrawerShown = false;
    }

    /**
     * Switches the toolbar back to menu mode. It sets the flag first, then shows a menu icon
     * tinted with the event primary colour. Disabling the toggle's indicator makes it show this
     * home-as-up drawable and send taps to the listener set in setupDrawer.
     */
    private void showDrawerNavigation(){
        mIsDrawerShown = true;
        // Unset back navigation
        Drawable drawerMenuDrawable = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_menu_black_24dp, getTheme());
        Drawable wrappedMenuDrawable = DrawableCompat.wrap(drawerMenuDrawable);
        DrawableCompat.setTint(wrappedMenuDrawable, mThemeUtil.getPrefsEventPrimaryColor());
        mDrawerToggle.setDrawerIndicatorEnabled(false);
        mDrawerToggle.setHomeAsUpIndicator(wrappedMenuDrawable);
    }

    /**
     * Does nothing when the start drawer is already closed.
     */
    private void closeDrawer(){
        if (mDrawerLayout.isDrawerOpen(GravityCompat.START)){
            mDrawerLayout.closeDrawer(GravityCompat.START);
        }
    }

    /**
     * Only one of the two title views holds text at a time; the other is cleared so a centred and
     * a normal title never show together.
     */
    public void setToolbarTitle(String title, boolean centerTitle){
        if (centerTitle){
            mToolbarCenterTitleTextView.setText(title);
            mToolbarNormalTitleTextView.setText("");
        }else {
            mToolbarNormalTitleTextView.setText(title);
            mToolbarCenterTitleTextView.setText("");
        }
    }

    /**
     * Only NetworkingInfoShareFragment receives activity results, and it is found by the TAG the
     * Networking drawer case adds it under.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Fragment networkingInfoShareFragment =
                getSupportFragmentManager().findFragmentByTag(NetworkingInfoShareFragment.TAG);
        if (networkingInfoShareFragment != null) {
            networkingInfoShareFragment.onActivityResult(requestCode, resultCode, data);
        }
    }
    
    /**
     * This starts the load chain. Each step begins the next one from inside its observer: event,
     * then tracks, keywords, user, networking, profile picture and chosen keywords. The progress
     * dialog shown here is dismissed only after the last step, when the event belongs to another
     * company, or when the event or user comes back null. Reordering the steps breaks the later
     * ones, because they read mEvent and mUser as
     * set by the earlier ones.
     */
    private void getEventQuery() {
        mRetrievingEventDetailsProgressDialog.show();
        eventsViewModel.getMainEvent().observe(DashboardActivity.this, new Observer<Event>() {
            @Override
            public void onChanged(@Nullable Event event) {
                if (event != null) {
                    // The event's company id must equal this fixed key. On a mismatch the chain
                    // stops: the progress dialog is dismissed and the force-logout dialog is
                    // shown.
                    if ("qcpEmxseU0fhJmNFElUKKdg0IB92".equals(event.getCompanyId())){
                        Log.d(TAG, "Event received onChange: " + event.toString());
                        // mEvent is set and published before the later steps run, because they add
                        // tracks and keywords to this same object.
                        mEvent = event;
                        ConferenceApplication.getInstance().setEvent(mEvent);
                        // Colours are stored before styleDashboard, so its tints use this event's
                        // colours. The observer fires again on each emission, and each matching
                        // emission restyles the dashboard and reruns the rest of the chain.
                        initializeEventColors(mEvent.getEventAppPrimaryColor(), mEvent.getEventAppAccentColor());
                        styleDashboard();
                        getEventTracksList();
                    } else {
                        mRetrievingEventDetailsProgressDialog.dismiss();
                        if (mForceLogOutDialog != null && !mForceLogOutDialog.isAdded()) {
                            mForceLogOutDialog.show(getSupportFragmentManager(), mForceLogOutDialog.getTag());
                        }
                    }
                } else {
                    mRetrievingEventDetailsProgressDialog.dismiss();
                    showRetryConnectionDialog();
                }
            }
        });
    }
    
    /**
     * Both colours are required; if either is null nothing is stored and the previously stored
     * colours stay in use.
     */
    private void initializeEventColors(String primaryColor, String accentColor) {
        if (primaryColor == null || accentColor == null) {
            Log.w(TAG, "No event colors initialized for this event. Using default colors.");
        } else {
            Log.d(TAG, "Setting event colors: " + primaryColor + ":" + accentColor);
            ThemeUtil.setPrefsEventPrimaryColor(mContext, primaryColor);
            ThemeUtil.setPrefsEventAccentColor(mContext, accentColor);
        }
    }
    
    private void styleDashboard() {
        // Uses featuresObjectList, which startEventFeaturesQuery filled before getEventQuery was
        // called.
        ThemeUtil.updateDrawerUI(mThemeUtil, mContext, mNavigationView, featuresObjectList);
        Drawable exitDrawerDrawable = mExitDrawerButton.getDrawable();
        ThemeUtil.tintDrawableColor(exitDrawerDrawable, mThemeUtil.getPrefsEventPrimaryColor());
        mExitDrawerButton.setImageDrawable(exitDrawerDrawable);
        // Calls the drawer handler directly to open the first menu item, then marks it checked,
        // because a programmatic call does not check the item.
        onNavigationItemSelected(mNavigationView.getMenu().getItem(0));
        mNavigationView.getMenu().getItem(0).setChecked(true);
        mToolbar.getNavigationIcon()
                .setColorFilter(mThemeUtil.getPrefsEventPrimaryColor(), PorterDuff.Mode.SRC_ATOP);
    
        if (ConstantsHelper.getPrefsHasNotifs(mContext)) {
            // Create and launch main notification fragment
            Log.d(TAG, "Opening notif fragment from startup");
            // The flag is cleared before opening, so the notification screen opens once per stored
            // flag. It goes on the back stack, so Back returns to the first item.
            ConstantsHelper.setPrefsHasNotifs(mContext, false);
            MainNotificationFragment mainNotificationFragment = MainNotificationFragment.newInstance();
            changeFragment(mainNotificationFragment, mainNotificationFragment.getTag(), true);
        } else {
            Log.d(TAG, "Notif is false");
        }
    }
    
    /**
     * Copies the tracks onto mEvent and moves on to keywords; a null list skips the copy but the
     * chain still continues.
     */
    private void getEventTracksList() {
        eventTracksViewModel.getTrackList().observe(lifecycleOwner, new Observer<List<Track>>() {
            @Override
            public void onChanged(@Nullable List<Track> tracks) {
                if (tracks != null) {
                    mEvent.setEventTracks(new ArrayList<>(tracks));
                    getEventKeywordsList();
                } else {
                    getEventKeywordsList();
                }
            }
        });
    }
    
    private void getEventKeywordsList() {
        keywordViewModel.getEventKeywordList().observe(lifecycleOwner, new Observer<List<Keyword>>() {
            @Override
            public void onChanged(@Nullable List<Keyword> keywords) {
                if (keywords != null) {
                    // Both branches republish mEvent to the application, so it carries whatever
                    // tracks and keywords have loaded before the user step starts.
                    mEvent.setEventKeywords(new ArrayList<>(keywords));
                    ConferenceApplication.getInstance().setEvent(mEvent);
                    getUserLoggedInDetails();
                } else {
                    ConferenceApplication.getInstance().setEvent(mEvent);
                    getUserLoggedInDetails();
                }
            }
        });
    }
    
    /**
     * Loads the signed-in user by uid. A null user stops the chain: the progress dialog is
     * dismissed and the retry dialog is shown.
     */
    private void getUserLoggedInDetails() {
        userViewmodel.getUserData(ConferenceApplication.getInstance().getFirebaseUser().getUid())
                .observe(lifecycleOwner, new Observer<User>() {
            @Override
            public void onChanged(@Nullable User user) {
                if (user != null) {
                    mUser = user;
                    getUserNetworking();
                } else {
                    mRetrievingEventDetailsProgressDialog.dismiss();
                    showRetryConnectionDialog();
                }
            }
        });
    }
    
    private void getUserNetworking() {
        userViewmodel.checkUserNetworking(mUser.getUserKey(), ConstantsHelper.getPrefsEventId(mContext))
                .observe(lifecycleOwner, new Observer<User>() {
            @Override
            public void onChanged(@Nullable User networkingUser) {
                // mUser is replaced by the networking result. removeObservers is then called on
                // the user view model for this activity after this first result, before moving to
                // the profile picture.
                mUser = networkingUser;
                userViewmodel.removeObservers(lifecycleOwner);
                getUserProfilePicture();
            }
        });
    }
    
    /**
     * Looks up the user's profile image by user key. A null uri leaves the current image as it is,
     * and the chain continues either way.
     */
    private void getUserProfilePicture() {
        firebaseStorageImageViewModel.getUserProfileUri(mUser.getUserKey())
                .observe(lifecycleOwner, new Observer<Uri>() {
            @Override
            public void onChanged(@Nullable Uri uri) {
                if (uri != null) {
                    mUser.setImageUrl(uri);
                }
                getEventUserSelectedKeywordsList();
            }
        });
        
    }
    
    private void getEventUserSelectedKeywordsList() {
        // The third argument is the current value of the event keyword LiveData, so it is whatever
        // the keyword step last received, which may be null.
        keywordViewModel.getUserKeywordList(ConstantsHelper.getPrefsEventId(mContext),
                mUser.getUserKey(), keywordViewModel.getEventKeywordList().getValue())
                .observe(lifecycleOwner, new Observer<List<Keyword>>() {
            @Override
            public void onChanged(@Nullable List<Keyword> chosenKeywords) {
                // Last step of the chain. Both branches publish mUser, dismiss the progress dialog
                // and start listening for points when the leaderboard preference is on. They
                // differ only in whether chosen keywords are copied onto the user first.
                if (chosenKeywords != null) {
                    mUser.setChosenKeywords(new ArrayList<>(chosenKeywords));
                    ConferenceApplication.getInstance().setCurrentUser(mUser);
                    mRetrievingEventDetailsProgressDialog.dismiss();
                    if (ConstantsHelper.getPrefsLeaderboardEnabled(mContext)) {
                        startListeningForPoints();
                    }
                } else {
                    mRetrievingEventDetailsProgressDialog.dismiss();
                    ConferenceApplication.getInstance().setCurrentUser(mUser);
                    if (ConstantsHelper.getPrefsLeaderboardEnabled(mContext)) {
                        startListeningForPoints();
                    }
                }
            }
        });
    }

    private void handleDatabaseError(DatabaseError databaseError){
        if (mRetrievingEventDetailsProgressDialog != null && mRetrievingEventDetailsProgressDialog.isShowing()){
            ((Activity) mContext).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        mRetrievingEventDetailsProgressDialog.dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }

        Log.e(TAG, "Error in retrieving User in db", databaseError.toException());
        showRetryConnectionDialog();
    }

    /**
     * Returns the stored event id for the base activity.
     */
    @Override
    protected String getEventId() {
        return ConstantsHelper.getPrefsEventId(DashboardActivity.this);
    }

    /**
     * Falls back to an empty string when the application instance or Firebase user is missing, so
     * the result is never null.
     */
    @Override
    protected String getUserId_2() {
        String userId = "";
        if (ConferenceApplication.getInstance() != null && ConferenceApplication.getInstance().getFirebaseUser() != null) {
            userId = ConferenceApplication.getInstance().getFirebaseUser().getUid();
        }
        return userId;
    }

    /**
     * The snackbar parent is a separate view, coordinator_layout_snackbar, not the activity
     * coordinator bound in onCreate.
     */
    @Override
    protected View getSnackBarParentView() {
        return findViewById(R.id.coordinator_layout_snackbar);
    }
    
    /**
     * Bound once in onCreate; startSequence, resetPartyFeature and moveSequence all use these
     * three views.
     */
    private void setPartyFeatureVariables() {
        layoutPartyFeature = findViewById(R.id.layout_party_feature);
        textIlluminate = findViewById(R.id.text_illuminate);
        imageViewLightBulb = findViewById(R.id.image_light_bulb);
    }
    
    /**
     * Shows the black overlay and runs steps starting at index type. For type 0: after 100 ms
     * black for 2000 ms, then cyan with text and bulb for 5000 ms, then hidden, about 7.1 s in
     * all. Type 1 skips the black step, and type 2 hides the overlay after 100 ms. Any other value
     * matches no step, so the overlay stays black and no later step is posted.
     */
    public void startSequence(int type) {
            layoutPartyFeature.setBackgroundColor(ContextCompat.getColor(DashboardActivity.this, R.color.color_black));
            layoutPartyFeature.setVisibility(View.VISIBLE);
            isWhite = true;
            whiteCtr = type;
            // new Handler() binds to the calling thread's looper, so the first call has to come
            // from a looper thread, normally the UI thread.
            if (mHandler == null) {
                mHandler = new Handler();
                mHandler.postDelayed(blinkRunnable, SPLASH_TIME_OUT);
            } else if (blinkRunnable != null) {
                // We already have a handler, so remove any callbacks for the runnable to avoid duplicate instances.
                mHandler.removeCallbacks(blinkRunnable);
                mHandler.postDelayed(blinkRunnable, SPLASH_TIME_OUT);
            }
    }
    
    /**
     * Resets the counter, hides the overlay on the UI thread and cancels any pending step.
     * Creating a Handler when none exists lets later calls go through the removeCallbacks path.
     */
    public void resetPartyFeature() {
        whiteCtr = 0;
        isWhite = true;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                textIlluminate.setVisibility(View.GONE);
                imageViewLightBulb.setVisibility(View.GONE);
                layoutPartyFeature.setVisibility(View.GONE);
            }
        });
        if (mHandler == null) {
            mHandler = new Handler();
        } else if (blinkRunnable != null) {
            // We already have a handler, so remove any callbacks for the runnable to avoid duplicate instances.
            mHandler.removeCallbacks(blinkRunnable);
        }
    }
    
    /**
     * Runs one party step and, except for STEP_C, posts the next step. STEP_A shows black and
     * waits 2000 ms, STEP_B shows cyan with text and bulb and waits 5000 ms, and STEP_C hides
     * everything and resets the counter to 0 without posting again.
     */
    private void moveSequence() {
        textIlluminate.setVisibility(View.GONE);
        switch (whiteCtr) {
            case STEP_A:
                layoutPartyFeature.setBackgroundColor(ContextCompat.getColor(mContext, R.color.color_black));
                textIlluminate.setVisibility(View.GONE);
                imageViewLightBulb.setVisibility(View.GONE);
                mHandler.postDelayed(blinkRunnable, 2000);
                whiteCtr++;
                break;
            case STEP_B:
                layoutPartyFeature.setBackgroundColor(ContextCompat.getColor(mContext, R.color.color_cyan));
                textIlluminate.setVisibility(View.VISIBLE);
                imageViewLightBulb.setVisibility(View.VISIBLE);
                mHandler.postDelayed(blinkRunnable, 5000);
                whiteCtr++;
                break;
            case STEP_C:
                textIlluminate.setVisibility(View.GONE);
                imageViewLightBulb.setVisibility(View.GONE);
                layoutPartyFeature.setVisibility(View.GONE);
                whiteCtr = 0;
                break;
        }
    }

    /**
     * For either dialog, the negative button does nothing here.
     */
    @Override
    public void onNegativePressed() {
        // Do nothing
    }

    /**
     * The exit dialog finishes the activity. The force-logout dialog either logs out (single-event
     * mode) or drops the stored event id and opens the events list.
     */
    @Override
    public void onPositivePressed() {
        if (mExitAppDialog.isAdded()) {
            finish();
        } else {
            if (mForceLogOutDialog.isAdded()) {
                    if (ConstantsHelper.getPrefsSingleEventOnly(mContext)) {
                        // With a uid, deletePushNotifTokenFromFirebase removes this device's token
                        // and then logs out itself; without one, the logout and sign-in screen
                        // happen directly here.
                        if (ConferenceApplication.getInstance().getFirebaseUser().getUid() != null) {
                            String userId;
                            userId = ConferenceApplication.getInstance().getFirebaseUser().getUid();
                            deletePushNotifTokenFromFirebase(userId);
                        } else {
                            ConferenceApplication.getInstance().logout(mContext);
                            Intent signInActivityIntent = SignInActivity.newIntent(mContext);
                            startActivity(signInActivityIntent);
                        }
                    } else {
                        // Multi-event mode forgets the chosen event so the events list can offer
                        // another one.
                        ConstantsHelper.removeEventId();
                        Intent eventsListActivity = EventsListActivity.newIntent(mContext);
                        startActivity(eventsListActivity);
                    }
            }
        }
    }

    /**
     * After a submitted feedback form, returns to the first drawer item, checks it and re-tints
     * the toolbar icon, the same as at startup.
     */
    @Override
    public void onFeedbackFormSubmitted() {
        onNavigationItemSelected(mNavigationView.getMenu().getItem(0));
        mNavigationView.getMenu().getItem(0).setChecked(true);
        mToolbar.getNavigationIcon()
                .setColorFilter(mThemeUtil.getPrefsEventPrimaryColor(), PorterDuff.Mode.SRC_ATOP);
    }

    /**
     * This removes this device's node under user-company-registration-tokens/userId/company id by
     * writing null, then logs out. The device key is the serial number, or ANDROID_ID when the
     * serial is null, the text "null" or unknown. On O and later, Build.getSerial needs
     * READ_PHONE_STATE. Without that permission no node is removed, but logout still happens.
     */
    public void deletePushNotifTokenFromFirebase(String userId) {
        // On O and later the serial is read through Build.getSerial, which is gated by the
        // READ_PHONE_STATE check below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            PermissionUtil phoneStatePermissionUtil =
                    new PermissionUtil(this, Manifest.permission.READ_PHONE_STATE);

                String deviceSerialNumber;
                if (phoneStatePermissionUtil.isPermissionGranted()) {
                    deviceSerialNumber = Build.getSerial();

                    // A real serial is used as the node key; a null serial, the text "null" or
                    // Build.UNKNOWN falls back to ANDROID_ID. setValue(null) deletes that node in
                    // Firebase.
                    if (deviceSerialNumber != null && !deviceSerialNumber.equals("null") && !Build.UNKNOWN.equals(deviceSerialNumber)) {
                        FirebaseDatabase.getInstance().getReference().child("user-company-registration-tokens").child(userId).child("qcpEmxseU0fhJmNFElUKKdg0IB92").child(deviceSerialNumber).setValue(null);
                    } else {
                        deviceSerialNumber = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
                        FirebaseDatabase.getInstance().getReference().child("user-company-registration-tokens").child(userId).child("qcpEmxseU0fhJmNFElUKKdg0IB92").child(deviceSerialNumber).setValue(null);
                    }
                }

                // Logout and the sign-in screen happen whether or not the permission was granted.
                ConferenceApplication.getInstance().logout(mContext);
                Intent signInActivityIntent = SignInActivity.newIntent(mContext);
                startActivity(signInActivityIntent);

        } else {
            String deviceSerialNumber;
            // Before O the serial comes from the Build.SERIAL field, with no permission check, and
            // falls back to ANDROID_ID the same way as the branch above.
            deviceSerialNumber = Build.SERIAL;

            if (deviceSerialNumber != null && !deviceSerialNumber.equals("null") && !Build.UNKNOWN.equals(deviceSerialNumber)) {
                FirebaseDatabase.getInstance().getReference().child("user-company-registration-tokens").child(userId).child("qcpEmxseU0fhJmNFElUKKdg0IB92").child(deviceSerialNumber).setValue(null);
            } else {
                deviceSerialNumber = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
                FirebaseDatabase.getInstance().getReference().child("user-company-registration-tokens").child(userId).child("qcpEmxseU0fhJmNFElUKKdg0IB92").child(deviceSerialNumber).setValue(null);
            }

            ConferenceApplication.getInstance().logout(mContext);
            Intent signInActivityIntent = SignInActivity.newIntent(mContext);
            startActivity(signInActivityIntent);
        }
    }
}
