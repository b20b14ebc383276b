package com.prilavia.emx;

import com.prilavia.trace.Tracer;
import com.prilavia.util.UtlAddressDescriptor;
import com.prilavia.util.UtlThrowable;

/**
 * Convenience class which connects two links to create an {@link EmxNwLnk}
 */
public final class EmxNwLnkConnector extends EmxObject {

	//-----------------------------------------------------------------------
	// DATA
	//-----------------------------------------------------------------------
	private final UtlAddressDescriptor connectDescriptor;

	//-----------------------------------------------------------------------
	// CONSTRUCTION
	//-----------------------------------------------------------------------
	private EmxNwLnkConnector(final UtlAddressDescriptor descriptor) throws EEmxException {
		if(descriptor == null) throw new IllegalArgumentException("descriptor cannot be null");
		this.connectDescriptor = descriptor;
	}

	/**
	 * Creates a link connector for the specified descriptor
	 * @param descriptor the descriptor to which to connect
	 * @return a new link connector
	 * @throws EEmxException on failure
	 */
	public final static EmxNwLnkConnector create(final UtlAddressDescriptor descriptor) throws EEmxException {
		return new EmxNwLnkConnector(descriptor);
	}

	/**
	 * Creates a link connector for the specified descriptor
	 * @param descriptor the descriptor to which to connect
	 * @return a new link connector
	 * @throws EEmxException on failure
	 */
	public final static EmxNwLnkConnector create(final String descriptor) throws EEmxException {
		return create(UtlAddressDescriptor.parse(descriptor, null));
	}

	//-----------------------------------------------------------------------
	// CONNECT
	//-----------------------------------------------------------------------
	private final IEmxNwLnkPeerEndpoint connectCore() throws EEmxException {
		IEmxNwLnkClientEndpoint cep = EmxFactory.getInstance().createNwLnkClientEndpoint(EmxFactory.getInstance().getDefaultEmxImpl(connectDescriptor), connectDescriptor);
		cep.configureBlocking(true);
		IEmxNwLnkPeerEndpoint pep = null;
		try {
			// Assigning inside the return lets the finally tell success from failure. On a throw,
			// pep is still null and the client endpoint is closed.
			return pep = cep.connect();
		} finally {
			if(pep == null) cep.close();
		}
	}

	/**
	 * Blocking connect to the endpoint specified in the connector's descriptor. The resulting link is returned in the form of an {@link EmxNwLnk}.
	 * @return an {@link EmxNwLnk} represeting both read and write links
	 * @throws EEmxException on failure to connect
	 */
	public final EmxNwLnk connect() throws EEmxException {
		// connect write link
		IEmxNwLnkPeerEndpoint writePep = connectCore(), readPep = null;
		Object localport = null;
		// The first connection is the write link and the second the read link. EmxNwLnkAcceptor
		// takes its first accepted connection as the read side, so this order must match.
		try {
			// the read link must not reuse the write link's local port; it is put back below for
			// the next connect
			localport = this.connectDescriptor.props.remove(EmxNwLnkProps.Socket.localport.toString());
			return new EmxNwLnk(writePep, readPep = connectCore());
		} finally {
			if(localport != null) this.connectDescriptor.props.put(EmxNwLnkProps.Socket.localport.toString(), localport);
			// When the read link fails, the write link is closed. A failure while closing is only
			// logged, so the original exception still propagates.
			if(readPep == null) {
				try {
					writePep.close();
				} catch(Throwable e) {
					this.tracer.log(UtlThrowable.prepareStackTrace(e), Tracer.Level.WARNING);
				}
			}
		}
	}
}
