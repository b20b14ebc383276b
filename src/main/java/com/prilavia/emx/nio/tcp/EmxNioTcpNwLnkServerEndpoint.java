/*
 * Wraps a java.nio ServerSocketChannel as a network link server endpoint. The private constructor,
 * reached only through create, parses the descriptor's address and binds the channel, and the
 * other methods forward to that channel. A single closed flag is the shared state:
 * configureBlocking, isBlocking and accept throw EEmxInvalidStateException once close has set it.
 * Each accepted SocketChannel is wrapped in an EmxNioTcpNwLnkPeerEndpoint, and channel
 * IOExceptions surface as EEmxNwLnkOpFailedException.
 */
package com.prilavia.emx.nio.tcp;

import com.prilavia.emx.EEmxException;
import com.prilavia.emx.EEmxInvalidStateException;
import com.prilavia.emx.EEmxNwLnkInetAddrFormatException;
import com.prilavia.emx.EEmxNwLnkOpFailedException;
import com.prilavia.emx.EmxNwLnkInetAddr;
import com.prilavia.emx.EmxNwLnkOpWaitCond;
import com.prilavia.emx.EmxObject;
import com.prilavia.emx.IEmxNwAcceptReadyEvent;
import com.prilavia.emx.IEmxNwLnkPeerEndpoint;
import com.prilavia.emx.IEmxNwLnkServerEndpoint;
import com.prilavia.util.UtlAddressDescriptor;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.channels.UnresolvedAddressException;

/**
 * Listening side of a TCP network link: a java.nio ServerSocketChannel bound to the descriptor's address.
 */
public final class EmxNioTcpNwLnkServerEndpoint extends EmxObject implements IEmxNwLnkServerEndpoint {
	//-----------------------------------------------------------------------
	// DATA
	//-----------------------------------------------------------------------
	private final ServerSocketChannel channel;
	/**
	 * Set by close and never cleared, so an endpoint cannot be reused after closing.
	 */
	private boolean closed = false;

	//-----------------------------------------------------------------------
	// CONSTRUCTION
	//-----------------------------------------------------------------------
	private EmxNioTcpNwLnkServerEndpoint(final UtlAddressDescriptor addrDescr) throws EEmxException {
		final EmxNwLnkInetAddr addr;
		try {
			// A malformed address becomes EEmxNwLnkInetAddrFormatException carrying the raw
			// descriptor text, thrown before any channel is opened.
			addr = EmxNwLnkInetAddr.parse(addrDescr.address);
		} catch(IllegalArgumentException e) {
			throw new EEmxNwLnkInetAddrFormatException(addrDescr.address);
		}
		ServerSocketChannel channel = null;
		try {
			channel = ServerSocketChannel.open();
			// bind throws the unchecked UnresolvedAddressException when the host cannot be
			// resolved, which is why the catch below takes it alongside IOException.
			channel.bind(new InetSocketAddress(addr.host, addr.port));
		} catch(IOException | UnresolvedAddressException e) {
			// If open succeeded but bind failed, the opened channel is closed so it does not stay
			// open; an error from that close is dropped so the bind failure is the one reported.
			try { if(channel != null) channel.close(); } catch(IOException ignore) { }
			throw new EEmxNwLnkOpFailedException(e);
		}
		// Reached only after bind succeeded, since every failure above throws, so the final field
		// always holds a bound channel.
		this.channel = channel;
	}

	/**
	 * Creates a server endpoint listening on the descriptor's address.
	 * @param addrDescr the descriptor
	 * @return the server endpoint
	 * @throws EEmxException on a bad address or when the address cannot be bound
	 */
	public static IEmxNwLnkServerEndpoint create(final UtlAddressDescriptor addrDescr) throws EEmxException {
		return new EmxNioTcpNwLnkServerEndpoint(addrDescr);
	}

	//-----------------------------------------------------------------------
	// BLOCKING
	//-----------------------------------------------------------------------
	@Override
	public final void configureBlocking(final boolean blocking) throws EEmxInvalidStateException, EEmxNwLnkOpFailedException {
		if(this.closed) throw new EEmxInvalidStateException("configureBlocking", "closed");
		try {
			this.channel.configureBlocking(blocking);
		} catch(IOException e) {
			throw new EEmxNwLnkOpFailedException(e);
		}
	}

	@Override
	public final boolean isBlocking() throws EEmxInvalidStateException {
		if(this.closed) throw new EEmxInvalidStateException("isBlocking", "closed");
		return this.channel.isBlocking();
	}

	//-----------------------------------------------------------------------
	// ACCEPT
	//-----------------------------------------------------------------------
	@Override
	public final IEmxNwLnkPeerEndpoint accept(final EmxNwLnkOpWaitCond waitCond) throws EEmxInvalidStateException, EEmxNwLnkOpFailedException {
		if(this.closed) throw new EEmxInvalidStateException("accept", "closed");
		try {
			// In non-blocking mode accept returns null when no connection is pending, and that
			// null reaches the caller in place of a peer endpoint; in blocking mode the call
			// waits. The waitCond argument is not consulted.
			final SocketChannel peer = this.channel.accept();
			return peer == null? null : new EmxNioTcpNwLnkPeerEndpoint(peer);
		} catch(IOException e) {
			throw new EEmxNwLnkOpFailedException(e);
		}
	}

	@Override
	public final IEmxNwLnkPeerEndpoint accept() throws EEmxInvalidStateException, EEmxNwLnkOpFailedException {
		return accept(null/*waitCond*/);
	}

	@Override
	public final IEmxNwAcceptReadyEvent getAcceptReadyEvent() { return null; }

	//-----------------------------------------------------------------------
	// CLOSE
	//-----------------------------------------------------------------------
	@Override
	public final void close() throws EEmxNwLnkOpFailedException {
		if(this.closed) return;
		// The flag is set before the channel closes, so even if that close throws, later calls see
		// the endpoint as closed and a second close returns without trying again.
		this.closed = true;
		try {
			this.channel.close();
		} catch(IOException e) {
			throw new EEmxNwLnkOpFailedException(e);
		}
	}
}
