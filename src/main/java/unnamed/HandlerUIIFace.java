package unnamed;

/**
 * What the starter drives on the MIDlet: the screen switch and the idle tick.
 */
public interface HandlerUIIFace {
    /**
     * The first call sets the program up and shows the first screen; later calls show the
     * browser screen.
     */
    void updateScreen();

    /**
     * Called by the starter between screen switches while it waits.
     */
    void onIdle();
}
