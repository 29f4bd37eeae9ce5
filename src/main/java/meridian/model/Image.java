package meridian.model;

import android.net.Uri;

import java.io.Serializable;

import meridian.server.MeridianUri;

/**
 * An image of a slideshow, with its caption.
 */
public class Image implements Serializable {
    private static final long serialVersionUID = 1L;

    public String caption;
    private String url;

    public Image(String url, String caption) {
        this.url = url;
        // A null caption is kept as "", so this constructor never leaves caption null.
        this.caption = caption == null ? "" : caption;
    }

    /** The image sized for the screen. */
    public Uri getUri() {
        return MeridianUri.GAEImageUri(url, 0);
    }
}
