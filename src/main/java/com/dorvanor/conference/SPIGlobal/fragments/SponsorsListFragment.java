/*
 * Lists the current event's sponsors and then fills in their images one at a time. onCreate gets
 * activity-scoped SponsorViewModel and FirebaseStorageImageViewModel instances and initialises
 * them with repositories for the stored event id. onCreateView builds the RecyclerView,
 * SponsorsAdapter and an empty sponsorsList. Each onStart re-observes the sponsor LiveData, swaps
 * in its list, toggles the empty-state text and progress bar, and starts getImageUri at index 0,
 * which walks the list one image at a time and passes the finished list to the adapter. onStart
 * also increments an Android view counter in the analytics tree through a database transaction.
 */
package com.dorvanor.conference.SPIGlobal.fragments;

import android.app.Activity;
import android.arch.lifecycle.LifecycleOwner;
import android.arch.lifecycle.Observer;
import android.arch.lifecycle.ViewModelProvider;
import android.arch.lifecycle.ViewModelProviders;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.MutableData;
import com.google.firebase.database.Query;
import com.google.firebase.database.Transaction;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.StorageReference;
import com.dorvanor.conference.SPIGlobal.ConferenceApplication;
import com.dorvanor.conference.SPIGlobal.R;
import com.dorvanor.conference.SPIGlobal.adapters.recycleradapters.SponsorsAdapter;
import com.dorvanor.conference.SPIGlobal.helpers.ConstantsHelper;
import com.dorvanor.conference.SPIGlobal.helpers.DatabaseTablesHelper;
import com.dorvanor.conference.SPIGlobal.helpers.FragmentNavigationHelper;
import com.dorvanor.conference.SPIGlobal.helpers.StorageHelper;
import com.dorvanor.conference.SPIGlobal.models.EventPartners;
import com.dorvanor.conference.SPIGlobal.repositories.FirebaseStorageImageRepository;
import com.dorvanor.conference.SPIGlobal.repositories.SponsorRepository;
import com.dorvanor.conference.SPIGlobal.themed.ThemedFragment;
import com.dorvanor.conference.SPIGlobal.viewmodels.FirebaseStorageImageViewModel;
import com.dorvanor.conference.SPIGlobal.viewmodels.SponsorViewModel;

import java.util.ArrayList;
import java.util.List;

public class SponsorsListFragment extends ThemedFragment {
	
	public static final String TAG = SponsorsListFragment.class.getSimpleName();
	
	private FirebaseStorageImageViewModel firebaseStorageImageViewModel;
	private SponsorViewModel sponsorViewModel;
	
	
	private LifecycleOwner lifecycleOwner;
	
	private ProgressBar progressBar;
	
	private TextView emptyStateText;
	
	private SponsorsAdapter sponsorsAdapter;
	
	private RecyclerView recyclerView;
	
	private DatabaseReference exhibitorsListDataReference;
	
	/**
	 * Rebuilt from each sponsor LiveData emission. getImageUri indexes into whichever list this
	 * field holds when its callback runs.
	 */
	private ValueEventListener getAllSponsorsListEventListener;
	
	private ArrayList<EventPartners> sponsorsList;
	
	private Query getAllSponsorsQuery;
	
	private StorageReference exhibitorStorageReference;
	
	private Activity mActivity;
	
	public SponsorsListFragment(){
	
	}
	
	public static SponsorsListFragment newInstance(){
		SponsorsListFragment sponsorsListFragment = new SponsorsListFragment();
		return sponsorsListFragment;
	}

	/**
	 * Uses the default factory when none is given. Both calls here pass null.
	 */
	private ViewModelProvider getViewModelProvider(FragmentActivity activity, @Nullable ViewModelProvider.Factory factory) {
		return factory != null ? ViewModelProviders.of(activity, factory) : ViewModelProviders.of(activity);
	}
	
	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Scoped to the activity rather than this fragment, so the same instances survive fragment
		// recreation. init runs on every onCreate with a fresh repository built from the stored
		// event id.
		sponsorViewModel = getViewModelProvider(getActivity(), null).get(SponsorViewModel.class);
		firebaseStorageImageViewModel = getViewModelProvider(getActivity(), null).get(FirebaseStorageImageViewModel.class);
		
		sponsorViewModel.init(new SponsorRepository(ConstantsHelper.getPrefsEventId(getActivity())));
		firebaseStorageImageViewModel.init(new FirebaseStorageImageRepository(ConstantsHelper.getPrefsEventId(getActivity()), null));
		
		
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		
		View view = inflater.inflate(R.layout.fragment_sponsors_list, container, false);
		
		mActivity = getActivity();
		
		lifecycleOwner = this;
		
		emptyStateText = (TextView) view.findViewById(R.id.textview_empty_state_text);
		
		emptyStateText.setText("No Sponsors Found");
		
		progressBar = (ProgressBar) view.findViewById(R.id.progress_bar);
		progressBar.setVisibility(View.VISIBLE);
		
		// These references depend on the application's loaded event. The try block means a missing
		// event is logged and leaves both fields null instead of failing view creation.
		try {
			exhibitorsListDataReference = DatabaseTablesHelper.getEventPartnersDatabaseReference(ConferenceApplication.getInstance().getRootFirebaseDatabaseReference(), ConferenceApplication.getInstance().getEvent().getEventId());
			exhibitorStorageReference = StorageHelper.getStorageRefForEventPartners(ConferenceApplication.getInstance().getRootFirebaseStorage(), ConferenceApplication.getInstance().getEvent().getEventId());
		}catch (Exception e){
			e.printStackTrace();
		}
		
		sponsorsList = new ArrayList<>();
		
		recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view_list);
		
		// The adapter starts with the empty list; later updates arrive through setData.
		sponsorsAdapter = new SponsorsAdapter(mActivity, sponsorsList);
		recyclerView.setLayoutManager(new LinearLayoutManager(mActivity));
		recyclerView.setAdapter(sponsorsAdapter);

		FragmentNavigationHelper.setToolbarTitle(getActivity(),getString(R.string.label_sponsors), false);
		
		return view;
	}
	
	@Override
	public void onStart() {
		super.onStart();
		
		// Empties the list the adapter was built with before observing again on this start.
		if(sponsorsList!=null){
			sponsorsList.clear();
		}

		// Clearing this owner's observers first prevents repeated onStart calls from each adding
		// another sponsor observer.
		sponsorViewModel.removeObservers(lifecycleOwner);
		sponsorViewModel.getSponsorsList().observe(lifecycleOwner, new Observer<List<EventPartners>>() {
			@Override
			public void onChanged(@Nullable List<EventPartners> eventPartners) {
				// A null emission keeps the current list, which was cleared above, so it falls
				// through to the empty state.
				if(eventPartners!=null){
					sponsorsList = new ArrayList<>(eventPartners);
				}
				// For example, with three sponsors the empty text and spinner are hidden, the
				// adapter shows the list without images, and the image chain starts at index 0.
				if(sponsorsList.size()>0){
					mActivity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							emptyStateText.setVisibility(View.GONE);
							progressBar.setVisibility(View.GONE);
						}
					});
					sponsorsAdapter.setData(sponsorsList);
					getImageUri(0);
				}else{
					mActivity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							progressBar.setVisibility(View.GONE);
							emptyStateText.setVisibility(View.VISIBLE);
						}
					});

				}
			}
		});

		// Runs on every start, so returning to this screen counts as another view.
		runTransaction();
	}

	// Increments the Android view counter for the sponsors page
	private void runTransaction(){
		// The counter lives at event-analytics/<event id>/sponsors-views/android.
		FirebaseDatabase.getInstance().getReference().child("event-analytics").child(ConstantsHelper.getPrefsEventId(mActivity)).child("sponsors-views").child("android").runTransaction(new Transaction.Handler() {
			@Override
			public Transaction.Result doTransaction(MutableData mutableData) {
				Transaction.Result result;

				// A null snapshot is committed unchanged.
				if(mutableData == null){
					result = Transaction.success(mutableData);
				}else{
					// An absent counter starts from 0: null becomes 1, and 41 becomes 42. The
					// value is read as a Long, which is how the database returns whole numbers.
					long value = 0;
					if(mutableData.getValue() != null) {
						value = ((Long) mutableData.getValue());
					}
					mutableData.setValue(value + 1L);
					result = Transaction.success(mutableData);
				}
				return result;
			}

			@Override
			public void onComplete(DatabaseError databaseError, boolean b, DataSnapshot dataSnapshot) {
			}
		});
	}
	
	// Loads sponsor images one after another, starting at the given index
	private void getImageUri(final int count){

		try {
			// Dropping the previous image observer means only the observer for the current index
			// is active at a time.
			firebaseStorageImageViewModel.removeObservers(lifecycleOwner);
			firebaseStorageImageViewModel.getSponsorImage(sponsorsList.get(count).getKey()).observe(lifecycleOwner, new Observer<Uri>() {
				@Override
				public void onChanged(@Nullable Uri uri) {
					// The bound is checked again because sponsorsList may have been replaced by a
					// shorter list since this index was chosen. A null uri skips the update, but
					// the chain still moves on.
					if (uri != null && count < sponsorsList.size()) {
						EventPartners eventPartner = sponsorsList.get(count);
						eventPartner.setImageUrl(uri);
					}
					// With three sponsors, indices 0, 1 and 2 are handled in turn. At index 2 the
					// next index is 3, which is not less than 3, so the chain ends, the spinner is
					// hidden and the list with images goes to the adapter.
					int tempCount = count + 1;
					if (tempCount < sponsorsList.size()) {
						getImageUri(tempCount);
					} else {
						firebaseStorageImageViewModel.removeObservers(lifecycleOwner);

						mActivity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								progressBar.setVisibility(View.GONE);
							}
						});
						sponsorsAdapter.setData(sponsorsList);
					}
				}
			});
		}catch (IndexOutOfBoundsException e){
			// An index past the end of the current list ends the chain here with a logged trace
			// instead of an exception.
			e.printStackTrace();
		}
	}
}
