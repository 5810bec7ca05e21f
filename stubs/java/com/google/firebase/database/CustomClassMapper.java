// Stand-in for firebase-database (not served here): turns app objects into the stored tree and
// back, with the real client's rules: bean properties are named after public getters (getFoo and
// isFoo give "foo") and public fields, filled back through setters or public fields, and @Exclude
// (on the getter, setter or the backing field) leaves one out. Numbers are stored as Long or
// Double, enums by name, dates as milliseconds. Unlike the real client, a value with no readable
// properties that has its own toString() (an id wrapper, a JSONObject) is stored as that string
// rather than as nothing.
package com.google.firebase.database;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.GenericArrayType;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.lang.reflect.WildcardType;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

final class CustomClassMapper {

    private static final int MAX_DEPTH = 500;
    private static final Map<Class<?>, Map<String, Property>> PROPERTIES = new ConcurrentHashMap<>();

    private CustomClassMapper() {
    }

    static void validateKey(String key) {
        for (char c : key.toCharArray()) {
            // A '/' is not checked here, unlike the real client, which rejects it in the key of a
            // stored map.
            if (c == '.' || c == '#' || c == '$' || c == '[' || c == ']' || c < 32 || c == 127) {
                throw new DatabaseException("Invalid Firebase Database key: '" + key
                        + "'. Keys must not contain '/', '.', '#', '$', '[', or ']'");
            }
        }
    }

    /** The stored form of a value: TreeMaps of String, Long, Double and Boolean leaves, or null. */
    static Object serialize(Object o) {
        return serialize(o, 0);
    }

    private static Object serialize(Object o, int depth) {
        if (depth > MAX_DEPTH) {
            throw new DatabaseException("Exceeded maximum depth of " + MAX_DEPTH + ", which likely indicates an object cycle");
        }
        if (o == null || o instanceof String || o instanceof Boolean) return o;
        // A Character is stored as a one-letter string here, unlike the real client, which rejects
        // Characters.
        if (o instanceof Character || o instanceof Enum) return o instanceof Enum ? ((Enum<?>) o).name() : o.toString();
        if (o instanceof Number) return number((Number) o);
        if (o instanceof Date) return ((Date) o).getTime();
        if (o.getClass().isArray()) throw new DatabaseException("Serializing Arrays is not supported, please use Lists instead");
        TreeMap<String, Object> map = new TreeMap<>(FirebaseDatabase.KEY_ORDER);
        if (o instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
                String key = String.valueOf(e.getKey());
                validateKey(key);
                putIfPresent(map, key, serialize(e.getValue(), depth + 1));
            }
        } else if (o instanceof Collection) {
            int i = 0;
            for (Object item : (Collection<?>) o) putIfPresent(map, String.valueOf(i++), serialize(item, depth + 1));
        } else {
            for (Property p : properties(o.getClass()).values()) {
                if (p.getter == null && p.field == null) continue;
                putIfPresent(map, p.name, serialize(p.read(o), depth + 1));
            }
            if (map.isEmpty() && hasOwnToString(o.getClass())) return o.toString();
        }
        return map.isEmpty() ? null : map;
    }

    private static void putIfPresent(Map<String, Object> map, String key, Object value) {
        if (value != null) map.put(key, value);
    }

    private static Object number(Number n) {
        // Short and Byte are stored as Long here, unlike the real client, which accepts only
        // Integer, Long, Float and Double and throws for other Number types.
        if (n instanceof Integer || n instanceof Long || n instanceof Short || n instanceof Byte) return n.longValue();
        double d = n.doubleValue();
        return d == Math.rint(d) && Math.abs(d) < 9.007199254740992E15 ? (Object) (long) d : (Object) d;
    }

    private static boolean hasOwnToString(Class<?> c) {
        try {
            return c.getMethod("toString").getDeclaringClass() != Object.class;
        } catch (NoSuchMethodException e) {
            return false;
        }
    }

    @SuppressWarnings("unchecked")
    static <T> T convert(Object value, Class<T> type) {
        return (T) convert(value, (Type) type);
    }

    /** Maps a plain value (as DataSnapshot.getValue gives it) onto the given type. */
    private static Object convert(Object v, Type type) {
        if (type instanceof WildcardType) return convert(v, ((WildcardType) type).getUpperBounds()[0]);
        if (type instanceof TypeVariable) return convert(v, Object.class);
        if (type instanceof GenericArrayType) throw new DatabaseException("Converting to Arrays is not supported, please use Lists instead");
        Type[] args = type instanceof ParameterizedType ? ((ParameterizedType) type).getActualTypeArguments() : new Type[0];
        Class<?> c = (Class<?>) (type instanceof ParameterizedType ? ((ParameterizedType) type).getRawType() : type);
        if (v == null || c == Object.class) return v;
        // Any value that is not a map or list becomes its string here, unlike the real client,
        // which converts only a String to String and throws otherwise.
        if (c == String.class && !(v instanceof Map || v instanceof List)) return String.valueOf(v);
        if ((c == Boolean.class || c == boolean.class) && v instanceof Boolean) return v;
        if (v instanceof Number) {
            Number n = (Number) v;
            if (c == Long.class || c == long.class) return n.longValue();
            // A value out of int range wraps silently here, unlike the real client, which throws
            // for it.
            if (c == Integer.class || c == int.class) return n.intValue();
            if (c == Double.class || c == double.class) return n.doubleValue();
            if (c == Float.class || c == float.class) return n.floatValue();
            if (c == Short.class || c == short.class) return n.shortValue();
            if (c == Byte.class || c == byte.class) return n.byteValue();
            if (c == BigDecimal.class) return new BigDecimal(n.toString());
            if (c == Date.class) return new Date(n.longValue());
        }
        if (c.isEnum() && v instanceof String) {
            for (Object constant : c.getEnumConstants()) {
                if (((Enum<?>) constant).name().equals(v)) return constant;
            }
            throw new DatabaseException("Could not find enum value of " + c.getName() + " for value \"" + v + "\"");
        }
        if (Map.class.isAssignableFrom(c) && (v instanceof Map || v instanceof List)) {
            Type valueType = args.length == 2 ? args[1] : Object.class;
            Map<String, Object> out = new LinkedHashMap<>();
            if (v instanceof List) {
                List<?> list = (List<?>) v;
                for (int i = 0; i < list.size(); i++) putIfPresent(out, String.valueOf(i), convert(list.get(i), valueType));
            } else {
                for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) out.put((String) e.getKey(), convert(e.getValue(), valueType));
            }
            return out;
        }
        if (Collection.class.isAssignableFrom(c) && (v instanceof Map || v instanceof List)) {
            Type itemType = args.length == 1 ? args[0] : Object.class;
            Collection<Object> out = Set.class.isAssignableFrom(c) ? new LinkedHashSet<>() : new ArrayList<>();
            for (Object item : v instanceof Map ? ((Map<?, ?>) v).values() : (List<?>) v) out.add(convert(item, itemType));
            return out;
        }
        if (v instanceof Map && !c.isPrimitive() && !c.isInterface() && !Modifier.isAbstract(c.getModifiers())) {
            return bean((Map<?, ?>) v, c);
        }
        throw new DatabaseException("Failed to convert value of type " + v.getClass().getName() + " to " + c.getName());
    }

    private static Object bean(Map<?, ?> values, Class<?> c) {
        Object o;
        try {
            Constructor<?> constructor = c.getDeclaredConstructor();
            constructor.setAccessible(true);
            o = constructor.newInstance();
        } catch (NoSuchMethodException e) {
            throw new DatabaseException("Class " + c.getName() + " does not define a no-argument constructor.");
        } catch (ReflectiveOperationException e) {
            throw new DatabaseException("Could not create " + c.getName(), e);
        }
        Map<String, Property> properties = properties(c);
        for (Map.Entry<?, ?> e : values.entrySet()) {
            // A key with no matching property is skipped silently here; the real client also skips
            // it but logs a warning.
            Property p = properties.get((String) e.getKey());
            if (p != null) p.write(o, e.getValue());
        }
        return o;
    }

    private static Map<String, Property> properties(Class<?> c) {
        Map<String, Property> cached = PROPERTIES.get(c);
        if (cached != null) return cached;
        Map<String, Property> found = new LinkedHashMap<>();
        for (Method m : c.getMethods()) {
            if (Modifier.isStatic(m.getModifiers()) || m.isBridge() || m.isSynthetic()
                    || m.getDeclaringClass() == Object.class) continue;
            String n = m.getName();
            Class<?> ret = m.getReturnType();
            if (m.getParameterTypes().length == 0 && ret != void.class) {
                if (n.startsWith("get") && n.length() > 3) property(found, n.substring(3)).getter = m;
                else if (n.startsWith("is") && n.length() > 2 && (ret == boolean.class || ret == Boolean.class)) {
                    property(found, n.substring(2)).getter = m;
                }
            } else if (m.getParameterTypes().length == 1 && n.startsWith("set") && n.length() > 3) {
                property(found, n.substring(3)).setter = m;
            }
        }
        for (Field f : c.getFields()) {
            int mod = f.getModifiers();
            if (!Modifier.isStatic(mod) && !Modifier.isTransient(mod)) property(found, f.getName()).field = f;
        }
        for (Property p : new ArrayList<>(found.values())) {
            if (excluded(c, p)) found.remove(p.name);
        }
        PROPERTIES.put(c, found);
        return found;
    }

    /** Names as the real client does: the leading capitals lower-cased ("URL" gives "url"). */
    private static Property property(Map<String, Property> found, String raw) {
        char[] chars = raw.toCharArray();
        for (int i = 0; i < chars.length && Character.isUpperCase(chars[i]); i++) chars[i] = Character.toLowerCase(chars[i]);
        String name = new String(chars);
        Property p = found.get(name);
        if (p == null) found.put(name, p = new Property(name));
        return p;
    }

    private static boolean excluded(Class<?> c, Property p) {
        if (p.getter != null && p.getter.isAnnotationPresent(Exclude.class)) return true;
        if (p.setter != null && p.setter.isAnnotationPresent(Exclude.class)) return true;
        if (p.field != null && p.field.isAnnotationPresent(Exclude.class)) return true;
        // Kotlin puts the annotation of a property on its private backing field ("isSelected" for isSelected()).
        for (Class<?> k = c; k != null && k != Object.class; k = k.getSuperclass()) {
            for (Field f : k.getDeclaredFields()) {
                boolean same = f.getName().equals(p.name) || p.getter != null && f.getName().equals(p.getter.getName());
                if (same && f.isAnnotationPresent(Exclude.class)) return true;
            }
        }
        return false;
    }

    private static final class Property {
        final String name;
        Method getter;
        Method setter;
        Field field;

        Property(String name) {
            this.name = name;
        }

        Object read(Object o) {
            try {
                return getter != null ? getter.invoke(o) : field.get(o);
            } catch (ReflectiveOperationException e) {
                throw new DatabaseException("Could not read property " + name + " of " + o.getClass().getName(), e);
            }
        }

        void write(Object o, Object value) {
            if (setter == null && field == null) return;
            Type type = setter != null ? setter.getGenericParameterTypes()[0] : field.getGenericType();
            Object converted = convert(value, type);
            if (converted == null && (setter != null ? setter.getParameterTypes()[0] : field.getType()).isPrimitive()) return;
            try {
                if (setter != null) setter.invoke(o, converted);
                else field.set(o, converted);
            } catch (ReflectiveOperationException e) {
                throw new DatabaseException("Could not set property " + name + " of " + o.getClass().getName(), e);
            }
        }
    }
}
