package meridian.model;

/**
 * What a list row shows.
 */
public interface ListItemDataSource {
    public String getTitle();
    /**
     * May be null: ListItem returns null when the entry has no image.
     */
    public String getImageURL();
    public String getDescription();
}
