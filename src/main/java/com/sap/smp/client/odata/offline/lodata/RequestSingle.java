/*
 * Single request holding a resource path and Method set by init, plus optional headers, an entity
 * or link payload and a custom tag; Store.executeRequest and Store.createStreamWriter take it.
 */
package com.sap.smp.client.odata.offline.lodata;

public class RequestSingle {
    private long handle;
    /**
     * True only when the public constructor made the handle with jniNew; fini never releases a
     * wrapped handle.
     */
    private boolean shouldDelete;

    RequestSingle(long handle) {
        this.handle = handle;
        this.shouldDelete = false;
    }

    /**
     * Null until init runs, so getMethod returns null before that.
     */
    private Method method;

    public RequestSingle() {
        this.handle = jniNew();
        this.shouldDelete = true;
    }

    /**
     * The native init runs first with the Method's int value; method is recorded only after that
     * call returns.
     */
    public void init(String resourcePath, Method method) {
        jniInit(resourcePath, method.getValue());
        this.method = method;
    }

    private native long jniNew();

    private native void jniInit(String resourcePath, int method);

    private native void jniFini();

    public Method getMethod() {
        return this.method;
    }

    /**
     * Releases only an owned, nonzero handle and then zeroes it, so a second fini does nothing.
     */
    public void fini() {
        if (this.shouldDelete && this.handle != 0) {
            jniFini();
            this.handle = 0;
        }
    }

    public native void setCustomTag(String customTag);

    public native ArenaAllocator getAllocator();

    public native void setEntityPayload(ModifiedEntityTypeInstance etInstance);

    public native void setLinkPayload(String link);

    public native void setHeader(final String header, final String value, LODataError error);

}
