/*
 * Models one partner record read from a Firebase Realtime Database snapshot and passed between
 * Android components as a Parcelable. The snapshot constructor copies each recognised child into a
 * field only when its value has the expected Java type; otherwise the field keeps its default. It
 * also turns the category text into a numeric sort rank (orderByCategory). The fields imageUrl and
 * isScanned are never filled from the snapshot; they come only from setters or a parcel.
 * writeToParcel and the Parcel constructor must handle the same fields in the same order with
 * matching read and write calls.
 */
package com.dorvanor.conference.SPIGlobal.models;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.firebase.database.DataSnapshot;

/**
 * This class is mapped against the - partner objects
 */

public class EventPartners implements Parcelable{
    /**
     * Rebuilds instances through the protected Parcel constructor; newArray returns an array whose
     * slots are all null.
     */
    public static final Creator<EventPartners> CREATOR = new Creator<EventPartners>() {
        @Override
        public EventPartners createFromParcel(Parcel in) {
            return new EventPartners(in);
        }

        @Override
        public EventPartners[] newArray(int size) {
            return new EventPartners[size];
        }
    };
    /**
     * Child keys in the snapshot are compared to these exactly and case-sensitively, so a child
     * under any other name is skipped without error.
     */
    private static final String TYPE = "type";
    private static final String CATEGORY = "category";
    private static final String NAME = "name";
    private static final String DESCRIPTION = "description";
    private static final String WEBSITE_URL = "website_url";
    private static final String AVERAGE_RATING = "average_rating";
    private static final String TOTAL_RATING_COUNT = "ratings_count";
    private static final String ORDER = "order";
    private static final String IS_FEATURED_SPONSOR = "is_featured_sponsor";
    /**
     * These non-null defaults survive whenever the snapshot lacks a child or holds a value of
     * another type, but setters and a parcel can still store null here.
     */
    private String type = "";
    private String category = "";
    private String name = "";
    private String description = "";
    private String websiteUrl = "";
    private Double averageRating = 0.0;
    private Long totalRatingCount = 0L;
    private Long order = 0L;
    private Boolean isFeaturedSponsor = false;
    /**
     * Stays null after the no-argument constructor until setKey is called or a snapshot supplies
     * it.
     */
    private String key;
    private Uri imageUrl;

    //for sorting - Long orderByCategory
    private Long orderByCategory = 0L;

    //for events' scan feature
    private Boolean isScanned = false;


    public EventPartners() {
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; readValue returns null for a
     * boxed field that was written as null, so nulls survive the round trip.
     */
    protected EventPartners(Parcel in) {
        type = in.readString();
        category = in.readString();
        name = in.readString();
        description = in.readString();
        websiteUrl = in.readString();
        averageRating = (Double) in.readValue(Double.class.getClassLoader());
        totalRatingCount = (Long) in.readValue(Long.class.getClassLoader());
        order = (Long) in.readValue(Long.class.getClassLoader());
        isFeaturedSponsor = (Boolean) in.readValue(Boolean.class.getClassLoader());
        key = in.readString();
        orderByCategory = (Long) in.readValue(Long.class.getClassLoader());
        isScanned = (Boolean) in.readValue(Boolean.class.getClassLoader());
        imageUrl = in.readParcelable(Uri.class.getClassLoader());
    }

    /**
     * The record's key comes from the snapshot itself, not from a child. Each child is matched by
     * name; a wrong type leaves the default. For example, {category: "Gold ", order: 3} gives
     * category "Gold ", orderByCategory 2 and order 3.
     */
    public EventPartners(DataSnapshot partnersSnapshot) {
        this.key = partnersSnapshot.getKey();
        for (DataSnapshot dataSnapshot : partnersSnapshot.getChildren()) {
            switch (dataSnapshot.getKey()) {
                case TYPE:
                    if (dataSnapshot.getValue() instanceof String) {
                        this.type = (String) dataSnapshot.getValue();
                    }
                    break;
                case CATEGORY:
                    if (dataSnapshot.getValue() instanceof String) {
                        this.category = (String) dataSnapshot.getValue();
                        if (category != null) {
                            // The text is lowercased and trimmed before matching, so " Platinum"
                            // ranks 1. Several spellings share a rank: the four media-partner
                            // forms give 4, and carrier or airline forms give 6. A category not
                            // listed leaves orderByCategory at its default of 0, the same rank as
                            // "co-presenter". The raw category string is stored untrimmed.
                            switch (category.toLowerCase().trim()) {
                                case "co-presenter":
                                    this.orderByCategory = 0L;
                                    break;
                                case "platinum":
                                    this.orderByCategory = 1L;
                                    break;
                                case "gold":
                                    this.orderByCategory = 2L;
                                    break;
                                case "silver":
                                    this.orderByCategory = 3L;
                                    break;
                                case "media-partner":
                                    this.orderByCategory = 4L;
                                    break;
                                case "media-partners":
                                    this.orderByCategory = 4L;
                                    break;
                                case "media partner":
                                    this.orderByCategory = 4L;
                                    break;
                                case "media partners":
                                    this.orderByCategory = 4L;
                                    break;
                                case "valued-sponsors":
                                    this.orderByCategory = 5L;
                                    break;
                                case "official-carrier":
                                    this.orderByCategory = 6L;
                                    break;
                                case "official-airline":
                                    this.orderByCategory = 6L;
                                    break;
                                case "official-airlines":
                                    this.orderByCategory = 6L;
                                    break;
                                case "official-hotel":
                                    this.orderByCategory = 7L;
                                    break;
                            }
                        }
                    }
                    break;
                case NAME:
                    if (dataSnapshot.getValue() instanceof String) {
                        this.name = (String) dataSnapshot.getValue();
                    }
                    break;
                case DESCRIPTION:
                    if (dataSnapshot.getValue() instanceof String) {
                        this.description = (String) dataSnapshot.getValue();
                    }
                    break;
                case WEBSITE_URL:
                    if (dataSnapshot.getValue() instanceof String) {
                        this.websiteUrl = (String) dataSnapshot.getValue();
                    }
                    break;
                case AVERAGE_RATING:
                    // Whole numbers arrive from Firebase as Long, so a stored 4 becomes 4.0 here
                    // instead of being dropped; any other type leaves 0.0.
                    if (dataSnapshot.getValue() instanceof Double) {
                        this.averageRating = (Double) dataSnapshot.getValue();
                    } else if (dataSnapshot.getValue() instanceof Long) {
                        this.averageRating = ((Long) dataSnapshot.getValue()).doubleValue();
                    }
                    break;
                case TOTAL_RATING_COUNT:
                    // Only Long is accepted. A fractional value such as 2.5 arrives as a Double
                    // and is ignored, leaving the count at 0; the same holds for order below.
                    if (dataSnapshot.getValue() instanceof Long) {
                        this.totalRatingCount = (Long) dataSnapshot.getValue();
                    }
                    break;
                case ORDER:
                    if (dataSnapshot.getValue() instanceof Long) {
                        this.order = (Long) dataSnapshot.getValue();
                    }
                    break;
                case IS_FEATURED_SPONSOR:
                    // Only a real Boolean counts; a string such as "true" leaves the flag false.
                    if (dataSnapshot.getValue() instanceof Boolean) {
                        this.isFeaturedSponsor = (Boolean) dataSnapshot.getValue();
                    }
                    break;
            }
        }
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getCategory() {
        return category;
    }

    /**
     * Setting the category does not recompute orderByCategory; only the snapshot constructor
     * derives the rank from the category text.
     */
    public void setCategory(String category) {
        this.category = category;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getWebsiteUrl() {
        return websiteUrl;
    }

    public void setWebsiteUrl(String websiteUrl) {
        this.websiteUrl = websiteUrl;
    }

    public Double getAverageRating() {
        return averageRating;
    }

    public void setAverageRating(Double averageRating) {
        this.averageRating = averageRating;
    }

    public Long getTotalRatingCount() {
        return totalRatingCount;
    }

    public void setTotalRatingCount(Long totalRatingCount) {
        this.totalRatingCount = totalRatingCount;
    }

    public Long getOrder() {
        return order;
    }

    public void setOrder(Long order) {
        this.order = order;
    }

    public Boolean getFeaturedSponsor() {
        return isFeaturedSponsor;
    }

    public void setFeaturedSponsor(Boolean featuredSponsor) {
        isFeaturedSponsor = featuredSponsor;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public Uri getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(Uri imageUrl) {
        this.imageUrl = imageUrl;
    }

    public Long getOrderByCategory() {
        return orderByCategory;
    }

    /**
     * Overrides the rank derived from the category; nothing keeps the two consistent afterwards.
     */
    public void setOrderByCategory(Long orderByCategory) {
        this.orderByCategory = orderByCategory;
    }

    public Boolean getScanned() {
        return isScanned;
    }

    public void setScanned(Boolean scanned) {
        isScanned = scanned;
    }

    /**
     * Returns 0 because no file descriptors are written into the parcel.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The order here must match the Parcel constructor. Boxed numbers and flags go through
     * writeValue so nulls are kept. imageUrl is written as a Parcelable, so a null Uri is read
     * back as null.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(type);
        dest.writeString(category);
        dest.writeString(name);
        dest.writeString(description);
        dest.writeString(websiteUrl);
        dest.writeValue(averageRating);
        dest.writeValue(totalRatingCount);
        dest.writeValue(order);
        dest.writeValue(isFeaturedSponsor);
        dest.writeString(key);
        dest.writeValue(orderByCategory);
        dest.writeValue(isScanned);
        dest.writeParcelable(imageUrl, flags);
    }

}
