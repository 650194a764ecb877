package stubs.server;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

/**
 * Part of the back-end stand-in (see {@link BackEnd}): the port the JVM's proxy settings point at.
 * A plain proxied request ({@code POST http://host/path}) is passed as it is to the HTTP server
 * behind; {@code CONNECT host:443} is answered with 200, then the tunnel speaks TLS with the test
 * key and the decrypted requests (with their "Host" header) go to the same HTTP server.
 */
final class Front implements Runnable {
    private final ServerSocket socket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
    private final int innerPort;
    private SSLContext tls;

    Front(int innerPort) throws IOException {
        this.innerPort = innerPort;
        daemon(this);
    }

    /**
     * Made at the first CONNECT, inside a test: made earlier (say in a {@code @BeforeClass}, before
     * Robolectric puts Conscrypt first), the JDK's own TLS would be used, and it fails once Conscrypt is first.
     */
    private synchronized SSLContext tls() throws IOException {
        if (tls == null) {
            tls = BackEnd.serverTls();
        }
        return tls;
    }

    int port() {
        return socket.getLocalPort();
    }

    void close() throws IOException {
        socket.close();
    }

    @Override
    public void run() {
        while (!socket.isClosed()) {
            try {
                final Socket client = socket.accept();
                daemon(() -> serve(client));
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket client) {
        try {
            InputStream in = client.getInputStream();
            String first = readLine(in);
            if (first == null) {
                client.close();
            } else if (first.startsWith("CONNECT ")) {
                String host = first.split(" ")[1].replaceFirst(":\\d+$", "");
                for (String line = readLine(in); line != null && !line.isEmpty(); line = readLine(in)) {
                    // the proxy headers are not needed
                }
                client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                client.getOutputStream().flush();
                SSLSocket ssl = (SSLSocket) tls().getSocketFactory().createSocket(client, host, client.getPort(), true);
                ssl.setUseClientMode(false);
                pipe(ssl, ssl.getInputStream(), new byte[0]);
            } else {
                pipe(client, in, (first + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
            }
        } catch (IOException e) {
            close(client);
        }
    }

    /** Joins the client to a new connection to the HTTP server, sending {@code head} first. */
    private void pipe(final Socket client, final InputStream in, byte[] head) throws IOException {
        final Socket inner = new Socket(InetAddress.getLoopbackAddress(), innerPort);
        inner.getOutputStream().write(head);
        daemon(() -> copy(in, inner, client));
        copy(inner.getInputStream(), client, inner);
    }

    private static void copy(InputStream in, Socket to, Socket from) {
        byte[] buf = new byte[16384];
        try {
            OutputStream out = to.getOutputStream();
            for (int n; (n = in.read(buf)) != -1; ) {
                out.write(buf, 0, n);
                out.flush();
            }
        } catch (IOException ignored) {
            // the other side went away
        }
        close(to);
        close(from);
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int c; (c = in.read()) != -1; ) {
            if (c == '\n') return line.toString(StandardCharsets.ISO_8859_1).replaceFirst("\r$", "");
            line.write(c);
        }
        return line.size() == 0 ? null : line.toString(StandardCharsets.ISO_8859_1);
    }

    private static void close(Socket s) {
        try {
            s.close();
        } catch (IOException ignored) {
            // already closed
        }
    }

    static void daemon(Runnable r) {
        Thread t = new Thread(r, "backend-stand-in");
        t.setDaemon(true);
        t.start();
    }
}
