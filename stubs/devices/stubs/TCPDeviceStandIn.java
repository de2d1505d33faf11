package stubs;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for a TCP barcode device (the device itself is not rebuilt): it listens on the loopback
 * address and port it is given and sends each line of its standard input, ended with CR LF, to
 * every connected client.
 *
 * Usage: TCPDeviceStandIn &lt;address&gt; &lt;port&gt;
 */
public class TCPDeviceStandIn implements AutoCloseable {
    private final ServerSocket serverSocket;
    private final Set<Socket> clients = ConcurrentHashMap.newKeySet();

    public TCPDeviceStandIn(String host, int port) throws IOException {
        serverSocket = new ServerSocket();
        serverSocket.setReuseAddress(true);
        serverSocket.bind(new InetSocketAddress(InetAddress.getByName(host), port));
        Thread acceptor = new Thread(this::acceptClients, "TCPDeviceStandIn-" + port);
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public static void main(String[] args) throws IOException {
        try (TCPDeviceStandIn device = new TCPDeviceStandIn(args[0], Integer.parseInt(args[1]))) {
            System.out.println("TCP device stand-in listening on " + args[0] + ":" + args[1]);
            BufferedReader input = new BufferedReader(new InputStreamReader(System.in));
            String line;
            while ((line = input.readLine()) != null) {
                device.send(line);
            }
        }
    }

    private void acceptClients() {
        while (!serverSocket.isClosed()) {
            try {
                Socket client = serverSocket.accept();
                clients.add(client);
                System.out.println("client connected: " + client.getRemoteSocketAddress());
            } catch (IOException closed) {
                return;
            }
        }
    }

    /**
     * Sends the line, CR LF ended, to every connected client; a client that is gone is dropped.
     */
    public void send(String line) {
        byte[] bytes = (line + "\r\n").getBytes(StandardCharsets.US_ASCII);
        for (Socket client : clients) {
            try {
                OutputStream out = client.getOutputStream();
                out.write(bytes);
                out.flush();
            } catch (IOException gone) {
                clients.remove(client);
            }
        }
    }

    @Override
    public void close() throws IOException {
        serverSocket.close();
        for (Socket client : clients) {
            client.close();
        }
    }
}
