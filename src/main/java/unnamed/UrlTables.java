package unnamed;

/**
 * The fixed completion tables of the address box. Prefixes are offered while fewer than two
 * characters are typed and must stay sorted (SuggestBox searches them as one sorted run);
 * suffixes are appended whole after a typed '.'.
 */
public class UrlTables {
    public static Object prefixes = new String[]{"m.", "wap.", "www."};

    public static Object suffixes = new String[]{"com", "net", "org", "info", "mobi"};
}
