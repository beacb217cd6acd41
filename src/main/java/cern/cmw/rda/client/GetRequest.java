package cern.cmw.rda.client;

import cern.cmw.Data;

/**
 * An asynchronous get, as returned by <code>DeviceHandle.get</code> with a reply handler.
 * @see DeviceHandle
 */
public class GetRequest extends Request {

    GetRequest(DeviceHandle device,
               String property,
               String cycle,
               Data ctx,
               ReplyHandler replyHandler,
               ServerConnection server) {
        super(device, property, cycle, ctx, replyHandler, server);
    }
}
