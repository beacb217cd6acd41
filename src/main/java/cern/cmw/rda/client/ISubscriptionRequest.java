package cern.cmw.rda.client;

/**
 * A subscription as handed out by the list calls of the service.
 * @see IRDAService
 */
public interface ISubscriptionRequest {

    /**
     * The id under which the server connection knows the subscription.
     */
    int getId();
}
