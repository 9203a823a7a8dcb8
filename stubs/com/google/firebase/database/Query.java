// Stand-in for the Firebase Realtime Database client: a location with an order, range and limit, and its listeners.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Does nothing in this stub, while the Firebase client keeps this location's data synced to its
 * local cache while it is on.
 */
public class Query {
    final List<String> path;
    private final boolean byChild; // else by key
    private final List<String> orderChild;
    private final Object[] start, end; // {value, key}; key null = open
    private final int limit; // > 0 first, < 0 last, 0 none

    Query(List<String> path) {
        this(path, false, null, null, null, 0);
    }

    private Query(List<String> path, boolean byChild, List<String> orderChild, Object[] start, Object[] end, int limit) {
        this.path = path;
        this.byChild = byChild;
        this.orderChild = orderChild;
        this.start = start;
        this.end = end;
        this.limit = limit;
    }

    DatabaseReference ref() {
        return new DatabaseReference(path);
    }

    public void keepSynced(boolean keepSynced) {
    }

    public Query orderByChild(String path) {
        return new Query(this.path, true, Tree.path(new ArrayList<>(), path), start, end, limit);
    }

    public Query orderByKey() {
        return new Query(path, false, null, start, end, limit);
    }

    public Query startAt(String value) {
        return bound(value, null, true, false);
    }

    public Query endAt(double value, String key) {
        return bound(value, key, false, true);
    }

    public Query equalTo(String value) {
        return bound(value, null, true, true);
    }

    /**
     * There is no check on the limit here. The Firebase client throws for a limit of zero or
     * below, or when a limit is already set. This stub takes 0 as no limit, and a negative limit
     * to limitToFirst acts as a last limit.
     */
    public Query limitToFirst(int limit) {
        return new Query(path, byChild, orderChild, start, end, limit);
    }

    public Query limitToLast(int limit) {
        return new Query(path, byChild, orderChild, start, end, -limit);
    }

    /**
     * Replaces any earlier bound without complaint, while the Firebase client throws when a start
     * or end is set twice, such as startAt after equalTo.
     */
    private Query bound(Object value, String key, boolean isStart, boolean isEnd) {
        Object v = value instanceof Double ? Mapper.toTree(value, 0) : value;
        Object[] b = byChild ? new Object[]{v, key} : new Object[]{null, String.valueOf(value)};
        return new Query(path, byChild, orderChild, isStart ? b : start, isEnd ? b : end, limit);
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        Tree.add(new Tree.Reg(this, listener, null), false);
        return listener;
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        Tree.add(new Tree.Reg(this, listener, null), true);
    }

    public ChildEventListener addChildEventListener(ChildEventListener listener) {
        Tree.add(new Tree.Reg(this, null, listener), false);
        return listener;
    }

    public void removeEventListener(ValueEventListener listener) {
        Tree.remove(listener);
    }

    public void removeEventListener(ChildEventListener listener) {
        Tree.remove(listener);
    }

    // ---- ordering ----------------------------------------------------------------------------

    /** The value at this location as the query sees it: children in order, in range, within the limit. */
    Object view(Object value) {
        if (!(value instanceof Map) || (!byChild && start == null && end == null && limit == 0)) return value;
        List<Map.Entry<String, Object>> list = new ArrayList<>();
        for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
            @SuppressWarnings("unchecked") Map.Entry<String, Object> x = (Map.Entry<String, Object>) e;
            if ((start == null || compare(x, start) >= 0) && (end == null || compare(x, end) <= 0)) list.add(x);
        }
        list.sort((a, b) -> compare(a, new Object[]{index(b.getValue()), b.getKey()}));
        if (limit > 0 && list.size() > limit) list = list.subList(0, limit);
        if (limit < 0 && list.size() > -limit) list = list.subList(list.size() + limit, list.size());
        if (list.isEmpty()) return null;
        Map<String, Object> r = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : list) r.put(e.getKey(), e.getValue());
        return r;
    }

    private Object index(Object child) {
        if (!byChild) return null;
        for (String s : orderChild) child = child instanceof Map ? ((Map<?, ?>) child).get(s) : null;
        return child;
    }

    /** Compares a child with a {value, key} bound; a null key in the bound is open (below or above every key). */
    private int compare(Map.Entry<String, Object> child, Object[] bound) {
        if (byChild) {
            int c = compareValues(index(child.getValue()), bound[0]);
            if (c != 0 || bound[1] == null) return c;
        }
        return Tree.KEYS.compare(child.getKey(), (String) bound[1]);
    }

    private static int rank(Object v) {
        if (v == null) return 0;
        if (v instanceof Boolean) return (Boolean) v ? 2 : 1;
        if (v instanceof Number) return 3;
        if (v instanceof String) return 4;
        return 5;
    }

    /** Firebase's value order: null, false, true, numbers, strings, objects. */
    static int compareValues(Object a, Object b) {
        int c = Integer.compare(rank(a), rank(b));
        if (c != 0) return c;
        if (a instanceof Number) return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        if (a instanceof String) return ((String) a).compareTo((String) b);
        return 0;
    }
}
