package unnamed;

public class FormParser {
    /**
     * The value paired with name in the parallel arrays of FormHandler.getControlValues, or null
     * when no field has that name. Of fields sharing a name (radio buttons, where only the checked
     * one has a value) the first non-empty value is taken.
     */
    public static String getValue(String[] names, String[] values, String name) {
        if (names == null || values == null || name == null) {
            return null;
        }
        String found = null;
        for (int i = 0; i < names.length && i < values.length; i++) {
            if (name.equals(names[i])) {
                if (values[i] != null && values[i].length() > 0) {
                    return values[i];
                }
                found = values[i];
            }
        }
        return found;
    }
}
