package unnamed;

import cn.uc.application.app.WebClient;

import javax.microedition.lcdui.*;

/**
 * The first screen: shown while the browser screen is being set up, then replaced by it.
 * mode is the start state: 1 while setting up (a resume shows this screen again), 2 once the
 * browser screen has taken over.
 */
public class FormDialog extends Canvas {
    private final WebClient midlet;

    public int mode;

    /**
     * Set when an update flag was found; the version line is then shown under the name.
     */
    public boolean hasUpdate;

    /**
     * flags are the MIDlet's: bit 1 (value 4) asks for the full-screen canvas.
     */
    public FormDialog(WebClient midlet, int flags) {
        this.midlet = midlet;
        mode = 0;
        if (StringUtil.hasFlag(flags, 4)) {
            setFullScreenMode(true);
        }
    }

    public void paint(Graphics g) {
        int w = getWidth();
        int h = getHeight();
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, w, h);
        Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
        g.setFont(font);
        g.setColor(0x204080);
        String name = midlet.getAppProperty("MIDlet-Name");
        if (name == null) {
            name = "";
        }
        int y = (h - font.getHeight()) / 2;
        g.drawString(name, w / 2, y, Graphics.TOP | Graphics.HCENTER);
        Font small = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        g.setFont(small);
        g.setColor(0x606060);
        y += font.getHeight() + 4;
        if (hasUpdate) {
            String version = midlet.getAppProperty("MIDlet-Version");
            g.drawString(version != null ? version : "", w / 2, y, Graphics.TOP | Graphics.HCENTER);
            y += small.getHeight();
        }
        // A bar that fills while setting up and is full once the browser screen takes over.
        int barW = w * 2 / 3;
        int barX = (w - barW) / 2;
        y += 6;
        g.setColor(0xC0C0C0);
        g.drawRect(barX, y, barW, 5);
        g.setColor(0x204080);
        g.fillRect(barX + 1, y + 1, mode >= 2 ? barW - 1 : (barW - 1) / 2, 4);
    }

    /**
     * Sets the start state and repaints.
     */
    public void setState(int state) {
        mode = state;
        repaint();
    }

    /**
     * Any key skips to the browser screen once it is ready.
     */
    protected void keyPressed(int keyCode) {
        if (mode == 2 && WebClient.engine != null) {
            midlet.display.setCurrent(WebClient.engine);
        }
    }
}
