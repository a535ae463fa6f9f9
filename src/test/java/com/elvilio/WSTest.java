/*
 * Integration tests for the WebSocket server on a free local port per test, using a raw socket
 * client. Client writes a fixed handshake, sends masked frames built by frame(), and parses the
 * server's unmasked text frames. Events records each callback into thread-safe queues, and tests
 * poll these with timeouts because callbacks run on server threads. Each test starts its server
 * through start(), and stop() shuts that port down afterwards.
 */
package com.elvilio;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class WSTest
{
	/**
	 * This is set by freePort before every test and used by start, open and stop.
	 */
	private int port;
	private final Events events = new Events();

	/**记录回调的事件，会话ID取自查询串*/
	static final class Events implements WSEvent
	{
		/**
		 * onOpen returns this value; a test sets it to false to refuse the connection.
		 */
		volatile boolean accept = true;
		/**
		 * When greeting is non-null it is pushed from inside onOpen, before the server has
		 * accepted the session.
		 */
		volatile String path, query, greeting;
		/**
		 * Holds one array per complete message, added when the null end marker arrives.
		 */
		final BlockingQueue<byte[]> messages = new LinkedBlockingQueue<>();
		/**
		 * Holds the size of every data chunk, so a test can check that no chunk exceeds the
		 * configured buffer.
		 */
		final List<Integer> chunks = Collections.synchronizedList(new ArrayList<>());
		final BlockingQueue<WSSession> closed = new LinkedBlockingQueue<>();
		final BlockingQueue<Throwable> errors = new LinkedBlockingQueue<>();
		private final ByteArrayOutputStream message = new ByteArrayOutputStream();

		@Override
		public boolean onOpen(String path, String query, WSSession session)
		{
			this.path = path;
			this.query = query;
			// Using the query as ID lets open() find the session with WS.getSession(port, id).
			session.setID(query);
			if (greeting != null)
				session.push(greeting, true);
			return accept;
		}
		@Override
		public void onMessage(byte[] bs, int size, WSSession session)
		{
			if (bs == null)
			{
				messages.add(message.toByteArray());
				message.reset();
			} else
			{
				chunks.add(size);
				message.write(bs, 0, size);
			}
		}
		@Override
		public void onClose(WSSession session)
		{
			closed.add(session);
		}
		@Override
		public void onException(Throwable e, WSSession session)
		{
			errors.add(e);
		}
	}

	/**测试用的原始套接字客户端：发送带掩码的帧，读取服务端的帧*/
	static final class Client
	{
		final Socket socket;
		final DataInputStream in;
		final OutputStream out;

		Client(int port, String target) throws IOException
		{
			// The 5-second timeout makes a read fail instead of hanging. The listener test lowers
			// it to 1 second to spot a client the server has not answered.
			socket = new Socket("127.0.0.1", port);
			socket.setSoTimeout(5000);
			in = new DataInputStream(socket.getInputStream());
			out = socket.getOutputStream();
			// A fixed Sec-WebSocket-Key makes the expected Sec-WebSocket-Accept a constant the
			// handshake test can compare.
			out.write(("GET " + target + " HTTP/1.1\r\nHost: 127.0.0.1\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n"
				+ "Sec-WebSocket-Key: dGhlIHNhbXBsZSBub25jZQ==\r\nSec-WebSocket-Version: 13\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
		}
		/**读握手响应头*/
		String response() throws IOException
		{
			final StringBuilder head = new StringBuilder();
			// Reading one byte at a time stops exactly at the blank line, so frame bytes after the
			// headers stay in the stream.
			while (!head.toString().endsWith("\r\n\r\n"))
				head.append((char) in.readUnsignedByte());
			return head.toString();
		}
		/**分段发送，每段之间停顿50毫秒，最后发送剩余部分*/
		void send(byte[] frame, int... pieces) throws Exception
		{
			// With no pieces the whole frame goes in one write. Each 50 ms pause makes the server
			// likely to see every piece in a separate read.
			int off = 0;
			for (int piece : pieces)
			{
				out.write(frame, off, piece);
				out.flush();
				off += piece;
				Thread.sleep(50);
			}
			out.write(frame, off, frame.length - off);
			out.flush();
		}
		byte[] readFrame() throws IOException
		{
			// Every server frame must be a final text frame. Its length byte is read as-is,
			// because server frames carry no mask bit.
			assertEquals(0x81, in.readUnsignedByte());
			long length = in.readUnsignedByte();
			if (length == 126)
				length = in.readUnsignedShort();
			else if (length == 127)
				length = in.readLong();
			// The cast to int holds for the payload sizes these tests use.
			final byte[] data = new byte[(int) length];
			in.readFully(data);
			return data;
		}
	}

	/**
	 * Builds a final, masked client frame with the 7-bit, 16-bit or 64-bit length form. For
	 * example, 300 bytes gives 0xFE and then 0x012C, and 70000 bytes gives 0xFF and then eight
	 * length bytes.
	 */
	static byte[] frame(int opcode, byte[] data) throws IOException
	{
		final byte[] mask = {0x37, (byte) 0xfa, 0x21, 0x3d};
		final ByteArrayOutputStream frame = new ByteArrayOutputStream();
		final DataOutputStream out = new DataOutputStream(frame);
		out.write(0x80 | opcode);
		if (data.length < 126)
			out.write(0x80 | data.length);
		else if (data.length < 65536)
		{
			out.write(0x80 | 126);
			out.writeShort(data.length);
		} else
		{
			out.write(0x80 | 127);
			out.writeLong(data.length);
		}
		out.write(mask);
		for (int i = 0; i < data.length; i++)
			out.write(data[i] ^ mask[i % 4]);
		return frame.toByteArray();
	}

	static byte[] bytes(int size)
	{
		final byte[] bs = new byte[size];
		// The i/251 term shifts the pattern every 251 bytes, so the sequence does not repeat every
		// 256 bytes. Index 0 gives 0 and index 256 gives 1, so a chunk written at a wrong offset
		// shows up as a mismatch.
		for (int i = 0; i < size; i++)
			bs[i] = (byte) (i * 7 + i / 251);
		return bs;
	}

	static void waitFor(BooleanSupplier condition) throws InterruptedException
	{
		// This polls up to 500 times at 10 ms, about 5 seconds. The final assert then reports a
		// condition that never became true.
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++)
			Thread.sleep(10);
		assertTrue(condition.getAsBoolean());
	}

	@BeforeEach
	void freePort() throws IOException
	{
		// Binding to port 0 gets a free port from the system. The socket is closed at once, so the
		// server can bind that port.
		try (ServerSocket socket = new ServerSocket(0))
		{
			port = socket.getLocalPort();
		}
	}

	@AfterEach
	void stop()
	{
		WS.stopWS(port);
	}

	private void start(WS.Config config) throws IOException
	{
		WS.init(port, config, events);
	}

	/**连接并完成握手，等待会话登记*/
	private Client open(String id) throws Exception
	{
		final Client client = new Client(port, "/chat?" + id);
		assertTrue(client.response().startsWith("HTTP/1.1 101 Switching Protocols\r\n"));
		// Polling getSession means the test does not rely on registration having finished when the
		// 101 response is read.
		waitFor(() -> WS.getSession(port, id) != null);
		return client;
	}

	@Test
	void initRefusesSecondServerOnPortAndNullEvent() throws Exception
	{
		start(null);
		// A second init on a busy port and an init with a null event handler both throw. open("a")
		// then shows the first server still serves.
		assertThrows(RuntimeException.class, () -> WS.init(port, null, events));
		assertThrows(RuntimeException.class, () -> WS.init(port + 1, null, null));
		open("a");
	}

	@Test
	void handshakeAnswersAcceptKeyAndOpensWithPathAndQuery() throws Exception
	{
		start(null);
		final Client client = new Client(port, "/chat?alice");
		assertTrue(client.response().contains("\r\nSec-WebSocket-Accept: s3pPLMBiTxaQ9kYGzzhZRbK+xOo=\r\n"));
		waitFor(() -> WS.getSession(port, "alice") != null);
		assertEquals("/chat", events.path);
		assertEquals("alice", events.query);
		// setID on a session that already has an ID returns false and keeps the old ID.
		assertFalse(WS.getSession(port, "alice").setID("other"));
		assertEquals("alice", WS.getSession(port, "alice").getID());
	}

	@Test
	void onOpenReturningFalseRefusesTheClient() throws Exception
	{
		events.accept = false;
		start(null);
		final Client client = new Client(port, "/chat?eve");
		client.response();
		// A refused client still gets a response, then the server closes the connection and no
		// session is registered.
		assertEquals(-1, client.in.read());
		assertNull(WS.getSession(port, "eve"));
	}

	@Test
	void receivesAllThreeLengthFormsInBufferSizedChunks() throws Exception
	{
		// Payloads of 100, 300 and 70000 bytes use the 7-bit, 16-bit and 64-bit length forms. The
		// final check requires every delivered chunk to be at most 256 bytes, the first Config
		// value.
		start(new WS.Config((short) 256, 10000, (short) 100));
		final Client client = open("a");
		for (int size : new int[] {100, 300, 70000})
		{
			client.send(frame(0x1, bytes(size)));
			assertArrayEquals(bytes(size), events.messages.poll(5, TimeUnit.SECONDS));
		}
		assertTrue(events.chunks.stream().allMatch(size -> size <= 256));
	}

	@Test
	void frameInPiecesIsUnmaskedWhole() throws Exception
	{
		start(new WS.Config((short) 1001, 10000, (short) 100));
		final Client client = open("a");
		// The 2001-byte payload makes a 2009-byte frame: 2 header bytes, 2 length bytes, 4 mask
		// bytes and the payload. It is sent as 3, 1001, 7 and then 998 bytes. The first piece ends
		// inside the 16-bit length field.
		client.send(frame(0x1, bytes(2001)), 3, 1001, 7);
		assertArrayEquals(bytes(2001), events.messages.poll(5, TimeUnit.SECONDS));
	}

	@Test
	void pushesStringsAndStreamsQueuedOrAtOnce() throws Exception
	{
		events.greeting = "welcome";
		start(null);
		final Client client = open("a");
		// The greeting pushed during onOpen arrives as the first frame after the handshake.
		assertArrayEquals("welcome".getBytes(StandardCharsets.UTF_8), client.readFrame());
		final WSSession session = WS.getSession(port, "a");
		session.push("hi", true);
		assertArrayEquals("hi".getBytes(StandardCharsets.UTF_8), client.readFrame());
		// Each of the 300 characters is 3 bytes in UTF-8, so the 900-byte frame uses the 16-bit
		// length form.
		final String text = new String(new char[300]).replace('\0', '字');
		session.push(text, false);
		assertArrayEquals(text.getBytes(StandardCharsets.UTF_8), client.readFrame());
		// Both flag values are exercised for strings and for streams. The 70000-byte stream needs
		// the 64-bit length form.
		session.push(new ByteArrayInputStream(bytes(70000)), 70000, true);
		assertArrayEquals(bytes(70000), client.readFrame());
		session.push(new ByteArrayInputStream(bytes(5)), 5, false);
		assertArrayEquals(bytes(5), client.readFrame());
	}

	@Test
	void closeFrameOrDisconnectEndsTheSession() throws Exception
	{
		start(null);
		final Client a = open("a");
		final Client b = open("b");
		// One session ends with an empty close frame (opcode 0x8), the other by dropping its
		// socket. Both must reach onClose and leave the registry, and the server must close a's
		// connection.
		a.send(frame(0x8, new byte[0]));
		b.socket.close();
		waitFor(() -> WS.getWSAllSession(port).isEmpty());
		assertNotNull(events.closed.poll(5, TimeUnit.SECONDS));
		assertNotNull(events.closed.poll(5, TimeUnit.SECONDS));
		assertEquals(-1, a.in.read());
	}

	@Test
	void serverClosesSessionAndPushThenThrows() throws Exception
	{
		start(null);
		final Client a = open("a");
		final Client b = open("b");
		final WSSession session = WS.getSession(port, "a");
		session.close();
		assertEquals(-1, a.in.read());
		// After a server-side close, pushing to the session throws.
		assertThrows(RuntimeException.class, () -> session.push("late", false));
		WS.close(port, "b");
		assertEquals(-1, b.in.read());
		waitFor(() -> events.closed.size() == 2 && WS.getWSAllSession(port).isEmpty());
	}

	@Test
	void stalledFrameEndsAtReadTimeout() throws Exception
	{
		start(new WS.Config((short) 1024, 1000, (short) 100));
		final Client client = open("a");
		final long start = System.nanoTime();
		// Only the first 20 of the frame's 106 bytes are sent, leaving the server waiting for
		// payload. The error must come no sooner than the 1000 given as the second Config value,
		// counted as one second.
		client.send(Arrays.copyOf(frame(0x1, bytes(100)), 20));
		assertNotNull(events.errors.poll(5, TimeUnit.SECONDS));
		assertTrue(System.nanoTime() - start >= 1_000_000_000L);
		assertEquals(-1, client.in.read());
		assertNotNull(events.closed.poll(5, TimeUnit.SECONDS));
	}

	@Test
	void registryFindsSessionsByPortAndId() throws Exception
	{
		start(null);
		open("a");
		open("b");
		final WSSession a = WS.getSession(port, "a");
		// getAllSession spans every port, and isHaveCurSession finds other IDs on the same server.
		assertEquals(2, WS.getAllSession().size());
		assertTrue(WS.getWSAllSession(port).contains(a));
		assertEquals(2, WS.getWSAllSession(port).size());
		assertTrue(a.isHaveCurSession("b"));
		assertFalse(a.isHaveCurSession("c"));
	}

	@Test
	void refusedDuplicateIdKeepsTheFirstSession() throws Exception
	{
		start(null);
		final Client first = open("bob");
		final WSSession session = WS.getSession(port, "bob");
		// A second client reusing "bob" gets a response and is then disconnected. The reported
		// error names the ID, and the first session stays registered.
		final Client second = new Client(port, "/chat?bob");
		second.response();
		assertEquals(-1, second.in.read());
		assertTrue(events.errors.poll(5, TimeUnit.SECONDS).getMessage().contains("bob"));
		assertSame(session, WS.getSession(port, "bob"));
		assertEquals(1, WS.getWSAllSession(port).size());
		assertTrue(WS.getAllSession().contains(session));
		WS.close(port, "bob");
		assertEquals(-1, first.in.read());
	}

	@Test
	void listenerWaitsWhileMoreThanSessionSumAreOpen() throws Exception
	{
		start(new WS.Config((short) 1024, 10000, (short) 1));
		final List<Client> clients = new ArrayList<>();
		Client waiting = null;
		// Clients connect one at a time. The first whose handshake response times out is kept as
		// the waiting one, and the size check ends the loop if none ever waits.
		while (waiting == null)
		{
			assertTrue(clients.size() < 4);
			final Client client = new Client(port, "/chat?c" + clients.size());
			client.socket.setSoTimeout(1000);
			try
			{
				client.response();
				waitFor(() -> WS.getAllSession().size() == clients.size() + 1);
				clients.add(client);
			} catch (IOException e)
			{
				waiting = client;
			}
		}
		// At least two sessions opened with 1 as the third Config value before a client had to
		// wait.
		assertTrue(WS.getAllSession().size() > 1);
		for (Client client : clients)
			client.socket.close();
		// A socket remains usable after a read timeout, so the waiting client can read its
		// response once the other clients have closed.
		waiting.socket.setSoTimeout(5000);
		assertTrue(waiting.response().startsWith("HTTP/1.1 101"));
	}

	@Test
	void stopAndRestartServer() throws Exception
	{
		start(null);
		final Client before = open("a");
		// reStart drops the existing connection but still accepts new ones on the same port.
		// stopWS closes sessions, empties the registry and refuses further connections.
		WS.reStart(port);
		assertEquals(-1, before.in.read());
		final Client after = open("b");
		WS.stopWS(port);
		assertEquals(-1, after.in.read());
		assertTrue(WS.getAllSession().isEmpty());
		assertThrows(IOException.class, () -> new Socket("127.0.0.1", port));
	}

	@Test
	void sessionKeepsValuesAndKnowsItsClient() throws Exception
	{
		start(null);
		open("a");
		final WSSession session = WS.getSession(port, "a");
		session.put("k", 1);
		assertEquals(1, session.get("k"));
		session.remove("k");
		assertNull(session.get("k"));
		assertEquals("127.0.0.1", session.getRemoteIp());
		// With start(null), the session's read encoding is ISO-8859-1.
		assertEquals(StandardCharsets.ISO_8859_1, session.getReadEncode());
	}
}
