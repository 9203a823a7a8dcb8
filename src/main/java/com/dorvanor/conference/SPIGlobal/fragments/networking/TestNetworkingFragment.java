/*
 * Builds a user list from hard-coded first names, sorts it, and pairs it with a letter index list
 * whose touches jump the user list to the first user starting with that letter. onCreateView keeps
 * a fixed order: sort, seed a map with all 26 letters set to null, then record each letter's first
 * index in the sorted list, so stored positions match the user adapter's order. The scroll adapter
 * is built from that map and given the user list's layout manager. A touch-down on the index
 * converts the touch height into an index item and scrolls the user list to that item's stored
 * position.
 */
package com.dorvanor.conference.SPIGlobal.fragments.networking;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.dorvanor.conference.SPIGlobal.R;
import com.dorvanor.conference.SPIGlobal.adapters.recycleradapters.TestNetworkingUserAdapter;
import com.dorvanor.conference.SPIGlobal.adapters.recycleradapters.TestScrollAdapter;
import com.dorvanor.conference.SPIGlobal.models.User;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.ConcurrentModificationException;
import java.util.HashMap;

public class TestNetworkingFragment extends Fragment {

    /**
     * recyclerViewTest shows the letter index; recyclerViewUserList shows the users.
     */
    private RecyclerView recyclerViewTest, recyclerViewUserList;
    /**
     * linearLayoutManagerTwo lays out the user list and is the one scrolled when the index is
     * touched.
     */
    private LinearLayoutManager linearLayoutManager, linearLayoutManagerTwo;
    private TestScrollAdapter testScrollAdapter;
    private TestNetworkingUserAdapter testNetworkingUserAdapter;
    private ArrayList<User> userList;
    /**
     * Maps an upper-case first letter to the index of the first user in the sorted list with that
     * letter, or to null when no user has it.
     */
    private HashMap<String, Integer> testScrollHashMap;
    RecyclerView.SmoothScroller smoothScroller;

    public TestNetworkingFragment() {
        // Required empty public constructor
    }

    public static TestNetworkingFragment newInstance() {
        TestNetworkingFragment fragment = new TestNetworkingFragment();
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

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_test_networking, container, false);
        // The list is rebuilt from scratch each time the view is created.
        userList = new ArrayList<>();

        userList.add(new User("A"));
        userList.add(new User("B"));
        userList.add(new User("V"));
        userList.add(new User("D"));
        userList.add(new User("E"));
        userList.add(new User("G"));
        userList.add(new User("H"));
        userList.add(new User("Q"));
        userList.add(new User("A"));
        userList.add(new User("O"));
        userList.add(new User("P"));
        userList.add(new User("Q"));
        userList.add(new User("R"));
        userList.add(new User("S"));
        userList.add(new User("V"));
        userList.add(new User("X"));
        userList.add(new User("H"));
        userList.add(new User("M"));
        userList.add(new User("N"));
        userList.add(new User("A"));


        // Must run before setHashMapValue, because the map stores indices into the sorted list.
        sortAlphabetically();

        testScrollHashMap = new HashMap<>();
        generateHashMap();
        setHashMapValue();
        testScrollAdapter = new TestScrollAdapter(getContext(), testScrollHashMap);
        testNetworkingUserAdapter = new TestNetworkingUserAdapter(getContext(), userList);

        recyclerViewTest = view.findViewById(R.id.recycler_test);
        recyclerViewUserList = view.findViewById(R.id.recycler_user_list);

        linearLayoutManager = new LinearLayoutManager(getContext());
        linearLayoutManagerTwo = new LinearLayoutManager(getContext());

        recyclerViewUserList.setLayoutManager(linearLayoutManagerTwo);
        recyclerViewUserList.setAdapter(testNetworkingUserAdapter);

        testScrollAdapter.setReferenceManager(linearLayoutManagerTwo);
        recyclerViewTest.setLayoutManager(linearLayoutManager);
        recyclerViewTest.setAdapter(testScrollAdapter);

        // Returning true consumes every event, so the index list does not scroll itself. Only a
        // touch-down triggers a jump; moves are just logged.
        recyclerViewTest.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:

                        Log.e("TAG", "Action Down");

                        getPositionToScrollTo(v.getHeight(), event.getY());

                        break;

                    case MotionEvent.ACTION_MOVE:

                        Log.e("TAG", "Action is moving");
                        Log.e("TAG", "Y is: " + event.getY());

                        break;

                }

                return true;
            }
        });

        return view;
    }

    /**
     * Example: a height of 1000, a y of 250 and 26 items give a proportion of 0.25, so 26 × 0.25 =
     * 6.5, truncated to 6. A y of 1000 gives 26, which is clamped to 25, and a negative y is
     * clamped to 0.
     */
    private void getPositionToScrollTo(int heightOfView, float yPosition) {
        float proportion = yPosition / heightOfView;
        Log.e("TAG", "Proportion is: " + proportion);
        int itemCount = recyclerViewTest.getAdapter().getItemCount();
        Log.e("TAG", "Item  Count is: " + itemCount);
        int nearestItemPosition = (int) (itemCount * proportion);
        Log.e("TAG", "Nearest Item Position Is: " + nearestItemPosition);
        int targetPos = Math.max(0, nearestItemPosition);
        // Clamp to the last valid index
        targetPos = Math.min(recyclerViewTest.getAdapter().getItemCount() - 1, targetPos);
        Log.e("TAG", "Target Position is: " + targetPos);
        // A null position marks a letter with no users, so no scroll happens.
        Integer positionToJumpTo = testScrollAdapter.getData().get(targetPos).getPos();
        if (positionToJumpTo != null) {
            // An offset of 0 places that user at the top of the visible list.
            linearLayoutManagerTwo.scrollToPositionWithOffset(positionToJumpTo, 0);
        }
    }

    /**
     * Only the first index per letter is kept, since later matches find a non-null value. With the
     * sorted names A,A,A,B,D,… this gives A→0, B→3, D→4, while C stays null. Empty names are
     * skipped, and a non-letter first character is added as a new key.
     */
    private void setHashMapValue() {
        for (int i = 0; i < userList.size(); i++) {
            if (userList.get(i).getFirstName().length() > 0) {
                String firstLetter = userList.get(i).getFirstName().toUpperCase().substring(0, 1);
                if (testScrollHashMap.get(firstLetter) == null) {
                    testScrollHashMap.put(firstLetter, i);
                }
            }


        }
    }



    /**
     * Seeds every letter from A to Z, so letters without users still exist as keys with null
     * positions.
     */
    private void generateHashMap() {
        testScrollHashMap.put("A", null);
        testScrollHashMap.put("B", null);
        testScrollHashMap.put("C", null);
        testScrollHashMap.put("D", null);
        testScrollHashMap.put("E", null);
        testScrollHashMap.put("F", null);
        testScrollHashMap.put("G", null);

        testScrollHashMap.put("H", null);
        testScrollHashMap.put("I", null);
        testScrollHashMap.put("J", null);
        testScrollHashMap.put("K", null);
        testScrollHashMap.put("L", null);
        testScrollHashMap.put("M", null);
        testScrollHashMap.put("N", null);

        testScrollHashMap.put("O", null);
        testScrollHashMap.put("P", null);
        testScrollHashMap.put("Q", null);
        testScrollHashMap.put("R", null);
        testScrollHashMap.put("S", null);
        testScrollHashMap.put("T", null);
        testScrollHashMap.put("U", null);

        testScrollHashMap.put("V", null);
        testScrollHashMap.put("W", null);
        testScrollHashMap.put("X", null);
        testScrollHashMap.put("Y", null);
        testScrollHashMap.put("Z", null);
    }

    /**
     * Uses String.compareTo, which is case-sensitive, so "Z" sorts before "a". A null user or null
     * name compares equal to anything, and a ConcurrentModificationException is printed and leaves
     * the list in its current order.
     */
    private void sortAlphabetically() {
        //Sort based on alphabetical order
        try {
            Collections.sort(userList, new Comparator<User>() {
                @Override
                public int compare(User o1, User o2) {
                    if (o1 != null && o2 != null) {
                        if (o1.getFirstName() != null && o2.getFirstName() != null) {
                            return o1.getFirstName().compareTo(o2.getFirstName());
                        }
                        return 0;
                    }
                    return 0;
                }
            });
        }catch (ConcurrentModificationException e){
            e.printStackTrace();
        }
    }

}
