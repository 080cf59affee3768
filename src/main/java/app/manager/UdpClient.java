/*
 * Process-wide UDP endpoint. obtain creates one instance with a local socket aimed at a host and
 * port. start launches a receive thread that reads datagrams of up to 20 bytes and hands them to
 * the Listener, plus a send thread that drains the queue filled by enqueue. close clears the
 * shared instance, stops the sender and closes the socket.
 */
package app.manager;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.locks.ReentrantLock;

public class UdpClient {
	private static UdpClient instance;
	private DatagramSocket socket;
	private InetAddress address;
	private int port;
	private Listener listener;
	private SendThread sendThread;
	private ReceiveThread receiveThread;

	public interface Listener {
		void onReceive(byte[] packet);
	}

	private UdpClient(String hostName, int port) {
		this.connect(hostName, port);
	}

	/**
	 * Later calls return the same client, ignoring hostName and port, until close clears the
	 * shared instance.
	 */
	public static UdpClient obtain(String hostName, int port) {
		if (instance == null)
			instance = new UdpClient(hostName, port);
		return instance;
	}

	/**
	 * A live thread is reused by setting running again; a finished one is replaced, since a Thread
	 * can be started only once.
	 */
	private void startReceiver() {
		if (this.receiveThread == null) {
			this.receiveThread = new ReceiveThread();
		} else {
			if (this.receiveThread.isAlive()) {
				if (!this.receiveThread.running)
					this.receiveThread.running = true;
				return;
			}
			this.receiveThread = new ReceiveThread();
		}
		this.receiveThread.running = true;
		this.receiveThread.start();
	}

	private void startSender() {
		if (this.sendThread == null) {
			this.sendThread = new SendThread();
		} else {
			if (this.sendThread.isAlive()) {
				if (!this.sendThread.running)
					this.sendThread.running = true;
				return;
			}
			this.sendThread = new SendThread();
		}
		this.sendThread.running = true;
		this.sendThread.start();
	}

	/**
	 * Returns 0 for a null or empty packet, 1 once sent and -1 when sending throws; the sender
	 * stops itself on -1.
	 */
	private int sendPacket(byte[] packet) {
		if (packet == null || packet.length <= 0)
			return 0;
		DatagramPacket dp = new DatagramPacket(packet, packet.length, this.address, this.port);
		try {
			this.socket.send(dp);
			return 1;
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return -1;
	}

	public void close() {
		instance = null;
		// The sender polls without blocking, so it is stopped here or it would spin on forever.
		if (this.sendThread != null)
			this.sendThread.stopSending();
		// Closing the socket makes a blocked receive throw, which ends the receive loop.
		if (this.socket != null) {
			this.socket.close();
			this.socket = null;
		}
		if (this.address != null)
			this.address = null;
	}

	/**
	 * A socket failure leaves socket null, and a null or empty host leaves address unset; errors
	 * are only printed.
	 */
	public void connect(String hostName, int port) {
		this.port = port;
		try {
			this.socket = new DatagramSocket();
		} catch (SocketException e) {
			e.printStackTrace();
		}
		if (hostName == null || hostName.length() == 0)
			return;
		try {
			this.address = InetAddress.getByName(hostName);
		} catch (UnknownHostException e) {
			e.printStackTrace();
		}
	}

	public void start() {
		this.startReceiver();
		this.startSender();
	}

	/**
	 * Null or empty packets are ignored, as is every packet before start has run the sender or
	 * after it stops.
	 */
	public void enqueue(byte[] packet) {
		if (sendThread == null || !sendThread.running || packet == null || packet.length <= 0)
			return;
		this.sendThread.offer(packet);
	}

	public void setListener(Listener l) {
		this.listener = l;
	}

	private class SendThread extends Thread {
		private final LinkedBlockingDeque<byte[]> queue = new LinkedBlockingDeque<>();
		private boolean running = false;
		private final ReentrantLock lock = new ReentrantLock();

		private void offer(byte[] data) {
			this.lock.lock();
			if (this.queue.remainingCapacity() <= 0) {
				this.queue.poll();
			} else {
				try {
					this.queue.put(data);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			this.lock.unlock();
		}

		public void stopSending() {
			this.running = false;
			this.queue.clear();
		}

		@Override
		public void run() {
			while (this.running) {
				this.lock.lock();
				byte[] data = this.queue.poll();
				if (data == null) {
					this.lock.unlock();
					continue;
				}
				this.lock.unlock();
				if (UdpClient.this.sendPacket(data) < 0)
					this.stopSending();
			}
		}

		@Override
		public synchronized void start() {
			super.start();
		}
	}

	private class ReceiveThread extends Thread {
		private boolean running = false;

		public void stopReceiving() {
			this.running = false;
		}

		@Override
		public void run() {
			while (this.running) {
				// Datagrams longer than 20 bytes are cut to 20. The copy below trims to the
				// received length, so a 6-byte datagram reaches the listener as a 6-byte array.
				byte[] data = new byte[20];
				DatagramPacket packet = new DatagramPacket(data, data.length);
				try {
					socket.receive(packet);
				} catch (Exception e) {
					e.printStackTrace();
					break;
				}

				data = Arrays.copyOf(packet.getData(), packet.getLength());
				if (listener != null)
					listener.onReceive(data);
			}
			this.stopReceiving();
		}

	}

}
