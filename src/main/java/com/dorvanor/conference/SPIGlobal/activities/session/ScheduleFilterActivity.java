/*
 * Shows the current event's tracks in a list whose checked state starts from the filter selection
 * stored in preferences, and writes the adapter's selection back only when the save menu item is
 * chosen. onCreate takes the event from the application singleton and builds the adapter from its
 * tracks. Every way of closing, whether the toolbar close icon, back or save, goes through
 * onBackPressed and its slide-to-bottom exit transition. Saving also sets RESULT_OK first, so a
 * caller started for a result can tell a save from a plain dismissal.
 */
package com.dorvanor.conference.SPIGlobal.activities.session;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDelegate;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.dorvanor.conference.SPIGlobal.ConferenceApplication;
import com.dorvanor.conference.SPIGlobal.R;
import com.dorvanor.conference.SPIGlobal.adapters.recycleradapters.FilterAdapter;
import com.dorvanor.conference.SPIGlobal.helpers.AnimationUtil;
import com.dorvanor.conference.SPIGlobal.helpers.ConstantsHelper;
import com.dorvanor.conference.SPIGlobal.helpers.SystemUtils;
import com.dorvanor.conference.SPIGlobal.models.Event;

public class ScheduleFilterActivity extends AppCompatActivity {

  private static final String TAG = ScheduleFilterActivity.class.getSimpleName();
  private Context mContext;
  private Event mEvent;

  private Toolbar mToolbar;
  private TextView mToolbarNormalText;

  //RecyclerView widgets
  private RecyclerView mTracksRecyclerView;
  private FilterAdapter mFilterAdapter;




  /**
   * Carries no extras, because onCreate reads the event, and so its tracks, from the application
   * instance.
   */
  public static Intent newIntent(Context context) {
    Intent intent = new Intent(context, ScheduleFilterActivity.class);
    return intent;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_schedule_filter);
    // Global AppCompat switch that lets vector drawable resources be inflated through the compat
    // path on older platforms.
    AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);

    mContext = this;
    mEvent = ConferenceApplication.getInstance().getEvent();

    mToolbar = SystemUtils.setupToolbar((AppCompatActivity) mContext, true);
    mToolbar.setNavigationIcon(ContextCompat.getDrawable(mContext, R.drawable.ic_close_primary_24dp));
    mToolbar.setNavigationOnClickListener(
        new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            onBackPressed();

          }
        });

    mToolbarNormalText = (TextView) findViewById(R.id.text_toolbar_normal_title);
    mToolbarNormalText.setText(R.string.label_filter);

    mTracksRecyclerView = (RecyclerView) findViewById(R.id.recycler_view_tracks);
    // The initial selection is read from preferences, so reopening the screen shows the last saved
    // filter rather than toggles left unsaved on an earlier visit.
    mFilterAdapter = new FilterAdapter(mContext, mEvent.getEventTracks(), ConstantsHelper.getPrefsUserSelectedFilters(mContext));
    mTracksRecyclerView.setLayoutManager(new LinearLayoutManager(mContext));
    mTracksRecyclerView.setAdapter(mFilterAdapter);

  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
    // Runs after the activity is finished, so both the close icon and the save path leave with the
    // same slide-down animation.
    AnimationUtil.slideToBottomTransition((AppCompatActivity) mContext);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.menu_save, menu);
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean result = false;
    int itemId = item.getItemId();
    switch (itemId) {
      case R.id.item_save:
        Log.i(TAG, "Filter saved");
        // This is the only place the selection is persisted, so toggles made before pressing back
        // or close are discarded.
        ConstantsHelper.setPrefsUserSelectedFilters(mContext, mFilterAdapter.getFilterListString());
        setResult(Activity.RESULT_OK);
        onBackPressed();
        result =true;
        break;
      default:
        // Returns false so the framework goes on handling any menu item this screen does not know.
        Log.w(TAG, "No implementation yet for menu item: " + itemId);
        result = false;
        break;
    }
    return result;
  }
}
