/*
 * Lists the events the signed-in user belongs to, keeping only events whose company id matches a
 * fixed value, and goes straight to the dashboard when exactly one event matches. On each start it
 * observes the user's list of event ids, then fetches event details one id at a time by chaining
 * getEventsList through its observer callback and collecting matches in userEventsList. No matches
 * shows an empty-state message, and more than one fills the adapter. The menu offers sign-out
 * behind a confirmation dialog, whose positive button removes this device's push-token entry, logs
 * out and opens sign-in.
 */
package com.dorvanor.conference.SPIGlobal.activities.welcome;

import android.Manifest;
import android.arch.lifecycle.LifecycleOwner;
import android.arch.lifecycle.Observer;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.firebase.database.FirebaseDatabase;
import com.dorvanor.conference.SPIGlobal.ConferenceApplication;
import com.dorvanor.conference.SPIGlobal.R;
import com.dorvanor.conference.SPIGlobal.activities.DashboardActivity;
import com.dorvanor.conference.SPIGlobal.adapters.recycleradapters.EventsRecyclerAdapter;
import com.dorvanor.conference.SPIGlobal.helpers.ConstantsHelper;
import com.dorvanor.conference.SPIGlobal.helpers.PermissionUtil;
import com.dorvanor.conference.SPIGlobal.helpers.SystemUtils;
import com.dorvanor.conference.SPIGlobal.models.Event;
import com.dorvanor.conference.SPIGlobal.repositories.EventsRepository;
import com.dorvanor.conference.SPIGlobal.repositories.UserRepository;
import com.dorvanor.conference.SPIGlobal.viewmodels.EventsViewModel;
import com.dorvanor.conference.SPIGlobal.viewmodels.UserViewmodel;
import com.dorvanor.conference.SPIGlobal.viewmodels.ViewModelHelper;
import com.dorvanor.conference.SPIGlobal.views.NegativeCustomDialog;

import java.util.ArrayList;
import java.util.List;

public class EventsListActivity extends AppCompatActivity implements
    NegativeCustomDialog.NegativeCustomDialogCallbacks {
  private static final String TAG = EventsListActivity.class.getSimpleName();
  private Context mContext;
  private NegativeCustomDialog mSignOutDialog;

  private EventsRecyclerAdapter recyclerAdapter;
  private EventsViewModel eventsViewModel;
  private LifecycleOwner lifecycleOwner;
  /**
   * Rebuilt on every emission of the id list; getEventsList appends each matching event to it.
   */
  private List<Event> userEventsList;
  private UserViewmodel userViewmodel;
  private List<String> userEventsIdList;
  /**
   * Read once in onCreate from the signed-in Firebase user and used as the key for the user's
   * event ids.
   */
  private String uid;

  private RecyclerView recyclerView;
  private ProgressBar progressBar;
  private TextView textViewEmptyStateText;

  /**
   * NEW_TASK together with CLEAR_TASK replaces the whole task, so back from this screen does not
   * return to screens opened before it.
   */
  public static Intent newIntent(Context context) {
    Intent intent = new Intent(context, EventsListActivity.class);
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
    return intent;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_events_list);
    userEventsIdList = new ArrayList<>();
    userEventsList = new ArrayList<>();

    mContext = this;
    lifecycleOwner = this;

    mSignOutDialog = NegativeCustomDialog.newInstance(getString(R.string.label_sign_out),
        getString(R.string.body_sign_out_dialog), getString(R.string.label_cancel),
        getString(R.string.label_sign_out));

    SystemUtils.setupToolbar((AppCompatActivity) mContext, false);
    TextView centerText = (TextView) findViewById(R.id.text_toolbar_center_title);
    centerText.setText("Events List");

    recyclerAdapter = new EventsRecyclerAdapter(mContext);
    recyclerView = findViewById(R.id.recycler_view_events);
    progressBar = findViewById(R.id.progress_bar);
    textViewEmptyStateText = findViewById(R.id.textview_empty_state_text);
    recyclerView.setLayoutManager(new LinearLayoutManager(mContext));
    recyclerView.setAdapter(recyclerAdapter);
    uid = ConferenceApplication.getInstance().getFirebaseUser().getUid();
    // The providers are scoped to this activity, so the view models survive configuration changes;
    // init then binds each one to its repository.
    eventsViewModel = ViewModelHelper.getViewModelProvider(this, null).get(EventsViewModel.class);
    userViewmodel = ViewModelHelper.getViewModelProvider(this, null).get(UserViewmodel.class);
    eventsViewModel.init(new EventsRepository(null));
    userViewmodel.init(new UserRepository(uid));
  }

  @Override
  protected void onStart() {
    super.onStart();
    // Clearing the rows and the old observers on every start keeps restarts from showing a stale
    // list or stacking duplicate callbacks.
    recyclerAdapter.clearData();
    userViewmodel.removeObservers(lifecycleOwner);
    userViewmodel.getUserEventsId(uid).observe(lifecycleOwner, new Observer<List<String>>() {
      @Override
      public void onChanged(@Nullable List<String> strings) {
        if (strings != null) {
          // Copied so the index walk in getEventsList works on a fixed snapshot of the ids.
          userEventsIdList = new ArrayList<>(strings);
          userEventsList = new ArrayList<>();
          progressBar.setVisibility(View.VISIBLE);
          if(userEventsIdList.size() > 0){
            // Starts the chain at index 0; the ids are fetched one after another, not in parallel.
            getEventsList(0);
          }
          else{
            progressBar.setVisibility(View.GONE);
            textViewEmptyStateText.setVisibility(View.VISIBLE);
            textViewEmptyStateText.setText("No Events Found");
          }
        } else {
          textViewEmptyStateText.setVisibility(View.VISIBLE);
          textViewEmptyStateText.setText("No Events Found");
        }
      }
    });
  }

  @Override
  public void onStop() {
    super.onStop();
    // Dismissed on stop so a sign-out dialog left open is not still showing when the screen
    // returns.
    if (mSignOutDialog != null && mSignOutDialog.isAdded() && mSignOutDialog.isVisible()) {
      mSignOutDialog.dismiss();
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // Inflate the menu; this adds items to the action bar if it is present.
    getMenuInflater().inflate(R.menu.menu_events_list, menu);
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Handle item selection
    int itemId = item.getItemId();
    if (itemId == R.id.action_sign_out) {
      // The isAdded check keeps the same fragment instance from being shown twice, which would
      // throw.
      if (!mSignOutDialog.isAdded()) {
        try {
          mSignOutDialog.show(getSupportFragmentManager(), mSignOutDialog.getTag());
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    }

    return super.onOptionsItemSelected(item);
  }

  /**
   * count indexes userEventsIdList and must be below its size; onStart calls this only when the
   * list is non-empty. Removing earlier observers first means only the current id's LiveData
   * drives the chain, so a late update for an earlier id cannot restart the walk. Example with ids
   * [a, b, c]: count 0 observes a and calls getEventsList(1), then 2; at count 2, 2 + 1 < 3 is
   * false, so the result is evaluated.
   */
  public void getEventsList(final int count) {
    eventsViewModel.removeObservers(lifecycleOwner);
    eventsViewModel.getEventDetails(userEventsIdList.get(count)).observe(lifecycleOwner, new Observer<Event>() {
      @Override
      public void onChanged(@Nullable Event event) {
        // A null event is skipped, but the chain still moves on to the next id.
        if (event != null) {
          Log.d(TAG, "Event name: " + event.getEventName() + " Company ID: " + event.getCompanyId());

          if ("qcpEmxseU0fhJmNFElUKKdg0IB92".equals(event.getCompanyId())) {
            userEventsList.add(event);
          }
        }
        if (count + 1 < userEventsIdList.size()) {
          getEventsList(count + 1);
        } else {
          if (userEventsList.size() > 0) {
            // With more than one match the list is shown. With exactly one, the single-event flag
            // and that event's id are saved to preferences and the dashboard opens instead,
            // without ever showing the list.
            if (userEventsList.size() > 1) {
              progressBar.setVisibility(View.GONE);
              recyclerAdapter.setData(userEventsList);
            } else {
              ConstantsHelper.setPrefsSingleEventOnly(mContext, true);
              ConstantsHelper.setPrefsEventId(mContext, userEventsList.get(0).getEventId());
              Intent intent = DashboardActivity.newIntent(mContext);
              mContext.startActivity(intent);
            }
          } else {
            progressBar.setVisibility(View.GONE);
            textViewEmptyStateText.setVisibility(View.VISIBLE);
            textViewEmptyStateText.setText("No Events Found");
          }
        }
      }
    });
  }

  @Override
  public void onNegativePressed() {
    //nothing to do here
  }

  @Override
  public void onPositivePressed() {
    // Any exception, whether from reading the uid or from the token delete, falls back to the same
    // logout and sign-in, so the user still leaves the account.
    try {
      String uid = ConferenceApplication.getInstance().getFirebaseUser().getUid();
      deletePushNotifTokenFromFirebase(uid);
    } catch (Exception e) {
      e.printStackTrace();
      ConferenceApplication.getInstance().logout(mContext);
      Intent intent = SignInActivity.newIntent(mContext);
      startActivity(intent);
    }
  }

  /**
   * Clears this device's entry at user-company-registration-tokens/uid/company id/deviceId, then logs out and opens
   * sign-in. The device key is the hardware serial, or ANDROID_ID when the serial is null, the
   * literal text "null" or unknown. The delete is not awaited before logout.
   */
  public void deletePushNotifTokenFromFirebase(String uid) {
    // From API 26 the serial comes from Build.getSerial(), which requires READ_PHONE_STATE.
    // Without that permission no token entry is removed, but logout and sign-in still happen.
    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
      PermissionUtil readPhoneStatePermissionUtil = new PermissionUtil(this, Manifest.permission.READ_PHONE_STATE);
      if (readPhoneStatePermissionUtil.isPermissionGranted()) {
        String userDeviceId = Build.getSerial();
        if(userDeviceId != null && !userDeviceId.equals("null") && !Build.UNKNOWN.equals(userDeviceId)){
          FirebaseDatabase.getInstance().getReference()
              .child("user-company-registration-tokens")
              .child(uid).child(ConferenceApplication.COMPANY_ID)
              .child(userDeviceId)
              .setValue(null);
        }
        else{
          String userDeviceId2 = Settings.Secure.getString(this.getContentResolver(), Settings.Secure.ANDROID_ID);
          FirebaseDatabase.getInstance().getReference()
              .child("user-company-registration-tokens")
              .child(uid).child(ConferenceApplication.COMPANY_ID)
              .child(userDeviceId2)
              .setValue(null);
        }
      }
      // Logout and sign-in run on this branch whether or not the permission was granted.
      ConferenceApplication.getInstance().logout(mContext);
      Intent intent = SignInActivity.newIntent(mContext);
      startActivity(intent);
    }
    else{
      // Below API 26 the Build.SERIAL field is read directly, with no permission check.
      String userDeviceId = Build.SERIAL;
      if(userDeviceId != null && !userDeviceId.equals("null") && !Build.UNKNOWN.equals(userDeviceId)){
        FirebaseDatabase.getInstance().getReference()
            .child("user-company-registration-tokens")
            .child(uid).child(ConferenceApplication.COMPANY_ID)
            .child(userDeviceId)
            .setValue(null);
      }
      else{
        String userDeviceId2 = Settings.Secure.getString(this.getContentResolver(), Settings.Secure.ANDROID_ID);
        FirebaseDatabase.getInstance().getReference()
            .child("user-company-registration-tokens")
            .child(uid).child(ConferenceApplication.COMPANY_ID)
            .child(userDeviceId2)
            .setValue(null);
      }

      // Same closing sequence as the API 26 branch: log out, then open sign-in.
      ConferenceApplication.getInstance().logout(mContext);
      Intent intent = SignInActivity.newIntent(mContext);
      startActivity(intent);
    }
  }
}
