package com.prilavia.emx.ucx;

import com.prilavia.emx.IEmxNwLnkPeerEndpoint.IDataReceiver;
import com.prilavia.io.IOBuffer;

import java.io.EOFException;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.channels.Channel;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * A stand-in for the native UCX binding and its RDMA device: it does the binding's work over
 * loopback TCP with java.nio channels. Each send is one message, framed by a 4-byte length, and
 * each recv hands one whole message to the registered data receiver as native memory. A handle
 * is a number that maps to the endpoint's channels. Blocking calls wait in interruptible
 * channels, so an interrupt ends them (and closes the channel).
 */
final class EmxUcx {
    private static final class Endpoint {
        volatile ServerSocketChannel server;
        volatile SocketChannel channel;
        volatile IDataReceiver receiver;
    }

    private static final AtomicLong nextHandle = new AtomicLong(1);
    private static final Map<Long, Endpoint> endpoints = new ConcurrentHashMap<>();

    private EmxUcx() {
    }

    static long createEndpoint() {
        long handle = nextHandle.getAndIncrement();
        endpoints.put(handle, new Endpoint());
        return handle;
    }

    /**
     * Closes the endpoint's channel, which ends a recv or send blocked on it.
     */
    static void destroyEndpoint(long ep) {
        Endpoint endpoint = endpoints.remove(ep);
        if (endpoint != null) {
            close(endpoint.channel);
        }
    }

    static long createServerEndpoint() {
        return createEndpoint();
    }

    static void destroyServerEndpoint(long sep) {
        Endpoint endpoint = endpoints.remove(sep);
        if (endpoint != null) {
            close(endpoint.server);
        }
    }

    static void listen(long sep, String ifAddr, short port) throws IOException {
        Endpoint endpoint = get(sep);
        endpoint.server = ServerSocketChannel.open();
        endpoint.server.bind(address(ifAddr, port));
    }

    static void accept(long sep, long ep) throws IOException {
        get(ep).channel = get(sep).server.accept();
    }

    /**
     * Connects, then sends the empty message that the accepting side waits for. The local
     * address is bound only when one is given.
     */
    static void connect(long ep, String localIfAddr, short localPort, String remoteIfAddr, short remotePort) throws IOException {
        Endpoint endpoint = get(ep);
        SocketChannel channel = SocketChannel.open();
        endpoint.channel = channel;
        if (localIfAddr != null || localPort != 0) {
            channel.bind(localIfAddr == null ? new InetSocketAddress(localPort & 0xffff) : address(localIfAddr, localPort));
        }
        channel.connect(address(remoteIfAddr, remotePort));
        writeFully(channel, ByteBuffer.allocate(4));
    }

    static void registerDataReceiver(long ep, IDataReceiver receiver) {
        get(ep).receiver = receiver;
    }

    /**
     * The endpoint may already be destroyed, when it was closed during the recv.
     */
    static void deregisterDataReceiver(long ep) {
        Endpoint endpoint = endpoints.get(ep);
        if (endpoint != null) {
            endpoint.receiver = null;
        }
    }

    /**
     * Blocks for one message and hands it to the registered receiver. The peer closing its end
     * is an EOFException.
     */
    static void recv(long ep) throws IOException {
        Endpoint endpoint = get(ep);
        ByteBuffer header = ByteBuffer.allocate(4);
        readFully(endpoint.channel, header);
        int length = header.getInt(0);
        IOBuffer buf = IOBuffer.create(length);
        try {
            readFully(endpoint.channel, buf.getByteBuffer(0, length));
            endpoint.receiver.onData(buf.getNativeAddress(), 0, length);
        } finally {
            buf.dispose();
        }
    }

    /**
     * Sends length bytes of native memory from address + offset as one message.
     */
    static void send(long ep, long address, int offset, int length) throws IOException {
        Endpoint endpoint = get(ep);
        IOBuffer buf = IOBuffer.create(4 + length);
        try {
            buf.getByteBuffer(0, 4).putInt(length);
            buf.putFrom(4, address, offset, length);
            writeFully(endpoint.channel, buf.getByteBuffer(0, 4 + length));
        } finally {
            buf.dispose();
        }
    }

    private static Endpoint get(long handle) {
        Endpoint endpoint = endpoints.get(handle);
        if (endpoint == null) {
            throw new IllegalStateException("no endpoint with handle " + handle);
        }
        return endpoint;
    }

    private static InetSocketAddress address(String host, short port) throws UnknownHostException {
        InetSocketAddress address = new InetSocketAddress(host, port & 0xffff);
        if (address.isUnresolved()) {
            throw new UnknownHostException(host);
        }
        return address;
    }

    private static void readFully(SocketChannel channel, ByteBuffer bytes) throws IOException {
        while (bytes.hasRemaining()) {
            if (channel.read(bytes) < 0) {
                throw new EOFException("the peer closed its end");
            }
        }
    }

    private static void writeFully(SocketChannel channel, ByteBuffer bytes) throws IOException {
        while (bytes.hasRemaining()) {
            channel.write(bytes);
        }
    }

    private static void close(Channel channel) {
        if (channel != null) {
            try {
                channel.close();
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }
}
