// Stand-in for the LinkedIn mobile SDK's Scope (the real SDK is not served): the permissions asked for at sign-in.
package com.linkedin.platform.utils;

import android.text.TextUtils;

public class Scope {
    public static final String R_BASICPROFILE = "r_basicprofile";
    private final String[] permissions;

    private Scope(String... permissions) {
        this.permissions = permissions;
    }

    public static Scope build(String... permissions) {
        return new Scope(permissions);
    }

    @Override
    public String toString() {
        return TextUtils.join(" ", permissions);
    }
}
