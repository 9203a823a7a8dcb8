/*
 * Hosts the Facebook, Twitter and Instagram feeds as tabs in a ViewPager with a TabLayout, and
 * keeps one toolbar action per network matched to the visible tab. setupViewPager adds the three
 * child fragments in the order the tab constants assume and registers this fragment as the page
 * listener. onPageSelected hides all three menu items and shows the one for the current page.
 * onCreateOptionsMenu stores the items and replays the current page, while onPageSelected does
 * nothing until the items exist, so the order of menu creation and page changes does not matter.
 * Choosing the visible item opens that network's page through SystemUtils.
 */
package com.dorvanor.conference.SPIGlobal.fragments.socialmedia;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.dorvanor.conference.SPIGlobal.R;
import com.dorvanor.conference.SPIGlobal.adapters.socialmedia.SocialMediaViewPagerAdapter;
import com.dorvanor.conference.SPIGlobal.helpers.FragmentNavigationHelper;
import com.dorvanor.conference.SPIGlobal.helpers.SystemUtils;
import com.dorvanor.conference.SPIGlobal.themed.ThemedFragment;

/**
 * SocialFeedFragment contains the view pager
 * which handles multiple social media networks/social feeds
 * */
public class SocialFeedFragment extends ThemedFragment
        implements ViewPager.OnPageChangeListener {

    private static final String TAG = SocialFeedFragment.class.getSimpleName();

    // These are sources/social media sites
    public static final String WEBSITE_DIGICON_FACEBOOK_URL =
            "https://www.facebook.com/sampleconference/";
    public static final String WEBSITE_DIGICON_TWITTER_URL =
            "https://twitter.com/sampleconference";
    public static final String WEBSITE_DIGICON_INSTAGRAM_URL =
            "https://www.instagram.com/sampleconference/";



    /**
     * These indices must match the order of the addFragment calls in setupViewPager; reordering
     * one requires changing the other.
     */
    public static final int FACEBOOK_TAB = 0;
    public static final int TWITTER_TAB = 1;
    public static final int INSTAGRAM_TAB = 2;

    private TabLayout tabLayout;
    private ViewPager viewPager;

    private MenuItem facebookMenuItem;
    private MenuItem twitterMenuItem;
    private MenuItem instagramMenuItem;

    /**
     * Unlike the child feed fragments, no arguments Bundle is attached.
     */
    public static SocialFeedFragment newInstance() {
        SocialFeedFragment fragment = new SocialFeedFragment();
        return fragment;
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_social_feed, container, false);


        // Set the toolbar title
        FragmentNavigationHelper.setToolbarTitle(getActivity(), "", false);


        // Now, handle selection of navigation item
        setHasOptionsMenu(true);

        viewPager = (ViewPager) view.findViewById(R.id.viewpager);
        setupViewPager(viewPager);

        tabLayout = (TabLayout) view.findViewById(R.id.tabs);
        // Builds its tabs from the pager's adapter, so it must run after setupViewPager has set
        // the adapter.
        tabLayout.setupWithViewPager(viewPager);

        return view;
    }

    private void setupViewPager(ViewPager viewPager) {
        // The child fragment manager makes the three feed fragments nested in this fragment and
        // ties their lifecycle to it.
        SocialMediaViewPagerAdapter adapter = new SocialMediaViewPagerAdapter(getChildFragmentManager());
        adapter.addFragment(FacebookFeedFragment.newInstance(), getString(R.string.label_facebook));
        adapter.addFragment(TwitterFeedFragment.newInstance(), getString(R.string.label_twitter));
        adapter.addFragment(InstagramFeedFragment.newInstance(), getString(R.string.label_instagram));

        // Add the on page change listener
        viewPager.addOnPageChangeListener(this);
        // ViewPager does not call onPageSelected for the first page when the adapter is set, so
        // onCreateOptionsMenu applies the current page to the menu items.
        viewPager.setAdapter(adapter);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_social_feed, menu);

        facebookMenuItem = menu.findItem(R.id.item_facebook);
        twitterMenuItem = menu.findItem(R.id.item_twitter);
        instagramMenuItem = menu.findItem(R.id.item_instagram);
        // Syncs the new items with the current page; on first display this is page 0, so only the
        // Facebook item is shown.
        onPageSelected(viewPager.getCurrentItem());

        super.onCreateOptionsMenu(menu, inflater);
    }


    // Open the social media page of the selected menu item
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Defaults to handled; only unknown ids return false, which lets other menu handlers such
        // as the activity process them.
        boolean handled = true;

        int itemId = item.getItemId();
        switch (itemId) {
            case R.id.item_instagram:
                SystemUtils.goToWebsiteIntent(getContext(), WEBSITE_DIGICON_INSTAGRAM_URL);
                break;
            case R.id.item_facebook:
                SystemUtils.goToWebsiteIntent(getContext(), WEBSITE_DIGICON_FACEBOOK_URL);
                break;
            case R.id.item_twitter:
                SystemUtils.goToWebsiteIntent(getContext(), WEBSITE_DIGICON_TWITTER_URL);
                break;
            default:
                handled = false;
                Log.w(TAG, "No implementation yet for item " + itemId);
                break;
        }
        return handled;
    }


    /**
     * Required by OnPageChangeListener; scroll progress does not affect the menu.
     */
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // Change the action icon
        // Items need to be set to invisible when changed
        if (facebookMenuItem == null) {
            // Reached when a page is selected before the menu is created; onCreateOptionsMenu
            // replays the current page later. Only the Facebook item is checked because all three
            // are assigned together.
            Log.w(TAG, "Item buttons isn't set yet. Doing nothing.");
        } else {
            // Hiding all three first leaves exactly one visible, e.g. position 1 shows only the
            // Twitter item; a position outside 0 to 2 leaves all hidden.
            facebookMenuItem.setVisible(false);
            twitterMenuItem.setVisible(false);
            instagramMenuItem.setVisible(false);

            switch (position) {
                case FACEBOOK_TAB:
                    facebookMenuItem.setVisible(true);
                    break;
                case  TWITTER_TAB:
                    twitterMenuItem.setVisible(true);
                    break;
                case INSTAGRAM_TAB:
                    instagramMenuItem.setVisible(true);
                    break;
            }
        }

    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }
}
