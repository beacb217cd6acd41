package cern.cmw.rda.examples;

import cern.cmw.CmwException;
import cern.cmw.Data;
import cern.cmw.rda.client.ReplyAdapter;
import cern.cmw.rda.client.Request;
import cern.cmw.rda.client.SubscriptionRequest;

/**
 * Helping reply handler. This reply handler is used in synchronous and asynchronous
 * (get or set) examples. The handler prints the reply to the standard output stream or
 * the error (if any).
 */
public class SimpleReplyHandler extends ReplyAdapter {

    @Override
    public synchronized void handleReply(Request request, Data value) {
        // printing the reply value
        System.out.println(value);
        System.out.println();
        // Synchronized so that notifyAll() holds the monitor, as Java requires; this wakes a
        // client waiting on the handler.
        notifyAll();
    }

    @Override
    public synchronized void handleError(Request request, CmwException exception) {
        // printing the error information
        System.out.println("Error: " + exception);
        notifyAll();
    }

    /**
     * Subscription events only print and never notify, so they do not wake a waiting client.
     */
    @Override
    public void disconnected(SubscriptionRequest request) {
        System.out.println("DISCONNECTED FROM DATA SOURCE");
    }

    @Override
    public void reconnected(SubscriptionRequest request) {
        System.out.println("RECONNECTED TO DATA SOURCE");
    }

    @Override
    public void cancelled(SubscriptionRequest request) {
        System.out.println("SUBSCRIPTION CANCELLED");
    }
}
