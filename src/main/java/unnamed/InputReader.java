package unnamed;

import java.io.*;

public class InputReader {
    public InputReader(ByteArrayInputStream p0) {
    }

    public int limit;
}
