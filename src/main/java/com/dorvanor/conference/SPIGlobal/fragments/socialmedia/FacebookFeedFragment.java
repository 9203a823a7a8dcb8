/*
 * Fetches the event page's posts from the Graph API and lists them. onCreateView builds the list
 * with its adapter, finds the progress bar and error layout, wires the reconnect button and starts
 * the first load. getPosts and its asynchronous callback share those three fields: the request
 * shows the progress bar and hides the error, and the callback hides the progress bar and then
 * either shows the error or hands the parsed posts to the adapter. Fetching can happen only after
 * onCreateView has assigned the fields.
 */
package com.dorvanor.conference.SPIGlobal.fragments.socialmedia;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.dorvanor.conference.SPIGlobal.ConferenceApplication;
import com.dorvanor.conference.SPIGlobal.R;
import com.dorvanor.conference.SPIGlobal.adapters.socialmedia.FacebookPostsAdapter;
import com.dorvanor.conference.SPIGlobal.socialmediamodels.FacebookPosts;
import com.facebook.AccessToken;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;

import org.json.JSONArray;

/**
 * Shows the posts of the event's Facebook page (the event's facebook_id) through the Graph API.
 * The progress bar shows while loading, and the network error layout shows when the request fails.
 */
public class FacebookFeedFragment extends Fragment {
    private static final String TAG = FacebookFeedFragment.class.getSimpleName();

    private ProgressBar progressBar;
    private LinearLayout networkErrorMessageLinearLayout;

    private FacebookPostsAdapter facebookPostsAdapter;

    /**
     * The arguments Bundle is set but left empty; the fragment reads everything it needs from the
     * application's current event.
     */
    public static FacebookFeedFragment newInstance() {
        FacebookFeedFragment fragment = new FacebookFeedFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The Twitter page's layout holds the same views: list, progress bar, network error message
        View view = inflater.inflate(R.layout.fragment_twitter_feed, container, false);

        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        facebookPostsAdapter = new FacebookPostsAdapter(getActivity());
        recyclerView.setAdapter(facebookPostsAdapter);

        progressBar = (ProgressBar) view.findViewById(R.id.progress_bar);
        networkErrorMessageLinearLayout = (LinearLayout) view.findViewById(R.id.linearlayout_network_error_message);

        view.findViewById(R.id.button_reconnect).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each tap sends a fresh request through the same path as the first load.
                getPosts();
            }
        });

        // This call must come after the field assignments above, because getPosts changes the
        // progress bar and error layout at once.
        getPosts();

        return view;
    }

    private void getPosts() {
        progressBar.setVisibility(View.VISIBLE);
        // A retry hides the error message left by the previous failure while the new request runs.
        networkErrorMessageLinearLayout.setVisibility(View.GONE);

        String pageId = ConferenceApplication.getInstance().getEvent().getEventFacebookId();
        // The current token is read only from an initialized SDK; without one the request goes out
        // with none and Facebook answers with an error.
        AccessToken accessToken = FacebookSdk.isInitialized() ? AccessToken.getCurrentAccessToken() : null;

        Bundle parameters = new Bundle();
        // The Graph API returns only these four fields for each post, joined with commas into one
        // "fields" value.
        parameters.putString("fields", FacebookPosts.ID + "," + FacebookPosts.MESSAGE + ","
                + FacebookPosts.STORY + "," + FacebookPosts.CREATED_TIME);

        // Calls the page's posts edge, e.g. a page id of 123 gives the path "/123/posts".
        new GraphRequest(accessToken, "/" + pageId + "/posts", parameters, HttpMethod.GET,
                new GraphRequest.Callback() {
                    @Override
                    public void onCompleted(GraphResponse response) {
                        // The progress bar is hidden on both outcomes, so it never stays on screen
                        // after an answer.
                        progressBar.setVisibility(View.GONE);

                        // A response without an error but with no JSON body is also treated as a
                        // failure.
                        if (response.getError() != null || response.getJSONObject() == null) {
                            Log.e(TAG, "Facebook posts error: " + response.getError());
                            networkErrorMessageLinearLayout.setVisibility(View.VISIBLE);
                        } else {
                            // optJSONArray gives null when "data" is missing or is not an array;
                            // an empty array then hands the adapter an empty list.
                            JSONArray posts = response.getJSONObject().optJSONArray("data");
                            facebookPostsAdapter.setData(FacebookPosts.getFromJsonArray(
                                    posts != null ? posts : new JSONArray()));
                        }
                    }
                }).executeAsync();
    }

}
