package meridian;

/**
 * Colours of the theme that SDK screens draw with.
 */
public interface MeridianSDKTheme {
    /**
     * Colours are ints in the form that android.graphics.Color and views take.
     */
    public int getPrimaryColor();
    public int getPrimaryColorTinted();
    public int getSecondaryColor();
    public int getSecondaryColorTinted();
}
