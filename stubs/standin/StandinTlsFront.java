/*
 * Start makes a fresh self-signed key with keytool, loads it into memory, deletes the temporary
 * keystore, and then accepts connections on the loopback address from a daemon thread. Each
 * accepted connection opens its own socket to the backend port and gets two daemon pipe threads,
 * one for each direction. When either direction ends, both sockets are closed.
 */
package standin;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;

/**
 * Stand-in HTTPS side of a camera (not the product): a TLS listener on 127.0.0.1 that hands every
 * connection's decrypted bytes to a plain HTTP stand-in (e.g. {@link StandinCamera}) on this
 * machine and the answers back, for the setup pages that talk to the camera only over HTTPS.
 * Its certificate is self-signed, made at start by the JDK's keytool.
 * <pre>
 *   StandinTlsFront tls = new StandinTlsFront(camera.port());
 *   int httpsPort = tls.start(0);   // 0 = an ephemeral port
 *   tls.stop();
 * </pre>
 */
public class StandinTlsFront {
    private final int backendPort;
    private ServerSocket server;
    private volatile boolean running;

    public StandinTlsFront(int backendPort) {
        this.backendPort = backendPort;
    }

    public int start(int port) throws Exception {
        File dir = File.createTempFile("standin-tls", "");
        dir.delete();
        dir.mkdirs();
        File store = new File(dir, "camera.p12");
        char[] pass = "standin".toCharArray();
        String keytool = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
        Process p = new ProcessBuilder(keytool, "-genkeypair", "-alias", "camera", "-keyalg", "RSA", "-keysize", "2048",
                "-dname", "CN=localhost", "-validity", "3650", "-storetype", "PKCS12", "-keystore", store.getPath(),
                "-storepass", "standin", "-keypass", "standin").redirectErrorStream(true).start();
        p.getInputStream().readAllBytes();
        if (p.waitFor() != 0) {
            throw new IllegalStateException("keytool failed");
        }
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store)) {
            ks.load(in, pass);
        }
        store.delete();
        dir.delete();
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pass);
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        SSLServerSocket s = (SSLServerSocket) ctx.getServerSocketFactory().createServerSocket(port, 50, InetAddress.getLoopbackAddress());
        server = s;
        running = true;
        Thread accept = new Thread(new Runnable() {
            @Override
            public void run() {
                while (running) {
                    try {
                        final Socket client = server.accept();
                        final Socket backend = new Socket(InetAddress.getLoopbackAddress(), backendPort);
                        pipe(client, backend);
                        pipe(backend, client);
                    } catch (Exception e) {
                        if (!running) {
                            return;
                        }
                    }
                }
            }
        }, "standin-tls-accept");
        accept.setDaemon(true);
        accept.start();
        return s.getLocalPort();
    }

    private static void pipe(final Socket from, final Socket to) {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                byte[] buffer = new byte[8192];
                try {
                    InputStream in = from.getInputStream();
                    OutputStream out = to.getOutputStream();
                    int n;
                    while ((n = in.read(buffer)) > 0) {
                        out.write(buffer, 0, n);
                        out.flush();
                    }
                } catch (Exception ignored) {
                } finally {
                    try {
                        from.close();
                    } catch (Exception ignored) {
                    }
                    try {
                        to.close();
                    } catch (Exception ignored) {
                    }
                }
            }
        }, "standin-tls-pipe");
        t.setDaemon(true);
        t.start();
    }

    public void stop() {
        running = false;
        try {
            if (server != null) {
                server.close();
            }
        } catch (Exception ignored) {
        }
    }
}
