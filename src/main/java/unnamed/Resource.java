package unnamed;

public class Resource {
    public byte flags;

    public Resource() {
    }

    public short id;

    public String name;

    public short parentId;

    public String url;
}
