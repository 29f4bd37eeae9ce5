package meridian;

/**
 * Layout parameters handed to a map view listener for placemark overlays.
 */
public class MeridianSDKOverlayLayoutParams {
}
