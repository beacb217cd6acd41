/*
 * Base of client requests: it records the device handle, property, cycle selector, context and
 * reply handler of one operation, together with the connection that serves it. isPending asks that
 * connection whether this request is still outstanding.
 */
package cern.cmw.rda.client;

import cern.cmw.Data;

public abstract class Request {

    private final DeviceHandle device;
    private final String property;
    private final String cycle;
    private final Data ctx;

    private final ReplyHandler replyHandler;

    private final ServerConnection server;

    int timestamp = 0;

    Request(
			DeviceHandle device,
			String property,
			String cycle,
			Data ctx,
			ReplyHandler replyHandler,
			ServerConnection server) {
		this.device = device;
		this.property = property;
		this.cycle = cycle;
		this.replyHandler = replyHandler;
		this.server = server;
		// A null context stays null; otherwise the request keeps the result of copy() rather than
		// the caller's own Data object.
		if (ctx != null)
			this.ctx = ctx.copy();
		else
			this.ctx = null;
	}
    
    public boolean isPending(){
    	return server.isPending(this);
    }

    public DeviceHandle getDeviceHandle() {
        return device;
    }

    public String getPropertyName() {
        return property;
    }

    public String getCycleSelector() {
        return cycle;
    }

    public Data getContext() {
        return ctx;
    }

    ReplyHandler getReplyHandler() {
        return replyHandler;
    }
    

}
