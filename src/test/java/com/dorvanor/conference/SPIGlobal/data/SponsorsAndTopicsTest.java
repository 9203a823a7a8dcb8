package com.dorvanor.conference.SPIGlobal.data;

import com.dorvanor.conference.SPIGlobal.models.EventPartners;
import com.dorvanor.conference.SPIGlobal.models.Keyword;
import com.dorvanor.conference.SPIGlobal.repositories.KeywordRepository;
import com.dorvanor.conference.SPIGlobal.repositories.SessionsRepository;
import com.dorvanor.conference.SPIGlobal.repositories.SponsorRepository;
import com.dorvanor.conference.SPIGlobal.viewmodels.KeywordViewModel;
import com.dorvanor.conference.SPIGlobal.viewmodels.SessionViewModel;
import com.dorvanor.conference.SPIGlobal.viewmodels.SponsorViewModel;
import com.google.firebase.database.DataSnapshot;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** The sponsors an event shows and in what order; the topics of sessions and of a participant. */
public class SponsorsAndTopicsTest extends DataTest {

    private static List<String> sponsorNames(String eventId) {
        SponsorViewModel viewModel = new SponsorViewModel();
        viewModel.init(new SponsorRepository(eventId));
        List<EventPartners> posted = read(viewModel.getSponsorsList());
        if (posted == null) return null;
        List<String> names = new ArrayList<>();
        for (EventPartners partner : posted) names.add(partner.getName());
        return names;
    }

    private static void partner(String key, String type, String category, String name) {
        Map<String, Object> partner = new HashMap<>();
        partner.put("type", type);
        partner.put("category", category);
        partner.put("name", name);
        db("event-partners/summit27/" + key).setValue(partner);
    }

    @Test
    public void onlySponsorsAreListedByCategoryRankAndAnEventWithoutThemGivesNull() {
        partner("a0", "Sponsor", " Silver ", "Hooli");
        partner("z9", "media-sponsor", "co-presenter", "Daily Planet");
        // Exhibitors (p3, p4) and the installation (p5) of the seed stay out.
        assertEquals(Arrays.asList("Daily Planet", "Acme Corp", "Globex", "Hooli"), sponsorNames(SUMMIT));
        assertNull(sponsorNames("forum27"));
    }

    @Test
    public void theParticipantsChosenTopicsComeBackChecked() {
        KeywordViewModel viewModel = new KeywordViewModel();
        viewModel.init(new KeywordRepository(SUMMIT));
        List<Keyword> topics = read(viewModel.getEventKeywordList());
        assertEquals("[k1:Data, k2:Leadership, k3:Design, k4:Cloud]", describe(topics, false));

        assertEquals("[k1:Data, k4:Cloud]", describe(read(viewModel.getUserKeywordList(SUMMIT, "uBob0002", topics)), true));
        // Alice chose none: all the topics, none checked.
        KeywordViewModel forAlice = new KeywordViewModel();
        forAlice.init(new KeywordRepository(SUMMIT));
        List<Keyword> hers = read(forAlice.getUserKeywordList(SUMMIT, "uAlice01", read(forAlice.getEventKeywordList())));
        assertEquals(4, hers.size());
        assertEquals("[]", describe(hers, true));
    }

    private static String describe(List<Keyword> keywords, boolean checkedOnly) {
        List<String> out = new ArrayList<>();
        for (Keyword keyword : keywords) {
            if (!checkedOnly || keyword.isChecked()) out.add(keyword.getKeywordId() + ":" + keyword.getName());
        }
        return out.toString();
    }

    @Test
    public void aSessionsTopicsAreReadFromTheSessionKeywords() {
        SessionViewModel viewModel = new SessionViewModel();
        viewModel.init(new SessionsRepository(SUMMIT));
        assertEquals(Arrays.asList("k2", "k3"), read(viewModel.getSingleSessionKeywordList("s3", SUMMIT)));

        DataSnapshot all = read(viewModel.getAllSessionKeywords(SUMMIT));
        assertEquals(5, all.getChildrenCount());
        assertEquals(Boolean.TRUE, all.child("s2").child("k4").getValue());
    }
}
