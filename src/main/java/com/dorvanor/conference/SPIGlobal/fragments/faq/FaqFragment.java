/*
 * Shows the current event's FAQ list in a RecyclerView, fed by a FaqViewModel. onCreate gets the
 * view model through ViewModelHelper with the host activity and initialises it with a
 * FaqRepository built from the event id stored in preferences. onCreateView wires an adapter
 * around an empty list. onStart shows a progress bar and observes the view model's FAQ list,
 * handing the data to the adapter or showing a toast when nothing comes back. onStop asks the view
 * model to remove the observers held for this fragment, so each start registers a fresh observer.
 */
package com.dorvanor.conference.SPIGlobal.fragments.faq;

import android.app.Activity;
import android.arch.lifecycle.LifecycleOwner;
import android.arch.lifecycle.Observer;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AppCompatDelegate;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.dorvanor.conference.SPIGlobal.R;
import com.dorvanor.conference.SPIGlobal.adapters.faq.FaqAdapter;
import com.dorvanor.conference.SPIGlobal.helpers.ConstantsHelper;
import com.dorvanor.conference.SPIGlobal.helpers.FragmentNavigationHelper;
import com.dorvanor.conference.SPIGlobal.helpers.UiUtil;
import com.dorvanor.conference.SPIGlobal.models.Faq;
import com.dorvanor.conference.SPIGlobal.repositories.FaqRepository;
import com.dorvanor.conference.SPIGlobal.themed.ThemedFragment;
import com.dorvanor.conference.SPIGlobal.viewmodels.FaqViewModel;
import com.dorvanor.conference.SPIGlobal.viewmodels.ViewModelHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Fragment for viewing details of an event's FAQ
 */
public class FaqFragment extends ThemedFragment{

    private static final String TAG = FaqFragment.class.getSimpleName();
    private RecyclerView mFaqRecyclerView;
    private FaqAdapter mFaqAdapter;
    /**
     * Starts empty and is handed to the adapter at creation; real FAQs arrive later through
     * setData in the observer.
     */
    private ArrayList<Faq> mFaqArrayList = new ArrayList<>();
    private ProgressBar mProgressBar;
    private FragmentActivity fragmentActivity;
    /**
     * Set to this fragment in onCreateView and reused by onStart to observe and by onStop to
     * remove observers; the null check in onStop covers a stop before any view was created.
     */
    private android.arch.lifecycle.LifecycleOwner lifecycleOwner;
    private FaqViewModel faqViewModel;
    private Activity mActivity;

    public FaqFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment.
     *
     * @return A new instance of fragment FaqFragment.
     */
    public static FaqFragment newInstance() {
        FaqFragment fragment = new FaqFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        fragmentActivity = getActivity();

        faqViewModel = ViewModelHelper.getViewModelProvider(fragmentActivity, null).get(FaqViewModel.class);
        // init runs on every onCreate with a repository for whichever event id is currently saved
        // in preferences.
        faqViewModel.init(new FaqRepository(ConstantsHelper.getPrefsEventId(fragmentActivity)));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View root =  inflater.inflate(R.layout.fragment_faq, container, false);

        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        lifecycleOwner = this;

        mFaqRecyclerView = root.findViewById(R.id.recycler_view_faq);
        mProgressBar = root.findViewById(R.id.progress_bar);

        FragmentNavigationHelper.setToolbarTitle(getActivity(), getString(R.string.label_faqs), false);
        mActivity = getActivity();

        mFaqAdapter = new FaqAdapter(mThemeUtil, mActivity, mFaqArrayList);
        mFaqRecyclerView.setLayoutManager(new LinearLayoutManager(mActivity));
        mFaqRecyclerView.setAdapter(mFaqAdapter);
        return root;
    }

    @Override
    public void onStart() {
        super.onStart();
        mProgressBar.setVisibility(View.VISIBLE);

        // A new anonymous observer is added on every start, which is why onStop removes the
        // observers for the same owner.
        faqViewModel.getFaqList().observe(lifecycleOwner, new Observer<List<Faq>>() {
            @Override
            public void onChanged(@Nullable List<Faq> faqs) {
                Log.d(TAG, "onChanged called");
                // Hidden on every callback, whatever the outcome, so the spinner never stays up
                // once a value arrives.
                mProgressBar.setVisibility(View.GONE);

                if (faqs != null) {
                    Log.d(TAG, "FAQs found: " + faqs.toString());
                    if (faqs.size() > 0) {
                        // The cast requires the delivered list to be an ArrayList; any other List
                        // implementation would throw ClassCastException here.
                        mFaqAdapter.setData((ArrayList<Faq>) faqs);
                    } else {
                        Log.d(TAG, "FAQs for this event is empty");
                        UiUtil.showToastMessage(fragmentActivity, "Sorry, no Faqs found");
                    }
                } else {
                    Log.d(TAG, "There are no FAQs for this event");
                    // A null list and an empty list end the same way, with the same toast; only
                    // the log line differs.
                    UiUtil.showToastMessage(fragmentActivity, "Sorry, no Faqs found");
                }


            }
        });
    }
    @Override
    public void onStop() {
        super.onStop();
        if (lifecycleOwner != null && faqViewModel != null) {
            faqViewModel.removeObservers(lifecycleOwner);
        }
    }
}
