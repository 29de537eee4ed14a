/*
 * Holds the state of one download and the blocking run that fetches it. The manager's worker calls
 * run. It follows redirects, takes a free file path from the first usable answer, then writes or
 * appends each chunk while received grows. In its finally block it stores the end status and calls
 * DownloadManager.finished, which starts the next waiting task. stop can be called from another
 * thread: it sets a flag and moves status, and the read loop sees the flag after each chunk.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * One download: the target of url, fetched over HTTP into folder. status runs
 * WAITING -> CONNECTING -> RUNNING -> DONE, or ends in PAUSED (stopped by the user, can resume)
 * or one of the failures. path is the file written, known once the server has answered.
 */
public class DownloadTask {
    /**
     * Codes start at -1 so that status + 1 indexes the manager's label list; any value above DONE
     * paints the progress bar red.
     */
    public static final byte WAITING = -1;
    public static final byte CONNECTING = 0;
    public static final byte RUNNING = 1;
    public static final byte DONE = 2;
    public static final byte STOPPING = 3;
    public static final byte PAUSED = 4;
    public static final byte NETWORK_ERROR = 5;
    public static final byte FILE_ERROR = 6;
    public static final byte HTTP_ERROR = 7;
    public static final byte CANCELLED = 8;
    /** Kind 1: the bytes go to a file through FileHandle. */
    public static final byte TO_FILE = 1;
    /**
     * hop counts the redirects already taken, so at most five are followed; a sixth 3xx answer is
     * not 200 or 206 and ends as HTTP_ERROR.
     */
    private static final int MAX_REDIRECTS = 5;

    public byte kind = TO_FILE;
    public String path;
    public byte status = WAITING;
    public String url;
    public String folder;
    public String name;
    /** Total bytes as the server gave them; -1 when unknown. */
    public long length = -1L;
    public long received;
    /**
     * Set by stop, cleared when each run starts, read after every chunk.
     */
    private boolean stopRequested;
    /**
     * The answered GET of url that the page loader handed over (it found a file, not a page):
     * the first run reads its body instead of asking the server again.
     */
    HttpConnection answer;

    public DownloadTask(String url, String folder, String name) {
        this.url = url;
        // The trailing slash lets freePath join folder and name directly; folder must not be null.
        this.folder = folder.endsWith("/") ? folder : folder + "/";
        this.name = name;
    }

    /**
     * Bytes received so far (0 before the first byte arrives).
     */
    public int progress() {
        return (int) this.received;
    }

    /**
     * 0..100; 0 while the length is unknown, 100 once done.
     */
    public int percent() {
        if (this.status == DONE) {
            return 100;
        }
        if (this.length <= 0) {
            return 0;
        }
        // Worked in long: received 512 of length 2048 gives 51200 / 2048 = 25.
        return (int) (this.received * 100 / this.length);
    }

    public synchronized void stop() {
        this.stopRequested = true;
        // A running task only goes to STOPPING; run turns it into PAUSED once it sees the flag. A
        // waiting task becomes PAUSED at once, so startNext passes it over.
        if (this.status == RUNNING || this.status == CONNECTING) {
            this.status = STOPPING;
        } else if (this.status == WAITING) {
            this.status = PAUSED;
        }
    }

    public boolean isActive() {
        return this.status == CONNECTING || this.status == RUNNING || this.status == STOPPING;
    }

    public boolean isFinished() {
        return this.status == DONE;
    }

    /**
     * Fetches the target. A task that already holds bytes asks for the rest with a Range header
     * and appends; a server that answers 200 to that sends the whole file again.
     */
    public void run() {
        synchronized (this) {
            this.stopRequested = false;
            this.status = CONNECTING;
        }
        HttpConnection http = null;
        InputStream in = null;
        OutputStream out = null;
        FileHandle file = null;
        byte result = DONE;
        try {
            String target = this.url;
            int code = 0;
            for (int hop = 0; ; hop++) {
                // The handed-over answer carries the whole body, so received restarts at 0 and no
                // Range is sent.
                if (hop == 0 && this.answer != null) {
                    http = this.answer;
                    this.answer = null;
                    this.received = 0;
                } else {
                    http = (HttpConnection) Connector.open(target, Connector.READ, true);
                    http.setRequestMethod(HttpConnection.GET);
                    // Only when earlier bytes sit in a known file: 1000 bytes held gives
                    // "bytes=1000-".
                    if (this.received > 0 && this.path != null) {
                        http.setRequestProperty("Range", "bytes=" + this.received + "-");
                    }
                }
                code = http.getResponseCode();
                String location = http.getHeaderField("Location");
                // A 3xx without Location is not followed and fails the code check below.
                if (code >= 300 && code < 400 && location != null && hop < MAX_REDIRECTS) {
                    http.close();
                    http = null;
                    // Resolving against the current target lets a relative Location work.
                    target = StringUtil.resolveUrl(target, location);
                    continue;
                }
                break;
            }
            // The return still runs the finally block, which stores result and calls finished.
            if (code != HttpConnection.HTTP_OK && code != HttpConnection.HTTP_PARTIAL) {
                result = HTTP_ERROR;
                return;
            }
            // On a 200 the earlier path is kept, so the same file is overwritten rather than a new
            // " (n)" name being picked.
            boolean append = code == HttpConnection.HTTP_PARTIAL && this.path != null;
            if (!append) {
                this.received = 0;
                if (this.path == null) {
                    String fileName = this.name;
                    if (fileName == null) {
                        fileName = nameFrom(http.getHeaderField("Content-Disposition"), target);
                    }
                    // name becomes the real file name, including any " (n)" that freePath added.
                    this.path = DownloadManager.freePath(this.folder, fileName);
                    this.name = this.path.substring(this.path.lastIndexOf('/') + 1);
                }
            }
            long size = http.getLength();
            // The total counts bytes already held: resuming at 1000 with a 206 of length 3000
            // gives 4000.
            this.length = size < 0 ? -1L : size + (append ? this.received : 0);
            try {
                file = FileHandle.open(this.path, Connector.READ_WRITE);
                // Open failures are caught here so that they count as FILE_ERROR, not as network
                // trouble.
                out = append ? file.openAppend() : file.openOutput();
            } catch (Exception e) {
                result = FILE_ERROR;
                return;
            }
            in = http.openInputStream();
            this.status = RUNNING;
            DownloadManager.changed();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) != -1) {
                // The chunk just read is dropped before writing, so received still equals the
                // file's size for a later Range.
                if (this.stopRequested) {
                    result = PAUSED;
                    return;
                }
                try {
                    out.write(buffer, 0, read);
                } catch (IOException e) {
                    result = FILE_ERROR;
                    return;
                }
                this.received += read;
                DownloadManager.changed();
            }
            // A stream that ends short of a known length is a network failure, and resume can
            // continue it from received.
            if (this.length >= 0 && this.received < this.length) {
                result = NETWORK_ERROR;
            }
        } catch (SecurityException e) {
            result = NETWORK_ERROR;
        } catch (Exception e) {
            // An exception raised while a stop is pending, such as a closed connection, counts as
            // a pause.
            result = this.stopRequested ? PAUSED : NETWORK_ERROR;
        } finally {
            StringUtil.closeInput(in);
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    // A failing close only changes a result that was still DONE.
                    if (result == DONE) {
                        result = FILE_ERROR;
                    }
                }
            }
            StringUtil.closeHandle(file);
            StringUtil.closeQuietly(http);
            // Taken under the lock that stop also uses, so the end status is not mixed with a
            // stop's change.
            synchronized (this) {
                this.status = result;
            }
            DownloadManager.finished(this);
        }
    }

    /**
     * The file name from a Content-Disposition filename, else the URL's last path segment
     * without query, else "download".
     */
    static String nameFrom(String disposition, String url) {
        String name = null;
        if (disposition != null) {
            // The search ignores case but keeps the original case. 'attachment; filename="a
            // b.zip"; size=3' is cut at ';' to '"a b.zip"', and the quotes are then stripped.
            int at = disposition.toLowerCase().indexOf("filename=");
            if (at >= 0) {
                name = disposition.substring(at + 9).trim();
                int end = name.indexOf(';');
                if (end >= 0) {
                    name = name.substring(0, end).trim();
                }
                if (name.length() > 1 && name.charAt(0) == '"') {
                    name = name.substring(1, name.indexOf('"', 1) > 0 ? name.indexOf('"', 1) : name.length());
                }
            }
        }
        if (name == null || name.length() == 0) {
            String rest = url;
            int cut = rest.indexOf('?');
            if (cut >= 0) {
                rest = rest.substring(0, cut);
            }
            cut = rest.indexOf('#');
            if (cut >= 0) {
                rest = rest.substring(0, cut);
            }
            int scheme = rest.indexOf("://");
            int slash = rest.lastIndexOf('/');
            if (slash > scheme + 2) {
                name = rest.substring(slash + 1);
            }
        }
        StringBuffer clean = new StringBuffer();
        for (int i = 0; name != null && i < name.length(); i++) {
            char c = name.charAt(i);
            // Separators and reserved characters become '_', so the name cannot reach outside
            // folder.
            if (c == '/' || c == '\\' || c == ':' || c == '*' || c == '?' || c == '"' || c == '<' || c == '>' || c == '|' || c < ' ') {
                c = '_';
            }
            clean.append(c);
        }
        if (clean.length() == 0) {
            return "download";
        }
        return clean.toString();
    }
}
