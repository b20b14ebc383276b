/*
 * Runs the link layer over real loopback connections described as rdma addresses. The first test
 * has an acceptor and a connector exchange messages through blocking readers, then checks how
 * stopping a reader and closing one side end each end. The second test drives the endpoint objects
 * directly: non-blocking operations must be refused, and closed or handed-over handles must reject
 * calls. The last test checks that malformed, out-of-range, already-bound and unlistened addresses
 * fail with the expected exceptions. Collector gathers delivered bytes and records how a link
 * ended.
 */
package com.prilavia.emx.ucx;

import static org.junit.Assert.*;

import com.prilavia.emx.*;
import com.prilavia.io.IOBuffer;
import com.prilavia.util.UtlAddressDescriptor;
import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Random;
import java.util.concurrent.*;
import org.junit.Test;

public class EmxUcxNwLnkTest {

    /** Takes nothing until keepUntil bytes are buffered, then all of them. */
    static final class Collector implements EmxNwLnkReader.Callback {
        /**
         * While fewer than keepUntil bytes are buffered, handleReadData consumes nothing and
         * returns 0, so the reader must keep those bytes and deliver them again with later data; 0
         * consumes every delivery.
         */
        final int keepUntil;
        final ByteArrayOutputStream got = new ByteArrayOutputStream();
        /**
         * Completes with null on a clean closure and with the error on a failure, so a test tells
         * the two apart by the value.
         */
        final CompletableFuture<Throwable> end = new CompletableFuture<>();
        Collector(int keepUntil) { this.keepUntil = keepUntil; }
        /**
         * Synchronized on the same monitor as await, so the notifyAll below wakes a waiting test
         * thread. The return value is the count of bytes consumed.
         */
        public synchronized int handleReadData(EmxNwLnk link, IOBuffer buffer, int length) {
            // With keepUntil 11000, the first 5000-byte message alone returns 0 here, and only the
            // combined 11000 bytes are taken.
            if (length < keepUntil) return 0;
            byte[] b = new byte[length];
            buffer.getByteBuffer(0, length).get(b);
            got.write(b, 0, length);
            notifyAll();
            return length;
        }
        public void handleLinkClosure(EmxNwLnk link) { end.complete(null); }
        public void handleLinkFailure(EmxNwLnk link, Throwable error) { end.complete(error); }
        /**
         * Waits in 100 ms slices for at most 5 seconds, then returns whatever arrived even if it
         * is short, leaving the mismatch for the caller's array assertion to report.
         */
        synchronized byte[] await(int n) throws InterruptedException {
            long until = System.currentTimeMillis() + 5000;
            while (got.size() < n && System.currentTimeMillis() < until) wait(100);
            return got.toByteArray();
        }
    }

    /**
     * Binds an ephemeral loopback port and releases it at once, so the port is only likely to
     * still be free when the test uses it.
     */
    static int freePort() throws Exception {
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) { return s.getLocalPort(); }
    }

    static byte[] random(int n) {
        byte[] b = new byte[n];
        // Seeding with the length makes each payload repeatable, and messages of different lengths
        // get different contents.
        new Random(n).nextBytes(b);
        return b;
    }

    static long write(EmxNwLnk link, byte[] b) throws Exception {
        // Three spare leading bytes put the payload at offset 3, so the write is checked with a
        // nonzero offset. The buffer is disposed even when the write throws.
        IOBuffer buf = IOBuffer.create(b.length + 3);
        buf.getByteBuffer(3, b.length).put(b);
        try { return link.write(buf, 3, b.length); } finally { buf.dispose(); }
    }

    static Thread start(Runnable r) { Thread t = new Thread(r); t.start(); return t; }

    @Test
    public void rdmaLinkCarriesMessagesBothWaysAndClosingEndsTheOtherSide() throws Exception {
        String descr = "rdma://127.0.0.1:" + freePort();
        BlockingQueue<EmxNwLnk> accepted = new LinkedBlockingQueue<>();
        EmxNwLnkAcceptor acceptor = EmxNwLnkAcceptor.create(descr, new EmxNwLnkAcceptor.Callback() {
            public void handleAcceptedLink(EmxNwLnk link) { accepted.add(link); }
            public void handleAcceptorFailure(Throwable error) { error.printStackTrace(); }
        });
        // The acceptor is a Runnable that runs its accept loop on its own thread.
        Thread acceptorThread = start(acceptor);
        EmxNwLnk client = EmxNwLnkConnector.create(descr).connect();
        // poll returns null after 5 seconds without an accepted link, which assertNotNull then
        // reports.
        EmxNwLnk server = accepted.poll(5, TimeUnit.SECONDS);
        assertNotNull(server);

        byte[] m1 = random(5000), m2 = random(6000), m3 = random(100);
        // The server collector holds out for 5000 + 6000 = 11000 bytes, while the client collector
        // takes each delivery as it comes.
        Collector atServer = new Collector(m1.length + m2.length), atClient = new Collector(0);
        EmxNwLnkBlockingReader serverReader = EmxNwLnkBlockingReader.create(server, atServer);
        EmxNwLnkBlockingReader clientReader = EmxNwLnkBlockingReader.create(client, atClient);
        Thread serverThread = start(serverReader), clientThread = start(clientReader);

        // two messages past the 8192-byte buffer, the first kept in front of the second
        assertEquals(m1.length, write(client, m1));
        assertEquals(m2.length, write(client, m2));
        assertEquals(m3.length, write(server, m3));
        ByteArrayOutputStream both = new ByteArrayOutputStream();
        both.write(m1);
        both.write(m2);
        assertArrayEquals(both.toByteArray(), atServer.await(m1.length + m2.length));
        assertArrayEquals(m3, atClient.await(m3.length));

        // Stopping a reader must end its thread before stop returns, and must report neither
        // closure nor failure to the callback.
        clientReader.stop();
        assertFalse(clientThread.isAlive());
        assertFalse(atClient.end.isDone());

        client.close();
        // Closing the client reaches the server reader as a failure of type
        // EEmxNwLnkOpFailedException, not as a clean closure.
        Throwable end = atServer.end.get(5, TimeUnit.SECONDS);
        assertTrue(end instanceof EEmxNwLnkOpFailedException);
        serverThread.join(5000);
        assertFalse(serverThread.isAlive());
        server.close();
        acceptor.close();
        assertFalse(acceptorThread.isAlive());
    }

    @Test
    public void nonBlockingRequestsAreRefusedAndClosedEndpointsRefuseCalls() throws Exception {
        UtlAddressDescriptor descr = UtlAddressDescriptor.parse("rdma://127.0.0.1:" + freePort(), null);
        IEmxNwLnkServerEndpoint sep = EmxUcxNwLnkServerEndpoint.create(descr);
        IEmxNwLnkClientEndpoint cep = EmxUcxNwLnkClientEndpoint.create(descr);
        // The wait condition only serves to call the non-blocking overloads, which must throw.
        EmxNwLnkOpWaitCond wait = new EmxNwLnkOpWaitCond();
        IOBuffer buf = IOBuffer.create(8);

        // These endpoints are blocking only: asking for non-blocking mode or calling a method that
        // takes a wait condition throws UnsupportedOperationException.
        assertTrue(cep.isBlocking());
        assertThrows(UnsupportedOperationException.class, () -> cep.configureBlocking(false));
        assertThrows(UnsupportedOperationException.class, () -> cep.connect(wait));
        assertThrows(UnsupportedOperationException.class, () -> sep.configureBlocking(false));
        assertThrows(UnsupportedOperationException.class, () -> sep.accept(wait));
        IEmxNwLnkPeerEndpoint cpep = cep.connect();
        IEmxNwLnkPeerEndpoint spep = sep.accept();
        assertThrows(UnsupportedOperationException.class, () -> spep.configureBlocking(false));
        // A peer endpoint reads only through a callback, so the buffer-based read is refused, as
        // are the asynchronous and gathering writes below.
        assertThrows(UnsupportedOperationException.class, () -> spep.read(buf, 0, 8));
        assertThrows(UnsupportedOperationException.class, () -> cpep.write(buf, 0, 8, wait));
        assertThrows(UnsupportedOperationException.class,
                () -> cpep.write(new IOBuffer[] {buf}, new int[] {0}, new int[] {8}, 1));

        // the connected client's handle belongs to its peer
        assertThrows(EEmxInvalidStateException.class, cep::close);
        assertThrows(EEmxInvalidStateException.class, cep::connect);
        assertTrue(cep.isBlocking());

        // The second close must not throw, while every later call on the closed peer raises
        // EEmxInvalidStateException.
        cpep.close();
        cpep.close();
        assertThrows(EEmxInvalidStateException.class, () -> cpep.write(buf, 0, 8));
        assertThrows(EEmxInvalidStateException.class, () -> cpep.read((b, o, l) -> { }));
        assertThrows(EEmxInvalidStateException.class, cpep::isBlocking);
        // the peer closing its end fails the read
        assertThrows(EEmxNwLnkOpFailedException.class, () -> spep.read((b, o, l) -> { }));
        spep.close();
        sep.close();
        assertThrows(EEmxInvalidStateException.class, sep::accept);
        // A client endpoint closed before it ever connected also refuses connect.
        IEmxNwLnkClientEndpoint unused = EmxUcxNwLnkClientEndpoint.create(descr);
        unused.close();
        assertThrows(EEmxInvalidStateException.class, unused::connect);
        buf.dispose();
    }

    @Test
    public void badAddressesFail() throws Exception {
        // The address lacks a port.
        assertThrows(EEmxNwLnkInetAddrFormatException.class,
                () -> EmxUcxNwLnkClientEndpoint.create(UtlAddressDescriptor.parse("rdma://127.0.0.1", null)));
        // 70000 lies outside the 0 to 65535 port range.
        assertThrows(EEmxNwLnkInetAddrFormatException.class,
                () -> EmxUcxNwLnkServerEndpoint.create(UtlAddressDescriptor.parse("rdma://127.0.0.1:70000", null)));
        // The ServerSocket keeps the port bound, so the endpoint's own bind fails with
        // EEmxNwLnkOpFailedException rather than a format error.
        try (ServerSocket taken = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            assertThrows(EEmxNwLnkOpFailedException.class, () -> EmxUcxNwLnkServerEndpoint.create(
                    UtlAddressDescriptor.parse("rdma://127.0.0.1:" + taken.getLocalPort(), null)));
        }
        // nobody listens: the connector closes the client it could not connect
        assertThrows(EEmxNwLnkOpFailedException.class,
                () -> EmxNwLnkConnector.create("rdma://127.0.0.1:" + freePort()).connect());
    }
}
