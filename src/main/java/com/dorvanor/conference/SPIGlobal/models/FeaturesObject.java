/*
 * Describes one app feature entry loaded from Firebase, whose name, icon, is_tab and order keys
 * map through @PropertyName accessors. featureKey is not set by Firebase's mapping; the caller
 * must supply it through setFeatureKey. setFeatureAvailability then turns the matching preference
 * flag on through ConstantsHelper.
 */
package com.dorvanor.conference.SPIGlobal.models;

import android.content.Context;

import com.google.firebase.database.Exclude;
import com.google.firebase.database.PropertyName;
import com.dorvanor.conference.SPIGlobal.helpers.ConstantsHelper;

public class FeaturesObject {
    @Exclude
    private String featureKey;
    private String featureTitle;
    private String featureIconName;
    private Boolean isTab;
    private Long order;

    /**
     * Requires featureKey to be set first, because a switch on a null String throws
     * NullPointerException. Keys are matched exactly, and an unknown key changes nothing. Both
     * "sponsors" and "partners" enable the sponsors flag. The method only ever sets a flag to
     * true, so a feature removed later stays enabled unless other code clears it.
     */
    public void setFeatureAvailability(Context mContext) {
        switch (featureKey) {
            case "leaderboard":
                ConstantsHelper.setPrefsLeaderboardEnabled(mContext, true);
                break;
            case "schedule":
                ConstantsHelper.setPrefsScheduleEnabled(mContext, true);
                break;
            case "speakers":
                ConstantsHelper.setPrefsSpeakersEnabled(mContext, true);
                break;
            case "sponsors":
                ConstantsHelper.setPrefsSponsorsEnabled(mContext, true);
                break;
            case "exhibitors":
                ConstantsHelper.setPrefsExhibitorsEnabled(mContext, true);
                break;
            case "my-agenda":
                ConstantsHelper.setPrefsMyAgendaEnabled(mContext, true);
                break;
            case "trade-x":
                ConstantsHelper.setPrefsTradeXEnabled(mContext, true);
                break;
            case "social-feed":
                ConstantsHelper.setPrefsSocialFeedEnabled(mContext, true);
                break;
            case "faqs":
                ConstantsHelper.setPrefsFAQsEnabled(mContext, true);
                break;
            case "documents":
                ConstantsHelper.setPrefsDocumentEnabled(mContext, true);
                break;
            case "feedback-form":
                ConstantsHelper.setPrefsFeedbackformEnabled(mContext, true);
                break;
            case "ticket":
                ConstantsHelper.setPrefsTicketEnabled(mContext, true);
                break;
            case "news-feed":
                ConstantsHelper.setPrefsNewsfeedEnabled(mContext, true);
                break;
            case "networking":
                ConstantsHelper.setPrefsNetworkingEnabled(mContext, true);
                break;
            case "partners":
                ConstantsHelper.setPrefsSponsorsEnabled(mContext, true);
                break;
        }
    }

    public String getFeatureKey() {
        return featureKey;
    }

    public void setFeatureKey(String featureKey) {
        this.featureKey = featureKey;
    }

    @PropertyName("name")
    public String getFeatureTitle() {
        return featureTitle;
    }

    @PropertyName("name")
    public void setFeatureTitle(String featureTitle) {
        this.featureTitle = featureTitle;
    }

    @PropertyName("icon")
    public String getFeatureIconName() {
        return featureIconName;
    }

    @PropertyName("icon")
    public void setFeatureIconName(String featureIconName) {
        this.featureIconName = featureIconName;
    }

    /**
     * is_tab maps to a boxed Boolean, which is null when the entry has no is_tab key.
     */
    @PropertyName("is_tab")
    public Boolean getTab() {
        return isTab;
    }

    @PropertyName("is_tab")
    public void setTab(Boolean tab) {
        isTab = tab;
    }

    /**
     * order is a boxed Long and stays null when the entry omits it.
     */
    @PropertyName("order")
    public Long getOrder() {
        return order;
    }

    @PropertyName("order")
    public void setOrder(Long order) {
        this.order = order;
    }
}
