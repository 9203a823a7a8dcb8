package com.dorvanor.conference.SPIGlobal.instagram;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * The Instagram API endpoints the app calls. The body is left raw: callers parse its "data" array
 * with InstagramPosts.
 */
public interface InstagramService {

    @GET("v1/tags/{tag}/media/recent")
    Call<ResponseBody> getInstagramTagRecentMedia(@Path("tag") String tag, @Query("access_token") String accessToken);
}
