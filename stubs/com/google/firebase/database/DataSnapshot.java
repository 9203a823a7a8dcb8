// Stand-in for the Firebase Realtime Database client: an immutable copy of the data at a location.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Pairs a reference with the raw value stored there; child lookups walk nested maps segment by
 * segment, and a step through a non-map value yields a missing snapshot.
 */
public class DataSnapshot {
    private final DatabaseReference ref;
    private final Object value;

    DataSnapshot(DatabaseReference ref, Object value) {
        this.ref = ref;
        this.value = value;
    }

    public String getKey() {
        return ref.getKey();
    }

    public boolean exists() {
        return value != null;
    }

    public Object getValue() {
        return Mapper.toJava(value);
    }

    public <T> T getValue(Class<T> valueType) {
        return Mapper.convert(value, valueType);
    }

    public DataSnapshot child(String path) {
        DatabaseReference child = ref.child(path);
        Object v = value;
        for (String s : child.path.subList(ref.path.size(), child.path.size())) v = v instanceof Map ? ((Map<?, ?>) v).get(s) : null;
        return new DataSnapshot(child, v);
    }

    public boolean hasChild(String path) {
        return child(path).exists();
    }

    public long getChildrenCount() {
        return value instanceof Map ? ((Map<?, ?>) value).size() : 0;
    }

    /** The children in the order of the query that made this snapshot. */
    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> r = new ArrayList<>();
        if (value instanceof Map) for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) r.add(new DataSnapshot(ref.child((String) e.getKey()), e.getValue()));
        return r;
    }

    @Override
    public String toString() {
        return "DataSnapshot { key = " + getKey() + ", value = " + value + " }";
    }
}
