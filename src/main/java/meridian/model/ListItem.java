package meridian.model;

import org.json.JSONObject;

/**
 * One entry of a list page; attributes holds the entry's JSON as served.
 */
public class ListItem implements ListItemDataSource {
    public String name;
    public JSONObject attributes;

    public ListItem(JSONObject attributes) {
        this.attributes = attributes;
        // "" when the entry has no name.
        this.name = attributes.optString("name");
    }

    @Override
    public String getTitle() {
        return name;
    }

    @Override
    public String getImageURL() {
        // null when absent, unlike getDescription, which gives "".
        return attributes.optString("image_url", null);
    }

    @Override
    public String getDescription() {
        // "" when absent.
        return attributes.optString("description");
    }
}
