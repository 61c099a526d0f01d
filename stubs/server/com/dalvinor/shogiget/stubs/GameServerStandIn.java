/*
 * Stand-in for the online game server, which is not rebuilt. It serves page files from a folder
 * to the app's HTTPS fetches, reached through the JVM's https.proxyHost / https.proxyPort settings:
 * it listens on 127.0.0.1, answers each CONNECT, ends TLS with the key store made at build time,
 * and answers each GET with the file <folder>/<host><path>[?<query>], or 404 where there is none.
 * It invents no page.
 *
 * Start: java -cp target/test-classes com.dalvinor.shogiget.stubs.GameServerStandIn FOLDER [PORT]
 */
package com.dalvinor.shogiget.stubs;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

public class GameServerStandIn {
    private final File pages;
    private final ServerSocket server;
    private final SSLContext tls;

    /** Binds 127.0.0.1:port (0 takes a free one) and serves the files under pages. */
    public GameServerStandIn(File pages, int port) throws Exception {
        this.pages = pages;
        KeyStore keys = KeyStore.getInstance("PKCS12");
        char[] password = "stand-in".toCharArray();
        try (InputStream in = new FileInputStream(System.getProperty("stub.keystore", "target/stub-keystore.p12"))) {
            keys.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password);
        tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread accept = new Thread(this::acceptAll, "game-server-stand-in");
        accept.setDaemon(true);
        accept.start();
    }

    public int port() {
        return server.getLocalPort();
    }

    /** Points this JVM's https fetches at the stand-in. */
    public void useAsProxy() {
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(port()));
    }

    public void stop() throws IOException {
        server.close();
    }

    private void acceptAll() {
        while (!server.isClosed()) {
            try {
                Socket socket = server.accept();
                new Thread(() -> serve(socket)).start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket socket) {
        try (Socket plain = socket) {
            String[] connect = readHead(plain.getInputStream()).split(" ");
            if (!connect[0].equals("CONNECT")) {
                return;
            }
            String host = connect[1].replaceAll(":\\d+$", "");
            plain.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            SSLSocket secure = (SSLSocket) tls.getSocketFactory().createSocket(plain, host, 443, false);
            secure.setUseClientMode(false);
            String[] get = readHead(secure.getInputStream()).split(" ");
            File page = new File(pages, host + get[1]);
            boolean found = page.isFile();
            byte[] body = found ? Files.readAllBytes(page.toPath()) : new byte[0];
            String status = found ? "200 OK" : "404 Not Found";
            OutputStream out = secure.getOutputStream();
            out.write(("HTTP/1.1 " + status + "\r\nContent-Type: text/html; charset=utf-8\r\nContent-Length: "
                    + body.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            out.write(body);
            out.flush();
            secure.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /** Reads a request's head up to the blank line and returns its first line. */
    private static String readHead(InputStream in) throws IOException {
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != -1) {
            head.write(b);
            String text = head.toString(StandardCharsets.US_ASCII);
            if (text.endsWith("\r\n\r\n")) {
                return text.substring(0, text.indexOf("\r\n"));
            }
        }
        return head.toString(StandardCharsets.US_ASCII);
    }

    public static void main(String[] args) throws Exception {
        GameServerStandIn stub = new GameServerStandIn(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 0);
        System.out.println("Game server stand-in on 127.0.0.1:" + stub.port() + ", pages from " + args[0]);
        Thread.currentThread().join();
    }
}
