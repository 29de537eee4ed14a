package unnamed;

/**
 * One bookmark or folder of BookmarkManager's list. Flags: 0x01 folder, 0x02 the up row, 0x04
 * user-made, 0x08 locked, 0x10 open directly.
 */
public class Resource {
    public short id;

    /** The folder holding this entry; -1 is the root. */
    public short parentId = -1;

    public byte flags;

    public String name;

    /** "" for folders. */
    public String url;

    public Resource() {
    }
}
