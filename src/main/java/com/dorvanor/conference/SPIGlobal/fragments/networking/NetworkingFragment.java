/*
 * Shows the networking screen: a toolbar title, a two-tab pager of user lists and an options menu
 * for scanning a QR code or editing networking info. onCreateView inflates the layout and caches
 * the pager, tab layout and host activity. onStart then rebuilds the pager from those fields, so
 * it relies on onCreateView having run first. Both menu actions start a screen for a result, and
 * onActivityResult acts only on a successful edit-info result, swapping the dashboard to the
 * info-share screen.
 */
package com.dorvanor.conference.SPIGlobal.fragments.networking;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.dorvanor.conference.SPIGlobal.R;
import com.dorvanor.conference.SPIGlobal.activities.DashboardActivity;
import com.dorvanor.conference.SPIGlobal.activities.networking.NetworkingUpdateInfoActivity;
import com.dorvanor.conference.SPIGlobal.adapters.pageadapters.NetworkingListPageAdapter;
import com.dorvanor.conference.SPIGlobal.helpers.FragmentNavigationHelper;
import com.dorvanor.conference.SPIGlobal.qr.barcode.ScanQrWithToolbarActivity;
import com.dorvanor.conference.SPIGlobal.themed.ThemedFragment;
import com.dorvanor.conference.SPIGlobal.themed.utils.ThemeUtil;

public class NetworkingFragment extends ThemedFragment {

    public static final String TAG = NetworkingFragment.class.getSimpleName();

    /**
     * Request code for the edit-info screen; only this code leads onActivityResult to change
     * fragments.
     */
    public static final int REQUEST_CODE_REVOKE = 1;
    /**
     * Request code for the QR scan; its results fall into the log-only branch of onActivityResult.
     */
    public static final int REQUEST_CODE_NETWORKING = 2;

    private ViewPager mViewPager;
    private TabLayout mTabLayout;
    private Activity mActivity;
    private NetworkingListPageAdapter networkingListPageAdapter;


    public NetworkingFragment() {
        // Required empty public constructor
    }

    /**
     * Attaches an empty argument bundle, so getArguments() is non-null in onCreate.
     */
    public static NetworkingFragment newInstance() {
        NetworkingFragment fragment = new NetworkingFragment();
        Bundle args = new Bundle();

        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {


        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_networking, container, false);

        // Needed so the framework calls onCreateOptionsMenu for this fragment.
        setHasOptionsMenu(true);
        FragmentNavigationHelper.setToolbarTitle(getActivity(), getString(R.string.label_networking), false);

        mViewPager = view.findViewById(R.id.viewpager);
        mTabLayout = view.findViewById(R.id.tabs);

        // Cached for setupViewPager, which loads the tab icon with it, and for onActivityResult,
        // which checks its type.
        mActivity = getActivity();
        return view;
    }


    /**
     * Builds a new adapter on every call, using the child fragment manager so the pages belong to
     * this fragment: page 0 is built with false and titled "ALL", and page 1 is built with true
     * and an empty title, shown by an icon instead.
     */
    private void setupViewPager(ViewPager viewPager) {
        // Skips setup when the fragment is not attached to an activity.
        if (!isAdded()) {
            Log.w(TAG, "Fragment is no longer added. Ignoring view pager set up");
            return;
        }

        networkingListPageAdapter = new NetworkingListPageAdapter(getChildFragmentManager());
        networkingListPageAdapter.addFragment(NetworkingUserListFragment.newInstance(false), "ALL");
        networkingListPageAdapter.addFragment(NetworkingUserListFragment.newInstance(true), "");
        networkingListPageAdapter.notifyDataSetChanged();
        viewPager.setAdapter(networkingListPageAdapter);

        // Tabs are recreated from the adapter's page titles here, so the icon below must be set
        // after this call.
        mTabLayout.setupWithViewPager(viewPager);

        // Index 1 is the second page; the null check covers an adapter that yields fewer tabs.
        if (mTabLayout.getTabAt(1) != null) {
            Drawable bookmark = ContextCompat.getDrawable(mActivity, R.drawable.ic_heart_puple_small);
            // Tints the heart icon with the event's primary colour from the theme settings.
            ThemeUtil.tintDrawableColor(bookmark, mThemeUtil.getPrefsEventPrimaryColor());
            mTabLayout.getTabAt(1).setIcon(bookmark);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on every start, so returning to this screen rebuilds the adapter and both pages.
        setupViewPager(mViewPager);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        inflater.inflate(R.menu.menu_networking, menu);
        super.onCreateOptionsMenu(menu, inflater);

    }

        @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        int itemId = item.getItemId();
        switch (itemId) {
            case R.id.item_scan_qr:
                Intent i = ScanQrWithToolbarActivity.newIntent(getContext(), ScanQrWithToolbarActivity.TYPE_QR_NETWORKING);
                startActivityForResult(i, REQUEST_CODE_NETWORKING);
                break;

            case R.id.item_edit_networking:
                Intent intent = new Intent(getContext(), NetworkingUpdateInfoActivity.class);
                startActivityForResult(intent, REQUEST_CODE_REVOKE);
                break;

            default:
                Log.w(TAG, "No implementation yet for menu item: " + itemId);

                result = false;
                break;
        }
        return result;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d(TAG, "In onActivityResult(...)");
        Log.e(TAG, "Calling on Activity Result");
        Log.e(TAG, "Result Code: " + resultCode);
        Log.e(TAG, "REquest Code: " + requestCode);
        // On a successful edit-info result, a DashboardActivity host replaces this screen with
        // NetworkingInfoShareFragment; any other host leaves the screen unchanged.
        if (requestCode == REQUEST_CODE_REVOKE) {
            if (resultCode == Activity.RESULT_OK) {

                Log.e("TAG", "Revoke Access");
                if (mActivity instanceof DashboardActivity) {
                    NetworkingInfoShareFragment networkingInfoShareFragment = NetworkingInfoShareFragment.newInstance();

                    ((DashboardActivity) mActivity).changeFragment(networkingInfoShareFragment, NetworkingInfoShareFragment.TAG, false);
                }

            } else {
                Log.i(TAG, "User did not update the filter list. Doing nothing");
            }
        } else {
            // Results for the QR scan or any other request code are only logged.
            Log.e(TAG, "Go here");
        }
    }

}
