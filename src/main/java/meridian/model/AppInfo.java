package meridian.model;

import java.io.Serializable;
import java.util.Date;

import org.json.JSONObject;

/**
 * What is known of a venue's app before it is loaded: its id, name, domain and how it is built.
 */
public class AppInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    public String id = "";
    public String name = "";
    public String domain = "";
    /**
     * Also true when the JSON has no "standard_ui".
     */
    public boolean isStandardUI = true;
    /**
     * isSDK, savedVersion and savedDate are left unset by these constructors.
     */
    public boolean isSDK = false;
    public boolean isDefault = false;
    /** Metres from the location the app was searched from. */
    public double distance;
    public int savedVersion;
    public Date savedDate;

    public AppInfo() {
    }

    public AppInfo(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public AppInfo(JSONObject json) {
        // Missing keys give "", so a JSON object without id or name makes isValid() false.
        id = json.optString("id");
        name = json.optString("name");
        domain = json.optString("domain");
        isStandardUI = json.optBoolean("standard_ui", true);
        isDefault = json.optBoolean("default");
        // 0 when "distance" is missing or not a number.
        distance = json.optDouble("distance", 0);
    }

    /** Label for analytics events. */
    public String trackingPrefix() {
        // e.g. id "42", name "Museum" gives "42 Museum".
        return id + " " + name;
    }

    public boolean isValid() {
        return id != null && id.length() > 0 && name != null && name.length() > 0;
    }

    @Override
    public String toString() {
        return "AppInfo(" + id + ", " + name + ", " + domain + ")";
    }
}
