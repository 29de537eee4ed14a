package unnamed;

public class BaseBox {
    public short[] bounds;

    public byte flags;

    public void close() {
    }

    public BaseBox findAt(short p0, short p1) {
        return null;
    }

    public boolean handlePress(int p0) {
        return false;
    }

    public void highlight() {
    }

    public boolean isPressed() {
        return false;
    }

    public void paint(Graphics2 p0) {
    }

    public void reset() {
    }

    public void setX(int p0) {
    }

    public void setY(int p0) {
    }
}
