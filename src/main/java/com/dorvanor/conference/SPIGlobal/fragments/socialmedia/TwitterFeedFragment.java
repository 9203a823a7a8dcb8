/*
 * Shows tweets that match one fixed hashtag in a list, with a progress bar during the fetch and a
 * network-error layout with a retry button after a failure. onCreateView wires the views and
 * adapter, then calls getTweets, which gets the Twitter SDK's search service and enqueues the
 * query. Success hands the returned tweets to the adapter; failure shows the error layout. The
 * retry button reruns the same search.
 */
package com.dorvanor.conference.SPIGlobal.fragments.socialmedia;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.dorvanor.conference.SPIGlobal.R;
import com.dorvanor.conference.SPIGlobal.adapters.socialmedia.TwitterPostsAdapter;
import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterApiClient;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.models.Search;
import com.twitter.sdk.android.core.models.Tweet;
import com.twitter.sdk.android.core.services.SearchService;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;

public class TwitterFeedFragment extends Fragment {

    private RecyclerView recyclerView;
    private ProgressBar progressBar;

    /**
     * Captured in onCreateView and used as the context for the layout manager and the adapter.
     */
    private Activity mActivity;

    private Button reconnectButton;
    private LinearLayout networkErrorMessageLinearLayout;

    private TwitterPostsAdapter twitterPostsAdapter;
    private List<Tweet> tweetList;

    /**
     * The search query; it includes the '#' and is never changed, so each fetch searches the same
     * hashtag.
     */
    private String chosenHashtag = "#SampleConf";

    /**
     * The Bundle is empty and nothing in this fragment reads arguments from it.
     */
    public static TwitterFeedFragment newInstance() {
        TwitterFeedFragment fragment = new TwitterFeedFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_twitter_feed, container, false);

        mActivity = getActivity();

        tweetList = new ArrayList<>();

        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(mActivity));

        progressBar = (ProgressBar) view.findViewById(R.id.progress_bar);

        networkErrorMessageLinearLayout = (LinearLayout) view.findViewById(R.id.linearlayout_network_error_message);

        reconnectButton = (Button) view.findViewById(R.id.button_reconnect);
        reconnectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Get the tweets
                getTweets();
            }
        });

        // Initialize the adapter
        twitterPostsAdapter = new TwitterPostsAdapter(mActivity);
        // Set the adapter
        recyclerView.setAdapter(twitterPostsAdapter);

        // Get tweets
        getTweets();

        return view;
    }

    /**
     * Each call shows the progress bar and hides the error layout first, so a retry starts from
     * the loading state.
     */
    private void getTweets() {
        // Show the progress bar when fetching data
        progressBar.setVisibility(View.VISIBLE);

        // Hide the network not connected layout before making the request
        networkErrorMessageLinearLayout.setVisibility(View.GONE);

        // Make the API call
        final TwitterApiClient twitterApiClient = TwitterCore.getInstance().getApiClient();

        // Make the call and define the callback
        SearchService twitterSearchService = twitterApiClient.getSearchService();
        // Only the query is given; the null arguments leave the optional search parameters unset.
        Call<Search> call =
                twitterSearchService.tweets(chosenHashtag, null, null, null, null, null, null, null, null, true);
        call.enqueue(new Callback<Search>() {
            @Override
            public void success(Result<Search> result) {
                // Hide the progress bar
                progressBar.setVisibility(View.GONE);

                // Proceed if response result is good
                if (result != null && result.data != null) {
                    // Set the data of the tweets result, then use it for the adapter
                    tweetList = result.data.tweets;
                    // Skipped when the result or its data is null, which hides the progress bar
                    // but shows no message and keeps the earlier list.
                    twitterPostsAdapter.setData(tweetList);
                }
            }
            @Override
            public void failure(TwitterException exception) {
                // Hide the progress bar when failure occurs
                progressBar.setVisibility(View.GONE);

                // Logs under a literal tag, not a class TAG constant.
                Log.e("Twitter Error", "An error has occurred");

                // The exception message can be null; in that case only the generic line above is
                // logged.
                if (exception.getMessage() != null) {
                    Log.e("Twitter Error", exception.getMessage());

                }
                // Show network not connected
                networkErrorMessageLinearLayout.setVisibility(View.VISIBLE);
            }
        });
    }

}
