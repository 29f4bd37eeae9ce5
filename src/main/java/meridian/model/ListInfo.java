/*
 * Parses a list page's JSON into a style and its object items, in array order.
 */
package meridian.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import meridian.util.Json;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A list page: its style and items.
 */
public class ListInfo {
    public enum Style {DEFAULT, FAT, FLIGHTS, GLASS}
    public enum DisclosureStyle {NONE, DIRECTIONS}

    public Style style = Style.DEFAULT;
    public final List<ListItem> items = new ArrayList<ListItem>();

    public ListInfo(JSONObject json) throws JSONException {
        // Locale.US keeps the upper-casing locale-independent, so "flights" becomes "FLIGHTS" even
        // under a Turkish default locale. An unknown or missing style leaves DEFAULT.
        String styleName = json.optString("style", "default").toUpperCase(Locale.US);
        for (Style s : Style.values()) {
            if (s.name().equals(styleName)) {
                style = s;
            }
        }
        // A missing "items" array throws JSONException. Entries that are not objects are dropped.
        for (JSONObject o : Json.objects(json.getJSONArray("items"))) {
            items.add(new ListItem(o));
        }
    }
}
