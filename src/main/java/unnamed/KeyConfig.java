package unnamed;

/** The choice of the key-option popup's list (records 50): the id of the current option. */
public class KeyConfig {
    public int currentId = -1;

    public void select(int id) {
        currentId = id;
    }
}
