/*
 * Client-side handle for one device that checks arguments and forwards each operation to a
 * ServerConnection. Get calls go to getServer, set calls to setServer, and monitorOn and
 * monitorOff go to monServer; these may be the same or different connections. The blocking forms
 * return data or throw, while forms taking a ReplyHandler return request objects. Shorter
 * overloads fill the missing cycle selector and context with null and delegate to the fullest
 * overload of their family, so argument checks sit in one place per family. Each full overload
 * asks its connection to throw if it is down before sending.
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

public class DeviceHandle implements IDeviceHandle {

    private final String deviceName;

    /**
     * Not final: when the constructor gets null, getClassName fills it in later.
     */
    private String className;

    private final ServerConnection getServer;
    private final ServerConnection setServer;
    private final ServerConnection monServer;

    DeviceHandle(
            String deviceName,
            String className,
            ServerConnection getServer,
            ServerConnection setServer,
            ServerConnection monServer) {
        this.deviceName = deviceName;
        this.className = className;
        this.getServer = getServer;
        this.setServer = setServer;
        this.monServer = monServer;
    }

    /**
     * List operations use this to pick the connection for their kind of request; a type not listed
     * gets null.
     */
    ServerConnection getServerConnection(RDAService.ListOperationType operation) {
        switch (operation) {
        case ListMonitorOperation:
            return monServer;
        case ListGetOperation:
            return getServer;
        case ListSetOperation:
            return setServer;
        }
        return null;
    }

    @Override
    public String getDeviceName() {
        return deviceName;
    }

    @Override
    public synchronized String getClassName()
            throws TimeOut,
            NoConnection,
            InternalException {
        // The check and fetch run under the handle's lock, so concurrent callers do not both
        // fetch. A failed fetch leaves className null and the next call tries again, as does a
        // null reply from the server.
        if (className == null)
            className = getServer.getClassName(deviceName);
        return className;
    }

    @Override
    public Data get(String propName)
            throws BadParameter,
            TimeOut,
            NoConnection,
            InternalException,
            IOError,
            NoPermission {
        // The cast picks the three-argument overload. The cycle selector and context go to the
        // server as null.
        return get(propName, null, (Data) null);
    }

    @Override
    public Data get(String propName, String cycleSelector)
            throws BadParameter,
            TimeOut,
            NoConnection,
            InternalException,
            IOError,
            NoPermission {
        return get(propName, cycleSelector, (Data) null);
    }

    @Override
    public Data get(
            String propName,
            String cycleSelector,
            Data context)
            throws BadParameter,
            TimeOut,
            NoConnection,
            IOError,
            InternalException,
            NoPermission {
        // Only propName is required; a null cycle selector or context is passed on unchanged.
        if (propName == null)
            throw new BadParameter("Bad propName (null)");
        // Checked before sending, so a down connection fails the call without a server round trip.
        getServer.throwExceptionIfDown();
        return getServer.get(this, propName, cycleSelector, context);
    }

    @Override
    public void set(
            String propName,
            Data value)
            throws BadParameter,
            TimeOut,
            NoConnection,
            IOError,
            InternalException,
            NoPermission {
        set(propName, null, value, (Data) null);
    }

    @Override
    public void set(
            String propName,
            String cycleSelector,
            Data value)
            throws BadParameter,
            TimeOut,
            NoConnection,
            IOError,
            InternalException,
            NoPermission {
        set(propName, cycleSelector, value, (Data) null);
    }

    @Override
    public void set(
            String propName,
            String cycleSelector,
            Data value,
            Data context)
            throws BadParameter,
            TimeOut,
            NoConnection,
            IOError,
            InternalException,
            NoPermission {
        // The blocking set rejects both a null property and a null value before touching the
        // connection.
        if (propName == null)
            throw new BadParameter("Bad propName (null)");
        if (value == null)
            throw new BadParameter("Bad value (null)");
        setServer.throwExceptionIfDown();
        setServer.set(this, propName, cycleSelector, value, context);
    }

    @Override
    public GetRequest get(
            String propName,
            ReplyHandler replyHandler)
            throws BadParameter,
            BadToken,
            NoConnection,
            InternalException {
        // No cast is needed here: only one four-argument get exists, so the untyped nulls are
        // unambiguous.
        return get(propName, null, null, replyHandler);
    }

    @Override
    public GetRequest get(
            String propName,
            String cycleSelector,
            ReplyHandler replyHandler)
            throws BadParameter,
            BadToken,
            NoConnection,
            InternalException {
        return get(propName, cycleSelector, null, replyHandler);
    }

    @Override
    public GetRequest get(
            String propName,
            String cycleSelector,
            Data context,
            ReplyHandler replyHandler)
            throws BadParameter,
            BadToken,
            NoConnection,
            InternalException {
        if (propName == null)
            throw new BadParameter("Bad propName (null)");
        // The handler is required because an asynchronous reply is delivered only through it.
        if (replyHandler == null)
            throw new BadParameter("Bad replyHandler (null)");
        getServer.throwExceptionIfDown();
        return getServer.get(this, propName, cycleSelector, context, replyHandler);
    }

    @Override
    public SetRequest set(
            String propName,
            Data value,
            ReplyHandler replyHandler)
            throws BadParameter,
            NoConnection,
            InternalException,
            NoPermission {
        // Fills both the cycle selector and the context with null.
        return set(propName, null, value, null, replyHandler);
    }

    @Override
    public SetRequest set(String propName, String cycleSelector, Data value,
            ReplyHandler replyHandler) throws BadParameter, BadToken, NoConnection, InternalException {
        return set(propName, cycleSelector, value, null, replyHandler);
    }

    @Override
    public SetRequest set(String propName, String cycleSelector, Data value, Data context,
            ReplyHandler replyHandler) throws BadParameter, BadToken, NoConnection, InternalException {
        // In this asynchronous form only the property and handler are checked; the value reaches
        // the connection as given.
        if (propName == null)
            throw new BadParameter("Bad propName (null)");
        if (replyHandler == null)
            throw new BadParameter("Bad replyHandler (null)");
        setServer.throwExceptionIfDown();
        // The connection's asynchronous set takes context and handler before the value, unlike the
        // blocking set, which takes value then context.
        return setServer.set(this, propName, cycleSelector, context, replyHandler, value);
    }

    @Override
    public SubscriptionRequest monitorOn(
            String propName,
            boolean onChange,
            ReplyHandler replyHandler)
            throws BadParameter,
            NoConnection,
            TimeOut,
            IOError,
            InternalException,
            NoPermission {
        // Context is the last parameter of monitorOn, unlike get and set, so the defaults go at
        // the end.
        return monitorOn(propName, null, onChange, replyHandler, null);
    }

    @Override
    public SubscriptionRequest monitorOn(
            String propName,
            String cycleSelector,
            boolean onChange,
            ReplyHandler replyHandler)
            throws BadParameter,
            NoConnection,
            TimeOut,
            IOError,
            InternalException,
            NoPermission {
        return monitorOn(propName, cycleSelector, onChange, replyHandler, null);
    }

    @Override
    public SubscriptionRequest monitorOn(
            String propName,
            String cycleSelector,
            boolean onChange,
            ReplyHandler replyHandler,
            Data context)
            throws BadParameter,
            NoConnection,
            TimeOut,
            IOError,
            InternalException,
            NoPermission {
        if (propName == null)
            throw new BadParameter("Bad propName (null)");
        // Updates for a subscription can only be delivered through the handler, so it is required.
        if (replyHandler == null)
            throw new BadParameter("Bad replyHandler (null)");
        monServer.throwExceptionIfDown();
        return monServer.monitorOn(this, propName, cycleSelector, onChange, replyHandler, context);
    }

    @Override
    public void monitorOff(SubscriptionRequest subscription)
            throws BadParameter,
            TimeOut {
        // Only null is rejected; the subscription goes straight to this handle's monitor
        // connection without the down check the other operations make.
        if (subscription == null)
            throw new BadParameter("Bad subscription (null)");
        monServer.monitorOff(subscription);
    }

}
