// Stand-in: the Wi-Fi ear/tooth camera, which these machines lack. Pure Java, so it also runs
// with plain `java camera.CameraDevice [host]`.
package camera;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * Serves JPEG frames on TCP 7070 (each a 4-byte big-endian length, then the JPEG bytes; about
 * 10 per second to each client) and answers each heartbeat {1,1} on UDP 7099 with one 8-byte
 * control packet of StreamActivity's layout. Acknowledgements {2,1} (photo) and {2,2} (video)
 * are recorded.
 */
public class CameraDevice {
    public static final int VIDEO_PORT = 7070;
    public static final int CONTROL_PORT = 7099;
    private static final int WIDTH = 320;
    private static final int HEIGHT = 240;
    private static final long FRAME_INTERVAL_MS = 100;

    private final String host;
    private volatile boolean running;
    private ServerSocket server;
    private DatagramSocket control;
    private final List<Socket> clients = new ArrayList<>();
    private final List<byte[]> acknowledgements = new ArrayList<>();

    private int battery = 80;
    private int mode = 103;
    private int degree = 0;
    private int signal = 0;
    private byte button = 0;
    private int photoPresses = 0;
    private int videoPresses = 0;

    public CameraDevice(String host) {
        this.host = host;
    }

    public static void main(String[] args) throws Exception {
        String host = args.length > 0 ? args[0] : "127.0.0.1";
        new CameraDevice(host).start();
        System.out.println("camera on " + host + ": frames TCP " + VIDEO_PORT
                + ", control UDP " + CONTROL_PORT);
        // The service threads are daemons; this keeps the process alive until it is killed.
        Thread.currentThread().join();
    }

    public synchronized void start() throws IOException {
        server = new ServerSocket();
        control = new DatagramSocket(null);
        try {
            server.setReuseAddress(true);
            server.bind(new InetSocketAddress(host, VIDEO_PORT));
            control.setReuseAddress(true);
            control.bind(new InetSocketAddress(host, CONTROL_PORT));
        } catch (IOException e) {
            server.close();
            control.close();
            throw e;
        }
        running = true;
        startThread("camera-accept", this::acceptClients);
        startThread("camera-control", this::answerHeartbeats);
    }

    public void stop() {
        running = false;
        try {
            if (server != null)
                server.close();
        } catch (IOException ignored) {
        }
        if (control != null)
            control.close();
        synchronized (clients) {
            for (Socket s : clients)
                closeQuietly(s);
            clients.clear();
        }
    }

    /** 0..100 percent, or 101 while charging. */
    public synchronized void setBattery(int battery) {
        this.battery = battery;
    }

    /** 103 ear, 238 tooth. */
    public synchronized void setMode(int mode) {
        this.mode = mode;
    }

    public synchronized void setDegree(int degree) {
        this.degree = degree;
    }

    /** The breathing signal, 0 or 1. */
    public synchronized void setSignal(int signal) {
        this.signal = signal;
    }

    public synchronized void pressPhoto() {
        button = 'M';
        photoPresses = (photoPresses + 1) & 0xFF;
    }

    public synchronized void pressVideo() {
        button = 'X';
        videoPresses = (videoPresses + 1) & 0xFF;
    }

    /** A copy of the acknowledgement datagrams received so far, oldest first. */
    public List<byte[]> getAcknowledgements() {
        synchronized (acknowledgements) {
            return new ArrayList<>(acknowledgements);
        }
    }

    /** The reply to a heartbeat; a test may send other packets through a subclass. */
    protected synchronized byte[] controlPacket() {
        byte[] p = new byte[8];
        if (degree < 256) {
            p[1] = (byte) degree;
        } else {
            p[0] = 1;
            p[1] = (byte) (degree - 256);
        }
        p[2] = (byte) battery;
        p[3] = (byte) mode;
        p[4] = button;
        p[5] = (byte) photoPresses;
        p[6] = (byte) videoPresses;
        p[7] = (byte) signal;
        return p;
    }

    private void answerHeartbeats() {
        DatagramSocket socket = control;
        byte[] buffer = new byte[64];
        while (running) {
            DatagramPacket in = new DatagramPacket(buffer, buffer.length);
            try {
                socket.receive(in);
                byte[] data = Arrays.copyOf(in.getData(), in.getLength());
                if (data.length >= 2 && data[0] == 1 && data[1] == 1) {
                    byte[] reply = controlPacket();
                    socket.send(new DatagramPacket(reply, reply.length, in.getSocketAddress()));
                } else if (data.length >= 2 && data[0] == 2) {
                    synchronized (acknowledgements) {
                        acknowledgements.add(data);
                    }
                }
            } catch (IOException e) {
                // stop() closed the socket.
                return;
            }
        }
    }

    private void acceptClients() {
        ServerSocket socket = server;
        while (running) {
            Socket client;
            try {
                client = socket.accept();
            } catch (IOException e) {
                return;
            }
            synchronized (clients) {
                if (!running) {
                    closeQuietly(client);
                    return;
                }
                clients.add(client);
            }
            startThread("camera-client", () -> sendFrames(client));
        }
    }

    private void sendFrames(Socket client) {
        try {
            client.setTcpNoDelay(true);
            DataOutputStream out = new DataOutputStream(
                    new BufferedOutputStream(client.getOutputStream()));
            for (int n = 0; running; n++) {
                byte[] jpeg = frame(n);
                out.writeInt(jpeg.length);
                out.write(jpeg);
                out.flush();
                Thread.sleep(FRAME_INTERVAL_MS);
            }
        } catch (IOException | InterruptedException e) {
            // The client left or stop() closed the socket.
        } finally {
            synchronized (clients) {
                clients.remove(client);
            }
            closeQuietly(client);
        }
    }

    /**
     * Left half red, right half blue, and a white square moving along the top, so both a turned
     * picture and new frames can be seen.
     */
    private static byte[] frame(int n) throws IOException {
        BufferedImage image = new BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(200, 40, 40));
        g.fillRect(0, 0, WIDTH / 2, HEIGHT);
        g.setColor(new Color(40, 40, 200));
        g.fillRect(WIDTH / 2, 0, WIDTH / 2, HEIGHT);
        g.setColor(Color.WHITE);
        g.fillRect((n * 8) % (WIDTH - 24), 16, 24, 24);
        g.dispose();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", bytes);
        return bytes.toByteArray();
    }

    private static void startThread(String name, Runnable r) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        t.start();
    }

    private static void closeQuietly(Socket s) {
        try {
            s.close();
        } catch (IOException ignored) {
        }
    }
}
