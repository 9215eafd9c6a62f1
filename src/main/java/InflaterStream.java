import java.io.IOException;
import java.io.InputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

/**
 * Inflates a zlib stream (a cached or downloaded page). The source is read in small pieces as the
 * output is consumed, so its available() tells how far the reader has got. Reading stops at the
 * end of the compressed stream: bytes after it are never returned.
 */
public class InflaterStream extends InputStream {

    private final InflaterInputStream in;

    public InflaterStream(InputStream in) {
        // The 64-byte input buffer makes each fill take at most 64 source bytes, so the source's
        // available() tracks how much output was consumed.
        this.in = new InflaterInputStream(in, new Inflater(), 64);
    }

    public int read() throws IOException {
        return in.read();
    }

    public int read(byte[] b, int off, int len) throws IOException {
        return in.read(b, off, len);
    }

    public void close() throws IOException {
        in.close();
    }
}
