package cern.cmw.rda.client;

import cern.cmw.CmwException;
import cern.cmw.Data;
import cern.cmw.IOError;

/**
 * Receives the outcome of asynchronous requests: values, errors, the completion of sets and the
 * state changes of subscriptions. The server connection calls it from its own threads.
 */
public interface ReplyHandler {

    /**
     * A value for a get request or a subscription.
     */
    void handleReply(Request request, Data value);

    /**
     * Any error other than an IOError, for example BadParameter, TimeOut or NoConnection.
     */
    void handleException(Request request, CmwException exception);

    /**
     * An IOError reported by the server.
     */
    void handleException(Request request, IOError exception);

    /**
     * The server has completed the set.
     */
    void done(SetRequest request);

    /**
     * The connection of the subscription was lost; it is renewed when the server comes back.
     */
    void disconnected(SubscriptionRequest request);

    /**
     * The subscription was renewed after a reconnection.
     */
    void reconnected(SubscriptionRequest request);

    /**
     * The subscription was cancelled.
     */
    void cancelled(SubscriptionRequest request);
}
