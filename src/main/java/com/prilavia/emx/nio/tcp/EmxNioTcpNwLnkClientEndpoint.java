/*
 * Opens a TCP connection to the address parsed from a descriptor, optionally from a fixed local
 * port, and hands the connected channel to a new peer endpoint. The blocking mode chosen before
 * the first connect is stored and applied when the channel is opened; in non-blocking mode connect
 * returns null until a later call finds the connection finished. After a successful connect the
 * endpoint refuses configureBlocking, connect and close, since the channel now belongs to the
 * peer; after a failed one it drops the channel so the next connect starts over.
 */
package com.prilavia.emx.nio.tcp;

import com.prilavia.emx.EEmxException;
import com.prilavia.emx.EEmxInvalidStateException;
import com.prilavia.emx.EEmxNwLnkInetAddrFormatException;
import com.prilavia.emx.EEmxNwLnkOpFailedException;
import com.prilavia.emx.EmxNwLnkInetAddr;
import com.prilavia.emx.EmxNwLnkOpWaitCond;
import com.prilavia.emx.EmxNwLnkProps;
import com.prilavia.emx.EmxObject;
import com.prilavia.emx.IEmxNwConnectReadyEvent;
import com.prilavia.emx.IEmxNwLnkClientEndpoint;
import com.prilavia.emx.IEmxNwLnkPeerEndpoint;
import com.prilavia.util.UtlAddressDescriptor;
import com.prilavia.util.UtlProps;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.channels.SocketChannel;
import java.nio.channels.UnresolvedAddressException;

/**
 * Connecting side of a TCP network link over a java.nio SocketChannel. Once connected the channel belongs to the returned
 * peer endpoint.
 */
public final class EmxNioTcpNwLnkClientEndpoint extends EmxObject implements IEmxNwLnkClientEndpoint {
	//-----------------------------------------------------------------------
	// DATA
	//-----------------------------------------------------------------------
	private final InetSocketAddress remoteAddr;
	/** The local port to bind, -1 for any. */
	private final int localPort;
	private SocketChannel channel;
	private boolean blocking = true;
	private boolean connected = false;
	private boolean closed = false;

	//-----------------------------------------------------------------------
	// CONSTRUCTION
	//-----------------------------------------------------------------------
	private EmxNioTcpNwLnkClientEndpoint(final UtlAddressDescriptor addrDescr) throws EEmxException {
		final EmxNwLnkInetAddr addr;
		try {
			addr = EmxNwLnkInetAddr.parse(addrDescr.address);
		} catch(IllegalArgumentException e) {
			throw new EEmxNwLnkInetAddrFormatException(addrDescr.address);
		}
		this.remoteAddr = new InetSocketAddress(addr.host, addr.port);
		this.localPort = UtlProps.getValue(addrDescr.props, EmxNwLnkProps.Socket.localport.toString(), -1);
	}

	/**
	 * Creates a client endpoint for the descriptor's address; its "localport" property, when set, is the local port bound.
	 * @param addrDescr the descriptor
	 * @return the client endpoint
	 * @throws EEmxException on a bad address
	 */
	public static IEmxNwLnkClientEndpoint create(final UtlAddressDescriptor addrDescr) throws EEmxException {
		return new EmxNioTcpNwLnkClientEndpoint(addrDescr);
	}

	//-----------------------------------------------------------------------
	// BLOCKING
	//-----------------------------------------------------------------------
	@Override
	public final void configureBlocking(final boolean blocking) throws EEmxInvalidStateException, EEmxNwLnkOpFailedException {
		if(this.closed) throw new EEmxInvalidStateException("configureBlocking", "closed");
		else if(this.connected) throw new EEmxInvalidStateException("configureBlocking", "connected");
		try {
			// Before the first connect there is no channel yet; the stored flag is applied when
			// connect opens one.
			if(this.channel != null) this.channel.configureBlocking(blocking);
			this.blocking = blocking;
		} catch(IOException e) {
			throw new EEmxNwLnkOpFailedException(e);
		}
	}

	@Override
	public final boolean isBlocking() throws EEmxInvalidStateException {
		if(this.closed) throw new EEmxInvalidStateException("isBlocking", "closed");
		return this.blocking;
	}

	//-----------------------------------------------------------------------
	// CONNECT
	//-----------------------------------------------------------------------
	@Override
	public final IEmxNwLnkPeerEndpoint connect(final EmxNwLnkOpWaitCond waitCond) throws EEmxInvalidStateException, EEmxNwLnkOpFailedException {
		if(this.closed) throw new EEmxInvalidStateException("connect", "closed");
		else if(this.connected) throw new EEmxInvalidStateException("connect", "connected");
		try {
			final boolean done;
			// The first call opens, configures and starts connecting the channel; later calls on a
			// pending non-blocking connect only call finishConnect.
			if(this.channel == null) {
				this.channel = SocketChannel.open();
				this.channel.configureBlocking(this.blocking);
				// A port of 0 lets the system choose the local port; only the default -1 leaves
				// the channel unbound.
				if(this.localPort >= 0) this.channel.bind(new InetSocketAddress(this.localPort));
				done = this.channel.connect(this.remoteAddr);
			} else done = this.channel.finishConnect();
			// non-blocking: null until a later call finds the channel connected
			if(!done) return null;
			// From here the channel belongs to the returned peer; this endpoint will reject a
			// further connect, a close and a mode change.
			this.connected = true;
			return new EmxNioTcpNwLnkPeerEndpoint(this.channel);
		} catch(IOException | UnresolvedAddressException e) {
			// Closing and dropping the channel lets the next connect open a fresh one instead of
			// calling finishConnect on a failed one. UnresolvedAddressException is caught because
			// a host that did not resolve throws that unchecked exception.
			try { if(this.channel != null) this.channel.close(); } catch(IOException ignore) { }
			this.channel = null;
			throw new EEmxNwLnkOpFailedException(e);
		}
	}

	@Override
	public final IEmxNwLnkPeerEndpoint connect() throws EEmxInvalidStateException, EEmxNwLnkOpFailedException {
		return connect(null/*waitCond*/);
	}

	@Override
	public final IEmxNwConnectReadyEvent getConnectReadyEvent() { return null; }

	//-----------------------------------------------------------------------
	// CLOSE
	//-----------------------------------------------------------------------
	@Override
	public final void close() throws EEmxInvalidStateException, EEmxNwLnkOpFailedException {
		if(this.closed) return;
		else if(this.connected) throw new EEmxInvalidStateException("close", "connected");
		// Set before closing the channel, so a failing close still leaves the endpoint closed.
		this.closed = true;
		try {
			if(this.channel != null) this.channel.close();
		} catch(IOException e) {
			throw new EEmxNwLnkOpFailedException(e);
		}
	}
}
