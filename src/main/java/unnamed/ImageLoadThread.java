package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * Gives the painter the image of an image item. Built-in images ("ext:li:N" = Strings image N)
 * and images whose bytes were given to the builder are decoded here and kept in ImageCache.
 */
public class ImageLoadThread {
    private static ImageLoadThread instance;

    public static synchronized ImageLoadThread getInstance() {
        if (instance == null) {
            instance = new ImageLoadThread();
        }
        return instance;
    }

    /** The cache key of an image source at a size: the source string itself. */
    public static Object createCacheEntry(FormView doc, int source, Object size) {
        return sourceOf(doc, source);
    }

    /** The size an image is wanted at: the item's box. */
    public static Object computeSize(FormView doc, byte[] item, int source, int width, int height) {
        return new int[]{width, height};
    }

    public static void flush() {
    }

    public static void wake() {
    }

    /**
     * The source of image id imageId as a String; a slot still holding the builder's bytes gets
     * the String in their place, so the bytes are converted once.
     */
    static String sourceOf(FormView doc, int imageId) {
        Vector slots = doc == null ? null : doc.imageSlots;
        if (slots == null || imageId < 0 || imageId >= slots.size()) {
            return null;
        }
        Object src = slots.elementAt(imageId);
        if (src instanceof byte[]) {
            String s = new String((byte[]) src);
            slots.setElementAt(s, imageId);
            return s;
        }
        return (String) src;
    }

    /**
     * The image of image id imageId at size {w, h} (its box), decoded once and then taken from
     * the cache; null while it is not to be had.
     */
    public Image getImage(FormView doc, LayoutNode node, int slot, int flags, int imageId, int[] size, boolean force) {
        String key = sourceOf(doc, imageId);
        if (key == null) {
            return null;
        }
        ImageCache cache = ImageCache.getInstance();
        Image image = cache.get(key);
        if (image == null) {
            try {
                if (key.startsWith("ext:li:")) {
                    image = Strings.getImage(Integer.parseInt(key.substring(7)));
                } else {
                    byte[] data = doc.pageFactory.lookup(imageId);
                    if (data != null) {
                        image = Image.createImage(data, 0, data.length);
                    }
                }
            } catch (Exception e) {
                image = null;
            }
            if (image == null) {
                return null;
            }
            cache.put(key, image);
        }
        // A box of another size (width and height given by the page) gets a scaled copy.
        if (size != null && size[0] > 0 && size[1] > 0 && (size[0] != image.getWidth() || size[1] != image.getHeight())) {
            String sized = key + "@" + size[0] + "x" + size[1];
            Image scaled = cache.get(sized);
            if (scaled == null) {
                scaled = StringUtil.scaleImage(image, size[0], (short) size[1]);
                cache.put(sized, scaled);
            }
            return scaled;
        }
        return image;
    }
}
