/*
 * Declares what one device offers: get and set that wait for the server's answer, asynchronous
 * forms that hand back a request object and pass the outcome to a ReplyHandler, and
 * monitorOn/monitorOff around a subscription. Each operation has overloads that add a cycle
 * selector and then a context. The asynchronous forms declare no TimeOut or IOError; their outcome
 * is left to the handler.
 */
package cern.cmw.rda.client;

import cern.cmw.BadParameter;
import cern.cmw.BadToken;
import cern.cmw.Data;
import cern.cmw.IOError;
import cern.cmw.InternalException;
import cern.cmw.NoConnection;
import cern.cmw.NoPermission;
import cern.cmw.TimeOut;

/**
 * Access to one device: synchronous and asynchronous get and set, and subscriptions. The
 * overloads without cycle selector or context send them as null.
 */
public interface IDeviceHandle {

    String getDeviceName();

    /**
     * It may contact the server, as its TimeOut and NoConnection show.
     */
    String getClassName() throws TimeOut, NoConnection, InternalException;

    /**
     * Waits for the reply; the cycle selector and the context go out as null.
     */
    Data get(String propName)
            throws BadParameter, TimeOut, NoConnection, InternalException, IOError, NoPermission;

    Data get(String propName, String cycleSelector)
            throws BadParameter, TimeOut, NoConnection, InternalException, IOError, NoPermission;

    Data get(String propName, String cycleSelector, Data context)
            throws BadParameter, TimeOut, NoConnection, IOError, InternalException, NoPermission;

    /**
     * Waits until the server has answered the write.
     */
    void set(String propName, Data value)
            throws BadParameter, TimeOut, NoConnection, IOError, InternalException, NoPermission;

    void set(String propName, String cycleSelector, Data value)
            throws BadParameter, TimeOut, NoConnection, IOError, InternalException, NoPermission;

    void set(String propName, String cycleSelector, Data value, Data context)
            throws BadParameter, TimeOut, NoConnection, IOError, InternalException, NoPermission;

    /**
     * The outcome reaches replyHandler.
     */
    GetRequest get(String propName, ReplyHandler replyHandler)
            throws BadParameter, BadToken, NoConnection, InternalException;

    /**
     * Returns the GetRequest without waiting for the reply.
     */
    GetRequest get(String propName, String cycleSelector, ReplyHandler replyHandler)
            throws BadParameter, BadToken, NoConnection, InternalException;

    GetRequest get(String propName, String cycleSelector, Data context, ReplyHandler replyHandler)
            throws BadParameter, BadToken, NoConnection, InternalException;

    /**
     * The outcome reaches replyHandler: done, or an error.
     */
    SetRequest set(String propName, Data value, ReplyHandler replyHandler)
            throws BadParameter, NoConnection, InternalException, NoPermission;

    /**
     * This overload declares BadToken, a NoPermission subclass, where the overload without a cycle
     * selector declares NoPermission.
     */
    SetRequest set(String propName, String cycleSelector, Data value, ReplyHandler replyHandler)
            throws BadParameter, BadToken, NoConnection, InternalException;

    SetRequest set(String propName, String cycleSelector, Data value, Data context, ReplyHandler replyHandler)
            throws BadParameter, BadToken, NoConnection, InternalException;

    /**
     * The values reach replyHandler until monitorOff.
     */
    SubscriptionRequest monitorOn(String propName, boolean onChange, ReplyHandler replyHandler)
            throws BadParameter, NoConnection, TimeOut, IOError, InternalException, NoPermission;

    /**
     * When onChange is true, values are asked for only when they change; when it is false, they
     * come periodically.
     */
    SubscriptionRequest monitorOn(String propName, String cycleSelector, boolean onChange,
            ReplyHandler replyHandler)
            throws BadParameter, NoConnection, TimeOut, IOError, InternalException, NoPermission;

    SubscriptionRequest monitorOn(String propName, String cycleSelector, boolean onChange,
            ReplyHandler replyHandler, Data context)
            throws BadParameter, NoConnection, TimeOut, IOError, InternalException, NoPermission;

    /**
     * Needs the SubscriptionRequest that monitorOn returned; it may wait on the server, as its
     * TimeOut shows.
     */
    void monitorOff(SubscriptionRequest subscription) throws BadParameter, TimeOut;
}
