package unnamed;

import java.io.*;

/**
 * A stream that gives out at most limit more bytes of the stream it wraps; limit counts down as
 * bytes are read.
 */
public class InputReader extends InputStream {
    private final InputStream in;

    public int limit;

    public InputReader(ByteArrayInputStream in) {
        this.in = in;
    }

    public int read() throws IOException {
        if (limit <= 0) {
            return -1;
        }
        int b = in.read();
        if (b >= 0) {
            limit--;
        }
        return b;
    }

    public int read(byte[] buffer, int offset, int length) throws IOException {
        if (limit <= 0) {
            return -1;
        }
        int n = in.read(buffer, offset, Math.min(length, limit));
        if (n > 0) {
            limit -= n;
        }
        return n;
    }

    public int available() throws IOException {
        return Math.min(in.available(), limit);
    }

    public void close() throws IOException {
        in.close();
    }
}
