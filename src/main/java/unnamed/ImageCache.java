package unnamed;

import javax.microedition.lcdui.*;

public class ImageCache {
    public static ImageCache getInstance() {
        return null;
    }

    public Image get(Object p0) {
        return null;
    }
}
