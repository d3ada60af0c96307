/*
 * STAND-IN for a network receipt printer, not a real device: a raw TCP server on localhost (as a
 * LAN ESC/POS printer listens on port 9100) that takes the bytes of each connection and appends
 * them to a file, one job after another, so the ESC/POS sent by HybridPrinterEngine can be read.
 * Point the printer's endpoint setting at it: "127.0.0.1:<port>".
 * Start: java stubs/com/lanvotro/lite/stubs/NetworkPrinterStandIn.java [port] [output file]
 *        (port 0 = a free port; the file defaults to printer-standin.bin)
 */
package com.lanvotro.lite.stubs;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

public final class NetworkPrinterStandIn implements AutoCloseable {
    private final ServerSocket server;
    private final Path output;
    private final List<byte[]> jobs = new ArrayList<>();

    public NetworkPrinterStandIn(int port, Path output) throws IOException {
        this.server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        this.output = output;
        Thread t = new Thread(this::serve, "printer-standin");
        t.setDaemon(true);
        t.start();
    }

    public int port() { return server.getLocalPort(); }

    /** The endpoint to type in the printer's address field. */
    public String endpoint() { return "127.0.0.1:" + port(); }

    /** Jobs received so far, one byte array per connection. */
    public synchronized List<byte[]> jobs() { return new ArrayList<>(jobs); }

    private void serve() {
        while (!server.isClosed()) {
            try (Socket s = server.accept(); InputStream in = s.getInputStream()) {
                ByteArrayOutputStream job = new ByteArrayOutputStream();
                in.transferTo(job);
                byte[] bytes = job.toByteArray();
                try (OutputStream out = new FileOutputStream(output.toFile(), true)) { out.write(bytes); }
                synchronized (this) { jobs.add(bytes); }
                System.out.println("job " + bytes.length + " bytes -> " + output);
            } catch (IOException e) {
                if (!server.isClosed()) System.err.println("printer stand-in: " + e.getMessage());
            }
        }
    }

    @Override public void close() throws IOException { server.close(); }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 9100;
        Path file = Paths.get(args.length > 1 ? args[1] : "printer-standin.bin");
        NetworkPrinterStandIn printer = new NetworkPrinterStandIn(port, file);
        System.out.println("Network printer stand-in on " + printer.endpoint() + ", writing to " + file.toAbsolutePath());
        Thread.currentThread().join();
    }
}
