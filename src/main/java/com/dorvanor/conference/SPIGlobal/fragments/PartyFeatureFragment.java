/*
 * Shows a full-screen background that flashes between white and black while the current event's
 * party flag is on, but only after the user answers a photosensitivity warning. onCreateView reads
 * the flag from the cached event and shows the warning dialog. Pressing the positive button starts
 * the blink and calls readyEventListener, which attaches a database listener to the event's
 * is_party_feature_enabled node. Each listener update either restarts the blink on the shared
 * mHandler or stops it, shows the placeholder and turns the background white. blinkRunnable
 * reposts itself, so stopping it means removing it from mHandler; onStop pauses everything and
 * onResume restores it after a stop.
 */
package com.dorvanor.conference.SPIGlobal.fragments;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.dorvanor.conference.SPIGlobal.ConferenceApplication;
import com.dorvanor.conference.SPIGlobal.R;
import com.dorvanor.conference.SPIGlobal.helpers.ConstantsHelper;
import com.dorvanor.conference.SPIGlobal.helpers.DatabaseTablesHelper;
import com.dorvanor.conference.SPIGlobal.helpers.FragmentNavigationHelper;
import com.dorvanor.conference.SPIGlobal.views.NegativeCustomDialog;

public class PartyFeatureFragment extends Fragment implements NegativeCustomDialog.NegativeCustomDialogCallbacks {
	
	
	/**
	 * Delay in milliseconds between colour flips. Each phase lasts 100 ms, so one
	 * white-black-white cycle takes 200 ms, about five cycles per second.
	 */
	private static int SPLASH_TIME_OUT = 100;
	private Query partyFeatureQuery;
	private ValueEventListener childEventListener;
	private DatabaseReference eventDatabaseReference;
	private TextView textViewPlaceholder;

	private RelativeLayout rootLayout;

	/**
	 * Set in onStop and cleared in onResume. As a result, onResume reattaches the listener and
	 * restarts the blink only when returning from a stop, not on the first resume.
	 */
	private boolean isFromStop = false;

	/**
	 * Shared by the listener callbacks, the dialog callback and the blink methods. removeCallbacks
	 * only cancels what was posted to the same Handler, so a chain posted on a replaced instance
	 * cannot be stopped through this field.
	 */
	private Handler mHandler;
	private Activity mActivity;
	private int mCurrentBrightness = 0;
	
	/**
	 * Starts from the cached event model and is then overwritten by every Boolean update from the
	 * database.
	 */
	private Boolean isPartyFeatureOn= false;
	
	/**
	 * Records the colour set last; blinkRunnable switches to the other one.
	 */
	private Boolean isWhite = true;
	
	private NegativeCustomDialog healthHazardWarningDialog;
	
	private Boolean hasCheckedSettings = false;

	public PartyFeatureFragment() {
		// Required empty public constructor
	}
	
	public static PartyFeatureFragment newInstance(){
		PartyFeatureFragment partyFeatureFragment = new PartyFeatureFragment();
		Bundle args = new Bundle();
		partyFeatureFragment.setArguments(args);
		return partyFeatureFragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}

	@Override
	public View onCreateView(LayoutInflater inflater,  ViewGroup container, Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.fragment_party_feature, container, false);
		
		mActivity = getActivity();

		rootLayout = (RelativeLayout) view.findViewById(R.id.layout_party_feature);

		textViewPlaceholder = (TextView) view.findViewById(R.id.textview_placeholder);
		textViewPlaceholder.setVisibility(View.GONE);

		
		FragmentNavigationHelper.setToolbarTitle(getActivity(), "Party", false);
		
		
		                 
		eventDatabaseReference =  DatabaseTablesHelper.getCurrentEventDatabaseReference(ConferenceApplication.getInstance().getRootFirebaseDatabaseReference(), ConstantsHelper.getPrefsEventId(mActivity));
		
		// If no event is loaded, the flag stays false, so pressing Continue shows the placeholder
		// until the database reports true.
		if(ConferenceApplication.getInstance()!=null && ConferenceApplication.getInstance().getEvent()!=null){
			isPartyFeatureOn = ConferenceApplication.getInstance().getEvent().getEventIsPartyFeatureEnabled();
		}
		
		
		// Shown each time the view is created. Nothing flashes and no listener is attached until
		// the user answers it.
		healthHazardWarningDialog = NegativeCustomDialog.newInstance("Warning" , "Page may contain intense flashing lights which may trigger health issues on photo-sensitivity." , getString(R.string.label_cancel) , "Continue");
		healthHazardWarningDialog.show(getChildFragmentManager(), healthHazardWarningDialog.getTag());
		
		return view;
	}

	private void readyEventListener(){
		childEventListener = new ValueEventListener() {
			
			@Override
			public void onDataChange(DataSnapshot dataSnapshot) {
				// Any value other than a Boolean, including a missing node, is ignored and leaves
				// the current state unchanged.
				if(dataSnapshot!=null && dataSnapshot.getValue()!=null && dataSnapshot.getValue() instanceof Boolean){
					
					isPartyFeatureOn = (Boolean)dataSnapshot.getValue();
					if(isPartyFeatureOn){
						mActivity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								textViewPlaceholder.setVisibility(View.GONE);
								// Removing before posting keeps a single blink chain. Posting
								// without removing would start a second self-reposting chain
								// alongside the first.
								if(mHandler == null){
									mHandler = new Handler();
									mHandler.postDelayed(blinkRunnable, SPLASH_TIME_OUT);
								}else if(blinkRunnable!=null){
									mHandler.removeCallbacks(blinkRunnable);
									mHandler.postDelayed(blinkRunnable, SPLASH_TIME_OUT);
								}
							}
						});
					}else{
						mActivity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								textViewPlaceholder.setVisibility(View.VISIBLE);
								rootLayout.setBackgroundColor(ContextCompat.getColor(mActivity, R.color.color_white));
							}
						});
						// The handler is created here even though nothing is posted, so a later
						// true update takes the remove-and-repost branch.
						if(mHandler == null){
							mHandler = new Handler();
						}else if(blinkRunnable!=null){
							mHandler.removeCallbacks(blinkRunnable);
						}
					}
				}
			}
			
			@Override
			public void onCancelled(DatabaseError databaseError) {
				Log.e("DS", databaseError.getMessage());
				Log.e("DS", databaseError.getDetails());
				
			}
		};
		

		// An existing query is reused; otherwise the query is built on the current event's
		// reference.
		if(partyFeatureQuery!=null){
			partyFeatureQuery.removeEventListener(childEventListener);
			partyFeatureQuery.addValueEventListener(childEventListener);
		}else{
			partyFeatureQuery = eventDatabaseReference.child("is_party_feature_enabled");
			partyFeatureQuery.addValueEventListener(childEventListener);
		}
	}

	@Override
	public void onNegativePressed() {
		// Cancelling leaves the placeholder visible and attaches no listener, so the screen stays
		// static.
		textViewPlaceholder.setVisibility(View.VISIBLE);
	}

	@Override
	public void onPositivePressed() {
		
		// The first blink is posted at once from the cached flag. The listener's initial callback
		// then removes it from the same handler and reposts it, which leaves one chain running.
		if (isPartyFeatureOn) {
			textViewPlaceholder.setVisibility(View.GONE);
			mHandler = new Handler();
			mHandler.postDelayed(blinkRunnable, SPLASH_TIME_OUT);
			readyEventListener();
		} else {
			textViewPlaceholder.setVisibility(View.VISIBLE);
			readyEventListener();
		}
	}

	// Alternates the background between white and black
	private Runnable blinkRunnable = new Runnable() {

		@Override
		public void run() {
			// Starting with isWhite true, the first run turns the background black and the next
			// turns it white, and so on. Each branch reposts the runnable, so the blink continues
			// until it is removed from mHandler.
			if (!isWhite) {
				Log.e("TAG", "INCREASE BRIGHTNESS");
				increaseBrightness();
					
			} else {
				Log.e("TAG", "Decrease Brightness");
				decreaseBrightness();
			}
		}
	};

	private void increaseBrightness() {
		Log.e("TAG", "Change to White");
		isWhite = true;
		rootLayout.setBackgroundColor(ContextCompat.getColor(mActivity, R.color.color_white));
		
		mHandler.postDelayed(blinkRunnable, SPLASH_TIME_OUT);
	}

	private void decreaseBrightness() {
		isWhite = false;
		rootLayout.setBackgroundColor(ContextCompat.getColor(mActivity, R.color.color_black));
		mHandler.postDelayed(blinkRunnable, SPLASH_TIME_OUT);
	}

	private void getDefaultBrightness() {
		try {
			mCurrentBrightness = Settings.System.getInt(mActivity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
		} catch (Settings.SettingNotFoundException e) {
			e.printStackTrace();
		}
	}
	
	  private void requestWriteSettingsPermission(){
	        // Opens the system screen where the user can let this package change system settings.
	        // Request code 200 marks the result, and hasCheckedSettings records that the request
	        // was made.
	        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS, Uri.parse("package:" + getContext().getPackageName()));
	        startActivityForResult(intent, 200);
	        hasCheckedSettings = true;
	    }

	@Override
	public void onStop() {
		super.onStop();
		isFromStop = true;
		if (mHandler != null) {
			mHandler.removeCallbacks(blinkRunnable);
		}
		
		 // Only a dialog that is attached and visible is dismissed. State loss is allowed because
		 // this runs while the fragment is stopping.
		 if(healthHazardWarningDialog!=null && healthHazardWarningDialog.isAdded() && healthHazardWarningDialog.isVisible()){
			 healthHazardWarningDialog.dismissAllowingStateLoss();
		 }
		
		 // Detaching the listener stops database updates from restarting the blink while stopped.
		 // onResume adds the same listener back.
		 if(partyFeatureQuery!=null && childEventListener!=null){
			 partyFeatureQuery.removeEventListener(childEventListener);
		 }
	}

	@Override
	public void onResume() {
		super.onResume();
		if (isFromStop) {
			isFromStop = false;
			if (partyFeatureQuery != null && childEventListener != null) {
				partyFeatureQuery.addValueEventListener(childEventListener);
			}
			// The blink resumes only if the last known flag is on. Removing first guards against a
			// pending chain before the new post.
			if (mHandler != null && isPartyFeatureOn) {
				mHandler.removeCallbacks(blinkRunnable);
				mHandler.postDelayed(blinkRunnable, SPLASH_TIME_OUT);
			}
		}
	}

}
