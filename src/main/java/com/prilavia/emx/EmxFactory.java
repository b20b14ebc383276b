package com.prilavia.emx;

import com.prilavia.config.Config;
import com.prilavia.emx.nio.EmxNioAlarmEvent;
import com.prilavia.emx.nio.EmxNioDispatcher;
import com.prilavia.emx.nio.EmxNioUserEvent;
import com.prilavia.emx.nio.tcp.EmxNioTcpNwLnkClientEndpoint;
import com.prilavia.emx.nio.tcp.EmxNioTcpNwLnkServerEndpoint;
import com.prilavia.emx.ucx.EmxUcxNwLnkClientEndpoint;
import com.prilavia.emx.ucx.EmxUcxNwLnkServerEndpoint;
import com.prilavia.util.UtlAddressDescriptor;

import java.util.HashMap;

/**
 * Process-wide singleton that maps an EmxImpl choice to concrete NIO or UCX objects. Every factory
 * method first replaces DEFAULT with the configured platform default and then switches on the
 * result.
 */
public final class EmxFactory extends EmxObject {
	//-----------------------------------------------------------------------
	// ENUM
	//-----------------------------------------------------------------------
	public enum EmxImpl {
		/** Default for the platform */ DEFAULT,
		/** non-blocking IO EMX */ NIO,
		/** UCX (RDMA) implementation */ UCX
	}

	//-----------------------------------------------------------------------
	// MEMBERS
	//-----------------------------------------------------------------------
	private static EmxFactory instance = new EmxFactory();
	/**
	 * Never DEFAULT once the constructor finishes, so the factory switches only ever see NIO or
	 * UCX here.
	 */
	private EmxImpl defImpl;

	//-----------------------------------------------------------------------
	// CONSTRUCTION
	//-----------------------------------------------------------------------
	private EmxFactory() {
		// The value configured under "nv.emx.impl" picks the platform default. NIO is used when
		// nothing is set.
		final String defImplStr = Config.getValue("nv.emx.impl", EmxImpl.NIO.toString());
		try {
			// Upper-casing makes the setting case-insensitive, so "nio" also resolves to NIO. A
			// name that matches no constant throws IllegalArgumentException and falls back to NIO
			// below.
			this.defImpl = EmxImpl.valueOf(defImplStr.toUpperCase());
			// DEFAULT must not be stored here. Otherwise resolving DEFAULT in the factory methods
			// would yield DEFAULT again and reach the "Unknown EMX implementaiton" branch.
			if(this.defImpl == EmxImpl.DEFAULT) this.defImpl = EmxImpl.NIO;
		} catch(IllegalArgumentException e) {
			this.defImpl = EmxImpl.NIO;
		}

		// setup trace level
		Config.setTraceLevel(this.tracer, "nv.emx.factory.trace");
	}

	//-----------------------------------------------------------------------
	// INSTANCE
	//-----------------------------------------------------------------------
	public static EmxFactory getInstance() { return instance; }

	//-----------------------------------------------------------------------
	// PRIVATE
	//-----------------------------------------------------------------------
	private final UtlAddressDescriptor parseDescriptor(final String descriptorStr, final HashMap<String,Object> props) throws EEmxNwLnkDescriptorFormatException {
		// A null string is rejected as an argument error rather than reported as a descriptor
		// format problem.
		if(descriptorStr == null) throw new IllegalArgumentException();
		try {
			// Parse errors are rethrown as EEmxNwLnkDescriptorFormatException carrying the
			// offending string, so callers see one checked type for bad descriptors.
			return UtlAddressDescriptor.parse(descriptorStr, props);
		} catch(IllegalArgumentException e) {
			throw new EEmxNwLnkDescriptorFormatException(descriptorStr);
		}
	}

	//-----------------------------------------------------------------------
	// ACCESSORS
	//-----------------------------------------------------------------------
	/**
	 * @return the default emx impl to use on this platform
	 */
	public final EmxImpl getDefaultEmxImpl() { return this.defImpl; }

	/**
	 * @return determines the correct emx impl to use by default for th eprovided descriptor
	 */
	public final EmxImpl getDefaultEmxImpl(final UtlAddressDescriptor descriptor) {
		// An "rdma" type, in any case, always selects UCX whatever the configured default. Every
		// other type, including "tcp", gets the platform default.
		if(descriptor.type.compareToIgnoreCase("rdma") == 0) {
			return EmxImpl.UCX;
		}
		else return getDefaultEmxImpl();
	}

	/**
	 * @return determines the correct emx impl to use by default for th eprovided descriptor
	 */
	public final EmxImpl getDefaultEmxImpl(final String descriptorStr) throws EEmxException {
		// Parsed without extra properties.
		return getDefaultEmxImpl(parseDescriptor(descriptorStr, null));
	}

	//-----------------------------------------------------------------------
	// FACTORY METHODS
	//-----------------------------------------------------------------------
	/**
	 * Instantiates an EMX Dispatcher
	 * @param impl the emx impl type
	 * @param name friendly name to use for thread / channel info etc
	 * @param params emx dispatcher parameters
	 * @return a new dispatcher of the specified [impl] type
	 */
	public final IEmxDispatcher createDispatcher(final EmxImpl impl, final String name, final IEmxDispatcher.Params params) throws EEmxException {
		EmxImpl resImpl = impl;
		if(resImpl == EmxImpl.DEFAULT) resImpl = this.defImpl;
		// A null impl fails here with NullPointerException, since Java cannot switch on a null
		// enum.
		switch(resImpl) {
		// The dispatcher gets a clone of the caller's params, so later changes by the caller do
		// not reach it. Null yields freshly created params.
		case NIO: return new EmxNioDispatcher(name, params == null? IEmxDispatcher.Params.create() : params.clone());
		// UCX provides no dispatcher, user event or alarm event. These paths throw unchecked
		// exceptions rather than EEmxException.
		case UCX: throw new UnsupportedOperationException("non blocking IO is currently not supported by the UCX EMX implementation");
		default: throw new IllegalArgumentException("Unknown EMX implementaiton [" + resImpl + "]");
		}
	}

	/**
	 * Instantiates an EMX User Event
	 * @param impl the emx impl type
	 * @param handler the emx event handler to receive events
	 * @return a new user event
	 */
	public final IEmxUserEvent createUserEvent(final EmxImpl impl, final IEmxEventHandler handler) {
		EmxImpl resImpl = impl;
		if(resImpl == EmxImpl.DEFAULT) resImpl = this.defImpl;
		switch(resImpl) {
		case NIO: return new EmxNioUserEvent(handler);
		case UCX: throw new UnsupportedOperationException("user events are currently not supported by the UCX EMX implementation");
		default: throw new IllegalArgumentException("Unknown EMX implementaiton [" + resImpl + "]");
		}
	}

	/**
	 * Instantiates an EMX Alarm Event
	 * @param impl the emx impl type
	 * @param handler the emx event handler
	 * @return a new alarm event
	 */
	public final IEmxAlarmEvent createAlarmEvent(final EmxImpl impl, final IEmxEventHandler handler, final int interval) {
		EmxImpl resImpl = impl;
		if(resImpl == EmxImpl.DEFAULT) resImpl = this.defImpl;
		switch(resImpl) {
		case NIO: return new EmxNioAlarmEvent(handler, interval);
		case UCX: throw new UnsupportedOperationException("alarm events are currently not supported by the UCX EMX implementation");
		default: throw new IllegalArgumentException("Unknown EMX implementaiton [" + resImpl + "]");
		}
	}

	/**
	 * Instantiates an EMX network link endpoint
	 * @param client true if a client endpoint, false for a server
	 * @param impl the emx impl type
	 * @param descriptor the address descriptor
	 * @return an instance of the requested type
	 */
	public final IEmxNwLnkEndpoint createNwLnkEndpoint(final boolean client, final EmxImpl impl, final UtlAddressDescriptor descriptor) throws EEmxNwLnkInvalidTypeException, EEmxException {
		EmxImpl resImpl = impl;
		if(resImpl == EmxImpl.DEFAULT) resImpl = this.defImpl;
		switch(resImpl) {
		case NIO:
			// The impl and the descriptor type must agree: NIO accepts only "tcp" and UCX only
			// "rdma", ignoring case. Any other pairing throws EEmxNwLnkInvalidTypeException. An
			// impl taken from getDefaultEmxImpl(descriptor) always matches "rdma", but matches
			// "tcp" only while the configured default is NIO.
			if(descriptor.type.compareToIgnoreCase("tcp") == 0) {
				return client? EmxNioTcpNwLnkClientEndpoint.create(descriptor) : EmxNioTcpNwLnkServerEndpoint.create(descriptor);
			}
			else throw new EEmxNwLnkInvalidTypeException(descriptor.type);
		case UCX:
			if(descriptor.type.compareToIgnoreCase("rdma") == 0) {
				return client? EmxUcxNwLnkClientEndpoint.create(descriptor) : EmxUcxNwLnkServerEndpoint.create(descriptor);				
			}
			else throw new EEmxNwLnkInvalidTypeException(descriptor.type);
		default: throw new IllegalArgumentException("Unknown EMX implementaiton [" + resImpl + "]");
		}
	}
	
	/**
	 * Instantiates an EMX network link endpoint
	 * @param client true if a client endpoint, false for a server
	 * @param impl the emx impl type
	 * @param descriptorStr the string form of the address descriptor
	 * @param props properties used when parsing the descriptor
	 * @return an instance of the requested type
	 */
	public final IEmxNwLnkEndpoint createNwLnkEndpoint(final boolean client, final EmxImpl impl, final String descriptorStr, final HashMap<String,Object> props) throws EEmxNwLnkDescriptorFormatException, EEmxNwLnkInvalidTypeException, EEmxException {
		// A null descriptorStr throws IllegalArgumentException, and an unparsable one throws
		// EEmxNwLnkDescriptorFormatException, before any endpoint is created.
		return createNwLnkEndpoint(client, impl, parseDescriptor(descriptorStr, props));
	}

	/**
	 * Instantiates an EMX network link client endpoint
	 * @param impl the emx impl type
	 * @param descriptorStr the string form of the address descriptor
	 * @param props properties used when parsing the descriptor
	 * @return an instance of the requested type
	 */
	public final IEmxNwLnkClientEndpoint createNwLnkClientEndpoint(final EmxImpl impl, final String descriptorStr, final HashMap<String,Object> props) throws EEmxNwLnkDescriptorFormatException, EEmxNwLnkInvalidTypeException, EEmxException {
		// The cast holds because client=true routes to the ClientEndpoint create methods.
		return (IEmxNwLnkClientEndpoint) createNwLnkEndpoint(true, impl, descriptorStr, props);
	}

	/**
	 * Instantiates an EMX network link client endpoint
	 * @param impl the emx impl type
	 * @param descriptor the address descriptor
	 * @return an instance of the requested type
	 */
	public final IEmxNwLnkClientEndpoint createNwLnkClientEndpoint(final EmxImpl impl, final UtlAddressDescriptor descriptor) throws EEmxNwLnkDescriptorFormatException, EEmxNwLnkInvalidTypeException, EEmxException {
		return (IEmxNwLnkClientEndpoint) createNwLnkEndpoint(true, impl, descriptor);
	}

	/**
	 * Instantiates an EMX network link server endpoint
	 * @param impl the emx impl type
	 * @param descriptorStr the string form of the address descriptor
	 * @param props properties used when parsing the descriptor
	 * @return an instance of the requested type
	 */
	public final IEmxNwLnkServerEndpoint createNwLnkServerEndpoint(final EmxImpl impl, final String descriptorStr, final HashMap<String,Object> props) throws EEmxNwLnkDescriptorFormatException, EEmxNwLnkInvalidTypeException, EEmxException {
		// The cast holds because client=false routes to the ServerEndpoint create methods.
		return (IEmxNwLnkServerEndpoint) createNwLnkEndpoint(false, impl, descriptorStr, props);
	}

	/**
	 * Instantiates an EMX network link server endpoint
	 * @param impl the emx impl type
	 * @param descriptor the address descriptor
	 * @return an instance of the requested type
	 */
	public final IEmxNwLnkServerEndpoint createNwLnkServerEndpoint(final EmxImpl impl, final UtlAddressDescriptor descriptor) throws EEmxNwLnkDescriptorFormatException, EEmxNwLnkInvalidTypeException, EEmxException {
		return (IEmxNwLnkServerEndpoint) createNwLnkEndpoint(false, impl, descriptor);
	}
}
