package com.prilavia.emx;

import com.prilavia.config.Config;
import com.prilavia.trace.Tracer;

/**
 * Base of the EMX classes: gives each its tracer "nv.emx", whose level is set by "nv.emx.trace".
 */
public abstract class EmxObject {
	//-----------------------------------------------------------------------
	// DATA
	//-----------------------------------------------------------------------
	protected final Tracer tracer;

	//-----------------------------------------------------------------------
	// CONSTRUCTION
	//-----------------------------------------------------------------------
	protected EmxObject() {
		this.tracer = Tracer.create("nv.emx");
		Config.setTraceLevel(this.tracer, "nv.emx.trace");
	}
}
