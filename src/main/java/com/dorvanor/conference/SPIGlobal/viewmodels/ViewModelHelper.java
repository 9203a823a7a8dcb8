/*
 * Chooses how ViewModels are obtained for an activity: with the given factory when one is passed,
 * otherwise with the default provider, both scoped to that activity.
 */
package com.dorvanor.conference.SPIGlobal.viewmodels;

import android.arch.lifecycle.ViewModelProvider;
import android.arch.lifecycle.ViewModelProviders;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;

public class ViewModelHelper {

    public static ViewModelProvider getViewModelProvider(FragmentActivity ownerActivity, @Nullable ViewModelProvider.Factory factory) {
        return (factory != null) ? ViewModelProviders.of(ownerActivity, factory) : ViewModelProviders.of(ownerActivity);
    }

}
