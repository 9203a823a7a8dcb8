// Stand-in for the Firebase Realtime Database client and server: the one JSON tree of this process, its listeners and the backend's functions.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import com.google.firebase.StandIn;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;

/**
 * Keeps the whole database as one in-memory tree inside this process. A write needs no network, is
 * never checked against security rules and reaches every listener of this process at once. The
 * Firebase client instead sends writes to a server that checks its rules and may refuse them.
 */
final class Tree {
    /** Firebase key order: 32-bit integer keys first by value, then the others as strings. */
    static final Comparator<String> KEYS = (a, b) -> {
        int i = intKey(a), j = intKey(b);
        if (i >= 0 && j >= 0) return Integer.compare(i, j);
        if (i >= 0 || j >= 0) return i >= 0 ? -1 : 1;
        return a.compareTo(b);
    };

    private static Object root;
    private static boolean loaded;
    private static final List<Reg> regs = new ArrayList<>();

    /** A listener on a query, with the view it was last told about. */
    static final class Reg {
        final Query query;
        final ValueEventListener value;
        final ChildEventListener child;
        Object last;

        Reg(Query query, ValueEventListener value, ChildEventListener child) {
            this.query = query;
            this.value = value;
            this.child = child;
        }
    }

    static int intKey(String k) {
        if (k.isEmpty() || k.length() > 10 || (k.length() > 1 && k.charAt(0) == '0')) return -1;
        for (int i = 0; i < k.length(); i++) if (k.charAt(i) < '0' || k.charAt(i) > '9') return -1;
        long v = Long.parseLong(k);
        return v <= Integer.MAX_VALUE ? (int) v : -1;
    }

    static List<String> path(List<String> base, String rel) {
        List<String> r = new ArrayList<>(base);
        for (String s : rel.split("/")) {
            if (s.isEmpty()) continue;
            if (s.matches(".*[.#$\\[\\]].*")) throw new DatabaseException("Invalid Firebase Database path: " + rel + ". Firebase Database paths must not contain '.', '#', '$', '[', or ']'");
            r.add(s);
        }
        return r;
    }

    /** Drops the tree and all listeners; the seed is read again at next use. */
    static synchronized void reset() {
        loaded = false;
        root = null;
        regs.clear();
    }

    private static void load() {
        if (loaded) return;
        loaded = true;
        root = Mapper.toTree(StandIn.seed().get("database"), now());
        // the seed is written as the backend would store it: its functions fill in what they own
        Set<List<String>> all = new LinkedHashSet<>();
        for (String[] src : SOURCES) all.add(Arrays.asList(src[0]));
        derive(null, all);
    }

    static long now() {
        return System.currentTimeMillis();
    }

    static synchronized Object get(List<String> path) {
        load();
        return at(root, path);
    }

    private static Object at(Object node, List<String> path) {
        for (String s : path) {
            if (!(node instanceof Map)) return null;
            node = ((Map<?, ?>) node).get(s);
        }
        return node;
    }

    private static Object setIn(Object node, List<String> path, int i, Object v) {
        if (i == path.size()) return v;
        @SuppressWarnings("unchecked")
        TreeMap<String, Object> m = node instanceof Map ? new TreeMap<>((TreeMap<String, Object>) node) : new TreeMap<>(KEYS);
        Object c = setIn(m.get(path.get(i)), path, i + 1, v);
        if (c == null) m.remove(path.get(i));
        else m.put(path.get(i), c);
        return m.isEmpty() ? null : m;
    }

    /** Writes Java values at the given paths as one change, runs the backend's functions, then tells the listeners. */
    static synchronized void write(Map<List<String>, Object> updates) {
        load();
        long now = now();
        Object before = root;
        for (Map.Entry<List<String>, Object> e : updates.entrySet()) root = setIn(root, e.getKey(), 0, Mapper.toTree(e.getValue(), now));
        derive(before, updates.keySet());
        for (Reg r : new ArrayList<>(regs)) fire(r, false);
    }

    static String pushKey() {
        return PushIds.next(now());
    }

    // ---- listeners -------------------------------------------------------------------------

    static synchronized void add(Reg r, boolean once) {
        load();
        if (!once) regs.add(r);
        fire(r, true);
    }

    static synchronized void remove(Object listener) {
        regs.removeIf(r -> r.value == listener || r.child == listener);
    }

    private static synchronized boolean live(Reg r) {
        return regs.contains(r);
    }

    private static void post(Runnable run) {
        new Handler(Looper.getMainLooper()).post(run);
    }

    /**
     * Only onDataChange and the child callbacks are ever posted here, and no path calls
     * onCancelled. The Firebase client calls it when the server refuses a listener, for instance
     * under its security rules.
     */
    private static void fire(Reg r, boolean initial) {
        Object view = r.query.view(at(root, r.query.path));
        if (!initial && Objects.equals(view, r.last)) return;
        Object old = r.last;
        r.last = view;
        boolean once = initial && !regs.contains(r);
        if (r.value != null) {
            DataSnapshot s = new DataSnapshot(r.query.ref(), view);
            post(() -> {
                if (once || live(r)) r.value.onDataChange(s);
            });
            return;
        }
        Map<?, ?> was = old instanceof Map ? (Map<?, ?>) old : new LinkedHashMap<>(), now = view instanceof Map ? (Map<?, ?>) view : new LinkedHashMap<>();
        List<Runnable> events = new ArrayList<>();
        for (Map.Entry<?, ?> e : was.entrySet())
            if (!now.containsKey(e.getKey())) {
                DataSnapshot s = snap(r, e);
                events.add(() -> r.child.onChildRemoved(s));
            }
        List<Object> common = new ArrayList<>(was.keySet());
        common.retainAll(now.keySet());
        String prev = null, prevCommon = null;
        for (Map.Entry<?, ?> e : now.entrySet()) {
            DataSnapshot s = snap(r, e);
            String p = prev;
            if (!was.containsKey(e.getKey())) events.add(() -> r.child.onChildAdded(s, p));
            else {
                if (!Objects.equals(was.get(e.getKey()), e.getValue())) events.add(() -> r.child.onChildChanged(s, p));
                int i = common.indexOf(e.getKey());
                if (!Objects.equals(i > 0 ? common.get(i - 1) : null, prevCommon)) events.add(() -> r.child.onChildMoved(s, p));
                prevCommon = (String) e.getKey();
            }
            prev = (String) e.getKey();
        }
        if (!events.isEmpty()) post(() -> {
            for (Runnable run : events) if (live(r)) run.run();
        });
    }

    private static DataSnapshot snap(Reg r, Map.Entry<?, ?> e) {
        return new DataSnapshot(r.query.ref().child((String) e.getKey()), e.getValue());
    }

    // ---- the backend's functions, run on every write ------------------------------------------

    private static final String[][] SOURCES = {
            {"event-session-participants", "*", "*"},
            {"event-post-likes", "*", "*"},
            {"event-post-comments", "*", "*"},
            {"event-session-question-likes", "*", "*", "*"},
            {"event-session-ratings", "*", "*"},
            {"event-speaker-ratings", "*", "*"},
            {"event-partner-ratings", "*", "*"},
            {"event-participant-points", "*", "*"},
    };

    /**
     * Runs the backend's functions synchronously inside the write, before any listener is told. A
     * listener's single event therefore already holds the derived counters, averages and totals.
     * Backend database triggers run only after the write is stored, and their changes reach
     * listeners as later, separate events.
     */
    private static void derive(Object before, Set<List<String>> written) {
        for (String[] src : SOURCES) {
            Set<List<String>> hits = new LinkedHashSet<>();
            for (List<String> w : written) {
                if (!matches(src, w)) continue;
                if (w.size() >= src.length) hits.add(new ArrayList<>(w.subList(0, src.length)));
                else {
                    expand(before, src, new ArrayList<>(w), hits);
                    expand(root, src, new ArrayList<>(w), hits);
                }
            }
            for (List<String> h : hits) apply(h);
        }
    }

    private static boolean matches(String[] src, List<String> w) {
        for (int i = 0; i < Math.min(src.length, w.size()); i++) if (!src[i].equals("*") && !src[i].equals(w.get(i))) return false;
        return true;
    }

    private static void expand(Object tree, String[] src, List<String> p, Set<List<String>> hits) {
        if (p.size() == src.length) {
            hits.add(p);
            return;
        }
        Object n = at(tree, p);
        if (!(n instanceof Map)) return;
        for (Object k : ((Map<?, ?>) n).keySet()) {
            if (!src[p.size()].equals("*") && !src[p.size()].equals(k)) continue;
            List<String> q = new ArrayList<>(p);
            q.add((String) k);
            expand(tree, src, q, hits);
        }
    }

    private static void set(Object v, String... path) {
        root = setIn(root, Arrays.asList(path), 0, v);
    }

    private static boolean exists(String... path) {
        return at(root, Arrays.asList(path)) != null;
    }

    private static void apply(List<String> h) {
        Object node = at(root, h);
        Map<?, ?> children = node instanceof Map ? (Map<?, ?>) node : new TreeMap<String, Object>();
        long count = children.size();
        String e = h.get(1), k = h.get(2);
        switch (h.get(0)) {
            case "event-session-participants": {
                // (1) each join is mirrored per participant
                Object bySession = at(root, Arrays.asList("event-participant-sessions", e));
                if (bySession instanceof Map)
                    for (Object uid : new ArrayList<>(((Map<?, ?>) bySession).keySet()))
                        if (!children.containsKey(uid)) set(null, "event-participant-sessions", e, (String) uid, k);
                for (Map.Entry<?, ?> c : children.entrySet()) set(c.getValue(), "event-participant-sessions", e, (String) c.getKey(), k);
                break;
            }
            case "event-post-likes":
            case "event-post-comments":
                // (2) a post's counters
                if (exists("event-posts", e, k)) set(count, "event-posts", e, k, h.get(0).endsWith("likes") ? "total_likes" : "total_comments");
                break;
            case "event-session-question-likes":
                // (3) a question's likes
                if (exists("event-session-questions", e, k, h.get(3))) set(count, "event-session-questions", e, k, h.get(3), "total_likes");
                break;
            case "event-session-ratings":
            case "event-speaker-ratings":
            case "event-partner-ratings": {
                // (4) the rated item's average and count
                String items = h.get(0).replace("-ratings", "s");
                if (!exists(items, e, k)) break;
                double sum = 0;
                for (Object r : children.values()) {
                    Object v = r instanceof Map ? ((Map<?, ?>) r).get("rating") : null;
                    if (v instanceof Number) sum += ((Number) v).doubleValue();
                }
                set(Mapper.toTree(count == 0 ? 0.0 : sum / count, 0), items, e, k, "average_rating");
                set(count, items, e, k, "ratings_count");
                break;
            }
            case "event-participant-points": {
                // (5) a participant's total points
                long sum = 0;
                for (Object r : children.values()) {
                    Object v = r instanceof Map ? ((Map<?, ?>) r).get("value") : null;
                    if (v instanceof Number) sum += ((Number) v).longValue();
                }
                if (count > 0 || exists("event-participants", e, k)) set(sum, "event-participants", e, k, "total_points");
                break;
            }
        }
    }

    /** Push keys: 8 characters of time, then 12 random ones, counting up within one millisecond. */
    private static final class PushIds {
        private static final String CHARS = "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz";
        private static final SecureRandom random = new SecureRandom();
        private static long lastTime;
        private static final int[] last = new int[12];

        static synchronized String next(long time) {
            if (time == lastTime) {
                int i = 11;
                while (i >= 0 && last[i] == 63) last[i--] = 0;
                if (i >= 0) last[i]++;
            } else {
                for (int i = 0; i < 12; i++) last[i] = random.nextInt(64);
                lastTime = time;
            }
            char[] r = new char[20];
            for (int i = 7; i >= 0; i--, time >>>= 6) r[i] = CHARS.charAt((int) (time % 64));
            for (int i = 0; i < 12; i++) r[8 + i] = CHARS.charAt(last[i]);
            return new String(r);
        }
    }
}
