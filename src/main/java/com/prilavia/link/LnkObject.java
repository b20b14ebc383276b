package com.prilavia.link;

import com.prilavia.config.Config;
import com.prilavia.root.RootConfig;
import com.prilavia.trace.Tracer;

/**
 * Base of the link classes: gives each a tracer named after its configuration,
 * whose level is set by the setting "&lt;name&gt;.trace".
 */
public abstract class LnkObject {
    /**
     * The object's tracer.
     */
    protected final Tracer tracer;

    /**
     * Creates the object and its tracer.
     *
     * @param config The object configuration; its name names the tracer.
     */
    protected LnkObject(RootConfig.ObjectConfig config) {
        this.tracer = Tracer.create(config.name);
        Config.setTraceLevel(this.tracer, config.name + ".trace");
    }
}
