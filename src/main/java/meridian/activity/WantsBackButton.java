package meridian.activity;

/**
 * An activity whose child views can ask it to go back.
 */
public interface WantsBackButton {
    /**
     * The activity decides what going back means; the child only reports the press.
     */
    public void backButtonPressedInChild();
}
