package unnamed;

public class UrlTables {
    public static Object prefixes;

    public static Object suffixes;
}
