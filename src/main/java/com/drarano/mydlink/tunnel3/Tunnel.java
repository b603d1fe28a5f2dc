/*
 * Runs one tunnel to a device: connect() opens a TunnelConnector, which becomes the transport
 * shared by a send thread and a receive thread started by startThreads. Callers put packets on
 * sendQueue via enqueueSend; the send thread drains it, transmits, recycles packets into
 * packetPool and sends keep-alives every 20 s. The receive thread reads whole 1024-byte packets,
 * turns control commands into negative codes that end it, and hands data packets to per-channel
 * queues keyed 1..30, which callers wait on or poll. A channel only receives once enqueueSend has
 * set its activeMask bit.
 */
package com.drarano.mydlink.tunnel3;

import com.drarano.mydlink.net.AppLogger;
import com.drarano.mydlink.net.ConsoleLog;
import com.drarano.mydlink.net.DeviceInfo;
import com.drarano.mydlink.net.RuntimeConfig;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;

public class Tunnel extends Thread {
	private DeviceInfo device;
	private Transport transport;
	private TunnelConnector connector;
	private int connected;// 1: relay tunnel established
	private int state;// 0: init, 1: connect success, 2: connect fail, 4: bye sent
	boolean closed = false;
	boolean stopped = false;
	ArrayList<Packet> sendQueue;
	ArrayList<Packet> packetPool; // reusable packets
	HashMap<Integer,ArrayList<Packet>> recvQueues; // receive queue for each channel
	RecvThread recvThread = null;
	SendThread sendThread = null;
	long sentCount = 0;
	long receivedCount = 0;
	long sentBytes = 0;
	long receivedBytes = 0;
	long timeout;
	long lastActiveTime = 0;
	int activeMask = 0; // Active for track the received CID Data
	int pendingMask = 0;
	int flag = 0;

	/**
	 * Set to 1 by connect and back to 0 when the send thread finishes; isFree reports this to
	 * TunnelManager.
	 */
	private int inUse;
	int[] tunnelError;

	public Tunnel(DeviceInfo device) {
		this.device = device;
		timeout = 0;
		inUse = 0;

		sendQueue = new ArrayList<Packet>();
		packetPool = new ArrayList<Packet>();

		this.recvQueues = new HashMap<Integer,ArrayList<Packet>>(30);

		// Keys 1..30 match the getChannel() % 30 + 1 mapping used elsewhere.
		for (int i=0;i<30;i++){
			this.recvQueues.put(i+1,new ArrayList<Packet>());
		}

		connector = new TunnelConnector(this.device);


	}

	public int getConnected() {
		return connected;
	}

	public int getTunnelState() {
		return state;
	}

	public void setStopped(boolean s) {
		stopped = s;
	}

	public boolean isStopped() {
		return stopped;
	}

	public DeviceInfo getDevice() {
		return this.device;
	}

	public void resetStats() {
		sentCount = 0;
		receivedCount = 0;
		sentBytes = 0;
		receivedBytes = 0;
	}

	/**
	 * Any nonzero result from either step becomes 99; the connector is then closed and dropped and
	 * the primary port set to 2.
	 */
	private int connectRelay() {
		int err = 0;

		err = connector.openConnection();

		if (err == 0)
			err = connector.requestTunnel();

		if (err == 0) {
			AppLogger.logMessage(getClass().getName(), "runRelay",
					"Change type to Relay");
			AppLogger.logMessage(getClass().getName(), "runRelay",
					"Create Tunnel Success, using RELAY-TUNNEL");
			err = 0;
		} else {
			AppLogger.logMessage(getClass().getName(), "runRelay",
					"Create Relay Tunnel Fail.[" + err + "]");
			err = 99;

			connector.close();
			connector = null;
			RuntimeConfig.setPrimaryPort(2);

		}

		return err;
	}

	/**
	 * Returns 0 with state 1 and transport = connector on success, else 99 with state 2 and a null
	 * transport. An exception in connectRelay leaves tmperr at -1 and takes the failure path.
	 */
	public int connect() {
		int err = 99;
		int tmperr = -1;

		tunnelError = new int[1];

		inUse = 1;
		state = 0;

		if (device.connectType != -10)
			tunnelError[0] = -1;

		try {
			tmperr = connectRelay();

		} catch (Exception e) {
			e.printStackTrace();
		}

		state = 1;

		if (tmperr == 0) {
			this.connected = 1;
			this.transport = connector;

		} else {

			// Runs after connectRelay's setPrimaryPort(2), so a failed connect ends with the
			// primary port at 1.
			RuntimeConfig.setPrimaryPort(1);

			transport = null;
			state = 2;
		}

		if (state == 1)
			err = 0;

		return err;

	}

	public void setTimeout(long timeout) {
		this.timeout = timeout;
	}

	/**
	 * Takes a queue key 1..30: clears its active and pending bits, recycles its received packets
	 * and drops its queued pass-through sends. sendQueue is walked backwards so removals don't
	 * shift unvisited indices.
	 */
	public void clearChannel(int channel) {

		ArrayList<Packet>  recvQueue = recvQueues.get(channel);
		this.activeMask &= (~(1 << channel));

		this.pendingMask &= (~(1 << channel));
		if (null != recvQueue && recvQueue.size() > 0) {
			synchronized (recvQueue) {
				while (recvQueue.size() > 0) {
					recyclePacket(recvQueue.remove(0));
				}
			}
		}

		if (null != sendQueue) {
			try {

				if (sendQueue.size() > 0) {
					synchronized (sendQueue) {
						for (int i = sendQueue.size() - 1; i >= 0; --i) {
							Packet p = sendQueue.get(i);
							if ((p.getChannel() % 30 + 1) == channel
									&& p.getCommand() == Packet.SIG_PASS_THROUGH)
								sendQueue.remove(i);
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Returns a pooled or new packet reset to position 0 and limit 1024; null only after close()
	 * has nulled the pool.
	 */
	public synchronized Packet obtainPacket() {
		Packet p = null;

		if (packetPool == null)
			return null;

		try {
			synchronized (packetPool) {
				if (packetPool.size() > 0)
					p = (packetPool.remove(0));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (p == null) {
			p = new Packet();
		}
		p.resetForRead();
		return p;
	}

	public void recyclePacket(Packet p) {
		if (packetPool == null)
			return;

		try {
			synchronized (packetPool) {
				// The pool holds at most 256 packets; extra ones are not kept.
				if (packetPool.size() < 256)
					packetPool.add(p);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Maps the header channel to a queue key, e.g. 0 to 1, 29 to 30 and 30 back to 1. Packets for
	 * an inactive key are recycled, and pass-through ones are logged as dropped.
	 */
	public void dispatchPacket(Packet p) {
		int channel = p.getChannel() % 30 + 1;

		if ((activeMask & (1 << channel)) != 0) {
			ArrayList<Packet>  recvQueue = recvQueues.get(channel);
			if (recvQueue != null){
				synchronized (recvQueue) {
					recvQueue.add(p);
					recvQueue.notifyAll();
				}
			}else{
				p.logCid();
			}
		} else {
			if (p.getCommand() == Packet.SIG_PASS_THROUGH) {
				p.logCid();
				AppLogger
						.logMessage(
								getClass().getName(),
								"addRecvDataMap",
								"======= Unexpected Data Chunk from Tunnel: "
										+ channel + ", dropped (size: "
										+ p.getLength() + ")");
			}

			recyclePacket(p);
		}
	}

	/**
	 * Re-checks size under the lock before waiting up to timeout ms (0 waits until notified).
	 * Returns whether a packet is queued afterwards, so a timeout or interrupt on an empty queue
	 * gives false.
	 */
	public boolean waitForPacket(int channel, int timeout) {

		ArrayList<Packet>  recvQueue = recvQueues.get(channel);

		if (recvQueue != null && recvQueue.size() == 0) {
			try {
				synchronized (recvQueue) {
					if (recvQueue.size() == 0) {
						recvQueue.wait(timeout);
					}
				}
			} catch (InterruptedException e) {
			}
		}

		return (recvQueue.size() > 0);
	}

	/**
	 * Returns false at once when 64 or more queued packets carry this raw header channel value;
	 * otherwise waits only while the shared queue holds 1024 or more and reports whether it is
	 * below 1024. After close the null queue throws inside the try, giving false.
	 */
	public boolean waitForSendSpace(int channel, int timeout) {
		boolean ret = false;
		int count = 0;

		try {
			synchronized (sendQueue) {
				for (Packet p : sendQueue)
					if (p.getChannel() == channel)
						++count;

				if (count >= 64)
					return ret;

				if (sendQueue.size() >= 1024)
					sendQueue.wait(timeout);
			}
		} catch (Exception e) {
			e.printStackTrace();
			return ret;
		}

		ret = (sendQueue.size() < 1024);
		return ret;
	}

	/**
	 * Setting the key's bit is what lets dispatchPacket deliver replies for this channel. Always
	 * returns 0.
	 */
	public int enqueueSend(Packet d) {

		int channel = d.getChannel() % 30 + 1;

		this.activeMask |= (1 << channel);

		try {
			synchronized (sendQueue) {
				sendQueue.add(d);

				sendQueue.notifyAll();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return 0;
	}

	public Packet pollPacket(int channel) {

		Packet packet = null;
		ArrayList<Packet> recvQueue = recvQueues.get(channel);

		if (recvQueue != null && recvQueue.size() > 0) {
			synchronized (recvQueue) {
				packet = recvQueue.remove(0);
			}
		}

		return packet;
	}

	public boolean isFree() {
		return (inUse == 0);
	}

	public int startThreads() {
		recvThread = new RecvThread(transport);
		sendThread = new SendThread(transport);

		recvThread.start();
		sendThread.start();
		return 0;
	}

	/**
	 * Only asks the threads to stop; the send thread closes the transport once the receive thread
	 * sets closed. The send thread holds its own reference to the queue, so nulling sendQueue here
	 * doesn't end its loop.
	 */
	public int close() {
		lastActiveTime = System.currentTimeMillis();

		if (recvThread != null) {
			recvThread.requestStop();
		}
		if (sendThread != null) {
			sendThread.requestStop();
		}

		if (connector != null)
			connector.close();

		if (sendQueue != null)
			synchronized (sendQueue) {
				sendQueue.clear();
			}

		if (packetPool != null)
			synchronized (packetPool) {
				packetPool.clear();
			}

		connector = null;
		sendQueue = null;
		packetPool = null;

		return 0;
	}

	public void sendBye() {
		lastActiveTime = System.currentTimeMillis();
		// State 4 makes the receive thread end 3000 ms after lastActiveTime.
		state = 4;

		Packet tp = obtainPacket();

		if (tp != null) {
			tp.initBye();
			enqueueSend(tp);
		}
	}

	public int sendStop() {

		int r = -1;
		// Acts only in state 1, then sleeps 3 s so the send thread can transmit STOP before a
		// following close().
		if (this.state == 1) {
			Packet tp = obtainPacket();
			tp.initStop();
			enqueueSend(tp);

			try {
				Thread.sleep(3000);
			} catch (Exception e) {
			}
			r = 0;
		}

		return r;
	}

	public int checkClosed() {
		return closed ? -1 :0;
	}

	private class SendThread extends Thread {
		private Transport transport = null;
		private boolean running = true;

		public SendThread(Transport transport) {
			super("SendThread");
			this.transport = transport;
		}

		public void requestStop() {
			running = false;
		}

		@Override
		public void run() {
			ArrayList<Packet> clone = sendQueue;
			ArrayList<Packet> sendBuffer = new ArrayList<Packet>();

			int sz = 0;
			long lastKeepAlive = 0;
			long ts = 0;
			int keepAliveCount = 0;

			try {

				while (running) {

					// Waits at most 1 s so keep-alives still go out when the tunnel is idle.
					if (clone.size() == 0) {
						try {
							synchronized (clone) {
								if (clone.size() == 0) {
									clone.wait(1000);
								}
							}
						} catch (InterruptedException ignored) {
						}
					}

					if (clone.size() > 0) {
						synchronized (clone) {
							// Moves the whole queue to a local list under the lock, so sending
							// happens without holding sendQueue.
							sendBuffer.addAll(clone);
							clone.clear();
						}
					}

					while (sendBuffer.size() > 0) {
						Packet d = sendBuffer.remove(0);

						sentCount += 1;
						sentBytes += d.getLength();

						sz = transport.send(d);

						// Recycled right after send, whether or not it succeeded; -1 stops the
						// thread.
						recyclePacket(d);

						if (sz == -1) {
							running = false;
							break;
						}

					}

					ts = System.currentTimeMillis();

					// lastKeepAlive starts at 0, so the first pass sends a keep-alive at once,
					// then one every 20000 ms. Relay mode passes no packet; otherwise a pooled
					// packet carries the count at offset 8.
					if (running && ts - lastKeepAlive > 20000) {
						if (device.isRelayMode()) {
							ConsoleLog.print("send KeepAlive");
							transport.sendKeepAlive(device, null, keepAliveCount++);

						} else {
							Packet tp = obtainPacket();
							if (tp != null) {
								AppLogger.logMessage(getClass().getName(),
										"SendDataThread",
										"Send keep alive message ["
												+ keepAliveCount + "].");
								tp.initKeepAlive(keepAliveCount);
								transport.sendKeepAlive(device, tp, keepAliveCount);
								recyclePacket(tp);
								keepAliveCount++;
							}
						}

						lastKeepAlive = ts;
					}

				}

				// The transport is closed only after the receive thread has set closed.
				while (!closed) {
					try {
						Thread.sleep(10);
					} catch (Exception ignored) {
					}
				}

				transport.close();
			} catch (Exception ex) {
				AppLogger.logError(getClass().getName(), "SendDataThread", ex);
			}

			inUse = 0;
		}

	}

	private class RecvThread extends Thread {
		private Transport transport = null;
		private boolean running = true;

		public RecvThread(Transport transport) {
			super("RecvThread");
			this.transport = transport;
		}

		public void requestStop() {
			running = false;
		}

		@Override
		public void run() {

			Packet d = null;
			int recvRetryCount = 0;
			int sz = 0;

			try {
				while (running) {
					if (state == 4
							&& System.currentTimeMillis() - lastActiveTime > 3000) {
						running = false;
						break;
					}

					// One packet is reused across failed and keep-alive reads and replaced only
					// after dispatchPacket takes ownership of a data packet.
					if (d == null){
						d = obtainPacket();

					}

					if (d != null) {
						d.resetForRead();

						sz = receiveData(transport, d);

						if (sz > 0) {

							receivedCount++;
							receivedBytes += d.getLength();

							dispatchPacket(d);

							d = null;
							recvRetryCount = 0;

						}// Exception is caught inside the receiveTunnelData
						else if (sz == -200) {
							// Peer sent BYE: reply with CLOSE and stop.
							running = false;
							state = 4;

							Packet tp = obtainPacket();
							tp.initClose();
							enqueueSend(tp);

							ConsoleLog.print("Tunnel_SIG_BYE Tunnel_SIG_BYE  " + sz);

						} else if (sz == -201) {
							running = false;
						} else if (sz == -302) {
							running = false;
						} else if (sz == -301) {
							// Peer sent STOP: queue ERROR and sleep 3 s so the send thread can
							// transmit it before being stopped.
							Packet tp = obtainPacket();
							tp.initError();
							enqueueSend(tp);

							try {
								Thread.sleep(3000);
							} catch (Exception ex) {

							}

							running = false;
						} else if (sz == -400) {
							running = false;
						} else if (sz < 0) {
							// Other negatives, such as -1 from an exception in receiveData, are
							// retried; a successful read resets the count, so three failures in a
							// row end the thread.
							recvRetryCount++;

							if (recvRetryCount >= 3) {
								running = false;
							}
							AppLogger.logMessage(getClass().getName(),
									"RecvDataThread", "recvRetryCount = "
											+ recvRetryCount);
						}

					}
				}

			} catch (Exception e) {
				AppLogger.logError(getClass().getName(), "RecvDataThread", e);
			}

			// Setting closed releases the send thread's wait so it can close the transport.
			sendThread.requestStop();
			ConsoleLog.print("------------The tunnel is all closed----------");
			closed = true;
			AppLogger.logMessage(getClass().getName(), "RecvDataThread",
					"Tunnel Closed!!");
		}

		/**
		 * Fills d with one 1024-byte packet and returns 1024 for pass-through data, 0 for
		 * keep-alive, -200, -201, -301 or -302 for BYE, CLOSE, STOP or ERROR, -400 when the
		 * transport yields 0 or less, and -1 on an exception.
		 */
		private int receiveData(Transport transport, Packet d) {
			int sz = -1;

			try {

				int recvCount = 0;
				int recvResult;
				d.resetForRead();

				// read until a full packet has arrived or the transport fails
				while (true) {
					int n = transport.receive(d);

					if (n <= 0) {
						ConsoleLog.print("receiveTunnelData sz = " + n);
						recvResult = -400;
						break;
					}

					recvCount += n;

					if (recvCount >= Packet.PACKET_SIZE) {
						recvResult = 0;
						break;
					}
				}

				sz = recvCount;

				if (recvCount == Packet.PACKET_SIZE) {
					switch (d.getCommand()) {
					case Packet.SIG_BYE:
						sz = -200;
						break;
					case Packet.SIG_CLOSE:
						sz = -201;
						break;
					case Packet.SIG_STOP:
						sz = -301;
						break;
					case Packet.SIG_ERROR:
						sz = -302;
						break;
					case Packet.SIG_KEEP_ALIVE:
						AppLogger.logMessage(getClass().getName(), "recv",
								"Receive Keep alive message ["
										+ d.getKeepAliveSeq() + "]");
						d.resetForRead();
						sz = 0;
						break;
					case Packet.SIG_PASS_THROUGH:
						break;
					default:
						sz = recvResult;
						System.out
								.println("SHOULD NOT OCCUR!!! Search for a KNOWN cookie[remove video boundary]");
						AppLogger
								.logMessage(
										getClass().getName(),
										"recv",
										"Data alignment error, search the correct cookie");

						// Resync: scan for a word equal to SIG_PASS_THROUGH after the same byte
						// reversal as swapBytes, move it and the bytes after it to offset 0, then
						// read until the packet is full. With no match the tail is kept, the
						// buffer refilled and the scan repeated.
						int sp = 0;

						while (sp == 0) {
							ByteBuffer buffer = d.getBuffer();
							buffer.position(0);
							int tp = buffer.position();
							while (sp == 0 && buffer.remaining() > 4) {
								int cookie = buffer.getInt();
								cookie = ((cookie & 0xFF) << 24)
										| (((cookie >> 24) & 0xFF))
										| ((cookie & 0xFF0000) >> 8)
										| ((cookie & 0xFF00) << 8);

								if (cookie == Packet.SIG_PASS_THROUGH) {
									sp = 1;
								} else {
									buffer.position(tp);
									tp++;
								}
							}

							if (sp != 0) {
								// Steps back over the matched word so the header starts the
								// compacted data.
								buffer.position(buffer.position() - 4);
							}

							// move the remaining bytes to the front and fill up the packet
							byte temp[] = new byte[buffer.remaining()];
							buffer.get(temp);
							buffer.position(0);
							buffer.put(temp);
							int newsz = temp.length;

							do {
								int n = transport.receive(d);
								if (n > 0) {
									newsz += n;
								} else {
									sz = -400;
									break;
								}
							} while (newsz < Packet.PACKET_SIZE);

							if (sz == -400)
								break;
							if (sp != 0) {
								sz = newsz;
							}
						}

						break;
					}
				} else {
					sz = recvResult;

				}

			} catch (Exception e) {
				e.printStackTrace();
				sz = -1;
			}

			if (sz <= 0) {
				AppLogger.logMessage(getClass().getName(),
						"receiveTunnelData", "RECV Thread returns: " + sz);
			}

			return sz;
		}
	}

}
