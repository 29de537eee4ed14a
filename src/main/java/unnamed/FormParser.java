package unnamed;

public class FormParser {
    public static String getValue(String[] p0, String[] p1, String p2) {
        return null;
    }
}
