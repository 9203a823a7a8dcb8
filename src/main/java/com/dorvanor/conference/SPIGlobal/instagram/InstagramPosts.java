/*
 * Reads Instagram media items from org.json objects into plain string fields.
 * retrieveInstagramPostList walks the response array and builds one item per JSON object; the
 * constructor fills each field through text(), which follows a chain of nested object keys and
 * yields "" wherever a level is missing.
 */
package com.dorvanor.conference.SPIGlobal.instagram;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * One media item of the Instagram API. Missing fields read as empty strings.
 */
public class InstagramPosts {

    private String postType;
    private String createdTime;
    private String captionText;
    private String postUsername;
    private String postFullname;
    private String postProfilePhotoUrl;
    private String standardPhotoUrl;
    private String standardVideoUrl;

    public InstagramPosts(JSONObject item) {
        // optString gives "" for a missing key, matching what text() returns for missing nested
        // fields.
        postType = item.optString("type");
        createdTime = item.optString("created_time");
        captionText = text(item, "caption", "text");
        postUsername = text(item, "user", "username");
        postFullname = text(item, "user", "full_name");
        postProfilePhotoUrl = text(item, "user", "profile_picture");
        standardPhotoUrl = text(item, "images", "standard_resolution", "url");
        standardVideoUrl = text(item, "videos", "standard_resolution", "url");
    }

    /** A null array (no "data" in the response) gives an empty list. */
    public static ArrayList<InstagramPosts> retrieveInstagramPostList(JSONArray jsonArray) {
        ArrayList<InstagramPosts> posts = new ArrayList<>();
        for (int i = 0; jsonArray != null && i < jsonArray.length(); i++) {
            JSONObject item = jsonArray.optJSONObject(i);
            // Entries that are not JSON objects, such as nulls, are dropped instead of failing the
            // whole list.
            if (item != null) {
                posts.add(new InstagramPosts(item));
            }
        }
        return posts;
    }

    /**
     * Every key but the last names a nested object and the last is read as a string: "user",
     * "username" reads item.user.username, and if item has no "user" object the walk leaves object
     * null and "" is returned.
     */
    private static String text(JSONObject object, String... path) {
        for (int i = 0; object != null && i < path.length - 1; i++) {
            object = object.optJSONObject(path[i]);
        }
        return object != null ? object.optString(path[path.length - 1]) : "";
    }

    public String getPostType() {
        return postType;
    }

    public String getCreatedTime() {
        return createdTime;
    }

    public String getCaptionText() {
        return captionText;
    }

    public String getPostUsername() {
        return postUsername;
    }

    public String getPostFullname() {
        return postFullname;
    }

    public String getPostProfilePhotoUrl() {
        return postProfilePhotoUrl;
    }

    public String getStandardPhotoUrl() {
        return standardPhotoUrl;
    }

    public String getStandardVideoUrl() {
        return standardVideoUrl;
    }
}
