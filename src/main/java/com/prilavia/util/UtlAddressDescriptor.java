package com.prilavia.util;

import java.util.HashMap;

/**
 * A parsed address descriptor of the form type://address[?name=value[&amp;name=value]...], e.g. tcp://127.0.0.1:12000?localport=12001.
 */
public final class UtlAddressDescriptor {
	//-----------------------------------------------------------------------
	// DATA
	//-----------------------------------------------------------------------
	public final String type;
	public final String address;
	public final HashMap<String,Object> props;

	//-----------------------------------------------------------------------
	// CONSTRUCTION
	//-----------------------------------------------------------------------
	private UtlAddressDescriptor(final String type, final String address, final HashMap<String,Object> props) {
		this.type = type;
		this.address = address;
		this.props = props;
	}

	/**
	 * Parses a descriptor.
	 * @param descriptor the descriptor string
	 * @param props properties to start from (null: none); the descriptor's pairs are added after them to a new map
	 * @return the parsed descriptor
	 * @throws IllegalArgumentException when "://" is missing, the type or address is empty, or a pair has no '='
	 */
	public static UtlAddressDescriptor parse(final String descriptor, final HashMap<String,Object> props) {
		final int sep = descriptor.indexOf("://");
		if(sep <= 0) throw new IllegalArgumentException("invalid descriptor [" + descriptor + "]");
		final String rest = descriptor.substring(sep + 3);
		final int query = rest.indexOf('?');
		final String address = query < 0? rest : rest.substring(0, query);
		if(address.isEmpty()) throw new IllegalArgumentException("descriptor has no address [" + descriptor + "]");
		final HashMap<String,Object> all = props == null? new HashMap<String,Object>() : new HashMap<String,Object>(props);
		if(query >= 0) {
			for(final String pair : rest.substring(query + 1).split("&")) {
				final int eq = pair.indexOf('=');
				if(eq < 0) throw new IllegalArgumentException("descriptor property has no value [" + pair + "]");
				all.put(pair.substring(0, eq), pair.substring(eq + 1));
			}
		}
		return new UtlAddressDescriptor(descriptor.substring(0, sep), address, all);
	}
}
