// Stand-in for the LinkedIn mobile SDK's AuthListener (the real SDK is not served).
package com.linkedin.platform.listeners;

import com.linkedin.platform.errors.LIAuthError;

public interface AuthListener {
    void onAuthSuccess();

    void onAuthError(LIAuthError error);
}
