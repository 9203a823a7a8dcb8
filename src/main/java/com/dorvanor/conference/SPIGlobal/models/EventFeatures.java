/*
 * Holds one on/off flag per app feature of an event, each a Boolean that starts at false. The
 * no-argument constructor leaves every flag off. The Context constructor fills all fourteen flags
 * from values ConstantsHelper reads for that Context, and after that the getters and setters only
 * read or replace single flags. Instances share no state, and no call order is needed beyond
 * building the object first.
 */
package com.dorvanor.conference.SPIGlobal.models;

import android.content.Context;

import com.dorvanor.conference.SPIGlobal.helpers.ConstantsHelper;

public class EventFeatures {

    /**
     * These are boxed Boolean rather than boolean, so a flag can hold null if a setter is passed
     * null. Unboxing such a value in a condition throws NullPointerException.
     */
    private Boolean isDocumentsEnabled = false;
    private Boolean isFeedBackFormEnabled = false;
    private Boolean isNewsFeedEnabled = false;
    private Boolean isScheduleEnabled = false;
    private Boolean isSocialFeedEnabled = false;
    private Boolean isSpeakersEnabled = false;

    private Boolean isExhibitorsEnabled = false;
    private Boolean isFAQsEnabled = false;
    private Boolean isLeaderboardEnabled = false;
    private Boolean isMyAgendaEnabled = false;
    private Boolean isNetworkingEnabled = false;
    private Boolean isSponsorsEnabled = false;
    private Boolean isTicketEnabled = false;
    private Boolean isTradeXEnabled = false;

    /**
     * Keeps every field initialiser, so each of the fourteen flags reads false until a setter
     * changes it. Use it when no Context is available.
     */
    public EventFeatures() {
    }

    /**
     * Overwrites each initial false with the stored value for that feature, using one
     * ConstantsHelper call per flag. The calls are independent, so their order does not matter,
     * and each flag ends up exactly as the helper returned it.
     */
    public EventFeatures(Context context) {
        this.isFAQsEnabled = ConstantsHelper.getPrefsFAQsEnabled(context);
        this.isLeaderboardEnabled = ConstantsHelper.getPrefsLeaderboardEnabled(context);
        this.isMyAgendaEnabled = ConstantsHelper.getPrefsMyAgendaEnabled(context);
        this.isNetworkingEnabled = ConstantsHelper.getPrefsNetworkingEnabled(context);
        this.isSponsorsEnabled = ConstantsHelper.getPrefsSponsorsEnabled(context);
        this.isTicketEnabled = ConstantsHelper.getPrefsTicketEnabled(context);
        this.isTradeXEnabled = ConstantsHelper.getPrefsTradeXEnabled(context);
        this.isExhibitorsEnabled = ConstantsHelper.getPrefsExhibitorsEnabled(context);
        this.isDocumentsEnabled = ConstantsHelper.getPrefsDocumentEnabled(context);
        this.isFeedBackFormEnabled = ConstantsHelper.getPrefsFeedbackformEnabled(context);
        this.isNewsFeedEnabled = ConstantsHelper.getPrefsNewsfeedEnabled(context);
        this.isScheduleEnabled = ConstantsHelper.getPrefsScheduleEnabled(context);
        this.isSocialFeedEnabled = ConstantsHelper.getPrefsSocialFeedEnabled(context);
        this.isSpeakersEnabled = ConstantsHelper.getPrefsSpeakersEnabled(context);
    }

    /**
     * Getter and setter names drop the field's "is" prefix, so isDocumentsEnabled is reached
     * through getDocumentsEnabled and setDocumentsEnabled. Every flag below follows the same
     * pattern.
     */
    public Boolean getDocumentsEnabled() {
        return isDocumentsEnabled;
    }

    public void setDocumentsEnabled(Boolean documentsEnabled) {
        isDocumentsEnabled = documentsEnabled;
    }

    public Boolean getFeedBackFormEnabled() {
        return isFeedBackFormEnabled;
    }

    public void setFeedBackFormEnabled(Boolean feedBackFormEnabled) {
        isFeedBackFormEnabled = feedBackFormEnabled;
    }

    public Boolean getNewsFeedEnabled() {
        return isNewsFeedEnabled;
    }

    public void setNewsFeedEnabled(Boolean newsFeedEnabled) {
        isNewsFeedEnabled = newsFeedEnabled;
    }

    public Boolean getScheduleEnabled() {
        return isScheduleEnabled;
    }

    public void setScheduleEnabled(Boolean scheduleEnabled) {
        isScheduleEnabled = scheduleEnabled;
    }

    public Boolean getSocialFeedEnabled() {
        return isSocialFeedEnabled;
    }

    public void setSocialFeedEnabled(Boolean socialFeedEnabled) {
        isSocialFeedEnabled = socialFeedEnabled;
    }

    public Boolean getSpeakersEnabled() {
        return isSpeakersEnabled;
    }

    public void setSpeakersEnabled(Boolean speakersEnabled) {
        isSpeakersEnabled = speakersEnabled;
    }

    public Boolean getExhibitorsEnabled() {
        return isExhibitorsEnabled;
    }

    public void setExhibitorsEnabled(Boolean exhibitorsEnabled) {
        isExhibitorsEnabled = exhibitorsEnabled;
    }

    public Boolean getFAQsEnabled() {
        return isFAQsEnabled;
    }

    public void setFAQsEnabled(Boolean FAQsEnabled) {
        isFAQsEnabled = FAQsEnabled;
    }

    public Boolean getLeaderboardEnabled() {
        return isLeaderboardEnabled;
    }

    public void setLeaderboardEnabled(Boolean leaderboardEnabled) {
        isLeaderboardEnabled = leaderboardEnabled;
    }

    public Boolean getMyAgendaEnabled() {
        return isMyAgendaEnabled;
    }

    public void setMyAgendaEnabled(Boolean myAgendaEnabled) {
        isMyAgendaEnabled = myAgendaEnabled;
    }

    public Boolean getNetworkingEnabled() {
        return isNetworkingEnabled;
    }

    public void setNetworkingEnabled(Boolean networkingEnabled) {
        isNetworkingEnabled = networkingEnabled;
    }

    public Boolean getSponsorsEnabled() {
        return isSponsorsEnabled;
    }

    public void setSponsorsEnabled(Boolean sponsorsEnabled) {
        isSponsorsEnabled = sponsorsEnabled;
    }

    public Boolean getTicketEnabled() {
        return isTicketEnabled;
    }

    public void setTicketEnabled(Boolean ticketEnabled) {
        isTicketEnabled = ticketEnabled;
    }

    public Boolean getTradeXEnabled() {
        return isTradeXEnabled;
    }

    /**
     * This is the last of the fourteen pairs. A new feature flag needs a field, a line in the
     * Context constructor and a getter and setter pair like this one.
     */
    public void setTradeXEnabled(Boolean tradeXEnabled) {
        isTradeXEnabled = tradeXEnabled;
    }
}
