/*
 * Runs SocketClient against two loopback peers. GatewayStub authenticates digit tokens and routes
 * between users. BareGateway is a raw socket the test drives frame by frame, and it never acks.
 * Every client comes from client(), which registers it for teardown and funnels each callback into
 * a Seen of blocking queues; the test thread reads those through next() with 5-second limits. On
 * the wire, a frame is a 4-byte big-endian length, then a type byte; types 2 to 4 add an 8-byte
 * message id, which the receiver acks as type 0 plus that id.
 */
package com.netty.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.netty.domain.CloseArg;
import com.netty.domain.ConnectInterruptException;
import com.netty.domain.CustomMessage;
import com.netty.domain.GroupMessage;
import com.netty.domain.Message;
import com.netty.domain.SingleMessage;

import gateway.GatewayStub;
import io.netty.channel.ChannelOption;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class SocketClientTest {
	/**
	 * The gateway-stop test replaces this with a new stub on the same port, so stop() stops
	 * whichever one is current.
	 */
	GatewayStub gateway;
	final List<SocketClient> clients = new ArrayList<>();

	/** What each client's callbacks gave, in order. */
	static class Seen {
		/**
		 * Callbacks run on client threads while assertions run on the test thread, so each sink is
		 * a blocking queue the test can wait on.
		 */
		final BlockingQueue<Message> messages = new LinkedBlockingQueue<>();
		final BlockingQueue<CloseArg> closes = new LinkedBlockingQueue<>();
		final BlockingQueue<Throwable> errors = new LinkedBlockingQueue<>();
		final BlockingQueue<String> events = new LinkedBlockingQueue<>();
		/**
		 * opens and hits only record that a callback ran, so they hold placeholder strings.
		 */
		final BlockingQueue<Object> opens = new LinkedBlockingQueue<>();
		final BlockingQueue<Object> hits = new LinkedBlockingQueue<>();
	}

	@Before
	public void startGateway() throws Exception {
		// Port 0 takes a free port, read back with getPort(). The 60-second heartbeat interval
		// keeps stub heartbeats out of tests that finish sooner.
		gateway = new GatewayStub(0, 60000);
	}

	@After
	public void stop() throws Exception {
		// Clients are destroyed before the gateway stops. In the other order, each client would
		// first get a -1 close, after which it reconnects, as the gateway-stop test shows.
		for (SocketClient c : clients) {
			c.destory();
		}
		gateway.stop();
	}

	SocketClient client(SocketClient c, String token, Seen seen) {
		clients.add(c);
		c.onAuth(x -> token);
		// The reconnect opens awaited below must come within next()'s 5 seconds, so the pause
		// between attempts is set low.
		c.setReconnectionWaitTime(1);
		c.onOpen((x, v) -> seen.opens.add(""));
		c.onMessage((x, m) -> seen.messages.add(m));
		c.onClose((x, arg) -> seen.closes.add(arg));
		c.onError((x, e) -> seen.errors.add(e));
		c.onHit((x, v) -> seen.hits.add(""));
		c.addEvent("greet", (x, value) -> seen.events.add(value));
		return c;
	}

	SocketClient client(int port, String token, Seen seen) {
		return client(new SocketClient("127.0.0.1", port), token, seen);
	}

	/**
	 * poll returns null on timeout, and that becomes a test failure.
	 */
	static <T> T next(BlockingQueue<T> queue) throws InterruptedException {
		T t = queue.poll(5, TimeUnit.SECONDS);
		if (t == null) {
			fail("nothing came in time");
		}
		return t;
	}

	/** Connects; the gateway acks only an authenticated user, so after the ack it routes to it. */
	static SocketClient online(SocketClient c) throws InterruptedException {
		c.connect(false);
		CountDownLatch acked = new CountDownLatch(1);
		// Sends an empty message to user 0 with a 3000 ms timeout and no resends. No user 0 is
		// online, so the stub only acks it, and the success callback releases the latch.
		c.send(0, new byte[0], 3000, 0, (m, x) -> acked.countDown(), null);
		assertTrue(acked.await(5, TimeUnit.SECONDS));
		return c;
	}

	/** onOpen runs before connect() has stored the new channel; wait for it to finish. */
	static void connected(SocketClient c) throws InterruptedException {
		// Polls the package-visible isconnecting flag every 10 ms.
		while (c.isconnecting.get()) {
			Thread.sleep(10);
		}
	}

	@SuppressWarnings("unchecked")
	static <T extends Message> T next(BlockingQueue<Message> queue, Class<T> type) throws InterruptedException {
		while (true) {
			Message m = next(queue);
			if (type.isInstance(m)) {
				return (T) m;
			}
		}
	}

	@Test
	public void connectAuthenticatesWithTheConstructorsSocketOptions() throws Exception {
		Seen seen = new Seen();
		// After host and port come keep-alive off and both socket buffer sizes at 4096.
		SocketClient c = client(new SocketClient("127.0.0.1", gateway.getPort(), false, 4096, 4096), "1", seen);
		c.connect(false);
		next(seen.opens);
		assertFalse(c.getChannel().config().getOption(ChannelOption.SO_KEEPALIVE));
		// The kernel may enlarge a requested buffer (Linux doubles it). The check is therefore
		// only that the size stays below the client's default, not that it equals 4096.
		assertTrue(c.getChannel().config().getOption(ChannelOption.SO_RCVBUF) < SocketClient.defaultRevBufferSize);
		assertTrue(c.getChannel().config().getOption(ChannelOption.SO_SNDBUF) < SocketClient.defaultSendBufferSize);
		// the gateway acks only an authenticated user
		assertTrue(c.syncSendEvent("greet", 3000));
	}

	@Test
	public void oneToOneMessageReachesTheTargetWithTheSendersId() throws Exception {
		Seen one = new Seen(), two = new Seen();
		SocketClient sender = client(gateway.getPort(), "1", one);
		// The receiver must be in the stub's user map before the send, since the stub drops a
		// single message to a user who is not online. The sender is not awaited the same way.
		online(client(gateway.getPort(), "2", two));
		sender.connect(false);
		CountDownLatch acked = new CountDownLatch(1);
		// The first callback runs on ack and the last, null here, on failure.
		sender.send(2, "你好".getBytes(StandardCharsets.UTF_8), 3000, 0, (m, x) -> acked.countDown(), null);
		SingleMessage got = next(two.messages, SingleMessage.class);
		assertEquals(1, got.getSourceId());
		assertEquals("你好", new String(got.getData(), StandardCharsets.UTF_8));
		assertTrue(acked.await(5, TimeUnit.SECONDS));
		// The pending entry goes away once its ack has arrived.
		assertTrue(sender.getWaitConfirmMsgMap().isEmpty());
	}

	@Test
	public void roomMessageReachesOthersAfterAnotherClientIsDestroyed() throws Exception {
		Seen one = new Seen(), two = new Seen();
		SocketClient sender = client(gateway.getPort(), "1", one);
		online(client(gateway.getPort(), "2", two));
		sender.connect(false);
		// Client 3 never connects. Destroying it must leave the other clients able to send and
		// receive.
		client(gateway.getPort(), "3", new Seen()).destory();
		sender.sendRoom(1, "大家好", 42L);
		// The stub forwards a room message to every other online user. The receiver sees 42 as the
		// target and user 1 as the source.
		GroupMessage got = next(two.messages, GroupMessage.class);
		assertEquals(42, got.getTargetId());
		assertEquals(1, got.getSourceId());
		assertEquals("大家好", new String(got.getData(), StandardCharsets.UTF_8));
	}

	@Test
	public void eventsRunTheReceiversActionAndSyncSendIsAcked() throws Exception {
		Seen one = new Seen(), two = new Seen();
		SocketClient sender = client(gateway.getPort(), "1", one);
		online(client(gateway.getPort(), "2", two));
		sender.connect(false);
		// Event values travel as JSON array text: ("a", 1) arrives as ["a",1], and no values
		// arrive as [].
		sender.sendEvent("greet", "a", 1);
		assertEquals("[\"a\",1]", next(two.events));
		// Returns true once the ack comes within 3000 ms.
		assertTrue(sender.syncSendEvent("greet", 3000));
		assertEquals("[]", next(two.events));
		assertTrue(two.errors.isEmpty());
	}

	/** A gateway of the test's own, on a bare socket, that never acks. */
	static class BareGateway implements AutoCloseable {
		/**
		 * Listens on a free loopback port with a backlog of 50. This initializer can throw
		 * IOException, so the empty constructor must declare throws Exception.
		 */
		final ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		Socket peer;
		DataInputStream in;
		DataOutputStream out;

		BareGateway() throws Exception {
		}

		/**
		 * Takes one client connection, replacing any earlier peer and streams. It returns the
		 * first frame, which is the client's auth frame.
		 */
		byte[] accept() throws Exception {
			peer = server.accept();
			in = new DataInputStream(peer.getInputStream());
			out = new DataOutputStream(peer.getOutputStream());
			return read();
		}

		byte[] read() throws Exception {
			// Reads the 4-byte big-endian length that the client's LengthFieldPrepender adds, then
			// exactly that many bytes.
			byte[] f = new byte[in.readInt()];
			in.readFully(f);
			return f;
		}

		void write(ByteBuffer frame) throws Exception {
			// position() serves as both the length prefix and the byte count, so only the bytes
			// put so far go out, never the rest of the 64-byte buffer.
			out.writeInt(frame.position());
			out.write(frame.array(), 0, frame.position());
			out.flush();
		}

		@Override
		public void close() throws Exception {
			// Closes only the listening socket; peer is not closed here.
			server.close();
		}
	}

	static ByteBuffer frame(int type) {
		// 64 bytes fit every frame built here. The largest is the event frame, at 1 + 8 + 30 = 39
		// bytes.
		return ByteBuffer.allocate(64).put((byte) type);
	}

	@Test
	public void receivedFramesAreParsedAndAcked() throws Exception {
		try (BareGateway bare = new BareGateway()) {
			Seen seen = new Seen();
			SocketClient c = client(bare.server.getLocalPort(), "7", seen);
			c.connect(false);
			// The auth frame is type 1 followed by the token "7" as text.
			assertArrayEquals(new byte[] { 1, '7' }, bare.accept());
			// Single message: type 2, message id 11, source user 9, then the data.
			bare.write(frame(2).putLong(11).putLong(9).put((byte) 'x'));
			assertEquals(9, next(seen.messages, SingleMessage.class).getSourceId());
			// The ack is type 0 and then id 11, 9 bytes in all. putLong at index 1 leaves byte 0
			// at zero.
			assertArrayEquals(ByteBuffer.allocate(9).putLong(1, 11).array(), bare.read());
			// Room message: id 12, target 4, source 9, then the data.
			bare.write(frame(3).putLong(12).putLong(4).putLong(9).put((byte) 'y'));
			assertEquals(4, next(seen.messages, GroupMessage.class).getTargetId());
			assertArrayEquals(ByteBuffer.allocate(9).putLong(1, 12).array(), bare.read());
			// Event: id 13 followed directly by the name-and-value JSON.
			bare.write(frame(4).putLong(13).put("{\"name\":\"greet\",\"value\":\"[1]\"}".getBytes(StandardCharsets.UTF_8)));
			assertEquals("[1]", next(seen.events));
			assertArrayEquals(ByteBuffer.allocate(9).putLong(1, 13).array(), bare.read());
			// Type 9 reaches onMessage as a CustomMessage whose text lists the frame's bytes, 9
			// and 1.
			bare.write(frame(9).put((byte) 1));
			assertEquals("custom data:9 1", next(seen.messages, CustomMessage.class).toString());
		}
	}

	@Test
	public void heartbeatIsAnsweredAndSilenceClosesAndReconnects() throws Exception {
		try (BareGateway bare = new BareGateway()) {
			Seen seen = new Seen();
			SocketClient c = client(bare.server.getLocalPort(), "7", seen);
			// The 1000 ms timeout still leaves the close to the once-a-minute check, as the waits
			// below show.
			c.setTimeOut(1000);
			c.connect(false);
			bare.accept();
			// A lone type-6 byte is a heartbeat. The client echoes it and calls onHit.
			bare.write(frame(6));
			assertArrayEquals(new byte[] { 6 }, bare.read());
			next(seen.hits);
			// nothing more arrives: the watcher, checking once a minute, closes with -2
			assertNull(seen.closes.poll(50, TimeUnit.SECONDS));
			assertEquals(-2, seen.closes.poll(15, TimeUnit.SECONDS).getCloseType());
			// A -2 close is reconnected by default, so the client connects again and sends its
			// auth frame anew.
			assertArrayEquals(new byte[] { 1, '7' }, bare.accept());
		}
	}

	@Test
	public void unackedMessageIsResentThenFailsAndClosedClientRefusesToSend() throws Exception {
		try (BareGateway bare = new BareGateway()) {
			Seen seen = new Seen();
			SocketClient c = client(bare.server.getLocalPort(), "7", seen);
			c.connect(false);
			bare.accept();
			CountDownLatch failed = new CountDownLatch(1);
			// Target 3, a 200 ms ack timeout, 2 resends and only a fail callback.
			c.send(3, "x".getBytes(StandardCharsets.UTF_8), 200, 2, null, (m, x) -> failed.countDown());
			byte[] first = bare.read();
			// Bytes 9 to 16 hold the target, after the type byte and the 8-byte message id.
			assertEquals(3, Utils.byte8ToLong(first, 9));
			// Each resend is a byte-for-byte copy with the same message id.
			assertArrayEquals(first, bare.read());
			assertArrayEquals(first, bare.read());
			assertTrue(failed.await(5, TimeUnit.SECONDS));
			assertTrue(c.getWaitConfirmMsgMap().isEmpty());
			// There is no fourth copy: two resends make three sends in all.
			assertEquals(0, bare.in.available());
			// With no ack, the result is false after 300 ms.
			assertFalse(c.syncSendEvent("greet", 300));

			c.close();
			assertEquals(1, next(seen.closes).getCloseType());
			CountDownLatch refused = new CountDownLatch(1);
			try {
				c.send(3, "y".getBytes(StandardCharsets.UTF_8), 200, 0, null, (m, x) -> refused.countDown());
				fail("sent while closed");
			} catch (ConnectInterruptException e) {
				// On a closed client, send runs the fail callback and then throws, so the latch is
				// already at zero here.
				assertEquals(0, refused.getCount());
			}
		}
	}

	@Test
	public void badTokenClosesWithMinus5AndReconnectsOnlyWhenAllowed() throws Exception {
		Seen plain = new Seen(), allowed = new Seen();
		// "nobody" is not all digits. The stub answers with the type-5 frame "-5:认证失败" and then
		// reads until the client disconnects.
		client(gateway.getPort(), "nobody", plain).connect(false);
		SocketClient retrying = client(gateway.getPort(), "nobody", allowed);
		// Adding -5 to the allowed close types makes this client reconnect after failed
		// authentication.
		retrying.addAllowReconnectionCloseType((byte) -5);
		retrying.connect(false);
		CloseArg arg = next(plain.closes);
		assertEquals(-5, arg.getCloseType());
		assertEquals("认证失败", arg.getCloseReason());
		// onOpen fires for each connection before authentication is answered, so two opens mean
		// one reconnect.
		next(allowed.opens);
		next(allowed.opens);
		retrying.destory();
		// The plain client's only open is its first connection. None follows in 1.5 s, so a -5
		// close alone does not reconnect.
		next(plain.opens);
		assertNull(plain.opens.poll(1500, TimeUnit.MILLISECONDS));
	}

	@Test
	public void gatewayStopClosesWithMinus1AndBothModesReconnectWhenItIsBack() throws Exception {
		int port = gateway.getPort();
		Seen sync = new Seen(), async = new Seen();
		SocketClient syncClient = client(port, "1", sync);
		// The no-argument connect() keeps its calling thread until the client is destroyed; client
		// 2 uses connect(false).
		Thread caller = new Thread(syncClient::connect);
		caller.start();
		client(port, "2", async).connect(false);
		next(sync.opens);
		next(async.opens);
		// The stub sends each connection the type-5 frame "-1:服务器关闭", then shuts its output.
		gateway.stop();
		assertEquals(-1, next(sync.closes).getCloseType());
		assertEquals(-1, next(async.closes).getCloseType());
		Thread.sleep(1500);
		// The new stub binds the same port, with address reuse on, and both clients reopen without
		// being told to.
		gateway = new GatewayStub(port, 60000);
		next(sync.opens);
		next(async.opens);

		connected(syncClient);
		// A reconnect reports a close of type 2 and then opens again.
		syncClient.reconnect();
		assertEquals(2, next(sync.closes).getCloseType());
		next(sync.opens);
		// Destroying the client releases the thread blocked in connect().
		syncClient.destory();
		caller.join(5000);
		assertFalse(caller.isAlive());
	}

	@Test
	public void callerCloseReconnectAndDestroy() throws Exception {
		Seen seen = new Seen();
		SocketClient c = client(gateway.getPort(), "1", seen);
		// the limit bounds the failed attempts in a row, not all connects over the client's life
		c.setMaxReconnectCount(1);
		c.connect(false);
		// Two opens get queued here: the first connection and the reconnect.
		c.reconnect();
		assertEquals(2, next(seen.closes).getCloseType());
		next(seen.opens);
		next(seen.opens);
		connected(c);
		// A caller's close() gives type 1 and, unlike reconnect(), no new connection within 1.5 s.
		c.close();
		assertEquals(1, next(seen.closes).getCloseType());
		assertTrue(c.isClose());
		assertNull(seen.opens.poll(1500, TimeUnit.MILLISECONDS));
		// an async client reconnects without blocking the caller
		Thread caller = new Thread(c::reconnect);
		caller.start();
		caller.join(5000);
		assertFalse(caller.isAlive());
		next(seen.opens);
		// destory() also reports type 1, and connect(false) afterwards opens nothing.
		c.destory();
		assertEquals(1, next(seen.closes).getCloseType());
		assertTrue(c.isDestory());
		c.connect(false);
		assertNull(seen.opens.poll(1500, TimeUnit.MILLISECONDS));
		assertTrue(seen.errors.isEmpty());
	}

	@Test
	public void connectFailureIsRetriedUpToTheMaximum() throws Exception {
		int port;
		// Binding and then closing a server socket leaves a loopback port with no listener, so
		// every connect is refused.
		try (ServerSocket s = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
			port = s.getLocalPort();
		}
		SocketClient c = client(port, "1", new Seen());
		c.setMaxReconnectCount(1);
		long start = System.currentTimeMillis();
		c.connect(false);
		// Even with one reconnect allowed, connect(false) returns only after at least 2000 ms, and
		// with no channel.
		assertTrue(System.currentTimeMillis() - start >= 2000);
		assertNull(c.getChannel());

		// a long outage is retried in a loop, not one stack frame deeper per attempt
		SocketClient deep = client(port, "1", new Seen());
		deep.setReconnectionWaitTime(0);
		deep.setMaxReconnectCount(3000);
		List<Throwable> thrown = new ArrayList<>();
		// thrown collects any Throwable, StackOverflowError included, since an error on this
		// thread would not fail the test by itself. The 128 KiB stack is a request that the JVM
		// may round or ignore.
		Thread caller = new Thread(null, () -> {
			try {
				deep.connect(false);
			} catch (Throwable e) {
				thrown.add(e);
			}
		}, "connect", 128 * 1024);
		caller.start();
		caller.join();
		assertEquals(new ArrayList<Throwable>(), thrown);
	}

	@Test
	public void exceptionWhileHandlingAFrameReachesOnError() throws Exception {
		try (BareGateway bare = new BareGateway()) {
			Seen seen = new Seen();
			client(bare.server.getLocalPort(), "7", seen).connect(false);
			bare.accept();
			// A two-byte type-2 frame is shorter than the message id the client reads after the
			// type byte. The resulting ArrayIndexOutOfBoundsException reaches onError.
			bare.write(frame(2).put((byte) 1));
			assertTrue(next(seen.errors) instanceof ArrayIndexOutOfBoundsException);
		}
	}
}
