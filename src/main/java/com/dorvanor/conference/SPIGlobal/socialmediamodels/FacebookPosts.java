/*
 * Holds four string fields of a post read from a JSON object under the keys created_time, message,
 * id and story. getFromJsonArray turns a JSON array of such objects into a list of posts, and the
 * rest of the class is plain getters and setters.
 */
package com.dorvanor.conference.SPIGlobal.socialmediamodels;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FacebookPosts {

    public static final String CREATED_TIME = "created_time";
    public static final String MESSAGE = "message";
    public static final String STORY = "story";
    public static final String ID = "id";

    private String createdTime;
    private String postMessage;
    private String postId;
    private String postStory;

    public FacebookPosts(){

    }

    //Json Parsing
    public FacebookPosts(JSONObject jsonObject){

        // optString with an empty default means a missing key gives "" rather than null, so the
        // getters return non-null values for absent keys.
        createdTime = jsonObject.optString(CREATED_TIME, "");
        postMessage = jsonObject.optString(MESSAGE, "");
        postId = jsonObject.optString(ID, "");
        postStory = jsonObject.optString(STORY, "");
    }


    /**
     * Builds posts in array order. An element that is not a JSON object throws JSONException,
     * which is printed and skipped, so [{...}, 5, {...}] yields two posts. An empty array gives an
     * empty list.
     */
    public static ArrayList<FacebookPosts> getFromJsonArray(JSONArray jsonObjects){
        ArrayList<FacebookPosts> facebookPosts = new ArrayList<FacebookPosts>();
        int length = jsonObjects.length();

        for(int i = 0; i < length; i++){

            try {
                facebookPosts.add(new FacebookPosts(jsonObjects.getJSONObject(i)));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return facebookPosts;
    }

    @Override
    public String toString() {
        return "FacebookPosts{" +
                "createdTime='" + createdTime + '\'' +
                ", postMessage='" + postMessage + '\'' +
                ", postStory='" + postStory + '\'' +
                ", postId='" + postId + '\'' +
                '}';
    }





    public String getCreatedTime() {
        return createdTime;
    }

    public void setCreatedTime(String createdTime) {
        this.createdTime = createdTime;
    }

    public String getPostMessage() {
        return postMessage;
    }

    public void setPostMessage(String postMessage) {
        this.postMessage = postMessage;
    }

    public String getPostStory() {
        return postStory;
    }

    public void setPostStory(String postStory) {
        this.postStory = postStory;
    }

    public String getPostId() {
        return postId;
    }

    public void setPostId(String postId) {
        this.postId = postId;
    }
}
