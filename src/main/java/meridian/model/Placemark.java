package meridian.model;

/**
 * A point of interest on a map.
 */
public class Placemark {
}
