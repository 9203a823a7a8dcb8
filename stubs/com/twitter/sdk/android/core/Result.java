// Stand-in for the Twitter Kit's Result (the real kit is not served): the data and the HTTP response it came from.
package com.twitter.sdk.android.core;

import retrofit2.Response;

public class Result<T> {
    public final T data;
    public final Response response;

    public Result(T data, Response response) {
        this.data = data;
        this.response = response;
    }
}
