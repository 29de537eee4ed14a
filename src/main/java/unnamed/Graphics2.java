package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.*;

/**
 * Wraps an lcdui Graphics with what the painters need on top of it: a clip stack
 * (pushClip/popClip), a state stack (save/restore: colour, font, line style, translation and
 * clip), the current translation in transX/transY, font ids (see StringUtil.toFont), boxed
 * and cut text, themed images and gradients.
 */
public class Graphics2 {
    /** Line styles for setLineStyle: 29 is the plain line; the dotted keywords use DOTTED strokes. */
    public static final int LINE_SOLID = 29;

    public static final int LINE_DOTTED = 30;

    public static final int LINE_DASHED = 31;

    /** Glyphs of drawIcon(x, y, w, h, glyph). */
    public static final int GLYPH_LEFT = 4;

    public static final int GLYPH_RIGHT = 8;

    public static final int GLYPH_UP = 16;

    public static final int GLYPH_DOWN = 32;

    private static final int TOP_LEFT = Graphics.TOP | Graphics.LEFT;

    /** Current translation, as Graphics.getTranslateX/Y. */
    public int transX;

    public int transY;

    private final Graphics g;

    private int color;

    private Font font;

    private int lineStyle = LINE_SOLID;

    /** The clip found at construction, absolute; resetClip returns to it. */
    private final int[] fullClip = new int[4];

    /** Clips (absolute int[4]) saved by pushClip. */
    private final Vector clipStack = new Vector();

    /** States (Object[]) saved by save. */
    private final Vector stateStack = new Vector();

    public Graphics2(Graphics graphics) {
        g = graphics;
        transX = graphics.getTranslateX();
        transY = graphics.getTranslateY();
        color = graphics.getColor();
        font = graphics.getFont();
        fullClip[0] = graphics.getClipX() + transX;
        fullClip[1] = graphics.getClipY() + transY;
        fullClip[2] = graphics.getClipWidth();
        fullClip[3] = graphics.getClipHeight();
    }

    /** The wrapped lcdui Graphics. */
    public Graphics getGraphics() {
        return g;
    }

    // ---- translation ----

    public void translate(int dx, int dy) {
        g.translate(dx, dy);
        transX = g.getTranslateX();
        transY = g.getTranslateY();
    }

    /** Sets the absolute translation (as saved from transX/transY). */
    public void setTranslate(int x, int y) {
        translate(x - g.getTranslateX(), y - g.getTranslateY());
    }

    // ---- clip ----

    private int[] absoluteClip() {
        return new int[] {g.getClipX() + transX, g.getClipY() + transY, g.getClipWidth(), g.getClipHeight()};
    }

    private void setAbsoluteClip(int[] clip) {
        g.setClip(clip[0] - transX, clip[1] - transY, clip[2], clip[3]);
    }

    /** Saves the current clip; popClip brings it back. */
    public void pushClip() {
        clipStack.addElement(absoluteClip());
    }

    /** Restores the clip saved by the last pushClip; without one it does nothing. */
    public void popClip() {
        int n = clipStack.size();
        if (n > 0) {
            int[] clip = (int[]) clipStack.elementAt(n - 1);
            clipStack.removeElementAt(n - 1);
            setAbsoluteClip(clip);
        }
    }

    /**
     * Limits drawing to a rectangle inside the clip saved by the last pushClip (the clip as it
     * was at the push), so a second clipRect after one push replaces the first. Without a push
     * it narrows the current clip.
     */
    public void clipRect(int x, int y, int w, int h) {
        int n = clipStack.size();
        if (n > 0) {
            setAbsoluteClip((int[]) clipStack.elementAt(n - 1));
        }
        g.clipRect(x, y, w, h);
    }

    public void setClip(int x, int y, int w, int h) {
        g.setClip(x, y, w, h);
    }

    /** Back to the clip the Graphics had when this wrapper was made. */
    public void resetClip() {
        setAbsoluteClip(fullClip);
    }

    public int getClipX() {
        return g.getClipX();
    }

    public int getClipY() {
        return g.getClipY();
    }

    public int getClipWidth() {
        return g.getClipWidth();
    }

    public int getClipHeight() {
        return g.getClipHeight();
    }

    // ---- state ----

    /** Saves colour, font, line style, translation and clip; restore brings them back. */
    public void save() {
        stateStack.addElement(new Object[] {new int[] {color, lineStyle, transX, transY}, font, absoluteClip()});
    }

    /** Restores the state of the last save; without one it does nothing. */
    public void restore() {
        int n = stateStack.size();
        if (n == 0) {
            return;
        }
        Object[] state = (Object[]) stateStack.elementAt(n - 1);
        stateStack.removeElementAt(n - 1);
        int[] values = (int[]) state[0];
        setColor(values[0]);
        font = (Font) state[1];
        if (font != null) {
            g.setFont(font);
        }
        setLineStyle(values[1]);
        setTranslate(values[2], values[3]);
        setAbsoluteClip((int[]) state[2]);
    }

    /** Painting goes straight to the Graphics; nothing is buffered. */
    public void flush() {
    }

    public void setColor(int rgb) {
        color = rgb;
        g.setColor(rgb);
    }

    /** Selects a font by id (StringUtil.getFont / makeFont / BrowserScreen.defaultFont). */
    public void setFont(int id) {
        font = StringUtil.font(id);
        g.setFont(font);
    }

    /** Selects an lcdui Font object (as StringUtil.toFont returns it). */
    public void setFontObject(Object f) {
        if (f instanceof Font) {
            font = (Font) f;
            g.setFont(font);
        }
    }

    public Font getFont() {
        if (font == null) {
            font = g.getFont();
        }
        return font;
    }

    /** Border or line style keyword: the dotted and dashed ones draw dotted, the rest solid. */
    public void setLineStyle(int style) {
        lineStyle = style;
        g.setStrokeStyle(style == LINE_DOTTED || style == LINE_DASHED ? Graphics.DOTTED : Graphics.SOLID);
    }

    // ---- shapes ----

    public void drawLine(int x1, int y1, int x2, int y2) {
        g.drawLine(x1, y1, x2, y2);
    }

    public void fillRect(int x, int y, int w, int h) {
        g.fillRect(x, y, w, h);
    }

    /** As Graphics.drawRect: the outline covers w + 1 by h + 1 pixels. */
    public void drawRect(int x, int y, int w, int h) {
        g.drawRect(x, y, w, h);
    }

    /** As drawRect; arc 0 draws square corners, a positive arc rounds them. */
    public void drawRect(int x, int y, int w, int h, int arc) {
        if (arc > 0) {
            g.drawRoundRect(x, y, w, h, arc, arc);
        } else {
            g.drawRect(x, y, w, h);
        }
    }

    /**
     * An outline covering exactly w by h pixels with its corner pixels left out (arc 0), or
     * rounded by arc.
     */
    public void drawRoundRect(int x, int y, int w, int h, int arc) {
        if (w <= 0 || h <= 0) {
            return;
        }
        if (arc > 0) {
            g.drawRoundRect(x, y, w - 1, h - 1, arc, arc);
            return;
        }
        int right = x + w - 1;
        int bottom = y + h - 1;
        if (w > 2) {
            g.drawLine(x + 1, y, right - 1, y);
            g.drawLine(x + 1, bottom, right - 1, bottom);
        }
        if (h > 2) {
            g.drawLine(x, y + 1, x, bottom - 1);
            g.drawLine(right, y + 1, right, bottom - 1);
        }
    }

    /** The frame of a text box or hint box: as drawRoundRect. */
    public void drawFrame(int x, int y, int w, int h, int arc) {
        drawRoundRect(x, y, w, h, arc);
    }

    /** An outline covering exactly w by h pixels, in the current colour and line style. */
    public void drawBorder(int x, int y, int w, int h) {
        if (w > 0 && h > 0) {
            g.drawRect(x, y, w - 1, h - 1);
        }
    }

    /**
     * A themed border covering w by h: palette[base] is the outer frame (corners left out),
     * palette[base + 1], when the palette has it, an inner shade along the top and left.
     */
    public void drawBorder(int x, int y, int w, int h, int[] palette, int base) {
        int saved = color;
        if (palette != null && base >= 0 && base < palette.length) {
            g.setColor(palette[base]);
            drawRoundRect(x, y, w, h, 0);
            if (base + 1 < palette.length && w > 2 && h > 2) {
                g.setColor(palette[base + 1]);
                g.drawLine(x + 1, y + 1, x + w - 2, y + 1);
                g.drawLine(x + 1, y + 1, x + 1, y + h - 2);
            }
        }
        setColor(saved);
    }

    /** Fills w by h in the given colour; the current colour stays. */
    public void fillBox(int x, int y, int w, int h, int rgb) {
        g.setColor(rgb);
        g.fillRect(x, y, w, h);
        g.setColor(color);
    }

    /** A small bullet of w by h in the current colour. */
    public void fillDot(int x, int y, int w, int h) {
        g.fillRect(x, y, w, h);
    }

    public void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3) {
        g.fillTriangle(x1, y1, x2, y2, x3, y3);
    }

    /**
     * An arrow glyph filling a w by h box in the current colour: GLYPH_RIGHT (8), GLYPH_UP (16),
     * GLYPH_DOWN (32) or GLYPH_LEFT (4).
     */
    public void drawIcon(int x, int y, int w, int h, int glyph) {
        int right = x + w - 1;
        int bottom = y + h - 1;
        int midX = x + (w - 1) / 2;
        int midY = y + (h - 1) / 2;
        switch (glyph) {
            case GLYPH_RIGHT:
                g.fillTriangle(x + w / 4, y, right - w / 4, midY, x + w / 4, bottom);
                break;
            case GLYPH_LEFT:
                g.fillTriangle(right - w / 4, y, x + w / 4, midY, right - w / 4, bottom);
                break;
            case GLYPH_UP:
                g.fillTriangle(x, bottom - h / 4, midX, y + h / 4, right, bottom - h / 4);
                break;
            case GLYPH_DOWN:
                g.fillTriangle(x, y + h / 4, midX, bottom - h / 4, right, y + h / 4);
                break;
            default:
                break;
        }
    }

    /** The grey bar that stands for a text line in the zoomed-out view (clipped by the caller). */
    public void drawPlaceholder(int x, int y, int w, int rgb) {
        g.setColor(rgb);
        g.fillRect(x, y, w, g.getClipY() + g.getClipHeight() - y);
        g.setColor(color);
    }

    /**
     * A vertical gradient through count colours palette[start .. start + count - 1], top to
     * bottom; one colour is a plain fill. The current colour stays.
     */
    public void fillGradient(int[] palette, int x, int y, int w, int h, int start, int count) {
        if (palette == null || w <= 0 || h <= 0 || count <= 0 || start < 0 || start + count > palette.length) {
            return;
        }
        if (count == 1 || h == 1) {
            g.setColor(palette[start]);
            g.fillRect(x, y, w, h);
        } else {
            int segments = count - 1;
            for (int row = 0; row < h; row++) {
                // position along the colour stops, in 1/1024 steps
                int pos = row * segments * 1024 / (h - 1);
                int i = Math.min(pos >> 10, segments - 1);
                g.setColor(blend(palette[start + i], palette[start + i + 1], pos - (i << 10)));
                g.drawLine(x, y + row, x + w - 1, y + row);
            }
        }
        g.setColor(color);
    }

    /** The same gradient with the colours given first to last. */
    public void fillGradient(int x, int y, int w, int h, int[] colors, int count) {
        fillGradient(colors, x, y, w, h, 0, count);
    }

    /** A panel shaded from top to bottom (vertical 0) or left to right (else) between two colours. */
    public void fillPanel(int x, int y, int w, int h, int from, int to, int direction) {
        if (w <= 0 || h <= 0) {
            return;
        }
        if (direction == 0) {
            fillGradient(new int[] {from, to}, x, y, w, h, 0, 2);
        } else {
            for (int col = 0; col < w; col++) {
                g.setColor(w == 1 ? from : blend(from, to, col * 1024 / (w - 1)));
                g.drawLine(x + col, y, x + col, y + h - 1);
            }
            g.setColor(color);
        }
    }

    private static int blend(int a, int b, int weight) {
        int r = ((a >> 16) & 0xFF) + ((((b >> 16) & 0xFF) - ((a >> 16) & 0xFF)) * weight >> 10);
        int gr = ((a >> 8) & 0xFF) + ((((b >> 8) & 0xFF) - ((a >> 8) & 0xFF)) * weight >> 10);
        int bl = (a & 0xFF) + (((b & 0xFF) - (a & 0xFF)) * weight >> 10);
        return (r << 16) | (gr << 8) | bl;
    }

    // ---- images ----

    public void drawImage(Image img, int x, int y, int anchor) {
        if (img != null) {
            g.drawImage(img, x, y, anchor == 0 ? TOP_LEFT : anchor);
        }
    }

    /** Draws an image and dims it as the theme asks (see drawMask). */
    public void drawThemedImage(Image img, int theme, int x, int y, int anchor) {
        if (img != null) {
            drawImage(img, x, y, anchor);
            drawMask(theme, x, y, img.getWidth(), img.getHeight(), anchor);
        }
    }

    /**
     * Dims a w by h area (placed by anchor as an image would be) for a dark theme: theme 0
     * draws nothing, any other theme lays a half-transparent black over the area.
     */
    public void drawMask(int theme, int x, int y, int w, int h, int anchor) {
        if (theme == 0 || w <= 0 || h <= 0) {
            return;
        }
        if ((anchor & Graphics.HCENTER) != 0) {
            x -= w / 2;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= w;
        }
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= h / 2;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y -= h;
        }
        int[] mask = new int[w * h];
        for (int i = 0; i < mask.length; i++) {
            mask[i] = 0x80000000;
        }
        // As an image, so the translation applies (the host's drawRGB leaves it out).
        g.drawImage(Image.createRGBImage(mask, w, h, true), x, y, TOP_LEFT);
    }

    /**
     * Moves the w by h area at (srcX, srcY) to (dstX, dstY) inside the image this wrapper draws
     * on (buffer). With a scratch image the pixels go through it; without one the platform's
     * copyArea is used.
     */
    public void copyArea(int srcX, int srcY, int w, int h, int dstX, int dstY, Image buffer, Image scratch) {
        if (w <= 0 || h <= 0) {
            return;
        }
        if (scratch == null || buffer == null) {
            g.copyArea(srcX, srcY, w, h, dstX, dstY, TOP_LEFT);
            return;
        }
        Graphics sg = scratch.getGraphics();
        sg.setClip(0, 0, w, h);
        sg.drawImage(buffer, -srcX, -srcY, TOP_LEFT);
        int[] clip = absoluteClip();
        g.clipRect(dstX, dstY, w, h);
        g.drawImage(scratch, dstX, dstY, TOP_LEFT);
        setAbsoluteClip(clip);
    }

    // ---- text ----

    /** Plain text with its top left at (x, y). */
    public void drawString(String s, int x, int y) {
        if (s != null) {
            g.drawString(s, x, y, TOP_LEFT);
        }
    }

    public void drawChar(char c, int x, int y) {
        g.drawChar(c, x, y, TOP_LEFT);
    }

    public void drawChars(char[] chars, int offset, int length, int x, int y) {
        if (chars != null && length > 0) {
            g.drawChars(chars, offset, length, x, y, TOP_LEFT);
        }
    }

    /**
     * One line of text in a w by h box, clipped to the box. hAlign: 1 left, 2 centre, 3 right;
     * vAlign: 1 top, 2 middle, 3 bottom.
     */
    public void drawString(String s, int x, int y, int w, int h, int hAlign, int vAlign) {
        if (s == null || w <= 0 || h <= 0) {
            return;
        }
        int[] clip = absoluteClip();
        g.clipRect(x, y, w, h);
        drawAligned(s, x, y, w, h, hAlign, vAlign);
        setAbsoluteClip(clip);
    }

    private void drawAligned(String s, int x, int y, int w, int h, int hAlign, int vAlign) {
        Font f = getFont();
        int tx = x;
        if (hAlign == 2) {
            tx = x + (w - f.stringWidth(s)) / 2;
        } else if (hAlign == 3) {
            tx = x + w - f.stringWidth(s);
        }
        int ty = y;
        if (vAlign == 2) {
            ty = y + (h - f.getHeight()) / 2;
        } else if (vAlign == 3) {
            ty = y + h - f.getHeight();
        }
        g.drawString(s, tx, ty, TOP_LEFT);
    }

    /**
     * One line of text in a w by h box, aligned as the 7-argument drawString. Text wider than w
     * is cut and ends with ellipsis. clip true also clips the drawing to the box. mode is kept
     * for the title bar's call (1) and draws the same.
     */
    public void drawStringEllipsis(String s, int x, int y, int w, int h, int hAlign, int vAlign, String ellipsis,
            boolean clip, int mode) {
        if (s == null || w <= 0) {
            return;
        }
        String text = StringUtil.ellipsize(getFont(), s, w, ellipsis);
        int[] saved = null;
        if (clip) {
            saved = absoluteClip();
            g.clipRect(x, y, w, h);
        }
        drawAligned(text, x, y, w, h, hAlign, vAlign);
        if (saved != null) {
            setAbsoluteClip(saved);
        }
    }

    /**
     * Text wrapped to width w, line under line from (x, y), as far as lines fit in h (at
     * least one line is drawn).
     */
    public void drawWrapped(char[] chars, int x, int y, int w, int h) {
        if (chars == null) {
            return;
        }
        Font f = getFont();
        int lineHeight = f.getHeight();
        Vector lines = StringUtil.wrapLines(f, chars, 0, chars.length, w);
        for (int i = 0; i < lines.size(); i++) {
            if (i > 0 && (i + 1) * lineHeight > h) {
                break;
            }
            int[] line = (int[]) lines.elementAt(i);
            g.drawChars(chars, line[0], line[1], x, y + i * lineHeight, TOP_LEFT);
        }
    }
}
