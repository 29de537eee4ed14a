package unnamed;

public class KeyConfig {
    public int currentId;

    public void select(int p0) {
    }
}
