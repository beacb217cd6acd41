package cern.cmw.rda.client;

import cern.cmw.BadParameter;
import cern.cmw.BadToken;
import cern.cmw.CmwException;
import cern.cmw.CmwInternalError;
import cern.cmw.Config;
import cern.cmw.Data;
import cern.cmw.InternalException;
import cern.cmw.Logger;
import cern.cmw.NoConnection;
import cern.cmw.TokenExpired;
import cern.cmw.corba.cmw.DataEntry;
import cern.cmw.corba.rda.ClientID;
import cern.cmw.rda.corba.Util;
import cern.cmw.util.SystemUtils;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The entry point of the RDA client, one instance per process, obtained through
 * <code>init()</code>. It gives device handles, keeps one connection per server, shared by every
 * handle, and runs the list calls grouped per server connection. The entries of the list calls
 * name a device and a property as "device/property"; their results come one per entry, in the
 * order of the entries.
 */
public class RDAService implements IRDAService {

    /**
     * The operations for which a device handle gives its server connection.
     */
    public enum ListOperationType {
        ListMonitorOperation,
        ListGetOperation,
        ListSetOperation
    }

    /**
     * Milliseconds between two rounds of tick() over all connections, when there is no thread
     * per connection. Requests time out within a second of cmw.rda.timeout.
     */
    private static final long TICK_INTERVAL = 1000;

    private static RDAService instance = null;

    /**
     * From cmw.rda.threadPerConnection, false by default: then one thread ticks every connection.
     */
    private static boolean threadPerConnection = false;

    private static ClientID clientID = null;

    /**
     * The whole token; each connection sends the part its server accepts.
     */
    private static volatile byte[] rbacToken = null;

    private static Logger log = null;

    private final DeviceDirectory directory = new CmwDirectoryServer();

    /**
     * Keyed by server name. Entries are only added, under the lock of this object.
     */
    private final Map<String, ServerConnection> connections = new ConcurrentHashMap<String, ServerConnection>();

    private RDAService() {
    }

    /**
     * Loads the configuration (cmw.config) and the logging system unless done already, initialises
     * the ORB and returns the one instance. Later calls return the same instance.
     *
     * @throws CmwInternalError when the configuration cannot be read or the ORB cannot start
     */
    public static synchronized RDAService init() {
        if (instance == null) {
            try {
                if (!Config.loaded())      Config.load();
                if (!Logger.initialized()) Logger.init();
                Util.init(null);
            } catch (InternalException ex) {
                throw new CmwInternalError("Cannot initialize RDA: " + ex.getMessage());
            }
            log = Logger.getLogger("rda.client");
            threadPerConnection = Boolean.parseBoolean(Config.getProperty("cmw.rda.threadPerConnection"));
            instance = new RDAService();
            if (!threadPerConnection) {
                instance.new ConnectionsTicker().start();
            }
        }
        return instance;
    }

    /**
     * When true, each ServerConnection runs its own thread that calls its tick().
     */
    public static boolean isThreadPerConnection() {
        return threadPerConnection;
    }

    /**
     * Who this client is, as told to every server on connection.
     */
    static synchronized ClientID getClientID() {
        if (clientID == null) {
            String host;
            try {
                host = InetAddress.getLocalHost().getHostName();
            } catch (Exception ex) {
                host = "unknown";
            }
            clientID = new ClientID(host,
                                    System.getProperty("user.name"),
                                    System.getProperty("os.name") + " " + System.getProperty("os.version"),
                                    SystemUtils.getCurrentPid(),
                                    new DataEntry[0]);
        }
        return clientID;
    }

    public static byte[] getRBACToken() {
        return rbacToken;
    }

    /**
     * Keeps the token for the connections made later and sends it to every existing connection,
     * even when one of them refuses it; a refusal is then thrown after all were tried.
     */
    @Override
    public void setRBACToken(byte[] token) throws BadToken, TokenExpired {
        rbacToken = token;
        BadToken badToken = null;
        TokenExpired tokenExpired = null;
        for (ServerConnection conn : connections.values()) {
            try {
                conn.setRBACToken(token);
            } catch (BadToken ex) {
                badToken = ex;
            } catch (TokenExpired ex) {
                tokenExpired = ex;
            }
        }
        if (badToken != null)
            throw badToken;
        if (tokenExpired != null)
            throw tokenExpired;
    }

    /**
     * Looks the device up in the directory, or, when cmw.rda.testServer is set, takes it to be on
     * that server.
     */
    @Override
    public DeviceHandle getDeviceHandle(String deviceName) throws BadParameter, InternalException {
        if (deviceName == null)
            throw new BadParameter("Bad deviceName (null)");
        String testServer = Config.getProperty("cmw.rda.testServer");
        if (testServer != null)
            return getDeviceHandle(deviceName, testServer);
        return createHandle(deviceName, directory.getDeviceInfo(deviceName));
    }

    @Override
    public DeviceHandle getDeviceHandle(String deviceName, String expectedServerName)
            throws BadParameter, InternalException {
        if (deviceName == null)
            throw new BadParameter("Bad deviceName (null)");
        if (expectedServerName == null)
            throw new BadParameter("Bad expectedServerName (null)");
        return createHandle(deviceName, directory.getDeviceInfo(deviceName, expectedServerName));
    }

    /**
     * The names of the servers this client has connections to, whether they are up or not.
     */
    @Override
    public Set<String> getOutgoingConnectionNames() {
        return new HashSet<String>(connections.keySet());
    }

    @Override
    public List<SubscriptionResult> listSubscribe(List<String> deviceNames, String cycleSelector,
            ReplyHandler replyHandler) throws BadParameter, InternalException {
        return listSubscribe(deviceNames, cycleSelector, null, false, replyHandler);
    }

    @Override
    public List<SubscriptionResult> listSubscribe(List<String> deviceNames, String cycleSelector,
            Data context, ReplyHandler replyHandler) throws BadParameter, InternalException {
        return listSubscribe(deviceNames, cycleSelector, context, false, replyHandler);
    }

    /**
     * A list subscription is periodic, so on-change subscriptions are made one by one. An entry
     * that fails has a null request and its errorCause.
     */
    @Override
    public List<SubscriptionResult> listSubscribe(List<String> deviceNames, String cycleSelector,
            Data context, boolean onChange, ReplyHandler replyHandler)
            throws BadParameter, InternalException {
        if (replyHandler == null)
            throw new BadParameter("Bad replyHandler (null)");
        Entries entries = new Entries(deviceNames);
        SubscriptionResult[] result = new SubscriptionResult[entries.size()];

        for (Map.Entry<ServerConnection, List<Integer>> group : entries.groups(ListOperationType.ListMonitorOperation).entrySet()) {
            ServerConnection conn = group.getKey();
            List<Integer> indexes = group.getValue();
            if (onChange) {
                for (int i : indexes) {
                    result[i] = new SubscriptionResult();
                    try {
                        result[i].request = entries.handles[i].monitorOn(entries.properties[i], cycleSelector, true,
                                                                         replyHandler, context);
                    } catch (CmwException ex) {
                        result[i].errorCause = ex.toString();
                        result[i].serverName = conn.getName();
                    }
                }
                continue;
            }
            List<SubscriptionResult> made = null;
            String errorCause = null;
            try {
                made = conn.listSubscribe(entries.handles(indexes), entries.properties(indexes),
                                          nonNull(cycleSelector), context, replyHandler);
            } catch (CmwException ex) {
                errorCause = ex.toString();
            }
            for (int k = 0; k < indexes.size(); k++) {
                int i = indexes.get(k);
                if (made != null) {
                    result[i] = made.get(k);
                } else {
                    result[i] = new SubscriptionResult();
                    result[i].errorCause = errorCause;
                    result[i].serverName = conn.getName();
                }
            }
        }

        for (int i = 0; i < result.length; i++) {
            if (entries.errors[i] != null) {
                result[i] = new SubscriptionResult();
                result[i].errorCause = entries.errors[i];
            }
        }
        return Arrays.asList(result);
    }

    /**
     * Cancels the subscriptions with one call per server connection. Where that connection is
     * down they are cancelled one by one, which drops them locally, so they are not renewed when
     * the server comes back.
     */
    @Override
    public void listUnsubscribe(List<ISubscriptionRequest> requests) throws BadParameter {
        if (requests == null)
            throw new BadParameter("Bad requests (null)");
        Map<ServerConnection, List<SubscriptionRequest>> groups =
            new LinkedHashMap<ServerConnection, List<SubscriptionRequest>>();
        for (ISubscriptionRequest request : requests) {
            if (!(request instanceof SubscriptionRequest))
                throw new BadParameter("Bad request (" + request + ")");
            SubscriptionRequest rq = (SubscriptionRequest) request;
            ServerConnection conn = rq.getDeviceHandle().getServerConnection(ListOperationType.ListMonitorOperation);
            List<SubscriptionRequest> rqs = groups.get(conn);
            if (rqs == null) {
                rqs = new ArrayList<SubscriptionRequest>();
                groups.put(conn, rqs);
            }
            rqs.add(rq);
        }

        for (Map.Entry<ServerConnection, List<SubscriptionRequest>> group : groups.entrySet()) {
            try {
                group.getKey().listUnsubscribe(group.getValue());
            } catch (NoConnection ex) {
                for (SubscriptionRequest rq : group.getValue()) {
                    try {
                        group.getKey().monitorOff(rq);
                    } catch (CmwException e) {
                        // already cancelled, or the server did not answer
                    }
                }
            }
        }
    }

    @Override
    public List<GetElement> listGet(List<String> deviceNames, String cycleSelector) throws BadParameter {
        return listGet(deviceNames, cycleSelector, null);
    }

    /**
     * An entry that fails has a null value and its errorCause.
     */
    @Override
    public List<GetElement> listGet(List<String> deviceNames, String cycleSelector, Data context)
            throws BadParameter {
        Entries entries = new Entries(deviceNames);
        GetElement[] result = new GetElement[entries.size()];

        for (Map.Entry<ServerConnection, List<Integer>> group : entries.groups(ListOperationType.ListGetOperation).entrySet()) {
            List<Integer> indexes = group.getValue();
            List<GetElement> got = null;
            String errorCause = null;
            try {
                got = group.getKey().listGet(entries.handles(indexes), entries.properties(indexes),
                                             nonNull(cycleSelector), context);
            } catch (BadToken ex) {
                errorCause = ex.toString();
            }
            for (int k = 0; k < indexes.size(); k++) {
                int i = indexes.get(k);
                if (got != null) {
                    result[i] = got.get(k);
                } else {
                    result[i] = new GetElement();
                    result[i].errorCause = errorCause;
                }
            }
        }

        for (int i = 0; i < result.length; i++) {
            if (entries.errors[i] != null) {
                result[i] = new GetElement();
                result[i].errorCause = entries.errors[i];
            }
        }
        return Arrays.asList(result);
    }

    @Override
    public List<String> listSet(List<String> deviceNames, List<Data> data, String cycleSelector)
            throws BadParameter {
        return listSet(deviceNames, data, cycleSelector, null);
    }

    /**
     * data holds one value per entry. The result holds null for an entry that was set, else its
     * error cause.
     */
    @Override
    public List<String> listSet(List<String> deviceNames, List<Data> data, String cycleSelector, Data context)
            throws BadParameter {
        if ((deviceNames == null) || (data == null) || (data.size() != deviceNames.size()))
            throw new BadParameter("Bad data (one value per entry expected)");
        if (data.contains(null))
            throw new BadParameter("Bad value (null)");
        Entries entries = new Entries(deviceNames);
        String[] result = new String[entries.size()];

        for (Map.Entry<ServerConnection, List<Integer>> group : entries.groups(ListOperationType.ListSetOperation).entrySet()) {
            List<Integer> indexes = group.getValue();
            List<Data> values = new ArrayList<Data>(indexes.size());
            for (int i : indexes) {
                values.add(data.get(i));
            }
            List<String> done = null;
            String errorCause = null;
            try {
                done = group.getKey().listSet(entries.handles(indexes), entries.properties(indexes), values,
                                              nonNull(cycleSelector), context);
            } catch (BadToken ex) {
                errorCause = ex.toString();
            }
            for (int k = 0; k < indexes.size(); k++) {
                result[indexes.get(k)] = (done != null) ? done.get(k) : errorCause;
            }
        }

        for (int i = 0; i < result.length; i++) {
            if (entries.errors[i] != null) {
                result[i] = entries.errors[i];
            }
        }
        return Arrays.asList(result);
    }

    private DeviceHandle createHandle(String deviceName, DeviceInfo info) {
        return new DeviceHandle(deviceName,
                                info.className(),
                                getConnection(info.serverForGet(), info.locationForGet()),
                                getConnection(info.serverForSet(), info.locationForSet()),
                                getConnection(info.serverForMon(), info.locationForMon()));
    }

    /**
     * The one connection to the named server, created on first use.
     */
    private synchronized ServerConnection getConnection(String serverName, String location) {
        ServerConnection conn = connections.get(serverName);
        if (conn == null) {
            conn = new ServerConnection(serverName, location);
            connections.put(serverName, conn);
        }
        return conn;
    }

    /**
     * The list calls put the cycle selector into the CORBA request as it is, and CORBA strings
     * cannot be null.
     */
    private static String nonNull(String cycleSelector) {
        return (cycleSelector == null) ? "" : cycleSelector;
    }

    /**
     * The entries of one list call, each "device/property": per entry its property and either
     * the handle of its device or, when the lookup failed, the error.
     */
    private class Entries {
        final DeviceHandle[] handles;
        final String[] properties;
        final String[] errors;

        /**
         * Looks every device up once, all together in the directory unless cmw.rda.testServer is
         * set.
         */
        Entries(List<String> entries) throws BadParameter {
            if (entries == null)
                throw new BadParameter("Bad deviceNames (null)");
            handles = new DeviceHandle[entries.size()];
            properties = new String[entries.size()];
            errors = new String[entries.size()];
            String[] devices = new String[entries.size()];
            Set<String> deviceSet = new LinkedHashSet<String>();
            for (int i = 0; i < entries.size(); i++) {
                String entry = entries.get(i);
                int slash = (entry == null) ? -1 : entry.indexOf('/');
                if ((slash <= 0) || (slash == entry.length() - 1))
                    throw new BadParameter("Bad entry '" + entry + "' (device/property expected)");
                devices[i] = entry.substring(0, slash);
                properties[i] = entry.substring(slash + 1);
                deviceSet.add(devices[i]);
            }

            Map<String, Object> found = new HashMap<String, Object>();
            String testServer = Config.getProperty("cmw.rda.testServer");
            Map<String, Object> infos = null;
            if (testServer == null) {
                try {
                    infos = directory.getDeviceInfo(new ArrayList<String>(deviceSet));
                } catch (InternalException ex) {
                    infos = new HashMap<String, Object>();
                    for (String device : deviceSet) {
                        infos.put(device, ex);
                    }
                }
            }
            for (String device : deviceSet) {
                try {
                    if (testServer != null) {
                        found.put(device, getDeviceHandle(device, testServer));
                    } else if (infos.get(device) instanceof DeviceInfo) {
                        found.put(device, createHandle(device, (DeviceInfo) infos.get(device)));
                    } else if (infos.get(device) != null) {
                        found.put(device, infos.get(device));
                    } else {
                        found.put(device, new BadParameter("Device '" + device + "' is not known by naming server"));
                    }
                } catch (CmwException ex) {
                    found.put(device, ex);
                }
            }

            for (int i = 0; i < devices.length; i++) {
                Object handle = found.get(devices[i]);
                if (handle instanceof DeviceHandle) {
                    handles[i] = (DeviceHandle) handle;
                } else {
                    errors[i] = handle.toString();
                }
            }
        }

        int size() {
            return handles.length;
        }

        /**
         * Per server connection of the operation, the indexes of the entries it serves, in input
         * order. Entries without a handle are left out.
         */
        Map<ServerConnection, List<Integer>> groups(ListOperationType operation) {
            Map<ServerConnection, List<Integer>> groups = new LinkedHashMap<ServerConnection, List<Integer>>();
            for (int i = 0; i < handles.length; i++) {
                if (handles[i] == null)
                    continue;
                ServerConnection conn = handles[i].getServerConnection(operation);
                List<Integer> indexes = groups.get(conn);
                if (indexes == null) {
                    indexes = new ArrayList<Integer>();
                    groups.put(conn, indexes);
                }
                indexes.add(i);
            }
            return groups;
        }

        List<DeviceHandle> handles(List<Integer> indexes) {
            List<DeviceHandle> result = new ArrayList<DeviceHandle>(indexes.size());
            for (int i : indexes) {
                result.add(handles[i]);
            }
            return result;
        }

        List<String> properties(List<Integer> indexes) {
            List<String> result = new ArrayList<String>(indexes.size());
            for (int i : indexes) {
                result.add(properties[i]);
            }
            return result;
        }
    }

    /**
     * Calls tick() on every connection, once a second, for ever. A daemon, so it does not keep
     * the JVM alive.
     */
    private class ConnectionsTicker extends Thread {

        ConnectionsTicker() {
            super("RDA-CONNECTIONS");
            setDaemon(true);
        }

        @Override
        public void run() {
            while (true) {
                for (ServerConnection conn : connections.values()) {
                    try {
                        conn.tick();
                    } catch (Throwable ex) {
                        log.warning(conn.getName() + " - unexpected exception in tick: " + ex);
                    }
                }
                try {
                    sleep(TICK_INTERVAL);
                } catch (InterruptedException e) {
                    // ignore & proceed
                }
            }
        }
    }
}
