/*
 * Forwards updates for one IOPoint subscription to its client connection, as replies tagged with
 * the subscription's request id. An on-change listener drops updates flagged as unchanged. I/O
 * errors go back the same way, and both creation and finalization are logged to the subscriptions
 * logger.
 */
package cern.cmw.rda.server;

import cern.cmw.Data;
import cern.cmw.IOError;
import cern.cmw.Logger;
import cern.cmw.corba.rda.Reply;
import cern.cmw.corba.rda.ReplyType;
import cern.cmw.rda.corba.Converter;

public class ValueChangeListener {
    private final int requestId;
    private final IOPoint iop;
    private final boolean onChange;
    private final ClientConnection client;
    private final String id;

    // ----------------------------------------------------------------------------

    ValueChangeListener(IOPoint iop, boolean onChange, ClientConnection client, int requestId) {
        this.requestId = requestId;
        this.iop = iop;
        this.onChange = onChange;
        this.client = client;
        // For request 12 this gives the client's id followed by "#12"; it appears in the log lines
        // here and is returned by getId.
        this.id = client.getId() + "#" + requestId;
        Logger log = DeviceServerBase.getSubscriptionsLogger();
        if (onChange) {
            log.info("new on-change listener " + id);
        } else {
            log.info("new listener " + id);
        }
    }

    // ----------------------------------------------------------------------------

    IOPoint getIOPoint() {
        return iop;
    }

    String getId() {
        return id;
    }

    // ----------------------------------------------------------------------------

    public void valueUpdated(Data oldValue, Data newValue, boolean hasChanged) {
        // Only on-change listeners skip; a plain listener sends every update, even an unchanged
        // one, and oldValue is not used.
        if (onChange && !hasChanged) {
            return;
        }
        Reply reply = new Reply(requestId, ReplyType.VALUE, Converter.toCorba(newValue));
        client.notify(reply);
    }

    public void ioFailed(IOError error) {
        Reply reply = ClientConnection.toReply(error);
        // The request id is overwritten so the client can match the error to this subscription.
        reply.id = requestId;
        client.notify(reply);
    }

    // ----------------------------------------------------------------------------

    @Override
    protected void finalize() {
        // Runs when the garbage collector reclaims the listener, so the log shows when the
        // subscription object ended.
        Logger log = DeviceServerBase.getSubscriptionsLogger();
        log.info("finalizing listener " + id);
    }

}
