package unnamed;

import cn.uc.application.app.WebClient;

import javax.microedition.lcdui.*;

public class FormDialog extends Canvas {
    public FormDialog(WebClient p0, int p1) {
    }

    public int mode;

    public boolean offline;

    public void paint(Graphics p0) {
    }

    public void setState(int p0) {
    }
}
