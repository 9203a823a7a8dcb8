/*
 * Reads the event's primary and accent colors from stored preferences, falling back to the app's
 * resource colors when none is saved, and applies them across the UI: the navigation drawer,
 * toolbar navigation icons, toolbar menus, menu titles and text view icons. The instance getters
 * read the color strings through ConstantsHelper.getPreference on every call, and the static
 * setters write them under the same keys, so a setter's value is seen by the next read. The static
 * tinting methods take colors from a passed ThemeUtil or a fresh one, and most of them end in
 * tintDrawableColor. A stored code that Color.parseColor rejects raises IllegalArgumentException,
 * which several callers catch and log.
 */
package com.dorvanor.conference.SPIGlobal.themed.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.annotation.ColorInt;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.dorvanor.conference.SPIGlobal.R;
import com.dorvanor.conference.SPIGlobal.helpers.ConstantsHelper;
import com.dorvanor.conference.SPIGlobal.models.FeaturesObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Utility for theming various components of the app
 */

public class ThemeUtil {
    private static final String TAG = ThemeUtil.class.getSimpleName();

    /**
     * Holds the application context rather than the caller's context, so a ThemeUtil kept around
     * does not keep an activity alive.
     */
    private Context mContext;

    /**
     * Preference keys shared by the getters and the static setters; both sides must use the same
     * key for a saved color to be read back.
     */
    public static final String PREFS_EVENT_PRIMARY_COLOR = "event_primary_color";
    public static final String PREFS_EVENT_ACCENT_COLOR = "event_accent_color";

    private ThemeUtil(Context context) {
        // use app context instead of activity context to prevent leaks
        mContext = context.getApplicationContext();
    }

    /**
     * Builds a new object on each call with nothing cached; because all state lives in
     * preferences, a held instance and a fresh one return the same colors.
     */
    public static ThemeUtil getInstance(Context context) { return new ThemeUtil(context); }

    /**
     * Parses on every call. A saved code such as "#3F51B5" becomes its ARGB int. An empty or
     * missing value falls back to R.color.colorPrimary. A malformed code makes Color.parseColor
     * throw IllegalArgumentException to the caller.
     */
    public int getPrefsEventPrimaryColor() {
        String primaryColorCode = ConstantsHelper.getPreference(mContext)
                .getString(PREFS_EVENT_PRIMARY_COLOR, "");

        if (!primaryColorCode.isEmpty()) {
            return Color.parseColor(primaryColorCode);
        } else {
            return ContextCompat.getColor(this.mContext, R.color.colorPrimary);
        }
    }

    /**
     * Uses commit, so the write finishes before returning. The string is not checked here, so a
     * bad code only fails later, when a getter parses it.
     */
    public static void setPrefsEventPrimaryColor(Context context, String colorCode) {
        Log.d(TAG, "Setting primary color to: " + colorCode);

        ConstantsHelper.getPreference(context)
                .edit()
                .putString(PREFS_EVENT_PRIMARY_COLOR, colorCode)
                .commit();
    }

    /**
     * Works like the primary getter, but uses the accent key and falls back to
     * R.color.colorAccent.
     */
    public int getPrefsEventAccentColor() {
        String accentColorCode = ConstantsHelper.getPreference(mContext)
                .getString(PREFS_EVENT_ACCENT_COLOR, "");

        if (!accentColorCode.isEmpty()) {
            return Color.parseColor(accentColorCode);
        } else {
            return ContextCompat.getColor(this.mContext, R.color.colorAccent);
        }
    }

    /**
     * Stores the accent code synchronously, unchecked, just as the primary setter does.
     */
    public static void setPrefsEventAccentColor(Context context, String colorCode) {
        Log.d(TAG, "Setting accent color to: " + colorCode);

        ConstantsHelper.getPreference(context)
                .edit()
                .putString(PREFS_EVENT_ACCENT_COLOR, colorCode)
                .commit();
    }

    /**
     * Updates the given NavigationView (drawer) to contain features specified by backend
     * @param appCtx the context used to load the icons
     * @param navigationView navigation view to update
     * @param features the features the event supports
     */

    public static void updateDrawerUI(ThemeUtil themeUtil, Context appCtx, NavigationView navigationView, List<FeaturesObject> features) {
        /* Collecting the current items before clearing the menu */
        Menu drawerMenu = navigationView.getMenu();
        ArrayList<MenuItem> menuItems = new ArrayList<>();
        for (int i = 0; i < drawerMenu.size(); i++) {
            MenuItem menuItem = drawerMenu.getItem(i);
            menuItem.setCheckable(true);
            menuItems.add(menuItem);
        }

        // Clearing first means repeated calls rebuild the drawer instead of appending duplicate
        // items.
        drawerMenu.clear();

        /**
         * Colors can have two state:
         * checked when selected (or becoming selected)
         * enabled otherwise
         */

        int[][] navigationIconStates = new int[][] {
                new int[] { android.R.attr.state_checked },
                new int[] { android.R.attr.state_enabled }
        };
        int primaryColor;
        int accentColor;
        primaryColor = themeUtil.getPrefsEventPrimaryColor();
        accentColor = themeUtil.getPrefsEventAccentColor();

        // ColorStateList matches the state sets in order, so a checked item takes primaryColor and
        // any other enabled item takes accentColor; the same list colors both item text and icons.
        int[] navigationIconColors = new int[] { primaryColor, accentColor };

        navigationView.setItemTextColor(new ColorStateList(navigationIconStates, navigationIconColors));
        navigationView.setItemIconTintList(new ColorStateList(navigationIconStates, navigationIconColors));

        /* Dynamically populating drawer items with backend features */
        int menuIndex = 0;
        Drawable icon;

        /* Adding info item that is not fetched from backend and is always present */
        icon = ContextCompat.getDrawable(appCtx, R.drawable.ic_info_active);
        tintDrawableColor(icon, primaryColor);

        // The info item always comes first, added with group 1, item id 0 and order 0, before any
        // backend feature is handled.
        MenuItem infoItem = drawerMenu.add(1, menuIndex, 0, DRAWER_INFO);
        Log.d(TAG, "Menu item " + DRAWER_INFO + " id is " + infoItem.getItemId());
        infoItem.setIcon(icon);

        for (FeaturesObject feature : features) {
            /* Partners are not shown in the drawer */
            if (feature.getFeatureTitle().equalsIgnoreCase(DRAWER_PARTNERS)) {
                continue;
            }

            icon = null;

            // Unlike the partner check, the switch needs an exact, case-sensitive match. A title
            // such as "speakers" passes the partner check but reaches default, leaving icon null,
            // and so it is not added.
            switch (feature.getFeatureTitle()) {
                case DRAWER_SPEAKERS:
                    icon = ContextCompat.getDrawable(appCtx, R.drawable.ic_speaker_active);
                    break;

                case DRAWER_EXHIBITORS:
                // Exhibitors and Party share the booths icon.
                case DRAWER_PARTY:
                    icon = ContextCompat.getDrawable(appCtx, R.drawable.ic_booths_active);
                    break;

                case DRAWER_PARTNERS:
                    icon = ContextCompat.getDrawable(appCtx, R.drawable.ic_booths_active);
                    break;

                case DRAWER_SPONSORS:
                    icon = ContextCompat.getDrawable(appCtx, R.drawable.ic_sponsors_active);
                    break;

                case DRAWER_SOCIAL_FEED:
                    icon = ContextCompat.getDrawable(appCtx, R.drawable.ic_social_feed_active);
                    break;

                case DRAWER_NETWORKING:
                    icon = ContextCompat.getDrawable(appCtx, R.drawable.ic_networking_active);
                    break;

                case DRAWER_DOCUMENTS:
                    icon = ContextCompat.getDrawable(appCtx, R.drawable.ic_documents_active);
                    break;

                case DRAWER_TRADE_X:
                    icon = ContextCompat.getDrawable(appCtx, R.drawable.ic_trade_x_inactive);
                    break;

                case DRAWER_GAME_MECHANICS:
                    icon = ContextCompat.getDrawable(appCtx, R.drawable.ic_game_mechanics_active);
                    break;

                case DRAWER_FAQ:
                    icon = ContextCompat.getDrawable(appCtx, R.drawable.ic_faqs);
                    break;

                case DRAWER_SCHEDULE:
                    icon = ContextCompat.getDrawable(appCtx, R.drawable.ic_schedule_active);
                    break;

                case DRAWER_MY_AGENDA:
                    icon = ContextCompat.getDrawable(appCtx, R.drawable.ic_my_agency_active);
                    break;

                case DRAWER_NEWS_FEED:
                    icon = ContextCompat.getDrawable(appCtx, R.drawable.ic_news_feed_active);
                    break;

                case DRAWER_FEEDBACK_FORM:
                    icon = ContextCompat.getDrawable(appCtx, R.drawable.ic_faqs);
                    break;

                default:
                    break;
            }

            if (icon != null) {
                tintDrawableColor(icon, primaryColor);
            } else {
                Log.w(TAG, "Feature isn't from drawer: " + feature.getFeatureTitle());
                // A title with no icon is not added, but menuIndex still advances. For example, an
                // unknown title between two matched ones makes the second matched item's id two
                // higher than the first.
                menuIndex++;
                continue;
            }

            // A feature with a null order is skipped without advancing menuIndex, so the next
            // added item takes the id it would have had.
            if (feature.getOrder() == null) {
                Log.d(TAG, "Features object order is null");
                continue;
            }

            /* Exhibitors are shown under a different title */
            if (feature.getFeatureTitle().equalsIgnoreCase(DRAWER_EXHIBITORS)) {
                // Exhibitors get a fixed replacement title. The third argument is the menu order,
                // so the drawer is sorted by the backend's order values rather than by the list's
                // position.
                infoItem = drawerMenu.add(1, menuIndex, feature.getOrder().intValue(), "Infinity Awards Winners");
            } else {
                infoItem = drawerMenu.add(1, menuIndex, feature.getOrder().intValue(), feature.getFeatureTitle());
            }

            Log.d(TAG, "Menu item " + feature.getFeatureTitle() + " id is " + infoItem.getItemId());

            infoItem.setCheckable(true);
            infoItem.setIcon(icon);

            menuIndex++;
        }

        // An exclusive checkable group lets only one item in group 1 be checked at a time, so
        // selecting one clears the previous selection.
        drawerMenu.setGroupCheckable(1, true, true);
        navigationView.invalidate();
    }

    /**
     * Feature titles from the backend are compared against these exact strings. DRAWER_INFO names
     * the fixed first item.
     */
    public static final String DRAWER_INFO = "Info";
    public static final String DRAWER_SCHEDULE = "Schedule";
    public static final String DRAWER_MY_AGENDA = "My Agenda";
    public static final String DRAWER_SPEAKERS = "Speakers";
    public static final String DRAWER_EXHIBITORS = "Exhibitors";
    public static final String DRAWER_PARTY = "Party";
    public static final String DRAWER_PARTNERS = "Partners";
    public static final String DRAWER_SPONSORS = "Sponsors";
    public static final String DRAWER_SOCIAL_FEED = "Social Feed";
    public static final String DRAWER_NEWS_FEED = "News Feed";
    public static final String DRAWER_NETWORKING = "Networking";
    public static final String DRAWER_DOCUMENTS = "Documents";
    public static final String DRAWER_TRADE_X = "Trade X";
    public static final String DRAWER_GAME_MECHANICS = "Game Mechanics";
    public static final String DRAWER_FAQ = "FAQs";
    public static final String DRAWER_FEEDBACK_FORM = "Feedback Form";

    /**
     * The bottom-bar names share their values with the matching drawer names, so a title equal to
     * one is equal to the other.
     */
    public static final String BOTTOMBAR_INFO = "Info";
    public static final String BOTTOMBAR_SCHEDULE = "Schedule";
    public static final String BOTTOMBAR_MY_AGENDA = "My Agenda";
    public static final String BOTTOMBAR_NEWS_FEED = "News Feed";

    public static void tintToolbarNavigationIcon(Context appCtx, Toolbar toolbar) {
        try {
            // Gets the color from a new instance made from the passed context. The catch below
            // covers a stored code that fails to parse; a missing navigation icon is only logged.
            int primaryColor = ThemeUtil.getInstance(appCtx).getPrefsEventPrimaryColor();
            if (toolbar.getNavigationIcon() == null) {
                Log.w(TAG, "Navigation icon for menu is null");
            } else {
                tintDrawableColor(toolbar.getNavigationIcon(), primaryColor);
            }
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "Unknown color for toolbar navigation icon");
        }
    }

    /**
     * Tints the menu in the given activity toolbar according to the set theme color.
     * Turns menu item to action button if getting its icon is null and when it has a title.
     * @param activity the source activity
     * @param toolbar the menu toolbar
     */
    public static void tintActivityToolbarMenu(Activity activity, ThemeUtil themeUtil, @NonNull Toolbar toolbar) {
        int primaryColor;
        try {
            // If the primary color cannot be parsed, the method returns before any icon or menu
            // item is touched.
            primaryColor = themeUtil.getPrefsEventPrimaryColor();
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "Unknown color code for toolbar menu", e);
            return;
        }
        boolean removeMenuIcon = false;
        Menu menu = toolbar.getMenu();

        /* Changes colors of the navigation items */
        try {
            // The catch keeps a failure on the navigation icon, including a null icon, from
            // stopping the menu loop below.
            tintDrawableColor(toolbar.getNavigationIcon(), primaryColor);
        } catch (NullPointerException e) {
            Log.e(TAG, "Error changing color of navigation icon");
        }

        /* Tints menu icons */
        Log.d(TAG, "Toolbar menu size: " + menu.size());
        for (int i = 0; i < menu.size(); i++) {
            try {
                // Looks the item up again by its id. If ids are duplicated, findItem returns the
                // first item with that id.
                MenuItem item = menu.findItem(menu.getItem(i).getItemId());

                if (item.getIcon() != null) {
                    tintDrawableColor(item.getIcon(), primaryColor);
                    removeMenuIcon = false;
                } else {
                    Log.w(TAG, "Icon for menu item " + i + " is null");
                    // The flag is set again for every item, so only the current item's icon
                    // decides whether it gets an action button.
                    removeMenuIcon = true;
                }

                // An item with no icon but with a title is replaced visually by a button that
                // shows the title in the primary color.
                if (removeMenuIcon && item.getTitle() != null) {
                    final MenuItem currentMenuItem = item;

                    item.setActionView(R.layout.menu_title_action_template);
                    // The menu_title_action_template layout must contain a Button with id
                    // button_action, or this cast and the calls on it fail.
                    Button actionButton = (Button) item.getActionView().findViewById(R.id.button_action);
                    actionButton.setText(item.getTitle());
                    actionButton.setTextColor(primaryColor);
                    // Clicks on a custom action view do not go through normal menu dispatch, so
                    // the listener forwards the item by hand: first to each visible fragment, then
                    // to the activity. The activity must be an AppCompatActivity, or the cast
                    // throws when the button is clicked.
                    actionButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            // Only visible fragment's onOptionsItemSelected will be called
                            FragmentManager fragmentManager = ((AppCompatActivity) activity).getSupportFragmentManager();
                            if (fragmentManager != null) {
                                List<Fragment> fragments = fragmentManager.getFragments();
                                for (Fragment fragment : fragments) {
                                    if (fragment.isVisible()) {
                                        fragment.onOptionsItemSelected(currentMenuItem);
                                    }
                                }
                            }
                            activity.onOptionsItemSelected(currentMenuItem);
                        }
                    });
                }
            } catch (IllegalArgumentException e) {
                // An IllegalArgumentException on one item is logged, and the loop moves on to the
                // next item.
                Log.e(TAG, "Unknown color code for item " + i + " of toolbar menu", e);
            }
        }
    }

    /**
     * Handles the color the same way as the activity version, but a menu item without an icon
     * keeps its normal behavior; only its title is replaced with a colored copy.
     */
    public static void tintFragmentToolbarMenu(ThemeUtil themeUtil, @NonNull Menu menu) {
        int primaryColor;
        try {
            primaryColor = themeUtil.getPrefsEventPrimaryColor();
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "Unknown color code for toolbar menu", e);
            return;
        }

        /* Tints menu icons */
        for (int i = 0; i < menu.size(); i++) {
            try {
                MenuItem item = menu.getItem(i);

                if (item.getIcon() != null) {
                    tintDrawableColor(item.getIcon(), primaryColor);
                } else {
                    Log.w(TAG, "Icon for menu item " + i + " is null");
                }

                if (item.getIcon() == null && item.getTitle() != null) {
                    /* Items without an icon get their title colored instead */
                    item.setTitle(changeCharSequenceColor(item.getTitle(), primaryColor));
                }
            } catch (IllegalArgumentException e) {
                Log.e(TAG, "Unknown color code for item " + i + " of toolbar menu", e);
            }
        }
    }

    /**
     * Spans the whole text with one foreground color; for "Save", the span covers 0 to 4. Because
     * the subSequence covers the full length, the span is kept in the returned text.
     */
    public static CharSequence changeCharSequenceColor(@NonNull CharSequence title, int primaryColor) {
        SpannableString spannableString = new SpannableString(title);
        spannableString.setSpan(new ForegroundColorSpan(primaryColor), 0, spannableString.length(), 0);

        return spannableString.subSequence(0, spannableString.length());
    }

    public static void tintDrawableColor(@NonNull Drawable drawable, @ColorInt int color)
            throws IllegalArgumentException {
        // Wrapping through DrawableCompat lets the tint apply on API levels without native
        // drawable tinting. The wrapped result is stored only in the local parameter.
        drawable = DrawableCompat.wrap(drawable);
        DrawableCompat.setTint(drawable, color);
    }

    @SuppressLint("ResourceAsColor")
    public static void tintTextViewDrawableLeft(@NonNull Context context, @NonNull TextView textView, @DrawableRes int drawableId, @ColorInt int color) {
        Drawable drawableLeft = ContextCompat.getDrawable(context, drawableId);
        if (drawableLeft != null) {
            tintDrawableColor(drawableLeft, color);

            // From API 17 on, the relative setter puts the icon at the start side, which is the
            // right side in right-to-left layouts. Older levels always place it on the left.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
                textView.setCompoundDrawablesRelativeWithIntrinsicBounds(drawableLeft, null, null, null);
            } else {
                textView.setCompoundDrawablesWithIntrinsicBounds(drawableLeft, null, null, null);
            }
        } else {
            // When the resource yields no drawable, the text view is left unchanged and only a
            // warning is logged.
            Log.w(TAG, "Drawable retrieved is null");
        }
    }
}
