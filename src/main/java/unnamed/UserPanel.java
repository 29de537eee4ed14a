package unnamed;

import javax.microedition.lcdui.*;

/**
 * Stand-in for the account (sign-in) service, which is not rebuilt here.
 * The signed-in user's row (record type 60/61). Nobody is signed in: no account, no avatar, and
 * the row paints nothing of its own.
 */
public class UserPanel {
    public String account;

    public Image getAvatar() {
        return null;
    }

    public int handleRow(FormView page, byte[] record, Object data) {
        return 0;
    }

    public boolean paintRow(Graphics2 g, FormView page, byte[] record, int[] rect, Object data) {
        return false;
    }
}
