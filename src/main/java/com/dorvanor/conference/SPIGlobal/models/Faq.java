/*
 * One FAQ entry that Firebase's mapper builds through the no-arg constructor and setters;
 * isExpanded and its setter are marked @Exclude, so the open state is never read from or written
 * to the database.
 */
package com.dorvanor.conference.SPIGlobal.models;

import com.google.firebase.database.Exclude;

/**
 * A question and answer of event-faqs/{eventId}. isExpanded is the list's open state.
 */
public class Faq {
    private String title;
    private String details;
    @Exclude
    public boolean isExpanded;

    public Faq() {
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDetails() {
        return details;
    }

    public void setDetails(String details) {
        this.details = details;
    }

    @Exclude
    public void setExpanded(boolean expanded) {
        isExpanded = expanded;
    }
}
