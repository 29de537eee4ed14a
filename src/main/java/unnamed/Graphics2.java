package unnamed;

import javax.microedition.lcdui.*;

public class Graphics2 {
    public Graphics2(Graphics p0) {
    }

    public int transX;

    public int transY;

    public int translateX;

    public int translateY;

    public void clipRect(int p0, int p1, int p2, int p3) {
    }

    public void copyArea(int p0, int p1, int p2, int p3, int p4, int p5, Image p6, Image p7) {
    }

    public void drawBorder(int p0, int p1, int p2, int p3) {
    }

    public void drawBorder(int p0, int p1, int p2, int p3, int[] p4, int p5) {
    }

    public void drawChar(char p0, int p1, int p2) {
    }

    public void drawChars(char[] p0, int p1, int p2, int p3, int p4) {
    }

    public void drawFrame(int p0, int p1, int p2, int p3, int p4) {
    }

    public void drawIcon(int p0, int p1, int p2, int p3, int p4) {
    }

    public void drawIcon(Image p0, Object p1, int p2, int p3, int p4) {
    }

    public void drawImage(Image p0, Object p1, int p2, int p3, int p4) {
    }

    public void drawImage(Image p0, int p1, int p2, int p3) {
    }

    public void drawLine(int p0, int p1, int p2, int p3) {
    }

    public void drawMask(int p0, int p1, int p2, int p3, int p4, int p5) {
    }

    public void drawPlaceholder(int p0, int p1, int p2, int p3) {
    }

    public void drawRect(int p0, int p1, int p2, int p3) {
    }

    public void drawRect(int p0, int p1, int p2, int p3, int p4) {
    }

    public void drawRoundRect(int p0, int p1, int p2, int p3, int p4) {
    }

    public void drawString(String p0, int p1, int p2) {
    }

    public void drawString(String p0, int p1, int p2, int p3, int p4, int p5, int p6) {
    }

    public void drawString(String p0, int p1, int p2, int p3, int p4, int p5, int p6, String p7, boolean p8, int p9) {
    }

    public void drawStringEllipsis(String p0, int p1, int p2, int p3, int p4, int p5, int p6, String p7, boolean p8, int p9) {
    }

    public void drawThemedImage(Image p0, int p1, int p2, int p3, int p4) {
    }

    public void drawWrapped(char[] p0, int p1, int p2, int p3, int p4) {
    }

    public void fillBox(int p0, int p1, int p2, int p3, int p4) {
    }

    public void fillDot(int p0, int p1, int p2, int p3) {
    }

    public void fillGradient(int p0, int p1, int p2, int p3, int p4, int p5, int p6) {
    }

    public void fillGradient(int p0, int p1, int p2, int p3, int[] p4, int p5) {
    }

    public void fillGradient(int[] p0, int p1, int p2, int p3, int p4, int p5, int p6) {
    }

    public void fillPanel(int p0, int p1, int p2, int p3, int p4, int p5, int p6) {
    }

    public void fillRect(int p0, int p1, int p2, int p3) {
    }

    public void fillTriangle(int p0, int p1, int p2, int p3, int p4, int p5) {
    }

    public void flush() {
    }

    public int getClipHeight() {
        return 0;
    }

    public int getClipWidth() {
        return 0;
    }

    public int getClipX() {
        return 0;
    }

    public int getClipY() {
        return 0;
    }

    public Font getFont() {
        return null;
    }

    public void popClip() {
    }

    public void pushClip() {
    }

    public void resetClip() {
    }

    public void restore() {
    }

    public void save() {
    }

    public void setClip(int p0, int p1, int p2, int p3) {
    }

    public void setColor(int p0) {
    }

    public void setFont(int p0) {
    }

    public void setFontObject(Object p0) {
    }

    public void setLineStyle(int p0) {
    }

    public void setTranslate(int p0, int p1) {
    }

    public void translate(int p0, int p1) {
    }
}
