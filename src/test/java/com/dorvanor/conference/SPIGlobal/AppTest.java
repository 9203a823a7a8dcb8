package com.dorvanor.conference.SPIGlobal;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.hardware.Camera;
import android.support.design.internal.NavigationMenuItemView;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dorvanor.conference.SPIGlobal.activities.DashboardActivity;
import com.dorvanor.conference.SPIGlobal.activities.SplashActivity;
import com.dorvanor.conference.SPIGlobal.activities.welcome.EventsListActivity;
import com.dorvanor.conference.SPIGlobal.activities.welcome.SignInActivity;
import com.dorvanor.conference.SPIGlobal.helpers.ConstantsHelper;
import com.facebook.FacebookSdk;
import com.google.firebase.StandIn;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.instagram.standin.InstagramStandInServer;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/**
 * Drives the app from its start the way a user does, on the stand-ins and their seed. Each test
 * begins with the seed as it ships and nobody signed in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlayServicesPresent.class)
public abstract class AppTest {

    /** Seed accounts: Alice takes part in one event, Bob in both. */
    protected static final String ALICE = "alice@example.com", ALICE_CODE = "ALICE1";
    protected static final String BOB = "bob@example.com", BOB_CODE = "BOB222";

    @BeforeClass
    public static void startInstagramStandIn() throws Exception {
        InstagramStandInServer.start();
    }

    @Before
    public void resetStandIns() {
        StandIn.reset();
        ConferenceApplication.getInstance().setFirebaseUser(null);
        // On a phone the manifest's FacebookInitProvider does this at start.
        FacebookSdk.sdkInitialize(RuntimeEnvironment.getApplication());
    }

    /** Runs what is due on the main looper, giving background work (HTTP, detectors) time to post. */
    protected static void idle() {
        for (int i = 0; i < 5; i++) {
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        ShadowLooper.idleMainLooper();
    }

    protected static void wait(int seconds) {
        ShadowLooper.idleMainLooper(seconds, TimeUnit.SECONDS);
        idle();
    }

    protected static <T extends Activity> T launch(Class<T> activityClass, Intent intent) {
        T activity = Robolectric.buildActivity(activityClass, intent).setup().get();
        idle();
        return activity;
    }

    /** The screen that {@code from} opened, started as the system would. */
    @SuppressWarnings("unchecked")
    protected static <T extends Activity> T next(Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        // The system's permission dialogs (no component) are not the app's screens.
        while (intent != null && intent.getComponent() == null) {
            intent = shadowOf(from).getNextStartedActivity();
        }
        if (intent == null) {
            throw new AssertionError(from.getClass().getSimpleName() + " opened no screen");
        }
        try {
            return launch((Class<T>) Class.forName(intent.getComponent().getClassName()), intent);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    protected static SignInActivity openSignIn() {
        SplashActivity splash = launch(SplashActivity.class, null);
        wait(3);
        return next(splash);
    }

    /** Types the e-mail and access code on the sign-in screen and taps Sign in. */
    protected static void signIn(SignInActivity signIn, String email, String code) {
        type(signIn, R.id.edit_text_email, email);
        type(signIn, R.id.edit_text_access_code, code);
        click(signIn, R.id.button_sign_in);
    }

    /** From the start: signs in and returns the screen that sign-in opens. */
    protected static <T extends Activity> T signInFromStart(String email, String code) {
        SignInActivity signIn = openSignIn();
        signIn(signIn, email, code);
        return next(signIn);
    }

    protected static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    protected static void click(Activity activity, int id) {
        click(activity.findViewById(id));
    }

    protected static void click(View view) {
        if (!view.performClick()) {
            throw new AssertionError("Nothing handles a tap on " + view);
        }
        idle();
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    protected static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    protected static String text(Fragment fragment, int id) {
        return text(fragment.getView(), id);
    }

    /**
     * From the start: signs in with the welcome pages done earlier and returns the Dashboard once the
     * event has loaded; a user of several events taps the summit on the events list.
     */
    protected static DashboardActivity dashboardAs(String email, String code) {
        return dashboardControllerAs(email, code).get();
    }

    /** As {@link #dashboardAs}, keeping the Dashboard's controller to move it to the background and back. */
    protected static ActivityController<DashboardActivity> dashboardControllerAs(String email, String code) {
        ConstantsHelper.setPrefsSkipWelcomePage(RuntimeEnvironment.getApplication(), true);
        SignInActivity signIn = openSignIn();
        signIn(signIn, email, code);
        Activity opener = signIn;
        if (EventsListActivity.class.getName().equals(shadowOf(signIn).peekNextStartedActivity().getComponent().getClassName())) {
            opener = tapSummit(AppTest.<EventsListActivity>next(signIn));
        }
        ActivityController<DashboardActivity> dashboard = Robolectric.buildActivity(DashboardActivity.class,
                shadowOf(opener).getNextStartedActivity()).setup();
        idle();
        return dashboard;
    }

    /** Taps the summit on the events list, which opens the Dashboard. */
    protected static EventsListActivity tapSummit(EventsListActivity eventsList) {
        RecyclerView events = eventsList.findViewById(R.id.recycler_view_events);
        for (int i = 0; i < events.getAdapter().getItemCount(); i++) {
            if ("SPI Global Summit 2027".equals(text(row(events, i), R.id.textview_event_title))) {
                click(row(events, i).findViewById(R.id.layout_post_main));
                return eventsList;
            }
        }
        throw new AssertionError("No summit on the events list");
    }

    /** Opens the Dashboard's drawer and taps the entry with this title. */
    protected static void openDrawerEntry(DashboardActivity dashboard, String title) {
        ((DrawerLayout) dashboard.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START);
        idle();
        RecyclerView rows = laidOut((RecyclerView) ((NavigationView) dashboard.findViewById(R.id.navigation_view)).getChildAt(0));
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            if (row instanceof NavigationMenuItemView && title.contentEquals(((NavigationMenuItemView) row).getItemData().getTitle())) {
                click(row);
                return;
            }
        }
        throw new AssertionError("No drawer entry " + title);
    }

    /** The screen shown in the Dashboard's content area. */
    @SuppressWarnings("unchecked")
    protected static <T extends Fragment> T shown(DashboardActivity dashboard) {
        idle();
        return (T) dashboard.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /** Lays a list out on a screen tall enough for all its rows to exist. */
    protected static RecyclerView laidOut(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 5000);
        return list;
    }

    /** The row at position of a laid-out list. */
    protected static View row(RecyclerView list, int position) {
        RecyclerView.ViewHolder holder = laidOut(list).findViewHolderForAdapterPosition(position);
        if (holder == null) {
            throw new AssertionError("No row " + position + " of " + list.getAdapter().getItemCount());
        }
        return holder.itemView;
    }

    /** The database, as the stand-in holds it. */
    protected static DatabaseReference db(String path) {
        return FirebaseDatabase.getInstance().getReference().child(path);
    }

    /** The value stored at a path, read through the database stand-in. */
    protected static Object stored(String path) {
        final Object[] value = {null};
        final boolean[] read = {false};
        db(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                value[0] = snapshot.getValue();
                read[0] = true;
            }

            @Override
            public void onCancelled(DatabaseError error) {
                throw error.toException();
            }
        });
        idle();
        if (!read[0]) {
            throw new AssertionError("Nothing was read at " + path);
        }
        return value[0];
    }

    /**
     * Moves the summit and its sessions by whole days to open tomorrow or the day after, so that its
     * sessions lie ahead (joinable, feedback not yet open) whatever the date.
     */
    protected static void summitAhead() {
        long day = 86400000L;
        long shift = (Math.floorDiv(System.currentTimeMillis() - (Long) stored("events/summit27/start_timestamp"), day) + 2) * day;
        List<String> times = new ArrayList<>(Arrays.asList("events/summit27/start_timestamp", "events/summit27/end_timestamp"));
        for (Object session : ((Map<?, ?>) stored("event-sessions/summit27")).keySet()) {
            times.add("event-sessions/summit27/" + session + "/start_timestamp");
            times.add("event-sessions/summit27/" + session + "/end_timestamp");
        }
        for (String time : times) {
            db(time).setValue((Long) stored(time) + shift);
        }
    }

    /** The host has an app that opens {@code intent} (a browser, a mail app, a camera app). */
    protected static void appFor(Intent intent) {
        ResolveInfo app = new ResolveInfo();
        app.activityInfo = new ActivityInfo();
        app.activityInfo.packageName = "host.app";
        app.activityInfo.name = "host.app.Main";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(intent, app);
    }

    /** The phone has a back camera and the app may use it. */
    protected static void giveBackCamera() {
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    }

    /** The system creates the preview surface of a scanning screen; returns the camera it opened. */
    protected static Camera openPreview(Activity scan) {
        View preview = scan.findViewById(R.id.preview);
        SurfaceView surface = (SurfaceView) ((ViewGroup) preview).getChildAt(0);
        for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(surface.getHolder());
        }
        return ReflectionHelpers.getField(ReflectionHelpers.getField(preview, "mCameraSource"), "mCamera");
    }

    /** The camera sees a preview frame (NV21) showing the QR code of {@code text} on white. */
    protected static void showQr(Camera camera, String text) throws WriterException {
        Camera.Size size = camera.getParameters().getPreviewSize();
        BitMatrix qr = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size.width, size.height);
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        Arrays.fill(frame, (byte) 128);
        for (int y = 0; y < size.height; y++) {
            for (int x = 0; x < size.width; x++) {
                frame[y * size.width + x] = (byte) (qr.get(x, y) ? 0 : 255);
            }
        }
        shadowOf(camera).invokePreviewCallback(frame);
    }

    /** Hands the result of the screen that closed to the screen that had opened it, as the system does. */
    protected static void answer(Activity opener, Activity closed) {
        if (!closed.isFinishing()) {
            throw new AssertionError(closed.getClass().getSimpleName() + " did not close");
        }
        shadowOf(opener).receiveResult(shadowOf(opener).getNextStartedActivityForResult().intent,
                shadowOf(closed).getResultCode(), shadowOf(closed).getResultIntent());
        idle();
    }

    /** The text of the Dashboard's snackbar on screen, or null. */
    protected static String snackbar(DashboardActivity dashboard) {
        ViewGroup bar = dashboard.findViewById(R.id.coordinator_layout_snackbar);
        for (int i = bar.getChildCount() - 1; i >= 0; i--) {
            TextView text = bar.getChildAt(i).findViewById(R.id.snackbar_text);
            if (text != null && bar.getChildAt(i).isShown()) {
                return text.getText().toString();
            }
        }
        return null;
    }
}
