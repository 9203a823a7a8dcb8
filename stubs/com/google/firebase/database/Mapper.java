// Stand-in for the Firebase Realtime Database client: maps Java values and beans to and from the JSON tree.
package com.google.firebase.database;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.WildcardType;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/** Tree values are null, Boolean, Long, Double, String or an unmodifiable-by-convention TreeMap with no empty children. */
class Mapper {

    /** A Java value (bean, map, list, array, primitive) as a tree value; ServerValue.TIMESTAMP becomes now. */
    static Object toTree(Object o, long now) {
        if (o == null || o instanceof String || o instanceof Boolean) return o;
        if (o instanceof Double || o instanceof Float) {
            double d = ((Number) o).doubleValue();
            return d == Math.rint(d) && Math.abs(d) < 9.0E15 ? (Object) (long) d : (Object) d;
        }
        if (o instanceof Number) return ((Number) o).longValue();
        // A Character is written as a one-letter string here, whereas Firebase's mapper throws for
        // characters and asks for strings.
        if (o instanceof Character || o instanceof Enum) return o.toString();
        if (o instanceof Map) {
            Map<?, ?> m = (Map<?, ?>) o;
            if (m.size() == 1 && "timestamp".equals(m.get(".sv"))) return now;
            TreeMap<String, Object> r = new TreeMap<>(Tree.KEYS);
            // Non-string map keys are turned into strings here; Firebase's mapper throws a
            // DatabaseException for them.
            for (Map.Entry<?, ?> e : m.entrySet()) put(r, String.valueOf(e.getKey()), toTree(e.getValue(), now));
            return r.isEmpty() ? null : r;
        }
        if (o instanceof Collection) o = ((Collection<?>) o).toArray();
        // An array is written as a map keyed 0, 1, 2 and so on, like a list, whereas Firebase's
        // mapper refuses arrays and asks for lists.
        if (o.getClass().isArray()) {
            TreeMap<String, Object> r = new TreeMap<>(Tree.KEYS);
            for (int i = 0; i < Array.getLength(o); i++) put(r, String.valueOf(i), toTree(Array.get(o, i), now));
            return r.isEmpty() ? null : r;
        }
        TreeMap<String, Object> r = new TreeMap<>(Tree.KEYS);
        for (Prop p : props(o.getClass()).values()) {
            try {
                if (p.getter != null) put(r, p.name, toTree(p.getter.invoke(o), now));
                else if (p.field != null && Modifier.isPublic(p.field.getModifiers())) put(r, p.name, toTree(p.field.get(o), now));
            } catch (ReflectiveOperationException e) {
                throw new DatabaseException("Could not serialize " + o.getClass().getName() + "." + p.name + ": " + e);
            }
        }
        return r.isEmpty() ? null : r;
    }

    private static void put(Map<String, Object> m, String key, Object v) {
        if (v != null) m.put(key, v);
    }

    /** A tree value as Firebase hands it out: HashMap, ArrayList for array-like maps, Long, Double, String, Boolean. */
    static Object toJava(Object v) {
        if (!(v instanceof Map)) return v;
        Map<?, ?> m = (Map<?, ?>) v;
        int max = -1;
        for (Object k : m.keySet()) {
            int i = Tree.intKey((String) k);
            if (i < 0) { max = Integer.MAX_VALUE; break; }
            max = Math.max(max, i);
        }
        if (max < 2 * m.size()) {
            List<Object> l = new ArrayList<>();
            for (int i = 0; i <= max; i++) l.add(toJava(m.get(String.valueOf(i))));
            return l;
        }
        Map<String, Object> r = new HashMap<>();
        for (Map.Entry<?, ?> e : m.entrySet()) r.put((String) e.getKey(), toJava(e.getValue()));
        return r;
    }

    @SuppressWarnings("unchecked")
    static <T> T convert(Object v, Type type) {
        return (T) convertTo(toJava(v), type);
    }

    private static Object convertTo(Object v, Type type) {
        if (type instanceof WildcardType) type = ((WildcardType) type).getUpperBounds()[0];
        Class<?> c = raw(type);
        if (v == null) {
            if (c.isPrimitive()) return c == boolean.class ? (Object) false : convertTo(0L, c);
            return null;
        }
        if (c == Object.class) return v;
        if (c == String.class) {
            if (v instanceof String) return v;
            throw new DatabaseException("Failed to convert value of type " + v.getClass().getName() + " to String");
        }
        if (c == Boolean.class || c == boolean.class) {
            if (v instanceof Boolean) return v;
            throw new DatabaseException("Failed to convert value of type " + v.getClass().getName() + " to boolean");
        }
        if (Number.class.isAssignableFrom(c) || (c.isPrimitive() && c != char.class)) {
            if (!(v instanceof Number)) throw new DatabaseException("Failed to convert value of type " + v.getClass().getName() + " to " + c.getSimpleName());
            Number n = (Number) v;
            if (c == Long.class || c == long.class) return n.longValue();
            // A value outside the 32-bit range wraps here through intValue, whereas Firebase's
            // mapper throws a DatabaseException for it.
            if (c == Integer.class || c == int.class) return n.intValue();
            if (c == Double.class || c == double.class) return n.doubleValue();
            if (c == Float.class || c == float.class) return n.floatValue();
            if (c == Short.class || c == short.class) return n.shortValue();
            if (c == Byte.class || c == byte.class) return n.byteValue();
            return n;
        }
        if (c.isEnum()) {
            for (Object e : c.getEnumConstants()) if (e.toString().equals(v)) return e;
            throw new DatabaseException("Could not find enum value of " + c.getName() + " for value \"" + v + "\"");
        }
        Type[] args = type instanceof ParameterizedType ? ((ParameterizedType) type).getActualTypeArguments() : null;
        if (List.class.isAssignableFrom(c) || c == Collection.class) {
            Type item = args != null ? args[0] : Object.class;
            List<Object> r = new ArrayList<>();
            // A map's values become the list here, while Firebase throws when a List is asked for
            // and the data is a map.
            if (v instanceof List) for (Object o : (List<?>) v) r.add(convertTo(o, item));
            else if (v instanceof Map) for (Object o : ((Map<?, ?>) v).values()) r.add(convertTo(o, item));
            else throw new DatabaseException("Expected a List while deserializing, but got a " + v.getClass());
            return r;
        }
        if (Map.class.isAssignableFrom(c)) {
            Type item = args != null ? args[1] : Object.class;
            Map<String, Object> r = c.isAssignableFrom(HashMap.class) ? new HashMap<>() : new LinkedHashMap<>();
            // A list becomes a map keyed by index here, with null under a missing index, whereas
            // Firebase throws when a Map is asked for and the data is a list.
            if (v instanceof List) for (int i = 0; i < ((List<?>) v).size(); i++) r.put(String.valueOf(i), convertTo(((List<?>) v).get(i), item));
            else if (v instanceof Map) for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) r.put((String) e.getKey(), convertTo(e.getValue(), item));
            else throw new DatabaseException("Expected a Map while deserializing, but got a " + v.getClass());
            return r;
        }
        if (!(v instanceof Map)) throw new DatabaseException("Can't convert object of type " + v.getClass().getName() + " to type " + c.getName());
        try {
            Constructor<?> k = c.getDeclaredConstructor();
            k.setAccessible(true);
            Object bean = k.newInstance();
            Map<String, Prop> props = props(c);
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                Prop p = props.get(e.getKey());
                // Keys with no matching property are skipped silently; Firebase logs a warning
                // naming the missing setter or field.
                if (p == null) continue;
                if (p.setter != null) p.setter.invoke(bean, convertTo(e.getValue(), p.setter.getGenericParameterTypes()[0]));
                else if (p.field != null) p.field.set(bean, convertTo(e.getValue(), p.field.getGenericType()));
            }
            return bean;
        } catch (NoSuchMethodException e) {
            throw new DatabaseException("Class " + c.getName() + " does not define a no-argument constructor.");
        } catch (ReflectiveOperationException e) {
            throw new DatabaseException("Could not deserialize " + c.getName() + ": " + e);
        }
    }

    private static Class<?> raw(Type t) {
        if (t instanceof Class) return (Class<?>) t;
        if (t instanceof ParameterizedType) return (Class<?>) ((ParameterizedType) t).getRawType();
        return Object.class;
    }

    /** A bean property: public getter, public setter, and the field of the same name. */
    private static class Prop {
        String name;
        Method getter, setter;
        Field field;
    }

    private static final Map<Class<?>, Map<String, Prop>> cache = new HashMap<>();

    private static synchronized Map<String, Prop> props(Class<?> c) {
        Map<String, Prop> r = cache.get(c);
        if (r != null) return r;
        r = new TreeMap<>();
        for (Method m : c.getMethods()) {
            if (m.getDeclaringClass() == Object.class || Modifier.isStatic(m.getModifiers()) || m.isBridge() || m.isAnnotationPresent(Exclude.class)) continue;
            String n = m.getName();
            boolean get = m.getParameterCount() == 0 && m.getReturnType() != void.class && (n.startsWith("get") && n.length() > 3 || n.startsWith("is") && n.length() > 2);
            boolean set = m.getParameterCount() == 1 && n.startsWith("set") && n.length() > 3;
            if (!get && !set) continue;
            Prop p = prop(r, name(m, n.substring(n.startsWith("is") ? 2 : 3)));
            if (get && p.getter == null) p.getter = m;
            if (set && p.setter == null) p.setter = m;
        }
        for (Class<?> k = c; k != null && k != Object.class; k = k.getSuperclass()) {
            for (Field f : k.getDeclaredFields()) {
                if (Modifier.isStatic(f.getModifiers()) || Modifier.isTransient(f.getModifiers()) || f.isSynthetic() || f.isAnnotationPresent(Exclude.class)) continue;
                String n = name(f, f.getName());
                if (!Modifier.isPublic(f.getModifiers()) && !r.containsKey(n)) continue;
                Prop p = prop(r, n);
                if (p.field == null) {
                    f.setAccessible(true);
                    p.field = f;
                }
            }
        }
        cache.put(c, r);
        return r;
    }

    private static Prop prop(Map<String, Prop> r, String name) {
        Prop p = r.get(name);
        if (p == null) {
            p = new Prop();
            p.name = name;
            r.put(name, p);
        }
        return p;
    }

    private static String name(java.lang.reflect.AccessibleObject o, String base) {
        PropertyName pn = o.getAnnotation(PropertyName.class);
        if (pn != null) return pn.value();
        if (o instanceof Field) return base;
        char[] ch = base.toCharArray();
        for (int i = 0; i < ch.length && Character.isUpperCase(ch[i]); i++) ch[i] = Character.toLowerCase(ch[i]);
        return new String(ch);
    }
}
