package com.dorvanor.conference.SPIGlobal.instagram;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;

import retrofit2.Retrofit;

/**
 * Builds the Retrofit services for the Instagram API. The API address is read from the system
 * property {@link #API_URL_PROPERTY} when the service is made, defaulting to Instagram's own
 * address; runs and tests set it to a local stand-in server.
 */
public class InstagramServiceGenerator {

    public static final String API_URL_PROPERTY = "instagram.api.url";
    public static final String API_BASE_URL = "https://api.instagram.com/";

    public static <S> S createService(Class<S> serviceClass) {
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(System.getProperty(API_URL_PROPERTY, API_BASE_URL))
                // Callers change views in their callbacks, so results are delivered on the main thread.
                .callbackExecutor(new Executor() {
                    @Override
                    public void execute(Runnable command) {
                        mainHandler.post(command);
                    }
                })
                .build();
        return retrofit.create(serviceClass);
    }
}
