package com.pelvera.internal.utilities;

import android.annotation.TargetApi;
import android.location.Location;
import android.os.Build;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class to serialize and deserialize objects
 * to and from JSON.
 */
@TargetApi(Build.VERSION_CODES.KITKAT)
public class Json {

    private static final String TAG = "Json";
    /**
     * Boxed types that deserialize treats as scalars and hands to deserializeSimple instead of
     * building them by reflection.
     */
    private static Set<Class> SIMPLE_TYPES = new HashSet<Class>();

    static {
        SIMPLE_TYPES.add(String.class);
        SIMPLE_TYPES.add(Integer.class);
        SIMPLE_TYPES.add(Double.class);
        SIMPLE_TYPES.add(Float.class);
        SIMPLE_TYPES.add(Long.class);
        SIMPLE_TYPES.add(Boolean.class);
        SIMPLE_TYPES.add(Number.class);
        SIMPLE_TYPES.add(Short.class);
        SIMPLE_TYPES.add(Byte.class);
        SIMPLE_TYPES.add(Character.class);
    }

    /**
     * Serializes the provided object, using
     * reflection to determine its properties to serialize
     * any collections or objects as nested JSON data.
     *
     * @param o - object to serialize, can be any object, including
     *          collections.
     * @return the properly serialized JSON data, or a native JSON
     * java type
     */
    public static Object serialize(Object o) throws SerializationException {
        if (o == null) {
            // Null falls through to the final return, so null serializes to null.
            o = null;
        } else if (o instanceof String) {
            return o;
        } else if (o instanceof Number) {
            return o;
        } else if (o instanceof Boolean) {
            return o;
        } else if (o instanceof Date) {
            // A date is written as its time in milliseconds, and read back from it.
            return ((Date) o).getTime();
        } else if (o instanceof Character || o.getClass().isPrimitive()) {
            return o;
        } else if (o instanceof Map<?, ?>) {
            Map<?, ?> m = (Map<?, ?>) o;
            JSONObject json = new JSONObject();
            for (Map.Entry<?, ?> e : m.entrySet()) {
                try {
                    // Map keys are turned into strings with toString, so a null key throws
                    // NullPointerException. Different keys with the same string overwrite one
                    // another.
                    json.put(e.getKey().toString(), serialize(e.getValue()));
                } catch (JSONException ex) {
                    throw new SerializationException(ex);
                }
            }
            return json;
        } else if (o instanceof Iterable<?>) {
            Iterable<?> it = (Iterable<?>) o;
            JSONArray json = new JSONArray();
            for (Object elem : it) {
                json.put(serialize(elem));
            }
            return json;
        } else {
            JSONObject json = new JSONObject();
            // Only fields declared on the runtime class are read, not inherited ones, and not static
            // ones. A cycle of object references recurses without end.
            for (Field f : o.getClass().getDeclaredFields()) {
                if (Modifier.isStatic(f.getModifiers())) {
                    continue;
                }
                try {
                    f.setAccessible(true);
                    Object prop = f.get(o);
                    String name = f.getName();
                    // A Name annotation overrides the field name as the JSON key, and deserialize
                    // applies the same rule so the two stay in step.
                    if (f.getAnnotation(Name.class) != null) {
                        name = f.getAnnotation(Name.class).value();
                    }
                    if (prop != null) { // Skip all null values
                        json.put(name, serialize(prop));
                    }
                } catch (JSONException e) {
                    throw new SerializationException(e);
                } catch (IllegalAccessException e) {
                    throw new SerializationException(e);
                }
            }
            return json;
        }
        return o;
    }

    /**
     * Deserializes a json object into objects of the
     * specified type. The deserialization is based on
     * reflection and the fields in the objects.
     *
     * @param c    type to deserialize the data to
     * @param json data to deserialize
     * @param <T>  type of data to deserialize to
     * @return the deserialized data
     */
    public static <T> T deserialize(Class<T> c, Object json) throws SerializationException {
        try {
            return deserialize(c, json, null);
        } catch (IllegalAccessException e) {
            throw new SerializationException(e);
        } catch (InstantiationException e) {
            throw new SerializationException(e);
        } catch (NoSuchMethodException e) {
            throw new SerializationException(e);
        } catch (InvocationTargetException e) {
            throw new SerializationException(e);
        } catch (JSONException e) {
            throw new SerializationException(e);
        }
    }

    /**
     * Deserializes a json array in the form of a collection.
     *
     * @param collection type of collection to get data into
     * @param elementClass type of elements in collection
     * @param jsonArr the json array of data
     * @param <T> type of data returned
     * @return collection of data from the array
     * @throws SerializationException if deserialization fails
     */
    public static <T> T deserializeList(Class<T> collection, Class<?> elementClass, JSONArray jsonArr) throws SerializationException {
        try {
            return deserialize(collection, jsonArr, elementClass);
        } catch (IllegalAccessException e) {
            throw new SerializationException(e);
        } catch (InstantiationException e) {
            throw new SerializationException(e);
        } catch (NoSuchMethodException e) {
            throw new SerializationException(e);
        } catch (InvocationTargetException e) {
            throw new SerializationException(e);
        } catch (JSONException e) {
            throw new SerializationException(e);
        }
    }

    private static <T> T deserialize(Class<T> c, Object json, Class<?> elementType) throws SerializationException, IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException, JSONException {
        // Handle null data
        T ret = null;
        // Null data gives null even for a primitive target type, and the caller then sees a null
        // result.
        if (json == null || json == JSONObject.NULL || c == null) {
            ret = null;

            // Deserialize simple data
        } else if (SIMPLE_TYPES.contains(c) || c.isPrimitive()) {
            ret = deserializeSimple(c, json);

            // Handle lists and arrays
        } else if (Collection.class.isAssignableFrom(c)) {
            ret = deserializeCollection(c, json, elementType);

            // Handle maps
        } else if (Map.class.isAssignableFrom(c)) {
            ret = deserializeMap(c, json, elementType);

        } else if (Date.class.equals(c)) {
            ret = c.cast(new Date(((Number) json).longValue()));

            // return when assignable
        } else if (c.isAssignableFrom(json.getClass())) {
            ret = c.cast(json);

            // Handle JSONObjects
        } else if (json instanceof JSONObject) {
            // The target class needs a no-argument constructor, which may be private.
            Constructor<T> con = c.getDeclaredConstructor(new Class[0]);
            con.setAccessible(true);

            ret = con.newInstance();

            Map<String, Field> fields = new HashMap<String, Field>();
            for (Field field : c.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers())) {
                    continue;
                }
                String name = field.getName();
                if (field.getAnnotation(Name.class) != null) {
                    name = field.getAnnotation(Name.class).value();
                }
                field.setAccessible(true);
                fields.put(name, field);
            }

            JSONObject jsonMap = (JSONObject) json;
            Iterator<String> keyIt = jsonMap.keys();
            while (keyIt.hasNext()) {
                String key = keyIt.next();
                Field f = fields.get(key);
                if (f != null) {
                    //Determine the generic type of the field in order to pass it on
                    Class eType = null;
                    if(f.getGenericType() instanceof ParameterizedType) {
                        ParameterizedType type = (ParameterizedType) f.getGenericType();
                        if(type.getActualTypeArguments().length > 0){
                            // The element type of a List or Set, or the value type of a Map.
                            // A wildcard or type-variable argument is not a Class and makes this
                            // cast fail.
                            int idx = (Map.class.isAssignableFrom(f.getType()) && type.getActualTypeArguments().length > 1) ? 1 : 0;
                            eType = (Class) type.getActualTypeArguments()[idx];
                        }
                    }
                    // Keys with no matching field are logged and skipped rather than failing the
                    // whole object.
                    Object value = deserialize(f.getType(), jsonMap.get(key), eType);
                    // An explicit null leaves a primitive field at its default.
                    if (value != null || !f.getType().isPrimitive()) {
                        f.set(ret, value);
                    }
                } else {
                    DebugLog.e(TAG, "Skipping unknown field " + key);
                }
            }

        } else {
            throw new IllegalArgumentException("Can't deserialize " + json.getClass() + " into " + c);
        }

        return ret;

    }

    public static JSONObject serializeLocation(Location location) {
        try {
            JSONObject jsonLocation = new JSONObject();
            jsonLocation.put("lat", location.getLatitude());
            jsonLocation.put("long", location.getLongitude());

            if (location.hasAccuracy()) {
                jsonLocation.put("accuracy", location.getAccuracy());
            }

            // Location time is in milliseconds, so this stores whole seconds, e.g. 1500 ms becomes
            // 1.
            jsonLocation.put("timestamp", (location.getTime() / 1000L));

            return jsonLocation;
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Deserializes a native data type using parsing
     * functions and get methods
     *
     * @param c    type to deserialize to, must be a simple java representation
     * @param json object to deserialize
     * @param <T>  type of object to deserialize
     * @return the deserialized object, or null if it can't do so
     */
    public static <T> T deserializeSimple(Class<T> c, Object json) throws SerializationException {
        Object ret = null;
        if (json == null && !c.isPrimitive()) {
            // Handle null data
            //            Intentionally empty this is legal JSON

        } else if ("null".equals(json) && (!String.class.equals(c) && !c.isPrimitive())) {
            // Handle "null" string values
            //		      Intentionally empty these aren't really nulls, we are just checking for this so we don't convert them to
            //		      string values!

        } else if (json instanceof JSONObject || json instanceof JSONArray) {
            // Do not accept JSONObjects or JSONArrays
            throw new SerializationException("Cannot parse arrays or objects into simple types");

        } else if (c.isAssignableFrom(boolean.class) || c.isAssignableFrom(Boolean.class)) {
            // Handle boolean values
            ret = parseToClass(Boolean.class, json);

        } else if (c.isAssignableFrom(Integer.class) || c.isAssignableFrom(int.class)) {
            // Handle integers
            ret = parseToClass(Double.class, json).intValue();
        } else if (c.isAssignableFrom(Long.class) || c.isAssignableFrom(long.class)) {
            // Handle long integers
            ret = (json instanceof Number) ? ((Number) json).longValue() : parseToClass(Double.class, json).longValue();
        } else if (c.isAssignableFrom(Float.class) || c.isAssignableFrom(float.class)) {
            // Handle floats
            ret = parseToClass(Double.class, json).floatValue();
        } else if (c.isAssignableFrom(Double.class) || c.isAssignableFrom(double.class)) {
            // Handle doubles
            ret = parseToClass(Double.class, json);
        } else if (c.isAssignableFrom(Short.class) || c.isAssignableFrom(short.class)) {
            // Handle shorts
            ret = parseToClass(Double.class, json).shortValue();
        } else if (c.isAssignableFrom(Byte.class) || c.isAssignableFrom(byte.class)) {
            // Handle bytes
            ret = parseToClass(Double.class, json).byteValue();
        } else if (c.isAssignableFrom(Character.class) || c.isAssignableFrom(char.class)) {
            // Handle character types
            ret = parseToClass(Character.class, json);
        } else if (c.isAssignableFrom(String.class)) {
            // Handle String types
            ret = parseString(json);
        }
        return (T) ret;
    }

    /**
     * Parses and casts an object from a
     * native type with the given class's
     * "valueOf" function
     *
     * @param valueOfClass class with "valueOf" function
     * @param json         json to parse and cast
     * @param <T>          type to return parsed object
     * @return properly parsed object or null
     */
    private static <T> T parseToClass(Class<T> valueOfClass, Object json) throws SerializationException {
        T ret = null;
        // Try auto-convert first
        if (valueOfClass.isAssignableFrom(json.getClass())) {
            ret = valueOfClass.cast(json);

            // Cast if it can
        } else {
            String name = null;
            if (json instanceof String) {
                name = (String) json;
            } else {
                try {
                    name = (String) json.getClass().getMethod("toString").invoke(json);
                } catch (NoSuchMethodException e) {
                    throw new SerializationException("Can't parse " + json + " into " + valueOfClass + " (not a string and no toString)", e);
                } catch (InvocationTargetException e) {
                    throw new SerializationException(e);
                } catch (IllegalAccessException e) {
                    throw new SerializationException(e);
                }
            }
            if (name != null) {
                try {
                    // Character has no valueOf(String), so a char target given anything but a
                    // Character ends in the "no valueOf" error.
                    ret = valueOfClass.cast(valueOfClass.getMethod("valueOf", String.class).invoke(null, name));
                } catch (NoSuchMethodException e) {
                    throw new SerializationException("Can't parse " + json + " into " + valueOfClass + " (no valueOf)", e);
                } catch (InvocationTargetException e) {
                    throw new SerializationException(e);
                } catch (IllegalAccessException e) {
                    throw new SerializationException(e);
                }
            } else {
                throw new SerializationException("Can't parse " + json + " into " + valueOfClass);
            }
        }
        return ret;
    }

    private static String parseString(Object json) throws SerializationException {
        String ret = null;
        if (json instanceof String) {
            ret = (String) json;
        } else {
            try {
                ret = (String) json.getClass().getMethod("toString").invoke(json);
            } catch (NoSuchMethodException e) {
                throw new SerializationException("Can't parse " + json + " into String (not a string and no toString)", e);
            } catch (InvocationTargetException e) {
                throw new SerializationException(e);
            } catch (IllegalAccessException e) {
                throw new SerializationException(e);
            }
        }
        return ret;
    }

    private static <T> T deserializeCollection(Class<T> c, Object json, Class<?> elementType) throws SerializationException, IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException, JSONException {
        T ret;
        Collection collection;
        // instantiate the collection
        if (!c.isInterface()) {
            // A concrete collection class needs a public no-argument constructor. Of the
            // interfaces, only those ArrayList or HashSet can stand for are supported.
            collection = (Collection) c.newInstance();
        } else if (c.isAssignableFrom(ArrayList.class)) {
            collection = new ArrayList();
        } else if (c.isAssignableFrom(HashSet.class)) {
            collection = new HashSet();
        } else {
            throw new InstantiationException("Can't instantiate " + c);
        }

        // deserialize into it
        if (json instanceof JSONArray) {
            JSONArray jsonArray = (JSONArray) json;
            for (int i = 0; i < jsonArray.length(); i++) {
                collection.add(deserialize(elementType, jsonArray.get(i), null));
            }
        } else {
            DebugLog.i(TAG, "Collection type: " + elementType + " with obj: " + json);
            // A single non-array value is wrapped as a one-element collection.
            collection.add(deserialize(elementType, json, null));
        }

        ret = (T) collection;
        return ret;
    }

    private static <T> T deserializeMap(Class<T> c, Object json, Class<?> elementType) throws SerializationException, IllegalAccessException, InstantiationException,
            NoSuchMethodException, InvocationTargetException, JSONException {
        T ret;
        Map map;
        // instantiate the map
        if (!c.isInterface()) {
            map = (Map) c.newInstance();
        } else if (c.isAssignableFrom(HashMap.class)) {
            map = new HashMap();
        } else {
            throw new InstantiationException("Can't instantiate " + c);
        }

        // deserialize into it
        if (json instanceof JSONObject) {
            JSONObject jsonObj = (JSONObject) json;
            Iterator<String> keyIt = jsonObj.keys();
            while (keyIt.hasNext()) {
                String key = keyIt.next();
                // Keys stay strings from the JSON; only the values are deserialized, to
                // elementType.
                map.put(key, deserialize(elementType, jsonObj.get(key), null));
            }
        } else {
            throw new IllegalArgumentException("Can't deserialize " + json.getClass() + " into " + c);
        }
        ret = (T) map;
        return ret;
    }
}
