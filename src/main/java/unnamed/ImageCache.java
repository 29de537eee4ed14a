package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Image;

/**
 * Decoded images by key (the image's source string, or a key made by
 * ImageLoadThread.createCacheEntry).
 */
public class ImageCache {
    private static ImageCache instance;

    private static final int MAX = 48;

    private final Hashtable images = new Hashtable();

    public static synchronized ImageCache getInstance() {
        if (instance == null) {
            instance = new ImageCache();
        }
        return instance;
    }

    public Image get(Object key) {
        if (key == null) {
            return null;
        }
        return (Image) images.get(key);
    }

    /** Keeps image under key; a full cache (MAX entries) is emptied first. */
    public void put(Object key, Image image) {
        if (key != null && image != null) {
            if (images.size() >= MAX) {
                images.clear();
            }
            images.put(key, image);
        }
    }

    public void clear() {
        images.clear();
    }
}
