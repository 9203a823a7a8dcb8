/*
 * Shows recent Instagram posts for one fixed tag in a list. The view switches between a progress
 * bar, an unauthorized message with a connect button, and a network-error message with a retry
 * button. onCreateView wires the views and starts the first fetch. getInstagramRecentTagMedia
 * reads the stored access token and enqueues a Retrofit call; the callback either hands parsed
 * posts to the adapter or shows one of the two message layouts. The connect button opens a
 * web-view activity for a result, and onActivityResult saves the returned token to shared
 * preferences and fetches again, so each fetch uses the latest saved token.
 */
package com.dorvanor.conference.SPIGlobal.fragments.socialmedia;

import android.app.Activity;
import android.content.Intent;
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
import android.widget.Toast;

import com.dorvanor.conference.SPIGlobal.ConferenceApplication;
import com.dorvanor.conference.SPIGlobal.R;
import com.dorvanor.conference.SPIGlobal.adapters.socialmedia.InstagramPostsAdapter;
import com.dorvanor.conference.SPIGlobal.helpers.ConstantsHelper;
import com.dorvanor.conference.SPIGlobal.instagram.InstagramPosts;
import com.dorvanor.conference.SPIGlobal.instagram.InstagramProfile;
import com.dorvanor.conference.SPIGlobal.instagram.InstagramWebViewActivity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class InstagramFeedFragment extends Fragment {
    private static final String TAG = InstagramFeedFragment.class.getSimpleName();

    /**
     * Tag passed to the recent-media request; every fetch in this fragment queries only this one
     * tag.
     */
    public static final String INSTAGRAM_TAG = "fortesting";

    // Used for Instagram login
    private static final int REQUEST_CODE_INSTAGRAM_PERMISSION = 1;

    private RecyclerView recyclerView;
    private ProgressBar progressBar;
    private Button connectToInstagramButton;
    private LinearLayout unauthorizedMessageLinearLayout;
    private LinearLayout networkErrorMessageLinearLayout;
    private Button reconnectButton;

    private InstagramPostsAdapter instagramPostAdapter;

    private List<InstagramPosts> instagramPostsList;

    /**
     * The Bundle is empty and nothing in this fragment reads arguments from it.
     */
    public static InstagramFeedFragment newInstance() {
        InstagramFeedFragment fragment = new InstagramFeedFragment();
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
        instagramPostsList = new ArrayList<>();

        View view = inflater.inflate(R.layout.fragment_instagram_feed, container, false);

        // Set up values
        progressBar = (ProgressBar) view.findViewById(R.id.progress_bar);

        // Set up unauthorized layout
        unauthorizedMessageLinearLayout = (LinearLayout) view.findViewById(R.id.linearlayout_unauthorized_message);

        connectToInstagramButton = (Button) view.findViewById(R.id.button_connect_instagram);
        connectToInstagramButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Start activity and get the access token to use
                linkInstagram();
            }
        });

        // Set up network not connected layout
        networkErrorMessageLinearLayout = (LinearLayout) view.findViewById(R.id.linearlayout_network_error_message);

        reconnectButton = (Button) view.findViewById(R.id.button_reconnect);
        reconnectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getInstagramRecentTagMedia();
            }
        });

        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);

        // The adapter starts empty and is filled only by setData after a successful response.
        instagramPostAdapter = new InstagramPostsAdapter(getContext());

        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(instagramPostAdapter);

        // Runs each time the view is created, so a fragment whose view is rebuilt requests the
        // feed again.
        getInstagramRecentTagMedia();

        return view;
    }

    private void linkInstagram() {
        // Start activity for result with a request code
        Intent intent = InstagramWebViewActivity.newIntent(getContext());
        // Starting from the fragment rather than the activity routes the result back to this
        // fragment's onActivityResult under this request code.
        startActivityForResult(intent, REQUEST_CODE_INSTAGRAM_PERMISSION);
    }

    @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only the Instagram login request code is handled; results for any other code are
        // ignored.
        switch (requestCode) {
            case REQUEST_CODE_INSTAGRAM_PERMISSION:
                // A cancelled or failed login leaves the saved token unchanged and does not
                // refetch, so the unauthorized layout stays as it was.
                if (resultCode == Activity.RESULT_OK) {
                    // Parse the parcelable data as an instagram profile
                    if (data != null) {
                        // The profile comes back as a Parcelable extra under the key defined by
                        // the web-view activity.
                        InstagramProfile instagramProfile =
                                (InstagramProfile) data.getParcelableExtra(InstagramWebViewActivity.EXTRA_INSTAGRAM_PROFILE);
                        Log.i(TAG, "Retrieved instagram profile: " + instagramProfile.toString());
                        Toast.makeText(getContext(), "Authorized", Toast.LENGTH_SHORT).show();

                        // Set to shared preferences
                        ConstantsHelper.setPrefsUserInstagramAccessToken(getContext(), instagramProfile.getAccessToken());
                        // Refresh page after getting instagram access token
                        getInstagramRecentTagMedia();
                    } else {
                        Log.w(TAG, "Instagram profile data is null");
                    }
                }
                break;
        }
    }

    private void getInstagramRecentTagMedia() {
        // Get the instagram token from shared preferences
        String instagramAccessToken = ConstantsHelper.getPrefsUserInstagramAccessToken(getContext());
        // Logs only whether a token exists, never its value; a null token is still passed into the
        // request below.
        Log.d(TAG, "Instagram access token set: " + (instagramAccessToken != null));

        Call<ResponseBody> call =
                ConferenceApplication.getInstance().getInstagramservice().getInstagramTagRecentMedia(INSTAGRAM_TAG, instagramAccessToken);
        // call.request() builds the request for logging without sending it; enqueue below sends
        // it.
        Log.d(TAG, "URL used: " + call.request().url().toString());

        // Show the progress bar before you call
        progressBar.setVisibility(View.VISIBLE);

        // Set the unauthorized layout make it all gone before you call
        unauthorizedMessageLinearLayout.setVisibility(View.GONE);

        // Set the network not connected layout all make it gone before you call
        networkErrorMessageLinearLayout.setVisibility(View.GONE);

        // Runs asynchronously. Retrofit on Android delivers these callbacks on the main thread,
        // which lets them change view visibility directly.
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                // Once it gets the response from the Instagram endpoint
                // Hide the progress bar
                progressBar.setVisibility(View.GONE);

                // isSuccessful is true for HTTP status codes 200 to 299; anything else goes to the
                // error branch.
                if (response.isSuccessful()) {
                    Log.i(TAG, "Response successful");
                    try {
                        // string() returns the body of the response as a string
                        String jsonString = response.body().string();
                        Log.i(TAG, "Json string received: " + jsonString);


                        // A body that is not a JSON object throws JSONException, which is caught
                        // below.
                        JSONObject jsonObject = new JSONObject(jsonString);
                        // optJSONArray returns null instead of throwing when "data" is missing or
                        // is not an array.
                        JSONArray jsonArray = jsonObject.optJSONArray("data");

                        // Use JSON array to parse all Instagram items
                        ArrayList<InstagramPosts> instagramPostsList = InstagramPosts.retrieveInstagramPostList(jsonArray);

                        Log.i(TAG, "Instagram posts size: " + instagramPostsList.size());

                        // Set to the recyclerView and notify data set changed
                        instagramPostAdapter.setData(instagramPostsList);
                    } catch (IOException e) {
                        // On a read or parse error the progress bar is already hidden and no
                        // message layout is shown, so the list keeps whatever it showed before.
                        Log.e(TAG, "Error retrieving success body string", e);
                    } catch (JSONException e) {
                        Log.e(TAG, "Error parsing JSON data", e);
                    }
                } else {
                    // Unsuccessful response
                    Log.w(TAG, "Response unsuccessful");

                    // string() reads the error body once, so it is logged here and not read again.
                    try {
                        // string() returns the error body of the response as a string
                        Log.w(TAG, "Error body: " + response.errorBody().string());

                        // First get the error code associated
                        switch (response.code()) {
                            // Only HTTP 400 shows the unauthorized layout with the connect button.
                            // Any other code, such as 500, only logs and leaves every message
                            // layout hidden.
                            case 400:
                                Log.w(TAG, "Bad request");
                                // Make the unauthorized message visible
                                unauthorizedMessageLinearLayout.setVisibility(View.VISIBLE);
                                break;
                            default:
                                Log.w(TAG, "Not handling for error code");
                                break;
                        }

                    } catch (IOException e) {
                        Log.e(TAG, "Error retrieving error body string", e);
                    }
                }
            }

            // Called for transport failures such as no connection or a timeout, not for HTTP error
            // codes; the reconnect button reruns the same fetch.
            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // Hide the progress bar on failure
                progressBar.setVisibility(View.GONE);

                // Set the layout to display Network not connected
                networkErrorMessageLinearLayout.setVisibility(View.VISIBLE);

                Log.e(TAG, "Network error");
            }
        });
    }

}
