/*
 * Helpers for org.json trees: filtering an array down to its objects, and deep structural
 * comparison.
 */
package meridian.util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSON helpers.
 */
public class Json {
    /** The objects of an array; other entries are skipped. */
    public static List<JSONObject> objects(JSONArray array) {
        // Always returns a new list, empty for an empty array.
        List<JSONObject> objects = new ArrayList<JSONObject>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject o = array.optJSONObject(i);
            if (o != null) {
                objects.add(o);
            }
        }
        return objects;
    }

    /** Deep equality of two objects; two nulls are equal. */
    public static boolean equal(JSONObject a, JSONObject b) throws JSONException {
        // One null and one non-null object are unequal.
        if (a == null || b == null) {
            return a == b;
        }
        // Equal sizes, plus every key of a being found in b, mean both objects have the same key
        // set. Key order is ignored.
        if (a.length() != b.length()) {
            return false;
        }
        Iterator<String> keys = a.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            if (!b.has(key) || !equalValues(a.get(key), b.get(key))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Objects recurse through equal. Arrays compare element by element, so their order matters.
     * Any other pair falls back to equals of the stored boxed values, so the types must match as
     * well as the values.
     */
    private static boolean equalValues(Object a, Object b) throws JSONException {
        if (a instanceof JSONObject && b instanceof JSONObject) {
            return equal((JSONObject) a, (JSONObject) b);
        }
        // A JSONArray against a non-array falls through to equals.
        if (a instanceof JSONArray && b instanceof JSONArray) {
            JSONArray x = (JSONArray) a, y = (JSONArray) b;
            if (x.length() != y.length()) {
                return false;
            }
            for (int i = 0; i < x.length(); i++) {
                if (!equalValues(x.get(i), y.get(i))) {
                    return false;
                }
            }
            return true;
        }
        return a.equals(b);
    }
}
