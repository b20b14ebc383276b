/*
 * Runs both ends of one link in a single process: an acceptor thread queues the accepted link, the
 * main thread connects a client, and a blocking reader thread on the server end prints each chunk
 * it is handed. The main thread writes each word after the descriptor as its own buffer. It then
 * waits on a latch that the reader counts down once per received byte, and only after that stops
 * the reader and closes both links and the acceptor.
 */
import com.prilavia.emx.EmxNwLnk;
import com.prilavia.emx.EmxNwLnkAcceptor;
import com.prilavia.emx.EmxNwLnkBlockingReader;
import com.prilavia.emx.EmxNwLnkConnector;
import com.prilavia.emx.EmxNwLnkReader;
import com.prilavia.io.IOBuffer;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Sends each word given after the descriptor over a link and prints what the reader at the other end receives.
 * Usage: java -cp target/classes example/LinkExample.java tcp://127.0.0.1:12000 hello world
 */
public class LinkExample {
	public static void main(final String[] args) throws Exception {
		final LinkedBlockingQueue<EmxNwLnk> accepted = new LinkedBlockingQueue<EmxNwLnk>();
		final EmxNwLnkAcceptor acceptor = EmxNwLnkAcceptor.create(args[0], new EmxNwLnkAcceptor.Callback() {
			public void handleAcceptedLink(final EmxNwLnk link) { accepted.add(link); }
			public void handleAcceptorFailure(final Throwable error) { error.printStackTrace(); }
		});
		new Thread(acceptor).start();
		final EmxNwLnk client = EmxNwLnkConnector.create(args[0]).connect();
		// Blocks until the acceptor callback queues the server end of this connection.
		final EmxNwLnk server = accepted.take();

		// print what arrives until every byte sent has come
		final String[] words = java.util.Arrays.copyOfRange(args, 1, args.length);
		// The count is bytes, not words: for "hello" "world" it is 10, so the wait ends however
		// the bytes are split across reads; with no words it is 0 and the await returns at once.
		final CountDownLatch received = new CountDownLatch(String.join("", words).getBytes(StandardCharsets.UTF_8).length);
		final EmxNwLnkBlockingReader reader = EmxNwLnkBlockingReader.create(server, new EmxNwLnkReader.Callback() {
			public int handleReadData(final EmxNwLnk link, final IOBuffer buffer, final int length) {
				final byte[] bytes = new byte[length];
				buffer.getByteBuffer(0, length).get(bytes);
				System.out.println("received: " + new String(bytes, StandardCharsets.UTF_8));
				for(int i = 0; i < length; i++) received.countDown();
				return length;
			}
			public void handleLinkClosure(final EmxNwLnk link) { }
			public void handleLinkFailure(final EmxNwLnk link, final Throwable error) { }
		});
		final Thread readerThread = new Thread(reader);
		readerThread.start();
		reader.waitForStart();

		for(final String text : words) {
			final byte[] word = text.getBytes(StandardCharsets.UTF_8);
			final IOBuffer buffer = IOBuffer.create(word.length);
			buffer.getByteBuffer(0, word.length).put(word);
			client.write(buffer, 0, word.length);
			buffer.dispose();
		}
		received.await();

		reader.stop();
		client.close();
		server.close();
		acceptor.close();
	}
}
