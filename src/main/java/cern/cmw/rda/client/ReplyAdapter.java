package cern.cmw.rda.client;

import cern.cmw.CmwException;
import cern.cmw.Data;
import cern.cmw.IOError;

/**
 * A reply handler that does nothing, to be extended. Every error, IOError included, is passed on
 * to handleError, and a completed set to handleReply with the value that was set.
 */
public abstract class ReplyAdapter implements ReplyHandler {

    @Override
    public void handleReply(Request request, Data value) {
    }

    @Override
    public void handleException(Request request, CmwException exception) {
        handleError(request, exception);
    }

    @Override
    public void handleException(Request request, IOError exception) {
        handleError(request, exception);
    }

    /**
     * Receives every error that is not handled by an overridden handleException.
     */
    public void handleError(Request request, CmwException exception) {
    }

    @Override
    public void done(SetRequest request) {
        handleReply(request, request.getValue());
    }

    @Override
    public void disconnected(SubscriptionRequest request) {
    }

    @Override
    public void reconnected(SubscriptionRequest request) {
    }

    @Override
    public void cancelled(SubscriptionRequest request) {
    }
}
