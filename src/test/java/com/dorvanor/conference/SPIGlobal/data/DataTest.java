package com.dorvanor.conference.SPIGlobal.data;

import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.Observer;

import com.dorvanor.conference.SPIGlobal.AppTest;

import org.junit.After;
import org.junit.Before;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

/**
 * Reads the app's repositories the way its screens do (a LiveData observed until the read posts),
 * with the device clock in UTC so the seed's days fall where the tests expect them.
 */
public abstract class DataTest extends AppTest {

    protected static final String SUMMIT = "summit27";

    private TimeZone deviceZone;

    @Before
    public void pinDeviceTimeZone() {
        deviceZone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
    }

    @After
    public void restoreDeviceTimeZone() {
        TimeZone.setDefault(deviceZone);
    }

    /** The value the LiveData posts (null when it posts null; fails when it posts nothing). */
    protected static <T> T read(LiveData<T> liveData) {
        final List<T> posted = new ArrayList<>();
        Observer<T> observer = new Observer<T>() {
            @Override
            public void onChanged(T value) {
                posted.add(value);
            }
        };
        liveData.observeForever(observer);
        idle();
        liveData.removeObserver(observer);
        if (posted.isEmpty()) {
            throw new AssertionError("The read posted nothing");
        }
        return posted.get(posted.size() - 1);
    }
}
