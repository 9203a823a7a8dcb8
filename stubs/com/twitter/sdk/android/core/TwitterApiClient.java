// Stand-in for the Twitter Kit's TwitterApiClient (the real kit is not served): a real Retrofit client whose HTTP layer answers from the seed's tweets instead of Twitter's servers.
package com.twitter.sdk.android.core;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.twitter.sdk.android.core.services.SearchService;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Response;
import okhttp3.ResponseBody;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Answers every request inside the process: an OkHttp interceptor serves the standard search path
 * from the seed's tweets and returns a 404 error body for any other path, where the real kit's
 * client sends signed requests to Twitter's servers.
 */
public class TwitterApiClient {
    private final Retrofit retrofit;

    TwitterApiClient() {
        final Handler main = new Handler(Looper.getMainLooper());
        OkHttpClient client = new OkHttpClient.Builder().addInterceptor(chain -> {
            HttpUrl url = chain.request().url();
            int code = 200;
            String body;
            if (url.encodedPath().equals("/1.1/search/tweets.json") && url.queryParameter("q") != null) {
                body = search(url.queryParameter("q"), url.queryParameter("count")).toString();
            } else {
                code = 404;
                body = "{\"errors\":[{\"code\":34,\"message\":\"Sorry, that page does not exist.\"}]}";
            }
            return new Response.Builder().request(chain.request()).protocol(Protocol.HTTP_1_1).code(code)
                    .message(code == 200 ? "OK" : "Not Found")
                    .body(ResponseBody.create(MediaType.get("application/json; charset=utf-8"), body)).build();
        }).build();
        retrofit = new Retrofit.Builder().baseUrl("https://api.twitter.com/").client(client)
                .addConverterFactory(GsonConverterFactory.create()).callbackExecutor(main::post).build();
    }

    public SearchService getSearchService() {
        return retrofit.create(SearchService.class);
    }

    /** Seed tweets holding every term of the query as a whole word or hashtag, newest first. */
    private static JsonObject search(String query, String count) {
        List<Pattern> terms = new ArrayList<>();
        for (String term : query.trim().split("\\s+")) {
            terms.add(Pattern.compile("(^|[^\\w#@])" + Pattern.quote(term) + "(?!\\w)", Pattern.CASE_INSENSITIVE));
        }
        List<JsonObject> found = new ArrayList<>();
        for (JsonElement e : TwitterCore.getInstance().getSeed().getAsJsonArray("statuses")) {
            String text = e.getAsJsonObject().get("text").getAsString();
            boolean all = true;
            for (Pattern p : terms) {
                all &= p.matcher(text).find();
            }
            if (all) {
                found.add(e.getAsJsonObject());
            }
        }
        found.sort((a, b) -> Long.compare(b.get("id").getAsLong(), a.get("id").getAsLong()));
        // The count defaults to 15, as in Twitter's search; since_id, max_id, lang and the other
        // query parameters are ignored here.
        int max = count != null ? Integer.parseInt(count) : 15;
        JsonArray statuses = new JsonArray();
        for (int i = 0; i < found.size() && i < max; i++) {
            statuses.add(found.get(i));
        }
        JsonObject meta = new JsonObject();
        meta.addProperty("query", query);
        meta.addProperty("count", max);
        JsonObject result = new JsonObject();
        result.add("statuses", statuses);
        result.add("search_metadata", meta);
        return result;
    }
}
