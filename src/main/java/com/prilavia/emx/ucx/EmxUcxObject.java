package com.prilavia.emx.ucx;

import com.prilavia.config.Config;
import com.prilavia.emx.EmxObject;

/**
 * Base of the UCX classes: the EMX tracer, whose level "nv.emx.ucx.trace" also sets.
 */
public abstract class EmxUcxObject extends EmxObject {
    protected EmxUcxObject() {
        Config.setTraceLevel(this.tracer, "nv.emx.ucx.trace");
    }
}
