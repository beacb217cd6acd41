package cern.cmw.rda.client;

import cern.cmw.Data;

/**
 * An asynchronous set, as returned by <code>DeviceHandle.set</code> with a reply handler.
 * @see DeviceHandle
 */
public class SetRequest extends Request {

    private final Data value;

    SetRequest(DeviceHandle device,
               String property,
               String cycle,
               Data ctx,
               ReplyHandler replyHandler,
               ServerConnection server,
               Data value) {
        super(device, property, cycle, ctx, replyHandler, server);
        this.value = value;
    }

    /**
     * The value to be set, as the caller gave it.
     */
    public Data getValue() {
        return value;
    }
}
