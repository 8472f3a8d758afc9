/*
 * Stand-in for the real gateway server, which can't be had here. It speaks the client's wire on
 * loopback and does the real routing, nothing more:
 *   java stubs/gateway/GatewayStub.java <port> [heartbeat interval ms, default 30000]
 */
package gateway;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

public class GatewayStub {
	final ServerSocket server = new ServerSocket();
	final Map<Long, Conn> users = new ConcurrentHashMap<>();
	final Set<Conn> conns = ConcurrentHashMap.newKeySet();
	final AtomicLong ids = new AtomicLong();
	final ScheduledExecutorService hitTimer = Executors.newSingleThreadScheduledExecutor(GatewayStub::daemon);

	public GatewayStub(int port, long hitInterval) throws IOException {
		server.setReuseAddress(true);
		server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
		hitTimer.scheduleAtFixedRate(() -> users.values().forEach(c -> c.send(new byte[] { 6 })), hitInterval, hitInterval,
				TimeUnit.MILLISECONDS);
		daemon(this::accept).start();
	}

	public int getPort() {
		return server.getLocalPort();
	}

	/**
	 * 停止：先给每个用户发送关闭消息 -1
	 */
	public void stop() throws IOException {
		server.close();
		hitTimer.shutdownNow();
		conns.forEach(c -> c.end(-1, "服务器关闭"));
	}

	static Thread daemon(Runnable r) {
		Thread t = new Thread(r);
		t.setDaemon(true);
		return t;
	}

	void accept() {
		try {
			while (true) {
				Conn conn = new Conn(server.accept());
				conns.add(conn);
				daemon(conn::serve).start();
			}
		} catch (IOException e) {
			// 已停止
		}
	}

	static byte[] frame(int type, long id, long[] longs, byte[] tail) {
		ByteBuffer buf = ByteBuffer.allocate(9 + 8 * longs.length + tail.length);
		buf.put((byte) type).putLong(id);
		for (long l : longs) {
			buf.putLong(l);
		}
		return buf.put(tail).array();
	}

	class Conn {
		final Socket socket;
		final DataOutputStream out;
		long user;

		Conn(Socket socket) throws IOException {
			this.socket = socket;
			out = new DataOutputStream(socket.getOutputStream());
		}

		synchronized void send(byte[] frame) {
			try {
				out.writeInt(frame.length);
				out.write(frame);
				out.flush();
			} catch (IOException e) {
				// 连接已断开
			}
		}

		/**
		 * 发送关闭消息 type:reason，客户端随后断开
		 */
		void end(int type, String reason) {
			byte[] text = (type + ":" + reason).getBytes(StandardCharsets.UTF_8);
			send(ByteBuffer.allocate(1 + text.length).put((byte) 5).put(text).array());
			try {
				socket.shutdownOutput();
			} catch (IOException e) {
				// 连接已断开
			}
		}

		void serve() {
			try (Socket s = socket) {
				DataInputStream in = new DataInputStream(s.getInputStream());
				byte[] f = new byte[in.readInt()];
				in.readFully(f);
				String token = new String(f, 1, f.length - 1, StandardCharsets.UTF_8);
				if (f[0] != 1 || !token.matches("\\d+")) {
					end(-5, "认证失败");
					while (in.read() != -1) {
					}
					return;
				}
				user = Long.parseLong(token);
				users.put(user, this);
				while (true) {
					f = new byte[in.readInt()];
					in.readFully(f);
					if (f[0] == 5) {
						return;
					}
					if (f[0] < 2 || f[0] > 4) {
						continue;
					}
					byte[] ack = Arrays.copyOf(f, 9);
					ack[0] = 0;
					send(ack);
					route(f);
				}
			} catch (IOException e) {
				// 连接已断开
			} finally {
				conns.remove(this);
				users.remove(user, this);
			}
		}

		/**
		 * 单聊发给目标用户，群聊和事件发给其他在线用户，各用新的消息id
		 */
		void route(byte[] f) {
			byte type = f[0];
			long to = type == 4 ? 0 : ByteBuffer.wrap(f, 9, 8).getLong();
			byte[] payload = Arrays.copyOfRange(f, type == 4 ? 9 : 17, f.length);
			if (type == 2) {
				Conn target = users.get(to);
				if (target != null) {
					target.send(frame(2, ids.incrementAndGet(), new long[] { user }, payload));
				}
				return;
			}
			long[] longs = type == 3 ? new long[] { to, user } : new long[0];
			for (Conn c : users.values()) {
				if (c != this) {
					c.send(frame(type, ids.incrementAndGet(), longs, payload));
				}
			}
		}
	}

	public static void main(String[] args) throws Exception {
		GatewayStub stub = new GatewayStub(Integer.parseInt(args[0]), args.length > 1 ? Long.parseLong(args[1]) : 30000);
		Runtime.getRuntime().addShutdownHook(new Thread(() -> {
			try {
				stub.stop();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}));
		System.out.println("网关替身已启动 127.0.0.1:" + stub.getPort());
		Thread.currentThread().join();
	}
}
