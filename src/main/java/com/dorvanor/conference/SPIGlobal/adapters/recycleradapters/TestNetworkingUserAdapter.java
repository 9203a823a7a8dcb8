package com.dorvanor.conference.SPIGlobal.adapters.recycleradapters;

import android.content.Context;

import com.dorvanor.conference.SPIGlobal.models.User;

import java.util.ArrayList;

/**
 * The user list of the index-scroll test screen: the networking users' rows.
 */
public class TestNetworkingUserAdapter extends NetworkingUsersAdapter {
    public TestNetworkingUserAdapter(Context context, ArrayList<User> data) {
        super(context, data);
    }
}
