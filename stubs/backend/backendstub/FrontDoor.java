// Stand-in for the app's backend (a small in-memory server for tests and the start command):
// the listening sockets. The app sends URLs the JDK server refuses (a raw '|' in "&day=mon|tue")
// or cuts short (a raw space in "&postcode=RG1 9ZZ"), so each request line is percent-encoded
// here and then relayed to the JDK HttpServer. On the HTTPS port TLS ends here, with the key from
// the key store, and the request carries "X-Forwarded-Proto: https".
package backendstub;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;

final class FrontDoor {
    private static final String UNSAFE = "\"<>\\^`{|}";
    private final ServerSocket listener;
    private final InetAddress host;
    private final int target;
    private final boolean tls;
    private final ExecutorService pool;

    FrontDoor(ServerSocket listener, int target, boolean tls, ExecutorService pool) {
        this.listener = listener;
        this.host = listener.getInetAddress();
        this.target = target;
        this.tls = tls;
        this.pool = pool;
        pool.execute(this::accept);
    }

    int port() {
        return listener.getLocalPort();
    }

    void close() throws IOException {
        listener.close();
    }

    private void accept() {
        while (!listener.isClosed()) {
            try {
                Socket client = listener.accept();
                pool.execute(() -> relay(client));
            } catch (IOException e) {
                // closed or a failed handshake: keep serving until close()
            }
        }
    }

    /** Answers flow back on this thread; requests go out, one request line at a time, on another. */
    private void relay(Socket client) {
        try (client; Socket server = new Socket(host, target)) {
            pool.execute(() -> forwardRequests(client, server));
            server.getInputStream().transferTo(client.getOutputStream());
        } catch (IOException e) {
            // connection gone
        }
    }

    private void forwardRequests(Socket client, Socket server) {
        try {
            InputStream in = new BufferedInputStream(client.getInputStream());
            OutputStream out = server.getOutputStream();
            String head;
            while ((head = readHead(in)) != null) {
                int eol = head.indexOf("\r\n");
                String line = head.substring(0, eol);
                int first = line.indexOf(' ');
                int last = line.lastIndexOf(' ');
                if (first > 0 && last > first) {
                    line = line.substring(0, first + 1) + escape(line.substring(first + 1, last)) + line.substring(last);
                }
                String headers = (tls ? "\r\nX-Forwarded-Proto: https" : "") + head.substring(eol);
                out.write((line + headers).getBytes(StandardCharsets.ISO_8859_1));
                if (head.toLowerCase().contains("\r\ntransfer-encoding: chunked")) {
                    in.transferTo(out);
                    break;
                }
                long remaining = contentLength(head);
                byte[] buf = new byte[8192];
                while (remaining > 0) {
                    int n = in.read(buf, 0, (int) Math.min(buf.length, remaining));
                    if (n < 0) {
                        break;
                    }
                    out.write(buf, 0, n);
                    remaining -= n;
                }
                out.flush();
            }
            server.shutdownOutput();
        } catch (IOException e) {
            closeQuietly(server);
        }
    }

    /** The request line and headers up to the blank line, as ISO-8859-1 text; null at end of stream. */
    private static String readHead(InputStream in) throws IOException {
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        int matched = 0;
        int b;
        while (matched < 4 && (b = in.read()) >= 0) {
            head.write(b);
            matched = b == "\r\n\r\n".charAt(matched) ? matched + 1 : b == '\r' ? 1 : 0;
        }
        return matched == 4 ? head.toString(StandardCharsets.ISO_8859_1) : null;
    }

    private static long contentLength(String head) {
        for (String h : head.split("\r\n")) {
            if (h.toLowerCase().startsWith("content-length:")) {
                return Long.parseLong(h.substring(15).trim());
            }
        }
        return 0;
    }

    /** Percent-encodes the characters a java.net.URI refuses; '%' escapes already present stay. */
    static String escape(String target) {
        StringBuilder sb = new StringBuilder();
        for (char c : target.toCharArray()) {
            if (c <= ' ' || c >= 0x7f || UNSAFE.indexOf(c) >= 0) {
                sb.append(String.format("%%%02X", (int) c & 0xff));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    private static void closeQuietly(Socket s) {
        try {
            s.close();
        } catch (IOException e) {
            // already closed
        }
    }
}
