/*
 * Serves RDA clients over CORBA. runServer activates this servant, registers its reference under
 * the server name in the directory, starts a daemon scanner thread and then blocks in the ORB.
 * Each connect call creates and activates a ClientConnection and adds it to the shared clients
 * list. The scanner thread runs run, which checks that list about once a second and drops
 * connections that exited, closed TCP or stayed idle longer than gcInterval. The admin calls
 * report server info, status, state, config and loggers, and shutdown_server notifies clients,
 * stops the device server and stops the ORB.
 */
package cern.cmw.rda.server;

import cern.cmw.Config;
import cern.cmw.Data;
import cern.cmw.InternalException;
import cern.cmw.Logger;
import cern.cmw.corba.admin.ConnectionAdmin;
import cern.cmw.corba.admin.ConnectionAdminPackage.ClientInformation;
import cern.cmw.corba.admin.ServerAdminPackage.DetailedStatus;
import cern.cmw.corba.admin.ServerAdminPackage.LogLevel;
import cern.cmw.corba.admin.ServerAdminPackage.LoggerInfo;
import cern.cmw.corba.admin.ServerAdminPackage.ServerInformation;
import cern.cmw.corba.admin.ServerAdminPackage.Status;
import cern.cmw.corba.admin.ServerAdminPackage.UnknownLogger;
import cern.cmw.corba.cmw.DataEntry;
import cern.cmw.corba.cmw.NoPermission;
import cern.cmw.corba.rda.ClientID;
import cern.cmw.corba.rda.Connection;
import cern.cmw.corba.rda.RDAServer;
import cern.cmw.corba.rda.RDAServerPOA;
import cern.cmw.corba.rda.ReplyHandler;
import cern.cmw.directory.client.Directory;
import cern.cmw.directory.client.DirectoryException;
import cern.cmw.directory.client.OperationFailedException;
import cern.cmw.directory.client.ServerInfo;
import cern.cmw.rda.corba.Converter;
import cern.cmw.rda.corba.Util;
import cern.cmw.util.SystemUtils;

import java.net.InetAddress;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

class RDAServerImpl extends RDAServerPOA implements Runnable {
    /**
     * TICK is also the wait timeout at the end of each scan in run, so connections are checked
     * roughly once per second.
     */
    private static final long TICK = 1000; // garbage collector period [ms]
    private static final long DEFAULT_GC_INTERVAL = 30 * TICK; // default garbage
                                                               // collector
                                                               // interval [ms]

    private final DeviceServerBase deviceServer; // parent device server

    /**
     * Idle limit for a connection whose last activity time is a real timestamp; with the default
     * 30000, a client idle for 40000 ms is removed.
     */
    private final long gcInterval; // garbage collector interval [ms]

    /**
     * Shared between CORBA request threads and the scanner thread; loops over it run inside
     * synchronized (clients), which is the same monitor that Vector's own methods such as
     * addElement lock, and 100 is only an initial capacity.
     */
    private final Vector<ClientConnection> clients = new Vector<ClientConnection>(100); // list
                                                                                        // of
                                                                                        // all
                                                                                        // client
                                                                                        // connections

    private final Thread gcThread;

    /**
     * Built once in the constructor, and getServerInformation returns this same object on every
     * call.
     */
    private final ServerInformation serverInfo;

    /**
     * Statistics returned by getServerState; connect feeds it the client count after each new
     * connection.
     */
    private final ServerStateData state = new ServerStateData();

    private final boolean shutDown = false;

    /**
     * Only prepares the server: it gathers host, user, OS, start time and PID and creates the
     * scanner thread without starting it, so nothing is bound or scanned until runServer.
     */
    RDAServerImpl(String name, DeviceServerBase deviceServer) {
        this.deviceServer = deviceServer;

        // The config value is in seconds and is converted to ms. Zero, a negative value or the
        // default 0 falls back to DEFAULT_GC_INTERVAL (30000 ms).
        long gcInterval = Config.getInteger("cmw.rda.gcInterval", 0) * 1000;
        if (gcInterval <= 0) {
            gcInterval = DEFAULT_GC_INTERVAL;
        }
        this.gcInterval = gcInterval;
        this.serverInfo = new ServerInformation();
        serverInfo.name = name;
        // A failed host lookup is not fatal; any exception leaves the host reported as "unknown".
        try {
            InetAddress myaddr = InetAddress.getLocalHost();
            serverInfo.host = myaddr.getHostName();
        } catch (Exception ex) {
            serverInfo.host = "unknown";
        }
        serverInfo.user = System.getProperty("user.name");
        serverInfo.os = System.getProperty("os.name") + " " + System.getProperty("os.version");
        serverInfo.startTime = System.currentTimeMillis();
        serverInfo.pid = SystemUtils.getCurrentPid();
        // As a daemon, the scanner never keeps the JVM alive; its thread name is the server name
        // plus "-GC".
        gcThread = new Thread(this, serverInfo.name + "-GC");
        gcThread.setDaemon(true);

    }

    /**
     * Call once after construction; it blocks the calling thread in the ORB event loop until the
     * ORB is shut down, for example by shutdown_server.
     */
    public void runServer() throws InternalException {
        // bind server
        RDAServer srv = _this(Util.orb());
        try {
            // The directory stores this stringified reference, so clients that look the server up
            // by name can reach this servant.
            String IOR = Util.orb().object_to_string(srv);
            ServerInfo info = ServerInfo.createRDA(serverInfo.name, IOR);
            Directory.getInstance().bind(info);
        } catch (DirectoryException e) {
            // Both directory failures become InternalException before gcThread.start, so a failed
            // bind leaves no scanner running.
            throw new InternalException("Cannot bind server: " + e.getMessage());
        } catch (OperationFailedException e) {
            throw new InternalException("Cannot bind server: no reachable directory server found");
        }
        // start garbage collector thread
        gcThread.start();
        trace("new server running");
        // run ORB
        Util.orb().run();
    }

    DeviceServerBase getDeviceServer() {
        return deviceServer;
    }

    String name() {
        return serverInfo.name;
    }

    ServerStateData getServerState() {
        return state;
    }

    /**
     * Writes one multi-line info entry to the global logger, with the server's name, user, host
     * and OS indented under the message.
     */
    void trace(String message) {
        String msg = message + "\n";
        msg = msg + "    name: " + serverInfo.name + "\n";
        msg = msg + "    user: " + serverInfo.user + "\n";
        msg = msg + "    host: " + serverInfo.host + "\n";
        msg = msg + "    OS  : " + serverInfo.os;
        DeviceServerBase.getGlobalLogger().info(msg);
    }

    /**
     * Uses the same layout as the server trace but with the client's user, host, OS and PID, and
     * logs to the "clients" logger.
     */
    void trace(ClientConnection client, String message) {
        ClientInformation info = client.getClientInfo();
        String msg = message + "\n";
        msg = msg + "    user: " + info.user + "\n";
        msg = msg + "    host: " + info.host + "\n";
        msg = msg + "    OS  : " + info.os + "\n";
        msg = msg + "    PID:  " + info.pid;
        Logger.getLogger("clients").info(msg);
    }

    void error(Exception ex, String message) {
        String msg = message + "\n";
        msg = msg + "    exception: " + ex;
        DeviceServerBase.getGlobalLogger().error(msg);
    }

    // ---- methods specified in cern.cmw.corba.rda.RDAServerOperations ----

    public Connection connect(ClientID client, ReplyHandler replyHandler) {
        // Each call makes a new connection servant, even for a client ID seen before; the
        // reference returned from _this is what the client uses for its later requests.
        ClientConnection newClient = new ClientConnection(this, client, replyHandler);
        Connection result = newClient._this(Util.orb());
        clients.addElement(newClient);
        trace(newClient, "new client connected");
        // With three live connections this passes 3; updateMaxClients also counts the call as one
        // more session.
        state.updateMaxClients((short) clients.size());
        return result;
    }

    // ---- server administration methods -----

    public ServerInformation getServerInformation() {
        return serverInfo;
    }

    public Status getStatus() {
        // Any device status other than GREEN, YELLOW or RED is reported as BLUE.
        switch (deviceServer.getStatus()) {
        case GREEN:
            return Status.GREEN;
        case YELLOW:
            return Status.YELLOW;
        case RED:
            return Status.RED;
        default:
            return Status.BLUE;
        }
    }

    public DataEntry[] getState() {
        Data state = deviceServer.getState();
        return Converter.toCorba(state);
    }

    public DataEntry[] getServerConfig() {
        Data config = new Data();
        // Each config property key and value is turned into a string and inserted into one Data,
        // which is then converted to CORBA entries.
        for (Map.Entry<Object, Object> e : Config.getProperties().entrySet()) {
            config.insert(e.getKey().toString(), e.getValue().toString());
        }
        return Converter.toCorba(config);
    }

    public String getLogType() {
        return Logger.getLoggingType();
    }

    public LoggerInfo[] getLoggerInfos() {
        // Collects the name and level of each registered logger, then copies them into an array
        // sized to the count found.
        Vector<LoggerInfo> vec = new Vector<LoggerInfo>();
        Enumeration<Logger> loggers = Logger.getLoggers();
        while (loggers.hasMoreElements()) {
            Logger logger = loggers.nextElement();
            LoggerInfo loggerInfo = new LoggerInfo();
            loggerInfo.name = logger.getName();
            loggerInfo.level = logger.getLevel().toCorba();
            vec.addElement(loggerInfo);
        }
        LoggerInfo[] result = new LoggerInfo[vec.size()];
        vec.copyInto(result);
        return result;
    }

    /**
     * Linear search by exact name where the first match wins; if none matches, UnknownLogger
     * carries the requested name.
     */
    public LogLevel getLogLevel(String logger) throws UnknownLogger {
        Logger log = null;
        Enumeration<Logger> loggers = Logger.getLoggers();
        while (loggers.hasMoreElements()) {
            Logger l = loggers.nextElement();
            if (l.getName().equals(logger)) {
                log = l;
                break;
            }
        }
        if (log == null) {
            throw new UnknownLogger(logger);
        }
        return log.getLevel().toCorba();
    }

    /**
     * Only the first logger with that name is changed, and the method returns at once, so the
     * throw is reached only when no name matched.
     */
    public void setLogLevel(String logger, LogLevel level) throws UnknownLogger {
        Enumeration<Logger> loggers = Logger.getLoggers();
        while (loggers.hasMoreElements()) {
            Logger l = loggers.nextElement();
            if (l.getName().equals(logger)) {
                l.setLevel(cern.cmw.LogLevel.fromCorba(level));
                return;
            }
        }
        throw new UnknownLogger(logger);
    }

    public void setLogLevels(LogLevel level) {
        Logger.setLevels(cern.cmw.LogLevel.fromCorba(level));
    }

    public void shutdown_server(String password) throws NoPermission {
        DeviceServerBase.getGlobalLogger().info("request to shut down the server");
        // Clients are told first, then the device server; stopping the ORB makes runServer return.
        synchronized (clients) {
            for (ClientConnection client : clients) {
                client.serverTerminates();
            }
        }
        deviceServer.shutDown();
        // false tells the ORB not to wait for pending requests; stopping the ORB lets runServer
        // return.
        Util.orb().shutdown(false);
    }

    public int restart_server(String password) throws NoPermission {
        return 0;
    }

    public void kill_server(String password) throws NoPermission {
        DeviceServerBase.getGlobalLogger().info("request to shut down the server");
        // Ends the JVM at once with status 1, without telling clients or the device server.
        System.exit(1);
    }

    public String Command(String operation, DataEntry[] params) {
        return "Empty Command implementation";
    }

    public String getCommandUsage() {
        return "";
    }

    public DetailedStatus[] getDetailedStatus() {
        return new DetailedStatus[0];
    }

    public DataEntry[] getDetailedState() {
        return new DataEntry[0];
    }

    public ConnectionAdmin[] getConnections() {
        ConnectionAdmin[] result = null;

        // The array is sized and filled under the same lock, so its length matches the number of
        // connections placed in it.
        synchronized (clients) {
            result = new ConnectionAdmin[clients.size()];
            int i = 0;
            for (ClientConnection client : clients) {
                // Each entry is a connection servant's CORBA reference, typed as ConnectionAdmin.
                result[i++] = client._this(Util.orb());
            }
        }
        return result;
    }

    // ---- methods specified in java.lang.Runnable ----

    public void run() {
        // Never returns; the thread ends only with the JVM, since it is a daemon.
        for (;;) {
            // scanning list of connections
            synchronized (clients) {
                long currentTime = System.currentTimeMillis();
                long dt = 0;
                Iterator<ClientConnection> it = clients.iterator();
                while (it.hasNext()) {
                    ClientConnection client = it.next();
                    // dt is in ms; for example, last activity at 100000 and current time 140000
                    // give 40000, which exceeds the default 30000.
                    dt = currentTime - client.getLastActiveTime();
                    // The code treats 0 as a client exit and 1 as a closed TCP connection; these
                    // checks come before the timeout test because dt for such values is close to
                    // the current epoch time and would also exceed gcInterval, which would log the
                    // wrong reason.
                    if (client.getLastActiveTime() == 0) {
                        // servant cleanup on client exit
                        trace(client, "client exited - cleaning up");
                        client.cleanUp();
                        // Removing through the iterator keeps the loop valid; removing through
                        // clients here would make the iterator throw
                        // ConcurrentModificationException.
                        it.remove();
                        System.gc();
                    } else if (client.getLastActiveTime() == 1) {
                        // servant cleanup on client exit
                        trace(client, "client closed TCP connection - cleaning up");
                        client.cleanUp();
                        it.remove();
                        System.gc();
                    } else if (dt > gcInterval) {
                        // cleanup, timeout exit
                        trace(client, "client inactive for " + (dt / 1000) + " sec - removing client connection");
                        client.cleanUp();
                        it.remove();
                        System.gc();
                    } // if
                } // while
                try {
                    // wait releases the clients monitor for up to one TICK so connect,
                    // shutdown_server and getConnections can run between scans; an interrupt ends
                    // the wait early and is swallowed, so the loop simply scans again.
                    clients.wait(TICK);
                } catch (InterruptedException ex) {
                }
            }
        }
    }

    /**
     * Interrupting the scanner wakes a waiting scan at once instead of after TICK.
     */
    void gcInterrupt() {
        gcThread.interrupt();
    }
}
