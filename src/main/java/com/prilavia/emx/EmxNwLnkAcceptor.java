package com.prilavia.emx;

import com.prilavia.trace.Tracer;
import com.prilavia.util.UtlAddressDescriptor;
import com.prilavia.util.UtlThrowable;

import java.util.concurrent.atomic.AtomicReference;

/**
 *A convenience class which takes an {@link IEmxNwLnkServerEndpoint} and turns it into an {@link EmxNwLnk} when a link is accepted.
 */
public final class EmxNwLnkAcceptor extends EmxObject implements Runnable {
	//-----------------------------------------------------------------------
	// CALLBACK
	//-----------------------------------------------------------------------
	public interface Callback {
		/**
		 * Called when a link is accepted
		 * @param link the accepted link itself
		 */
		void handleAcceptedLink(final EmxNwLnk link);

		/**
		 * Called when the acceptor fails to accept a link successfully.
		 * @param error a throwable describing the error
		 */
		void handleAcceptorFailure(final Throwable error);
	}

	//-----------------------------------------------------------------------
	// DATA
	//-----------------------------------------------------------------------
	private final AtomicReference<Thread> runner;
	private final IEmxNwLnkServerEndpoint sep;
	private final Callback cb;
	/**
	 * Volatile so the run loop on the acceptor thread sees a stop() made from another thread.
	 */
	private volatile boolean stopped = false;

	//-----------------------------------------------------------------------
	// CONSTRUCTION
	//-----------------------------------------------------------------------
	private EmxNwLnkAcceptor(final UtlAddressDescriptor descriptor, final Callback cb) throws EEmxException {
		if(descriptor == null) throw new IllegalArgumentException("descriptor cannot be null");
		if(cb == null) throw new IllegalArgumentException("callback cannot be null");
		this.runner = new AtomicReference<Thread>();
		// The impl follows the descriptor type, so an "rdma" descriptor gets a UCX server
		// endpoint.
		this.sep = EmxFactory.getInstance().createNwLnkServerEndpoint(EmxFactory.getInstance().getDefaultEmxImpl(descriptor), descriptor);
		// Blocking mode makes accept() wait for each incoming connection.
		this.sep.configureBlocking(true);
		this.cb = cb;
	}

	/**
	 * Creates a link acceptor with the specified descriptor.
	 * @param descriptor the address of the underlying server link endpoint.
	 * @param cb the callback that receives accepted links
	 * @return the link acceptor
	 * @throws EEmxException on failure
	 */
	public final static EmxNwLnkAcceptor create(final UtlAddressDescriptor descriptor, final Callback cb) throws EEmxException {
		return new EmxNwLnkAcceptor(descriptor, cb);
	}

	/**
	 * Creates a link acceptor with the specified descriptor.
	 * @param descriptor the address of the underlying server link endpoint.
	 * @param cb the callback that receives accepted links
	 * @return the link acceptor
	 * @throws EEmxException on failure
	 */
	public final static EmxNwLnkAcceptor create(final String descriptor, final Callback cb) throws EEmxException {
		return create(UtlAddressDescriptor.parse(descriptor, null), cb);
	}

	//-----------------------------------------------------------------------
	// ACCEPT
	//-----------------------------------------------------------------------
	/**
	 * Accept a link from the underlying server link endpoint
	 * @return the accepted link in the form of an {@link EmxNwLnk}
	 * @throws EEmxException on failure to accept the link
	 */
	public final EmxNwLnk accept() throws EEmxException {
		// Each link takes two accepted connections. The first becomes the read side and the second
		// the write side. This matches EmxNwLnkConnector, which connects its write link first.
		IEmxNwLnkPeerEndpoint readPep = null, writePep = null;
		try {
			readPep = this.sep.accept();
			writePep = this.sep.accept();
			return new EmxNwLnk(writePep, readPep);
		} finally {
			// If either accept fails, the connection already accepted is closed so no half link is
			// left open.
			if(readPep == null || writePep == null) {
				if(readPep != null) readPep.close();
				if(writePep != null) writePep.close();
			}
		}
	}

	//-----------------------------------------------------------------------
	// RUN
	//-----------------------------------------------------------------------
	@Override
	public final void run() {
		// save our reference
		this.runner.set(Thread.currentThread());

		try {
			// keep accepting
			try {
				// Runs until stop() or the first failure. Any exception from accept or from the
				// callback ends the loop.
				while(!this.stopped) {
					this.cb.handleAcceptedLink(this.accept());
				}
			} finally {
				 // After a stop the server endpoint is left open for close(). Only a failure
				 // closes it here.
				 if(!stopped) this.sep.close();
			}
		} catch(Throwable e) {
			// Errors raised after stop(), such as from its interrupt, are expected and are neither
			// logged nor reported.
			if(!this.stopped) {
				this.tracer.log(UtlThrowable.prepareStackTrace(e), Tracer.Level.SEVERE);
				this.cb.handleAcceptorFailure(e);
			}
		} finally { this.runner.set(null); }
	}

	//-----------------------------------------------------------------------
	// STOP
	//-----------------------------------------------------------------------
	/**
	 * Stop the acceptor.
	 * @return this object.
	 */
	public final EmxNwLnkAcceptor stop() {
		if(!this.stopped) {
			this.stopped = true;
			final Thread runner = this.runner.get();
			// A stop() from inside the callback skips the interrupt and join, since the runner
			// cannot wait for itself. Interrupts to the stopping thread are ignored until the
			// runner exits.
			if(runner != null && runner != Thread.currentThread()) {
				runner.interrupt();
				while(true) {
					try { runner.join(); break; }
					catch(InterruptedException ignore) { }
				}
			}
		}
		return this;
	}

	/**
	 * Stops and closes the link acceptor.
	 * @throws EEmxException on failure
	 */
	public final void close() throws EEmxException {
		// Stopping first sets the flag, so the loop does not report the failure caused by closing
		// the endpoint.
		stop();
		this.sep.close();
	}
}
