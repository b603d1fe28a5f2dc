/*
 * Runs a loopback TCP listener for each port mapping and hands every accepted connection to a
 * PeerThread that relays it over the tunnel. The selector thread accepts connections into
 * per-mapping pending lists, and on each pass drains those lists, giving each socket a free slot
 * out of 30 tracked by a bitmask. Peers give their slot back through releasePeer when they end.
 * startServer launches the thread, and closeProxy stops it, asks live peers to stop and closes the
 * listeners and pending sockets. Access to the mapping list is synchronized on that list, while
 * slot allocation and release are synchronized on the server.
 */
package com.drarano.mydlink.proxy;

import com.drarano.mydlink.config.BaseConfig;
import com.drarano.mydlink.tunnel3.Tunnel;
import com.drarano.mydlink.net.AppLogger;
import com.drarano.mydlink.net.ConsoleLog;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

public class ProxyServer extends Thread {

	// ////////////////////////////////////////////
	// member variable
	// ////////////////////////////////////////////
	private Tunnel tunnel;
	private BaseConfig config;
	private volatile boolean running = true;
	/**
	 * Stays 0 until startServer, so a newly built server reports itself closed.
	 */
	private int state;
	private String[] ports = null;

	// listen local socket connection
	private ArrayList<ChannelEntry> forwards = null;
	private Selector selector = null;
	ServerSocketChannel serverChannel;
	private ConcurrentHashMap<Integer, PeerThread> peersByIndex = null;
	/**
	 * Slot search starts just past this value, so slots are handed out in rotation rather than
	 * always from the lowest free bit.
	 */
	private int lastAllocated = 1;
	/**
	 * Bit n set means slot n (0 to 29) holds a peer; a value of all 30 bits set makes allocPeer
	 * return null.
	 */
	private int usedMask = 0;

	// /////////////////////////////////////////////////////////
	// methods
	// /////////////////////////////////////////////////////////
	public ProxyServer(Tunnel tunnel, BaseConfig config) {
		super("ProxyServer");

		this.tunnel = tunnel;
		this.config = config;

		// The constructor only records the first HTTP port as a mapping with enable false, so no
		// listener is bound until addMapping is called with enable true.
		this.ports = config.getHttpPorts();
		peersByIndex = new ConcurrentHashMap<Integer, PeerThread>(30);
		forwards = new ArrayList<ChannelEntry>();

		int port = Integer.parseInt(ports[0]);
		this.addPortMapping(port);
	}

	public boolean isClosed() {
		return state == 0;
	}

	public Tunnel getTunnel() {
		return tunnel;
	}

	public int startServer() {
		this.running = true;
		this.state = 1;
		this.start();
		return 0;
	}

	public int closeProxy() {
		ConsoleLog.log("closeProxy is called");

		this.running = false;
		this.state = 0;

		// close all peers
		for (int i = 0; i < 30; i++) {
			PeerThread peer = peersByIndex.get(i);
			if (peer == null)
				continue;

			if (peer.getPeerState() == 1)
				peer.requestStop();
		}

		// After this clear, later releasePeer calls from ending peers still clear their mask bits
		// but find nothing to remove from the map.
		peersByIndex.clear();

		// close listener
		synchronized (forwards) {
			ChannelEntry entry;
			while (forwards.size() > 0) {
				entry = forwards.remove(0);
				if (entry == null)
					continue;

				Iterator<Socket> it = entry.pendingSockets.iterator();
				if (entry.listener != null) {
					try {
						entry.listener.close();
						ConsoleLog
								.log("Close the local bind socket and listen port is "
										+ entry.localPort);
					} catch (Exception e) {
						ConsoleLog.log("Close the local bind socket failed");
						e.printStackTrace();
					}
				}

				// close socket
				Socket s = null;
				while (it.hasNext()) {
					s = it.next();
					try {
						s.close();
					} catch (Exception e) {
					}
				}
			}
		}

		return 0;
	}

	// alloc peer thread
	private synchronized PeerThread allocPeer(String[] ports) {
		PeerThread peer = null;
		boolean alloc = false;
		int start = this.lastAllocated + 1;
		int index = 0, i;
		// Example: lastAllocated 1 with slots 2 and 3 in use gives start 2, and i runs 2, 3, 4,
		// stopping at slot 4 with lastAllocated set to 4.
		for (i = start; i < start + 30; i++) {
			index = i % 30;

			if ((this.usedMask & (1 << index)) == 0) {
				this.lastAllocated = i;
				alloc = true;
				break;
			}
		}

		if (alloc) {
			// The peer receives the unreduced counter i rather than the slot, and releasePeer
			// reduces it modulo 30 again.
			peer = new PeerThread(this.lastAllocated, this, ports);
			peersByIndex.put(index, peer);
			usedMask |= (1 << index);
		}
		ConsoleLog.log("[peerthread] alloc " + alloc + " map "
				+ Integer.toBinaryString(usedMask));

		return peer;
	}

	public synchronized void releasePeer(int idx) {
		int index = idx % 30;

		peersByIndex.remove(index);

		usedMask &= ~(1 << index);
	}

	class ChannelEntry {
		public int localPort = 0, destPort = 0;
		public boolean enabled = false;
		public ServerSocketChannel listener = null;
		public ArrayList<Socket> pendingSockets = new ArrayList<Socket>();
	};

	public int findSourcePort(int destPort) {
		synchronized (forwards) {
			int len = forwards.size();

			// The search runs from the end, so the newest mapping for a destination port wins; 0
			// means no mapping exists.
			for (int i = len - 1; i >= 0; i--) {
				ChannelEntry entry = forwards.get(i);

				if (entry == null)
					continue;

				if (entry.destPort == destPort)
					return entry.localPort;
			}
		}

		return 0;
	}

	// Add port mapping
	public void addPortMapping(int destPort) {
		ConsoleLog
				.log("Add the port mapping destination port is " + destPort);
		addMapping(destPort, false, 1);
	}

	// add platform mapping
	public void addMapping(int destPort, boolean enable, int plat) {
		synchronized (forwards) {
			boolean found = false;
			int len = forwards.size();

			for (int i = 0; i < len; i++) {
				ChannelEntry entry = forwards.get(i);
				if (entry == null)
					continue;

				if (entry.destPort == destPort) {
					found = true;

					// An existing mapping gets a listener only if it has none yet and this call
					// asks for one; a repeated call never binds twice.
					if ((!entry.enabled) && enable) {
						bindListener(plat, entry);
					}
					ConsoleLog
							.log("Found the specified channel and destination port is "
									+ destPort);
					break;
				}
			}

			ConsoleLog.log("Add port mapping and found is " + found);
			if (!found) {
				ChannelEntry entry = new ChannelEntry();
				entry.destPort = destPort;

				ConsoleLog
						.log("Not found the specified channel so add it and enbale is "
								+ enable);
				forwards.add(entry);

				if (enable) {
					bindListener(plat, entry);
				}
			}
		}
	}

	private int getPortByPlatform(int plat) {
		// Platform codes not listed below leave port at 0, which is not offset and makes the bind
		// pick any free port.
		int port = 0, s_port = 50000;

		switch (plat) {
		case 1:
			port = Integer.parseInt(this.config.getHttpPorts()[0]);
			break;

		case 2:
			port = Integer.parseInt(this.config.getHttpPorts()[1]);
			break;

		case 4:
			port = 5150;
			break;

		case 8:
			port = 5160;
			break;

		case 16:
			port = this.config.getShareportPorts()[0];
			break;

		case 32:
			port = this.config.getShareportPorts()[1];
			break;

		case 64:
			port = this.config.getLiveviewPorts()[0];
			break;

		case 128:
			port = this.config.getLiveviewPorts()[1];
			break;

		case 256:
			port = this.config.getRtspPorts()[0];
			break;

		// flag bit 2 selects the second port of the pair
		case 512:
		case 1024:
			if ((this.config.getStatus() & 2) == 0)
				port = Integer.parseInt(this.config.getHttpPorts()[0]);
			else
				port = Integer.parseInt(this.config.getHttpPorts()[1]);

			break;

		case 2048:
			if ((this.config.getStatus() & 2) == 0)
				port = this.config.getShareportPorts()[0];
			else
				port = this.config.getShareportPorts()[1];

			break;

		case 4096:
			if ((this.config.getStatus() & 2) == 0)
				port = this.config.getLiveviewPorts()[0];
			else
				port = this.config.getLiveviewPorts()[1];
			break;

		}

		// The configured port is shifted into a high range: 80 becomes 50080, but 20000 gives
		// 70000, which is not under 65000, so 50000 is used instead.
		if (port != 0)
			if ((port + s_port) < 65000)
				port += s_port;
			else
				port = s_port;
		return port;
	}

	private void bindListener(int plat, ChannelEntry entry) {
		try {
			int sourcePort = getPortByPlatform(plat);
			int count = 0;
			boolean found = false;

			// 200 times to try
			while (count < 200) {
				this.serverChannel = ServerSocketChannel.open();
				// Each failed bind moves the candidate port up by the growing retry count before
				// trying again, up to 200 attempts.
				sourcePort += count;
				try {
					serverChannel.socket().bind(
							new InetSocketAddress("127.0.0.1", sourcePort));
					found = true;
					break;
				} catch (Exception e) {
					// we meet with an error
					ConsoleLog
							.log("Bind the destination port to socket failed !!!!!!!! "
									+ sourcePort + e.toString());
					serverChannel.close();
					count++;
				}
			}

			if (found) {
				ConsoleLog.log("Bind to the 127.0.0.1 " + sourcePort);
				this.serverChannel.configureBlocking(false);
				entry.listener = serverChannel;
				// The real bound port is read back from the socket, which also covers the case
				// where port 0 let the system choose one.
				entry.localPort = this.serverChannel.socket().getLocalPort();
				entry.enabled = true;

				// Registers on the selector opened in run; any failure here or above is swallowed
				// and leaves the entry disabled.
				this.serverChannel.register(selector, SelectionKey.OP_ACCEPT);
			}

		} catch (Exception e) {
		}
	}

	// ################################################################
	// Thread Implement
	// ################################################################
	public void run() {
		try {
			selector = Selector.open();

			Socket socket = null;
			while (running) {
				if (tunnel.getTunnelState() == 4 || tunnel.getTunnelState() == 2) {
					// the upper tunnel is closed
					running = false;
				}

				// check for new connection
				synchronized (forwards) {
					ChannelEntry entry;
					for (Iterator<ChannelEntry> itr = forwards.iterator(); itr
							.hasNext();) {
						entry = itr.next();

						ArrayList<Socket> sockets = entry.pendingSockets;
						// Sockets stay queued when every slot is in use, and are tried again on
						// the next pass.
						while (sockets.size() > 0) {
							ConsoleLog.log("[peerthread] " + sockets.size());
							PeerThread peer = allocPeer(ports);
							if (peer == null)
								break;

							socket = sockets.remove(0);
							// A socket the client already closed is skipped, and the loop moves on
							// to the next queued socket.
							if (socket.isClosed())
								continue;

							peer.attach(socket, entry.destPort);
							ConsoleLog
									.log("init new peer thread and des port is"
											+ entry.destPort);
							peer.start();
						}

					}
				}

				// The 100 ms timeout makes the loop come back often enough to dispatch queued
				// sockets and to notice running turning false.
				int rc = selector.select(100);
				if (rc == 0)
					continue;

				for (Iterator<SelectionKey> it = selector.selectedKeys()
						.iterator(); it.hasNext();) {
					SelectionKey key = it.next();
					it.remove();

					if (!key.isValid())
						continue;

					if (key.isAcceptable()) {
						synchronized (forwards) {
							// get this socket
							int len = forwards.size();
							for (int i = 0; i < len; i++) {
								ChannelEntry entry = forwards.get(i);
								if (entry == null)
									continue;

								// The accepting key is matched to its mapping by comparing
								// channels, so the accepted socket joins that mapping's queue and
								// later gets its destination port.
								if (entry.listener == key.channel()) {
									SocketChannel accepted = ((ServerSocketChannel) key
											.channel()).accept();
									// A non-blocking accept can return null when no connection is
									// waiting, and in that case nothing is queued.
									if (accepted == null)
										break;
									socket = accepted.socket();
									entry.pendingSockets.add(socket);
									ConsoleLog.log("[peerthread] add socket");
									break;
								}
							}

						}
					}

				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			AppLogger.logError(getClass().getName(), "ProxyServer-Thread", ex);
		} finally {
			try {
				if (selector != null)
					selector.close();
			} catch (Exception e) {
			}
		}
	}

}
