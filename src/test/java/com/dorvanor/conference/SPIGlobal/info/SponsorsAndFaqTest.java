/*
 * Checks the Sponsors and FAQ screens opened from the drawer. The sponsor list shows one row per
 * sponsor, ordered by category, with the category label visible only on the first row of each
 * category. Tapping a row opens the sponsor's website and adds a view count in the database.
 * Emptying the partners node switches the page to its empty state. The FAQ rows open and close
 * their details. `addSponsor` seeds extra partners before a dashboard is created, so the list
 * loads them on its first read.
 */
package com.dorvanor.conference.SPIGlobal.info;

import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.dorvanor.conference.SPIGlobal.AppTest;
import com.dorvanor.conference.SPIGlobal.R;
import com.dorvanor.conference.SPIGlobal.activities.DashboardActivity;
import com.dorvanor.conference.SPIGlobal.fragments.SponsorsListFragment;
import com.dorvanor.conference.SPIGlobal.fragments.faq.FaqFragment;
import com.google.firebase.database.DatabaseReference;

import org.junit.Test;

import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SponsorsAndFaqTest extends AppTest {

    @Test
    public void sponsorsByCategoryOpenTheirWebsites() {
        // `appFor` is given a view intent for the first sponsor's website before the dashboard
        // starts, and tapping that sponsor starts the same link.
        appFor(new Intent(Intent.ACTION_VIEW, Uri.parse("https://acme.example")));
        DashboardActivity dashboard = dashboardAs(ALICE, ALICE_CODE);
        openDrawerEntry(dashboard, "Sponsors");
        assertTrue(shown(dashboard) instanceof SponsorsListFragment);
        RecyclerView list = dashboard.findViewById(R.id.recycler_view_list);
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("platinum", text(row(list, 0), R.id.textview_sponsor_category));
        assertEquals("Acme Corp", text(row(list, 0), R.id.textview_sponsor_name));
        assertEquals("Globex", text(row(list, 1), R.id.textview_sponsor_name));
        // Globex is in a different category from the platinum row above it, so its row shows its
        // own category label.
        assertEquals(View.VISIBLE, row(list, 1).findViewById(R.id.textview_sponsor_category).getVisibility());

        click(row(list, 0).findViewById(R.id.layout_exhibitor));
        assertEquals("https://acme.example", shadowOf(dashboard).getNextStartedActivity().getDataString());
        // A tap on a sponsor both starts the website and stores an Android view count of 1 under
        // that partner's `views` node.
        assertEquals(1L, stored("event-partners/summit27/p1/views/android"));

        // Without sponsors the page says so.
        db("event-partners/summit27").setValue(null);
        openDrawerEntry(dashboard, "FAQs");
        openDrawerEntry(dashboard, "Sponsors");
        assertEquals(View.VISIBLE, shown(dashboard).getView().findViewById(R.id.textview_empty_state_text).getVisibility());
    }

    @Test
    public void sponsorsFollowTheCategoryRanksUnderOneHeaderEach() {
        // A sponsor whose category is written as "media-partner", used to test ordering and the
        // shown label.
        addSponsor("p6", "media-partner", "Daily Planet");
        addSponsor("p7", "Gold", "Initrode");
        DashboardActivity dashboard = dashboardAs(ALICE, ALICE_CODE);
        openDrawerEntry(dashboard, "Sponsors");
        RecyclerView list = dashboard.findViewById(R.id.recycler_view_list);
        // Four sponsors give four rows, so category headers are part of sponsor rows rather than
        // extra items.
        assertEquals(4, list.getAdapter().getItemCount());
        assertEquals("Globex", text(row(list, 1), R.id.textview_sponsor_name));
        assertEquals("Initrode", text(row(list, 2), R.id.textview_sponsor_name));
        // Initrode, added with category "Gold", sorts right after Globex and shares its category,
        // so its own label is hidden.
        assertEquals(View.GONE, row(list, 2).findViewById(R.id.textview_sponsor_category).getVisibility());
        // The category "media-partner" is shown as "Media Partners" and comes last, after the gold
        // rows.
        assertEquals("Media Partners", text(row(list, 3), R.id.textview_sponsor_category));
        assertEquals(View.VISIBLE, row(list, 3).findViewById(R.id.textview_sponsor_category).getVisibility());
    }

    @Test
    public void aSponsorTypeInCapitalsStillCounts() {
        // Even with its type written as "Gold Sponsor", the partner is still listed, and the list
        // keeps both rows.
        db("event-partners/summit27/p2/type").setValue("Gold Sponsor");
        DashboardActivity dashboard = dashboardAs(ALICE, ALICE_CODE);
        openDrawerEntry(dashboard, "Sponsors");
        RecyclerView list = dashboard.findViewById(R.id.recycler_view_list);
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("Globex", text(row(list, 1), R.id.textview_sponsor_name));
    }

    @Test
    public void faqsExpandAndCollapse() {
        DashboardActivity dashboard = dashboardAs(ALICE, ALICE_CODE);
        openDrawerEntry(dashboard, "FAQs");
        assertTrue(shown(dashboard) instanceof FaqFragment);
        RecyclerView list = dashboard.findViewById(R.id.recycler_view_faq);
        // Three FAQs are seeded; the first one is used below.
        assertEquals(3, list.getAdapter().getItemCount());
        View first = row(list, 0);
        assertEquals("Where do I pick up my badge?", text(first, R.id.textview_faq_title));
        // Details start hidden. One tap on the expand button shows them and activates the arrow
        // image, and a second tap hides them again.
        assertEquals(View.GONE, first.findViewById(R.id.textView_faq_details).getVisibility());
        click(first.findViewById(R.id.button_expand_faq));
        assertEquals(View.VISIBLE, first.findViewById(R.id.textView_faq_details).getVisibility());
        assertEquals("At the registration desk in the lobby from 8:00.", text(first, R.id.textView_faq_details));
        assertTrue(first.findViewById(R.id.image_button_expand_faq).isActivated());
        click(first.findViewById(R.id.button_expand_faq));
        assertEquals(View.GONE, first.findViewById(R.id.textView_faq_details).getVisibility());
    }

    static void addSponsor(String key, String category, String name) {
        Map<String, Object> partner = new HashMap<>();
        partner.put("type", "sponsor");
        partner.put("category", category);
        partner.put("name", name);
        partner.put("website_url", "https://" + key + ".example");
        DatabaseReference partners = db("event-partners/summit27");
        partners.child(key).setValue(partner);
        idle();
    }
}
