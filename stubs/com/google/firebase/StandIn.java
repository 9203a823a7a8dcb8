// Stand-in for the Firebase client and server: reads the seed (firebase-seed.json on the class path) and resets the stand-in for tests.
package com.google.firebase;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.storage.FirebaseStorage;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class StandIn {
    private static final String SEED = "firebase-seed.json";

    private StandIn() {
    }

    /** The seed's sections ("database", "auth", "storage") as plain Java values. */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> seed() {
        try (InputStream in = StandIn.class.getClassLoader().getResourceAsStream(SEED)) {
            if (in == null) throw new IllegalStateException(SEED + " is not on the class path");
            return (Map<String, Object>) plain(new JsonParser().parse(new InputStreamReader(in, StandardCharsets.UTF_8)));
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A class-path resource of the seed as a stream, or null. */
    public static InputStream resource(String name) {
        return StandIn.class.getClassLoader().getResourceAsStream(name);
    }

    private static Object plain(JsonElement e) {
        if (e == null || e.isJsonNull()) return null;
        if (e.isJsonObject()) {
            Map<String, Object> r = new LinkedHashMap<>();
            for (Map.Entry<String, JsonElement> x : e.getAsJsonObject().entrySet()) r.put(x.getKey(), plain(x.getValue()));
            return r;
        }
        if (e.isJsonArray()) {
            List<Object> r = new ArrayList<>();
            for (JsonElement x : e.getAsJsonArray()) r.add(plain(x));
            return r;
        }
        JsonPrimitive p = e.getAsJsonPrimitive();
        if (p.isBoolean()) return p.getAsBoolean();
        if (p.isString()) return p.getAsString();
        String n = p.getAsString();
        return n.matches("-?\\d+") ? (Object) Long.parseLong(n) : (Object) Double.parseDouble(n);
    }

    /** For tests (one JVM): database, signed-in user and stored files back to the seed; listeners dropped. */
    public static void reset() {
        FirebaseDatabase.reset();
        FirebaseAuth.reset();
        FirebaseStorage.reset();
    }
}
