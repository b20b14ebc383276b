/*
 * Tests the link layer built on the NIO endpoints. An acceptor thread queues each accepted link,
 * connect() pairs it with a connector's link, and the tests then do raw reads and gather writes.
 * They also run blocking readers that hand data to a callback and keep the bytes it leaves, and
 * they check the endpoint error rules. Each test gets a fresh port and acceptor in startAcceptor;
 * closeAcceptor expects the acceptor thread to end within 5 s and to have reported no failure.
 */
package com.prilavia.emx;

import static org.junit.Assert.*;

import com.prilavia.emx.EmxFactory.EmxImpl;
import com.prilavia.io.IOBuffer;
import com.prilavia.util.UtlAddressDescriptor;

import java.io.ByteArrayOutputStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class EmxNwLnkTest {
	/**
	 * The server side of each link, filled on the acceptor thread and taken by connect() or
	 * directly by a test.
	 */
	private final LinkedBlockingQueue<EmxNwLnk> accepted = new LinkedBlockingQueue<EmxNwLnk>();
	/**
	 * A thread-safe list because the acceptor thread adds to it while the test thread reads it in
	 * closeAcceptor.
	 */
	private final List<Throwable> failures = new CopyOnWriteArrayList<Throwable>();
	private String descriptor;
	private EmxNwLnkAcceptor acceptor;
	private Thread acceptorThread;

	@Before
	public void startAcceptor() throws Exception {
		descriptor = "tcp://127.0.0.1:" + EmxFactoryTest.freePort();
		acceptor = EmxNwLnkAcceptor.create(descriptor, new EmxNwLnkAcceptor.Callback() {
			public void handleAcceptedLink(final EmxNwLnk link) { accepted.add(link); }
			public void handleAcceptorFailure(final Throwable error) { failures.add(error); }
		});
		// The acceptor is a Runnable loop, so it runs on its own thread until close ends it.
		acceptorThread = new Thread(acceptor);
		acceptorThread.start();
	}

	@After
	public void closeAcceptor() throws Exception {
		acceptor.close();
		acceptorThread.join(5000);
		assertFalse(acceptorThread.isAlive());
		assertEquals(failures.toString(), 0, failures.size());
	}

	/**
	 * Sizes the buffer to the UTF-8 byte count, so getLength matches the encoded text exactly.
	 */
	static IOBuffer buffer(final String text) {
		final byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		final IOBuffer buf = IOBuffer.create(bytes.length);
		buf.getByteBuffer(0, bytes.length).put(bytes);
		return buf;
	}

	static void write(final EmxNwLnk link, final String text) throws EEmxException {
		final IOBuffer buf = buffer(text);
		// A write is expected to send the whole buffer in one call.
		assertEquals(buf.getLength(), link.write(buf, 0, buf.getLength()));
	}

	/** Reads until length bytes have come, as the link's own read() gives them. */
	private static String read(final EmxNwLnk link, final int length) throws EEmxException {
		link.setReadBuffer(IOBuffer.create(length), 0);
		int pos = 0;
		while(pos < length) link.setReadBuffer(link.getReadBuffer(), pos += link.read());
		final byte[] bytes = new byte[length];
		link.getReadBuffer().getByteBuffer(0, length).get(bytes);
		return new String(bytes, StandardCharsets.UTF_8);
	}

	private EmxNwLnk[] connect() throws Exception {
		final EmxNwLnk client = EmxNwLnkConnector.create(descriptor).connect();
		// Waits up to 5 s for the acceptor to hand over the matching server link; null means
		// nothing was accepted.
		final EmxNwLnk server = accepted.poll(5, TimeUnit.SECONDS);
		assertNotNull(server);
		return new EmxNwLnk[] { client, server };
	}

	@Test
	public void acceptorAndConnectorMakeOneLink() throws Exception {
		final EmxNwLnk[] link = connect();
		write(link[0], "ping");
		assertEquals("ping", read(link[1], 4));
		final IOBuffer[] bufs = { buffer("xxab"), buffer("cdyy") };
		// Offsets {2,0} and lengths {2,2} take "ab" from "xxab" and "cd" from "cdyy", 4 bytes in
		// all, gathered in one write.
		assertEquals(4, link[1].write(bufs, new int[] { 2, 0 }, new int[] { 2, 2 }, 2));
		assertEquals("abcd", read(link[0], 4));
		// With no data pending, a non-blocking read is expected to return 0 rather than wait.
		link[0].configureBlockingRead(false);
		assertEquals(0, link[0].read());
		// a second connect is a second link
		final EmxNwLnk[] second = connect();
		for(final EmxNwLnk l : second) l.close();
		for(final EmxNwLnk l : link) l.close();
		// Reading a closed link is expected to throw IllegalStateException.
		assertThrows(IllegalStateException.class, () -> link[0].read());
	}

	/** Collects newline-terminated lines and leaves a partial line unconsumed. */
	private static final class LineReader implements EmxNwLnkReader.Callback {
		final LinkedBlockingQueue<String> lines = new LinkedBlockingQueue<String>();
		/**
		 * Each latch starts at 1, so a count still at 1 later proves that event never came.
		 */
		final CountDownLatch closed = new CountDownLatch(1), failed = new CountDownLatch(1);

		public int handleReadData(final EmxNwLnk link, final IOBuffer buffer, final int length) {
			final byte[] bytes = new byte[length];
			buffer.getByteBuffer(0, length).get(bytes);
			final String text = new String(bytes, StandardCharsets.UTF_8);
			// The return value is the number of bytes consumed: everything up to and including the
			// last newline. "one\nhel" gives end 4, leaving "hel" to be joined with the next
			// "lo\n" as "hello". With no newline, -1 + 1 = 0 consumes nothing.
			final int end = text.lastIndexOf('\n') + 1;
			for(final String line : text.substring(0, end).split("\n")) if(!line.isEmpty()) lines.add(line);
			return end;
		}
		public void handleLinkClosure(final EmxNwLnk link) { closed.countDown(); }
		public void handleLinkFailure(final EmxNwLnk link, final Throwable error) { failed.countDown(); }
	}

	private static Thread start(final EmxNwLnkReader reader) {
		final Thread thread = new Thread(reader);
		thread.start();
		// Returns only once the reader has started, so writes made after it reach a running
		// reader.
		reader.waitForStart();
		return thread;
	}

	@Test
	public void blockingReaderDispatchesKeepsUnconsumedBytesAndGrows() throws Exception {
		// Runs the same checks with spin off and on.
		for(final boolean spin : new boolean[] { false, true }) {
			final EmxNwLnk[] link = connect();
			final LineReader lines = new LineReader();
			final Thread thread = start(EmxNwLnkBlockingReader.create(link[1], lines, spin));
			write(link[0], "one\nhel");
			assertEquals("one", lines.lines.poll(5, TimeUnit.SECONDS));
			write(link[0], "lo\nworld\n");
			assertEquals("hello", lines.lines.poll(5, TimeUnit.SECONDS));
			assertEquals("world", lines.lines.poll(5, TimeUnit.SECONDS));
			final ByteArrayOutputStream big = new ByteArrayOutputStream();
			// The test name expects the reader to grow its buffer until this 20000-byte line fits
			// and arrives as a single line.
			for(int i = 0; big.size() < 20000; i++) big.write('a' + i % 26);
			write(link[0], big.toString("UTF-8") + "\n");
			assertEquals(big.toString("UTF-8"), lines.lines.poll(5, TimeUnit.SECONDS));
			// closing the far end is a closure, not a failure
			link[0].close();
			assertTrue(lines.closed.await(5, TimeUnit.SECONDS));
			thread.join(5000);
			assertFalse(thread.isAlive());
			// A failed count still at 1 shows the far-end close was reported only as a closure.
			assertEquals(1, lines.failed.getCount());
			link[1].close();
		}
	}

	@Test
	public void blockingReaderStopsAndReportsFailure() throws Exception {
		final EmxNwLnk[] link = connect();
		final LineReader stopped = new LineReader();
		final EmxNwLnkBlockingReader reader = EmxNwLnkBlockingReader.create(link[1], stopped);
		final Thread thread = start(reader);
		// stop() is expected to return after the reader thread has ended, without reporting a
		// failure.
		reader.stop();
		assertFalse(thread.isAlive());
		assertEquals(1, stopped.failed.getCount());
		// closing the reader's own link under it is a failure
		final LineReader failing = new LineReader();
		start(EmxNwLnkBlockingReader.create(link[0], failing));
		// Gives the reader time to block in its read before its own link is closed under it.
		Thread.sleep(100);
		link[0].close();
		assertTrue(failing.failed.await(5, TimeUnit.SECONDS));
		link[1].close();
	}

	@Test
	public void endpointRules() throws Exception {
		final EmxFactory factory = EmxFactory.getInstance();
		// A descriptor with no port, or with port 70000 (above 65535), is an address format error.
		assertThrows(EEmxNwLnkInetAddrFormatException.class, () -> factory.createNwLnkServerEndpoint(EmxImpl.NIO, "tcp://127.0.0.1", null));
		assertThrows(EEmxNwLnkInetAddrFormatException.class, () -> factory.createNwLnkClientEndpoint(EmxImpl.NIO, "tcp://127.0.0.1:70000", null));
		// The acceptor already holds this descriptor's port, so binding again fails.
		assertThrows(EEmxNwLnkOpFailedException.class, () -> factory.createNwLnkServerEndpoint(EmxImpl.NIO, descriptor, null));
		assertThrows(EEmxNwLnkOpFailedException.class, () -> factory.createNwLnkServerEndpoint(EmxImpl.NIO, "tcp://no-such-host.invalid:24080", null));
		assertThrows(EEmxNwLnkOpFailedException.class, () -> factory.createNwLnkClientEndpoint(EmxImpl.NIO, "tcp://no-such-host.invalid:24080", null).connect());

		// non-blocking accept and connect
		final IEmxNwLnkServerEndpoint sep = factory.createNwLnkServerEndpoint(EmxImpl.NIO, "tcp://127.0.0.1:" + EmxFactoryTest.freePort(), null);
		sep.configureBlocking(false);
		// A non-blocking accept with no pending connection returns null; a second close is
		// tolerated, but accept after close is an invalid state.
		assertNull(sep.accept());
		sep.close();
		sep.close();
		assertThrows(EEmxInvalidStateException.class, () -> sep.accept());

		// the localport property is bound by the first connection only
		final int localPort = EmxFactoryTest.freePort();
		final UtlAddressDescriptor withLocalPort = UtlAddressDescriptor.parse(descriptor + "?localport=" + localPort, null);
		final EmxNwLnk client = EmxNwLnkConnector.create(withLocalPort).connect();
		final EmxNwLnk server = accepted.poll(5, TimeUnit.SECONDS);
		// and the descriptor keeps it for the next connect
		assertEquals(String.valueOf(localPort), withLocalPort.props.get("localport"));
		// The ServerSocket holds the port, so a client that asks to bind it locally fails to
		// connect.
		try(ServerSocket taken = new ServerSocket(EmxFactoryTest.freePort())) {
			final IEmxNwLnkClientEndpoint cep = factory.createNwLnkClientEndpoint(EmxImpl.NIO, descriptor + "?localport=" + taken.getLocalPort(), null);
			assertThrows(EEmxNwLnkOpFailedException.class, () -> cep.connect());
		}
		final IEmxNwLnkClientEndpoint cep = factory.createNwLnkClientEndpoint(EmxImpl.NIO, descriptor, null);
		final IEmxNwLnkPeerEndpoint pep = cep.connect();
		// Once connect has returned a peer, closing the client endpoint is expected to be an
		// invalid state.
		assertThrows(EEmxInvalidStateException.class, () -> cep.close());
		pep.close();
		// After the peer is closed, both read and write are expected to throw
		// EEmxInvalidStateException.
		assertThrows(EEmxInvalidStateException.class, () -> pep.read(IOBuffer.create(1), 0));
		assertThrows(EEmxInvalidStateException.class, () -> pep.write(IOBuffer.create(1), 0, 1));
		client.close();
		server.close();
	}
}
