package md.ghesar;

import java.awt.Image;
import java.awt.Toolkit;
import java.net.URL;

/**
 * Images on the class path.
 */
public final class Resource {

    private Resource() {
    }

    /** The image at the class path path, or null when there is none. */
    public static Image getImage(String path) {
        final URL url = Resource.class.getResource(path);
        return url == null ? null : Toolkit.getDefaultToolkit().getImage(url);
    }
}
