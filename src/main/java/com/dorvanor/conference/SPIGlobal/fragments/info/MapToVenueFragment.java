/*
 * Shows the event venue on an embedded map with a marker and its address, and offers a bottom
 * sheet that hands the route to Google Maps or Waze. The event is read from application scope in
 * onCreateView and read again by onMapReady and the sheet's button handlers, so it must be loaded
 * before the map callback fires. Each fragment lifecycle callback forwards to the MapView so the
 * map stays in step. The sheet is rebuilt on every onResume, so its buttons match the navigation
 * apps installed at that moment, and the Get directions button opens it only when at least one is
 * found.
 */
package com.dorvanor.conference.SPIGlobal.fragments.info;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.BottomSheetDialog;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.dorvanor.conference.SPIGlobal.ConferenceApplication;
import com.dorvanor.conference.SPIGlobal.R;
import com.dorvanor.conference.SPIGlobal.helpers.FragmentNavigationHelper;
import com.dorvanor.conference.SPIGlobal.helpers.UiUtil;
import com.dorvanor.conference.SPIGlobal.models.Event;

public class MapToVenueFragment extends Fragment implements OnMapReadyCallback {
    // GMS fields
    private GoogleMap mMap;
    // Layout fields
    private MapView mVenueMapView;
    private TextView mVenueAddressText;
    private Button mGetDirectionsButton;

    // Get directions bottom sheet dialog
    private BottomSheetDialog mGetDirectionsOptionsBottomSheetDialog;

    /**
     * Set in onCreateView and used later by onMapReady and the dialog click handlers; it is null
     * until onCreateView has run.
     */
    private Event mEvent;
    private static final String TAG = MapToVenueFragment.class.getSimpleName();

    public MapToVenueFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment.
     *
     * @return A new instance of fragment MapToVenueFragment.
     */
    public static MapToVenueFragment newInstance() {
        MapToVenueFragment fragment = new MapToVenueFragment();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Set Toolbar title, reset to default presentation state
        FragmentNavigationHelper.setToolbarTitle(getActivity(),
                getString(R.string.label_map_to_venue),
                false);

        // Getting event from application scope
        mEvent = ConferenceApplication.getInstance().getEvent();
        // toString is called on the event here, so a null event from application scope throws
        // before the layout is inflated.
        Log.d(TAG, "Event details: " + mEvent.toString());


        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_map_to_venue, container, false);

        // Initialize layout views
        mVenueMapView = (MapView) view.findViewById(R.id.map_venue);
        mVenueAddressText = (TextView) view.findViewById(R.id.text_venue_address);

        // Set venue address from event details
        mVenueAddressText.setText(mEvent.getEventAddress());

        mGetDirectionsButton = (Button) view.findViewById(R.id.button_get_directions);
        mGetDirectionsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The sheet is built in onResume, which runs before the user can tap this button,
                // so the field is set by then.
                if (isGoogleMapsInstalled() || isWazeInstalled()) {
                    mGetDirectionsOptionsBottomSheetDialog.show();

                } else {
                    // Show no app found message
                    try {
                        // getString throws if the fragment is no longer attached; the catch keeps
                        // a late tap from crashing the app.
                        UiUtil.showToastMessage(getContext(), getString(R.string.message_no_get_directions_app));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        // Initialize the map view
        mVenueMapView.onCreate(savedInstanceState);
        // onMapReady is called back later, once the map is ready, so the marker cannot be added
        // here.
        mVenueMapView.getMapAsync(this);

        return view;
    }

    public void openWebPage(String url) {
        Uri webpage = Uri.parse(url);
        Intent intent = new Intent(Intent.ACTION_VIEW, webpage);
        // resolveActivity returns null when no installed app handles the URL; without this check
        // startActivity would throw ActivityNotFoundException.
        if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
            startActivity(intent);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        mVenueMapView.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        mVenueMapView.onResume();

        // setupGetDirectionsOptionsDialog overwrites the field, so a sheet still on screen is
        // dismissed first rather than left open with no reference to it.
        if (mGetDirectionsOptionsBottomSheetDialog != null && mGetDirectionsOptionsBottomSheetDialog.isShowing()) {
            mGetDirectionsOptionsBottomSheetDialog.dismiss();
        }

        // Build and configure get directions bottom sheet dialog
        setupGetDirectionsOptionsDialog();
    }

    @Override
    public void onPause() {
        super.onPause();
        mVenueMapView.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
        mVenueMapView.onStop();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mVenueMapView.onLowMemory();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mVenueMapView.onSaveInstanceState(outState);
    }

    // The map goes with its view: a view destroyed on the back stack is rebuilt with a new map.
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mVenueMapView.onDestroy();
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;

        // Center, Zoom and mark
        LatLng eventLocation = new LatLng(mEvent.getEventLatitude(), mEvent.getEventLongitude());
        // The marker is titled with the event name and uses the app's own pin drawable instead of
        // the default marker.
        mMap.addMarker(new MarkerOptions()
                .position(eventLocation)
                .title(mEvent.getEventName())
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_locator_pin_blue)));
        // Moves and zooms in one animated step, centring the venue at zoom level 15.
        mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(eventLocation, 15));
    }

    // Method used to detect if waze is installed
    private boolean isWazeInstalled() {
        // This URI only probes whether any activity handles the waze scheme; its coordinates are
        // never used for navigation.
        String wazwUri = "waze://?ll=100.43,100.43&navigate=yes";
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(wazwUri));
        PackageManager packageManager = getActivity().getPackageManager();
        return intent.resolveActivity(packageManager) != null;
    }

    // Method used to check if Google Maps is installed
    public boolean isGoogleMapsInstalled() {
        boolean installed;
        try {
            // getApplicationInfo throws NameNotFoundException when the package is absent, and that
            // exception is what yields false; flags 0 asks for no extra data.
            getActivity().getPackageManager().getApplicationInfo("com.google.android.apps.maps", 0 );
            installed = true;
        } catch( PackageManager.NameNotFoundException e) {
            installed = false;
        }
        return installed;
    }

    // Helper method used to setup get directions bottom sheet dialog
    private void setupGetDirectionsOptionsDialog() {
        // A fresh dialog is created on each resume, bound to the current context, and replaces the
        // previous reference.
        mGetDirectionsOptionsBottomSheetDialog = new BottomSheetDialog(getContext());
        mGetDirectionsOptionsBottomSheetDialog.setCancelable(true);

        // Inflate the dialog view
        View view = LayoutInflater.from(getContext()).inflate(R.layout.dialog_get_directions,
                null, false);

        // If Google Maps is not installed, hide the app option
        Button googleMapsButton = (Button) view.findViewById(R.id.button_google_maps);
        if (isGoogleMapsInstalled()) {
            googleMapsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // The sheet is dismissed first so it is gone when the user returns from
                        // the maps app.
                        mGetDirectionsOptionsBottomSheetDialog.dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    String geoUri = "http://maps.google.com/maps?q=loc:" + mEvent.getEventLatitude() + "," + mEvent.getEventLongitude() + " (" + mEvent.getEventAddress() + ")";
                    Intent intent = new Intent(android.content.Intent.ACTION_VIEW,
                            Uri.parse(geoUri));
                    startActivity(intent);
                }
            });

        } else {
            // Hiding the option means the sheet lists only apps that can actually take the route.
            googleMapsButton.setVisibility(View.GONE);
        }

        // If Waze is not installed, hide the app option
        Button wazeButton = (Button) view.findViewById(R.id.button_waze);
        if (isWazeInstalled()) {
            wazeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        mGetDirectionsOptionsBottomSheetDialog.dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    String wazwUri = "waze://?ll=" + mEvent.getEventLatitude() + "," + mEvent.getEventLongitude() + "&navigate=yes";
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(wazwUri));
                    PackageManager packageManager = getActivity().getPackageManager();

                    // Resolution is checked again at tap time, because Waze may have been removed
                    // after the sheet was built.
                    if (intent.resolveActivity(packageManager) != null) {
                        startActivity(intent);

                    } else {
                        Log.d(TAG, "No Intent available to handle action");
                    }
                }
            });

        } else {
            // With both apps missing both buttons are gone, but the click listener never shows the
            // sheet in that case.
            wazeButton.setVisibility(View.GONE);
        }

        // Set the view to the dialog
        mGetDirectionsOptionsBottomSheetDialog.setContentView(view);

    }
}
