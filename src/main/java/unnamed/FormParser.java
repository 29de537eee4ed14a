package unnamed;

public class FormParser {
    /**
     * The value paired with name in the parallel arrays of FormHandler.getClearOptions, or null
     * when no field has that name.
     */
    public static String getValue(String[] names, String[] values, String name) {
        if (names == null || values == null || name == null) {
            return null;
        }
        for (int i = 0; i < names.length && i < values.length; i++) {
            if (name.equals(names[i])) {
                return values[i];
            }
        }
        return null;
    }
}
