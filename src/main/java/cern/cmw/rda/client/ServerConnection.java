package cern.cmw.rda.client;

import cern.cmw.AccessDenied;
import cern.cmw.BadParameter;
import cern.cmw.BadToken;
import cern.cmw.CmwInternalError;
import cern.cmw.Config;
import cern.cmw.Data;
import cern.cmw.IOError;
import cern.cmw.InternalException;
import cern.cmw.LogLevel;
import cern.cmw.Logger;
import cern.cmw.LostUpdates;
import cern.cmw.NoConnection;
import cern.cmw.TimeOut;
import cern.cmw.TokenExpired;
import cern.cmw.TypeMismatch;
import cern.cmw.corba.cmw.DataEntry;
import cern.cmw.corba.cmw.NoPermission;
import cern.cmw.corba.cmw.NoResources;
import cern.cmw.corba.cmw.RBACErrorType;
import cern.cmw.corba.cmw.RBACNoPermission;
import cern.cmw.corba.cmw._ValueHolder;
import cern.cmw.corba.rda.Connection;
import cern.cmw.corba.rda.ConnectionHelper;
import cern.cmw.corba.rda.GetResult;
import cern.cmw.corba.rda.IOPoint;
import cern.cmw.corba.rda.ListMonRequest;
import cern.cmw.corba.rda.MonResult;
import cern.cmw.corba.rda.RDAServer;
import cern.cmw.corba.rda.RDAServerHelper;
import cern.cmw.corba.rda.Reply;
import cern.cmw.corba.rda.ReplyHandlerPOA;
import cern.cmw.corba.rda.ReplyPacket;
import cern.cmw.corba.rda.ReplyPacketComposite;
import cern.cmw.corba.rda.ReplyType;
import cern.cmw.corba.rda.SetResult;
import cern.cmw.directory.client.Directory;
import cern.cmw.directory.client.ServerInfo;
import cern.cmw.rda.BlockDetector;
import cern.cmw.rda.corba.Converter;
import cern.cmw.rda.corba.Util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.omg.CORBA.BAD_OPERATION;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.UserException;

/**
 * Client side of one connection to an RDA server. It is also the CORBA reply handler that the
 * server calls back with replies and subscription updates, matched to requests through
 * pendingRequests by id.
 */
class ServerConnection
    extends ReplyHandlerPOA
{
    //////////////////////////////  C O N S T A N T S  //////////////////////////

    public final static byte CONNECTED = 1;
    public final static byte DISCONNECTED = 2;

    //////////////////////////  S T A T I C   F I E L D S  //////////////////////

    private static Logger log = null;

    //////////////////////// I N S T A N C E  F I E L D S  //////////////////////

    cern.cmw.corba.rda.ReplyHandler replyHandler = null;

    // ------------  Basic Data  ------------

    private byte state = DISCONNECTED;
    /**
     * The exception of the last failed connect or ping, cleared on success. While DISCONNECTED it
     * decides how updateStateDisconnected retries.
     */
    private Exception storedException = null;

    /**
     * These three are text pieces for trace() only.
     */
    private String previousState = null;
    private String action = null;
    private String result = null;

    private final String name;
    String getName() { return name; }
    private String location = null;
    private RDAServer server = null;
    private Connection conn = null;
    private Connection pinger = null;
    /**
     * Keyed by request id. Get and set requests stay until their reply, a timeout in tick or a
     * disconnection. Subscriptions stay until cancelled, across reconnections.
     */
    final Hashtable<Integer,Request> pendingRequests = new Hashtable<Integer,Request>(1000);  // initial capacity of 1000 entries
    private final static long DEFAULT_PING_INTERVAL = 10000;
    private static long pingInterval;
    /**
     * Milliseconds of the last successful exchange or of the last updateState. tick pings only
     * after pingInterval of silence.
     */
    private long lastActive = 0;
    private static final int DEFAULT_TIMEOUT = 10;
    /**
     * Compared in seconds by tick. 0 disables the timeout sweep.
     */
    private static int timeout;
    private Thread connThread = null; // null means no additional thread
    /**
     * Only increases. getRequestId skips values still pending.
     */
    private int nextRequestId = 0;
    /**
     * The part of the RBAC token that this server's RBAC version accepts, or null. It is re-sent
     * on every reconnection.
     */
    private byte [] token = null;
    private static final String RBAC_TOKEN_TAG = "_rbac.fullToken";

    // ------------ Information about the server ------------

    private int serverVersion = -1;
    /**
     * Both stay -1 when the server could not report them. -1 counts as older than the 20800 and
     * 30000 thresholds used below.
     */
    private int serverRBACVersion = -1;
    // We assume a server has array calls until we understand
    // (in a given run) that it does not.
    private boolean serverHasArrayCalls = true;

    // ----- Code to check for blocking calls ------
    private BlockDetector blockDetector = BlockDetector.getInstance(BlockDetector.DetectorType.SERVER_CONNECTION);
    /**
     * Test hooks read once from BlockDetector. Only ping() uses them.
     */
    private boolean simulateBlocking = BlockDetector.getSimulateBlocking();
    private int simulatedBlockCounter = BlockDetector.getSimulatedBlockCounter();
    private long simulatedBlockDelay = BlockDetector.getSimulatedBlockDelay();
    // ----------------------------------------------------------------------------------------

    //////////////////// S T A T I C   C O N S T R U C T I O N  //////////////////

    static {
        // RDA (and its ORB) must be initialized before this class is loaded
        if (Util.orb() == null) {
            // The constructor passes Util.orb() to _this, so loading the class without an ORB
            // fails here instead of on first use.
            throw new CmwInternalError("RDA not initialized when loading ServerConnection");
        }

        // compute pingInterval value
        String value;

        value = Config.getProperty("cmw.rda.pingInterval");
        if  (value != null ) {
            // A failed parse leaves pingInterval at 0, which the check below replaces.
            try { pingInterval = Integer.parseInt(value); } catch (Exception ex) {}
        }
        // A zero or negative value gives DEFAULT_PING_INTERVAL, 10000 ms.
        if  (pingInterval <= 0 ) {
            pingInterval = DEFAULT_PING_INTERVAL;
        }

        // compute timeout value

        value = Config.getProperty("cmw.rda.timeout", Integer.toString(DEFAULT_TIMEOUT));
        if  (value != null ) {
            // A non-numeric value leaves timeout at 0, which disables the request timeout in tick.
            try { timeout = Integer.parseInt(value); } catch (Exception ex) {}
        }
        // An unset or negative value gives DEFAULT_TIMEOUT, 10 s as compared in tick.
        if  (timeout < 0 ) {// we accept value 0, which disables the timeout control
            timeout = DEFAULT_TIMEOUT;
        }

    } // end static


    ////////////// I N S T A N C E   C O N S T R U C T I O N  ///////////////////

    ServerConnection(String serverName, String serverLocation)
    {

        name = serverName;

        location = serverLocation;

        // should be instantiated first thing on entry
        if  (log == null ) {
            log = Logger.getLogger("rda.client");
        }

        log.info("creating '" + name + "' connection" );
        // _this activates this servant on the ORB. The reference it returns is what
        // connectToServer hands to the server for replies.
        replyHandler = _this(Util.orb());
        // The first connection attempt runs here, synchronously, so a server that accepts the
        // connection is CONNECTED when the constructor returns.
        updateState();

        // if we are using the threading model (old) of one manager
        // per connection, then we create the manager here.
        if  (RDAService.isThreadPerConnection()) {
            connThread = new ConnectionManagementThread(this);
            connThread.setDaemon(true);
            connThread.start();
        }

    }  // end constructor

    /**
     * Used only in the thread-per-connection model. It calls tick, then sleeps pingInterval ms,
     * for ever. Interrupts only cut a sleep short, and as a daemon the thread does not keep the
     * JVM alive.
     */
    private class ConnectionManagementThread
        extends Thread
    {

        /////////////////////////  I N S T A N C E   M E M B E R S  //////////////////    

        private final ServerConnection m_conn;

        ////////////////////////  C O N S T R U C T I O N  //////////////////////////

        public ConnectionManagementThread(ServerConnection conn)
        {

            super(conn.getName());
            m_conn = conn;

        }  // end constructor

        ///////////////////////  E X E C U T I O N  ////////////////////////////

        public void run()
        {

            while (true) {

                try {
                    m_conn.tick();
                }
                catch (Throwable ex) {

                    // the code of tick() should catch any exception
                    // so if it escapes we have an internal error
                    InternalException iex = new InternalException(ServerConnection.this.getName() + " - unexpected exception in connection management thread");
                    // Throwable is caught so the thread survives. Every pending request,
                    // subscriptions included, is told through handleException, but none is
                    // removed.
                    iex.initCause(ex);
                    synchronized (m_conn) {

                        Iterator<Request> rqs = m_conn.pendingRequests.values().iterator();

                        while (rqs.hasNext()) {
                            Request rq = rqs.next();
                            try {
                                rq.getReplyHandler().handleException(rq,iex);
                            }
                            catch (Exception e) {
                                log.warning("Exception occured in the client code in the handleException callback\n" + e);
                            }
                        } // end while
                    } // end synchronized
                } // end catch

                try { 
                    sleep(pingInterval);
                }
                catch (InterruptedException e) { }

            } // end while

        } // end run

    }   // end inner class


    ///////////// P U B L I C   O R   P A C K A G E   V I S I B L E   M E T H O D S //////

    // this method is invoked by a separate thread, to
    // ensure clients get prompt responses to their get & set calls.
    //  => the user may want to use the TIMEOUT property (if they
    // prefer to have an on-connection timeout policy rather than
    // a per-request one).
    public synchronized void tick() {
        // if connection preceived idle for a certain time (pingInterval)
        // we ping the server.

        long currentTime = System.currentTimeMillis();
        int timeSec = (int)(currentTime / 1000);  // we convert from ms to sec  

        // lastActive is refreshed by every successful call, so a busy connection is not pinged.
        // updateState also refreshes it on failure, so a disconnected connection gets at most one
        // reconnect attempt per pingInterval from here.
        if  (currentTime - lastActive >= pingInterval) {
            updateState();
        }

        // While disconnected, get and set requests have already been failed by
        // handleDisconnection, so only CONNECTED needs the timeout sweep. A timeout of 0 skips it
        // entirely.
        if  ( (state == CONNECTED) && (timeout > 0) ) {
            // fail all the get/set requests which are pending
            // for too long with a timeout exception
            TimeOut timo = new TimeOut();

            Iterator<Request> rqList = pendingRequests.values().iterator();

            while (rqList.hasNext()) {

                Request rq = rqList.next();

                // we timeout only get/set request:
                // listening request are supposed to block indefintly 
                if  ( ! (rq instanceof GetRequest || rq instanceof SetRequest) ) {
                    continue;
                }

                // Both timeSec and rq.timestamp are derived the same way from currentTimeMillis,
                // so their difference counts whole seconds. Example: with timeout 10 and a request
                // sent at second 100, the request fails on the first tick at or after second 110.
                // With ticks every 10000 ms, it can wait close to 20 s.
                if  (timeSec - rq.timestamp >= timeout) {
                    try {
                        rq.getReplyHandler().handleException(rq, timo);
                    }
                    catch (Exception e) {
                        log.warning("Exception occured in the client code in the handleException callback\n" + e);
                    }
                    
                    // Removing through the values iterator removes the entry from pendingRequests,
                    // so a late reply for a timed-out request is discarded in handleReply.
                    rqList.remove();
                }

            } // end while

        } // end if  (state == CONNECTED ...) ...

    } // end tick()

    boolean isDown()
    {
        // we rely on ping disabled update state
        return state == DISCONNECTED;
    }

    synchronized void throwExceptionIfDown()
        throws NoConnection
    {
        // we rely on ping disabled update state
        if  (isDown()) {
            String message = null;
            if (storedException == null) {
                message = "Can't connect to server '" + name + "'";
            } else {
                message = makeErrorMessage(storedException);
            }
            throw new NoConnection(message);
        }
    }

    boolean isPending(Request rq)
    {
        // Hashtable.contains searches values, not keys, so this scans all pending requests for
        // this Request object.
        return pendingRequests.contains(rq);
    }

    //////////////////////////  P R I V A T E   M E T H O D S  //////////////////////

    private void trace()
    {

        if ( ! log.isLoggable(LogLevel.TRACE) ) {
            return;
        }
        StringBuilder msg =  new StringBuilder();

        msg.append(action + " " + name + " ... " + result + "\n");
        msg.append("    [" +
                (previousState) +
                "] --> " +
                "[" + (stateName()) + "]");

        log.trace(msg.toString());

    } // end trace()

    /**
     * Used only to build the trace text of state transitions.
     */
    private String stateName()
    {
        String result = null;

        if (state == CONNECTED) {
            result = "CONNECTED";
        }
        else if (storedException != null) {
            result = "DISCONNECTED-" + storedException.getClass().getName();
        }
        else {
            result = "DISCONNECTED-UnknownException";
        }

        return result;

    } // end stateName()

    private void warnSessionClosed()
    {
        log.warning("session closed by server '" + name + "'");
    }

    /**
     * Builds the NoConnection text given to callers from a stored or raised exception.
     */
    private String makeErrorMessage(Exception ex)
    {
        String result = "";
        if (ex instanceof org.omg.CORBA.COMM_FAILURE || ex instanceof org.omg.CORBA.TRANSIENT){
            result = name + " (CMW) is down";
        }
        else if ((ex instanceof org.omg.CORBA.NO_RESPONSE) || (ex instanceof org.omg.CORBA.TIMEOUT)){
            result = name + " (CMW) is down or unreachable";
        }
        else if (ex instanceof org.omg.CORBA.OBJECT_NOT_EXIST){
            result = name + " (CMW) closed session";
        }
        else if (ex instanceof cern.cmw.corba.cmw.NoPermission) {
            result = name + " (CMW) no permission to access server";
        }
        else if (ex instanceof cern.cmw.corba.cmw.NoResources) {
            result = name + " (CMW) unsufficient resources (client limit reached)";
        }
        else {
            result = name + " (CMW) unexpected exception: " + ex.getClass().getName();
        }

        return result;
    }

    /**
     * Chooses the reconnect strategy from storedException. After NoPermission or NoResources no
     * new attempt is made, so the connection stays down while that exception is stored.
     */
    private synchronized void updateStateDisconnected()
    {
        if (storedException == null){
            if  (conn == null) {
                action = "trying to connect to";

                if (server == null) {
                    server = getServerReference();
                }
                if (server != null) {
                    if (connectToServer()) {
                        handleReconnection();
                    }
                }
            }
            else {
                action = "not trying to connect to";
                result = "internal error: conn is null but no exception was raised";
            }
        }
        else {
            // Note: if retrieving the RDA server reference fails, we simply return
            // without trying to connect to the server (which we now know is down);
            // the next call to updateState() will try again.

            action = "trying to reconnect to";
            // System X errors mean "connection is down" for us, and the possible
            // resoloution is to obtain a new reference to the connection and
            // se if we can reconnect
            if (storedException instanceof org.omg.CORBA.COMM_FAILURE ||
                    storedException instanceof org.omg.CORBA.TRANSIENT ||
                    conn == null) {

                // COMM_FAILURE and TRANSIENT lead to a fresh reference. It comes from the
                // directory when an earlier failure has cleared location.
                RDAServer newRef = getServerReference();

                if (newRef == null) { // connection is definitly down
                    return;
                }

                server = newRef;
                if (connectToServer()){
                    handleReconnection();
                }

            }
            else if (storedException instanceof  org.omg.CORBA.NO_RESPONSE ||
                    storedException instanceof org.omg.CORBA.TIMEOUT) {

                // In this case we assume a reference hasn't disapeared
                // so we may want to see if someone is listening.
                action = "trying to reconnect to";

                RDAServer newRef = getServerReference();

                if (newRef == null) { // connection is definitly down
                    return;
                }

                // this create a reference with the timeout policy setted
                org.omg.CORBA.Object obj = Util.setTimeout(newRef, timeout);
                server = RDAServerHelper.narrow(obj);
                if (connectToServer()) {
                    handleReconnection();
                }

            }
            else if (storedException instanceof org.omg.CORBA.OBJECT_NOT_EXIST) {
                // it means we lost the connection probably the server
                // crashed
                action = "trying to recover from closed session";

                // OBJECT_NOT_EXIST reconnects through the existing server reference, without a new
                // lookup.
                if (connectToServer()) {
                    handleReconnection();
                }

            }
            else if (storedException instanceof cern.cmw.corba.cmw.NoPermission) {
                action = "checking connection to";
                result = "access denied";
            }
            else if (storedException instanceof cern.cmw.corba.cmw.NoResources) {
                action = "checking connection to";
                result = "no sufficient resources";
            }
            else {
                action = "not trying to connect to";
                result = "internal error: unexpected exception " + storedException.getClass().getName();
            }
        }
    } // end updateStateDisconnected

    private synchronized void updateState()
    {
        previousState = stateName();

        switch (state) {

            case CONNECTED:
                action = "checking connection to";
                boolean isPingOk = ping();
                // A ping failing with an unexpected system exception leaves storedException null,
                // so the connection stays CONNECTED.
                if  ((! isPingOk) && (storedException != null)) {
                    handleDisconnection();
                }
                break;

            case DISCONNECTED:
                updateStateDisconnected();
        }

        trace();
        // Refreshed even after a failed attempt, which spaces the retries made from tick by
        // pingInterval.
        lastActive = System.currentTimeMillis();

    }  // end updateState()

    private RDAServer getServerReference()
    {
        try {
            org.omg.CORBA.Object obj;
            // location is null on the first call and after every failed connect or disconnection,
            // so these cases go through the directory. Later calls reuse the stored endpoint.
            if  (location != null) { 
                // we have a validated location, else this is the first time this method is
                // invoked and another way, an external one, must be used

                obj = Util.orb().string_to_object(location);

            }
            else {
                ServerInfo serverInfo = Directory.getInstance().getServerInfo(name);

                if (serverInfo.getDomain() != ServerInfo.Domain.RDA) {
                    throw new InternalException("Cannot resolve " + name + " in the RDA domain.");
                }

                location = serverInfo.getEndpoint();                
                obj = Util.orb().string_to_object(location);

            }

            return RDAServerHelper.narrow(obj);
        }
        catch (Exception ex) {
            // Any failure, including a server outside the RDA domain, yields null and leaves the
            // reason in result for trace().
            result = "unable to get server reference: " +
            ex.getClass().getName() + " - " + ex.getMessage();
            return null;
        }

    }  // end getServerReference()

    private boolean connectToServer()
    {
        long activityId = 0l;

        try {

            activityId = blockDetector.startActivity("Connecting to " + name);

            conn = server.connect(RDAService.getClientID(), replyHandler);

            // good idea to fill pinger here so in case of problem operation will crash
            org.omg.CORBA.Object obj =  Util.setTimeout(conn, timeout);
            // Only pinger carries the timeout policy. Calls made through conn use the reference as
            // the server returned it.
            pinger =  ConnectionHelper.narrow(obj);

            // A server without a version service, or any error here, leaves both versions at -1.
            // listSubscribe then probes for array calls, and extractProperToken picks the old
            // token part.
            try {
                serverVersion = doGetVersion("rda");
                serverRBACVersion = doGetVersion("rbac");
            }
            catch (Exception e) {
                serverVersion = -1;
                serverRBACVersion = -1;
            }



            byte[] fullToken = RDAService.getRBACToken();
            try {
                // token is cleared first, so a failed extraction leaves no token from an earlier
                // connection.
                token = null;
                token = extractProperToken(fullToken);
            }
            catch (Exception e) {
            }

            storedException = null;
            result = "success";

            return true;
        }
        catch (SystemException ex) {

            if (ex instanceof org.omg.CORBA.COMM_FAILURE ||
                    ex instanceof org.omg.CORBA.TRANSIENT ||
                    ex instanceof org.omg.CORBA.TIMEOUT ||
                    ex instanceof org.omg.CORBA.NO_RESPONSE) {
                result = "failed: " + ex.getClass().getName();
            }
            else {
                result = "unexpected exception: " + ex.getClass().getName();
            }

            storedException = ex;
            // With conn null, the next updateStateDisconnected goes through the reconnect path
            // again.
            conn = null;
        }
        catch (NoPermission ex) {
            result = "access denied";
            storedException = ex;
            conn = null;
        }
        catch (NoResources ex) {
            result = "no sufficient resources";
            storedException = ex;
            conn = null;
        }
        finally {
            blockDetector.finishActivity(activityId);
        }

        // make reference null to force future connections to
        // go through a new reference
        location = null;
        return false;

    }  // end connectToServer()

    private boolean ping() {

        long activityId = 0l;

        try {

            activityId = blockDetector.startActivity("Pinging " + name);

            // ready the trapdoor!
            if (simulateBlocking) {
                // Test hook: when simulateBlocking is set, every simulatedBlockCounter-th ping
                // sleeps for simulatedBlockDelay ms. Example: a counter of 5 makes the 5th, 10th
                // and 15th pings block.
                if (--simulatedBlockCounter == 0) {
                    simulatedBlockCounter = BlockDetector.getSimulatedBlockCounter();
                    try {
                        Thread.sleep(simulatedBlockDelay);
                    } catch (InterruptedException ex) {
                        ;
                    }
                }
            }

            pinger.ping();    // if ping() fails it will raise an exception

            storedException = null;
            result = "OK";

            return true;
        }
        catch (SystemException ex) {

            // it is a problem only when the error is sop it makes the connection
            // not working
            if (ex instanceof org.omg.CORBA.COMM_FAILURE ||
                    ex instanceof org.omg.CORBA.TRANSIENT ||
                    ex instanceof org.omg.CORBA.NO_RESPONSE ||
                    ex instanceof org.omg.CORBA.TIMEOUT ||
                    ex instanceof org.omg.CORBA.OBJECT_NOT_EXIST) {
                result = ex.getClass().getName();
                storedException = ex;
                // OBJECT_NOT_EXIST additionally logs that the server closed the session.
                if  (ex instanceof org.omg.CORBA.OBJECT_NOT_EXIST)
                    warnSessionClosed();

                return false;
            }
            else {
                result = "unexpected exception: " + ex.getClass().getName();
                return false;
            }

        }
        finally {
            blockDetector.finishActivity(activityId);
        }
    }   // end ping()

    private synchronized void handleDisconnection()
    {
        state = DISCONNECTED;

        // whenever a disconnection occurs the location used to reference the RDA server is quite probably
        // no more useable, so we invalidate it
        location = null;
        // this is the exception reported to the pending get/set requests
        NoConnection noc = new NoConnection(makeErrorMessage(storedException));

        Iterator<Request> rqList = pendingRequests.values().iterator();

        while (rqList.hasNext()) {

            Request rq = rqList.next();

            // if get/set it suppoased to fail in a blocking way
            // to allow the user to have its own timeout control
            if  (rq instanceof GetRequest || rq instanceof SetRequest ) { 
                try {
                    rq.getReplyHandler().handleException(rq, noc);
                }
                catch (Exception e) {
                    log.warning("Exception occured in the client code in the reconnected callback\n" + e);
                }

                rqList.remove();
            }
            else { // subscription

                try {
                    // Subscriptions stay in pendingRequests after their disconnected callback, so
                    // handleReconnection can resubscribe them under their ids.
                    rq.getReplyHandler().disconnected((SubscriptionRequest) rq);
                }
                catch (Exception e) {
                    log.warning("Exception occured in the client code in the reconnected callback\n" + e);
                }

            }
        }
    }   // end handleDisconnection()

    private synchronized void handleReconnection()
    {
        // resend the current RBAC token on any reconnection;
        // a failure here is ignored
        try { setRBACToken(); }
        catch (Exception ex){ }

        // The RBAC token has already been re-sent before any resubscription below. With nothing
        // pending, the connection is marked CONNECTED at once.
        if (pendingRequests.isEmpty()) {
            result = "success";
            state = CONNECTED;
            return;
        }

        result = "success\n    resending mon requests ... ";

        Iterator<Request> rqList = pendingRequests.values().iterator();

        try {

            int errorCount = 0;

            List<SubscriptionRequest> requestsWithContext = new ArrayList<SubscriptionRequest>();
            Map<String, List<SubscriptionRequest>> requestsPerCycle = new HashMap<String, List<SubscriptionRequest>>();

            while (rqList.hasNext()) {

                // The cast relies on pending requests being subscriptions only, because
                // handleDisconnection removes every get and set request. Any other request type
                // ends in the generic catch below, which leaves state DISCONNECTED.
                SubscriptionRequest rq = (SubscriptionRequest) rqList.next();
                Data context = rq.getContext();

                if ((context != null) || (rq.isOnChange())){
                    // if there is some context or the request is an onChange request
                    // then it has to be resubscribed alone
                    requestsWithContext.add(rq);
                }
                else { // no context, this is a periodic request
                       // if there are several requests for a given cycle selector,
                       // we will resubscribe them all at once, consistently with the
                       // monitor call used at subscription time

                    String cycleSelector = rq.getCycleSelector();
                    List<SubscriptionRequest> rqsForCycle = requestsPerCycle.get(cycleSelector);

                    if (rqsForCycle == null) {
                        rqsForCycle = new ArrayList<SubscriptionRequest>();
                        requestsPerCycle.put(cycleSelector, rqsForCycle);
                    }

                    rqsForCycle.add(rq);
                }

            } // end while

            for (Map.Entry<String, List<SubscriptionRequest>> rqsPerCycleEntry : requestsPerCycle.entrySet()) {

                String cycleSelector = rqsPerCycleEntry.getKey();
                List<SubscriptionRequest> rqsForCycle = rqsPerCycleEntry.getValue();

                int errorsForCycle = resubscribeList(rqsForCycle, cycleSelector);
                errorCount += errorsForCycle;
            }

            for (SubscriptionRequest rq : requestsWithContext) {

                try {  // each resubscription is a round trip to the server: this can fail
                    resubscribe(rq);

                    try {
                        rq.getReplyHandler().reconnected(rq);
                    }
                    catch (Exception e) {
                        log.warning("Exception occured in the client code in the reconnected callback\n" + e);
                    }

                }
                catch (InternalException ex) {
                    errorCount++;

                    // these exception are not fatal
                    // so they are runed against the client
                    try {
                        rq.getReplyHandler().handleException(rq, ex);
                    }
                    catch (Exception e) {
                        log.warning("Exception occured in the client code in the handleException callback\n" + e);
                    }

                } // end catch (InternalException ex)

            } // end foreach requestsWithContext

            result = result + "finished with " + errorCount + " errors";

            // CONNECTED is set only after every resubscription was attempted. A SystemException
            // escaping resubscribe leaves state DISCONNECTED. For connectivity errors the stored
            // exception makes the next updateState retry.
            state = CONNECTED;

        }
        catch (SystemException ex) {
            if (ex instanceof org.omg.CORBA.COMM_FAILURE ||
                    ex instanceof org.omg.CORBA.TRANSIENT ||
                    ex instanceof org.omg.CORBA.NO_RESPONSE ||
                    ex instanceof org.omg.CORBA.TIMEOUT ||
                    ex instanceof org.omg.CORBA.OBJECT_NOT_EXIST) {

                result = result + "failed: " + ex.getClass().getName();

                storedException = ex;

                if  (ex instanceof org.omg.CORBA.OBJECT_NOT_EXIST)
                    warnSessionClosed();
            } // end if  ...
            else {

                result = result + "unexpected exception: " + ex.getClass().getName();

            } // end if  ... else
        } // end catch (SystemException ...)
        catch (Exception ex) {

            // expecially when it performs check (narrowing) on corab object
            result = result + "unexpected exception: " + ex.getClass().getName();

        }
    } // end handleReconnection
    
    /**
     * Resubscribes one request under its existing id. A UserException is wrapped in
     * InternalException, and a SystemException passes through to the caller.
     */
    private void resubscribe(SubscriptionRequest rq) throws InternalException
    {
        long activityId = 0l;

        String error = null;

        Data context = rq.getContext();

        try {

            log.info("resending single subscription (" + rq.getDeviceHandle().getDeviceName() + "/" + rq.getPropertyName() + ") to " + name);

            activityId = blockDetector.startActivity("Resubscribing to " + name);

            // if  FilterData is null use the non-context samplemon
            // (which is obsolete)
            if  (context == null)
                conn.monitorOn(rq.toCorba());
            else {
                DataEntry[] ctx = Converter.toCorba(context);
                conn.monitorOnWithContext(rq.toCorba(), ctx);
            }

        }
        catch (UserException ex) {

            log.warning(
                new StringBuilder()
                    .append("cannot resubscribe to ")
                    .append(rq.getDeviceHandle().getDeviceName())
                    .append("/")
                    .append(rq.getPropertyName())
                    .append("/")
                    .append(rq.getCycleSelector())
                    .append(" on server '")
                    .append(name)
                    .append("'\n")
                    .append("    ")
                    .append(error)
                    .toString()
            );
            throw new InternalException("Error while attempting to resubscribe : " + ex.getMessage(), ex);
        }
        finally {
            blockDetector.finishActivity(activityId);
        }

    } // end resubscribe

    /**
     * Resubscribes requests that share one cycle selector, under their existing ids, and returns
     * how many failed. A null cycle selector is sent as an empty string.
     */
    int resubscribeList(List<SubscriptionRequest> rqs, String cycleSelector) {

        log.info("resending list subscription (" + rqs.size() + " entries) to " + name);

        int requestSize = rqs.size();

        ListMonRequest listRequest = new ListMonRequest();
        listRequest.ids = new int[requestSize];
        listRequest.deviceNames = new String[requestSize];
        listRequest.propertyNames = new String[requestSize];
        listRequest.cycleSelector = (cycleSelector == null ? "" : cycleSelector);

        for (int i = 0; i != requestSize; i++) {
            SubscriptionRequest rq = rqs.get(i);

            int id = rq.getId();
            listRequest.ids[i] = id;
            listRequest.deviceNames[i] = rq.getDeviceHandle().getDeviceName();
            listRequest.propertyNames[i] = rq.getPropertyName();
        }

        int errorCount = 0;

        // First we attempt the listSubscribe if the server has array calls.
        // Once we find out that it has not, we do not try again for this
        // server connection.

        if (serverHasArrayCalls) {

            // Note: the context is empty for this kind of request
            // (resubscribeList is only called for requests without context
            // by the reconnection machinery).

            long activityId = 0l;
            
            try {

                activityId = blockDetector.startActivity("Resubscribing (list) to " + name);
                
                // we rely on handler exception to cope with errors

                // This may raise a BAD_OPERATION exception, indicating the server does not implement
                // the array calls.
                MonResult[] corbaResult = conn.listSubscribe(listRequest);

                // this means the resubscription is succedded
                // now we have to deal with the result

                int resultSize = corbaResult.length;

                if (resultSize != requestSize) {
                    // we are in territory we do not know
                    log.warning("list subscribe at " + name  + " returned result of wrong size, assuming all errors");
                    // Every entry counts as an error, but no handler is called and the requests
                    // stay pending.
                    errorCount = requestSize;
                }
                else {

                    // loop through the result
                    for (int i = 0; i != resultSize; i++) {

                        MonResult corbaElement = corbaResult[i];
                        // Results are matched to requests by position, the order in which ids were
                        // put into listRequest.
                        if (corbaElement.success) {

                            // retrieve the actual request object
                            SubscriptionRequest rq = rqs.get(i);

                            try { rq.getReplyHandler().reconnected(rq);	}
                            catch (Exception e) {
                                log.warning("Exception occured in the client code in the reconnected callback\n" + e);
                            }

                        } // end if (corbaElement.success)
                        else {

                            // retrieve the actual request object
                            SubscriptionRequest rq = rqs.get(i);

                            log.info("list resubscription at " + name  +
                                    " failed for " +
                                    rq.getDeviceHandle().getDeviceName() + "/" + rq.getPropertyName() +
                                    ", reason is " + corbaElement.errorCause);

                            // these exception are not fatal
                            // so they are runed against the client
                            try {
                                rq.getReplyHandler().handleException(
                                    rq,
                                    new InternalException("Error while attempting to resubscribe : " + corbaElement.errorCause)
                                );
                            } // end try
                            catch (Exception e) {
                                log.warning("Exception occured in the client code in the handleException callback\n" + e);
                            }

                            errorCount += 1;

                        } // end if (corbaElement.success) ... else
                    } // end for
                } // end if (resultSize != requestSize) ... else
            } // end try
            catch (BAD_OPERATION e) {
                // this means the server does not have array calls
                serverHasArrayCalls = false;

            }
            catch (cern.cmw.corba.cmw.InternalException e) {
                // well, this is quite weird:
                // for some reason, some servers that seem not to have array calls
                // (i.e. Genova) return a cmw exception with this unexpected message
                // instead of a BAD_OPERATION CORBA exception.
                if (e.message.equals("Not yet implemented.")) {
                    serverHasArrayCalls = false;
                }
                else {
                    log.warning("Internal exception when trying to resubscribe at " + name +  ": " + e);
                    errorCount = requestSize; // assume all error
                }
            }
            catch (Exception e) {
                // unexpected, however recover by assuming all errors
                result = result + "unexpected exception when resubscribing: " + e.getClass().getName();
                errorCount = requestSize; // assume all error
            }
            finally {
                blockDetector.finishActivity(activityId);
            }

        } // end if (serverHasArrayCalls)

        // second step: if the server does not have array calls, we
        // resubscribe one by one

        if (! serverHasArrayCalls) {

            // Also reached in the same call after the list attempt found no array calls, with
            // errorCount still 0.
            for (SubscriptionRequest rq : rqs) {

                // Note this method may itself throw an InternalException
                // this is handled in both scenarios
                try {
                    resubscribe(rq);
                    try { rq.getReplyHandler().reconnected(rq); }
                    catch (Exception e) {
                        log.warning("Exception occured in the client code in the reconnected callback\n" + e);
                    }
                }
                catch (InternalException ex) {
                    try {
                        rq.getReplyHandler().handleException(rq,ex);
                    }
                    catch (Exception e) {
                        log.warning("Exception occured in the client code in the handleException callback\n" + e);
                    }
                    errorCount += 1;
                } // end catch (InternalException ex)

            } // end foreach rqs
        } // end if (! serverHasArrayCalls)

        return errorCount;

    } // end resubscribeList()

    String getClassName(String device)
        throws TimeOut, NoConnection, InternalException
    {

        String result = null;
        
        // if we know conenction is down so do not try
        // and make a NoConnection exception
        throwExceptionIfDown();

        long activityId = 0l;

        try {
            activityId = blockDetector.startActivity("Getting class name from " + name);
            result = conn.getClassName(device);
            lastActive = System.currentTimeMillis();
        }
        catch (Exception ex) {

            // raise always throws. IOError is swallowed so that null is returned, BadParameter
            // becomes InternalException, and NoConnection refreshes the state before being
            // rethrown.
            try {
                raise(ex);
            }
            catch (BadParameter bp) {
                // note that these exceptions are thrown by the service object
                // so we rely on the service object to translate into a cmw.internalException
                throw new InternalException(bp.getMessage());
            }
            catch (IOError er) {
                // IOError should not be raised here
                // but stay away from depending on RDA implementation
                // not raising this exception
            }
            catch (cern.cmw.NoPermission p) {
                // the device is not accessible: null is returned
            }
            catch (NoConnection noc) {
                // there is a problem with connection, we update its state
                // and communicate to the client as sane as we can by
                // raising this exceptions
                updateState();
                throw noc;
            }

        }
        finally {
            blockDetector.finishActivity(activityId);
        }

        return result;

    }

    public int getVersion(String component)
        throws TimeOut, NoConnection, cern.cmw.InternalException
    {
        // Fails fast with NoConnection when down, which doGetVersion alone does not do.
        throwExceptionIfDown();
        return doGetVersion(component);
    }

    /**
     * connectToServer calls this before state becomes CONNECTED, so it makes no state check.
     * Returns -1 when the server has no version service. Every other failure except NoConnection
     * becomes InternalException.
     */
    private int doGetVersion(String component)
        throws TimeOut, NoConnection, cern.cmw.InternalException
    {

        int result = -1;

        long activityId = 0l;

        try {
            activityId = blockDetector.startActivity("Getting version from " + name);

            result = conn.getVersion(component);
            lastActive = System.currentTimeMillis();

        }
        catch (org.omg.CORBA.BAD_OPERATION ex)
        {
            // this server is not at all supporting a version service
            // the default result value will be returned
        }
        catch (Exception ex) {

            try {
                raise(ex);
            }
            catch (NoConnection noc) {
                updateState();
                throw noc;
            }
            catch (Exception any) { // simply translate to InternalException
                throw new InternalException(any.getMessage());
            }

        }
        finally {
            blockDetector.finishActivity(activityId);
        }

        return result;

    }  // end doGetVersion()

    Data get(DeviceHandle device, String propName, String cycleSelector, Data context)
        throws BadParameter, TimeOut, NoConnection, IOError, InternalException, cern.cmw.NoPermission
    {
        // A disconnected connection gets one synchronous reconnect attempt before the call.
        if (state == DISCONNECTED) {
            updateStateDisconnected();
        }
        // A failed reconnect attempt leaves conn null: the call fails as NoConnection.
        if (conn == null) throwExceptionIfDown();

        // The context is copied and its RBAC token reduced to the part this server accepts. A
        // BadToken for an older server propagates before anything is sent.
        context = filterProperToken(context);

        // this is a synchronized get
        IOPoint iop = new IOPoint(device.getDeviceName(),
                propName,cycleSelector == null ? "" : cycleSelector);
        Data result =  new Data();
        long activityId = 0l;

        try {
            activityId = blockDetector.startActivity("Get on " + name);

            DataEntry[] data;

            // use despatcher
            if  (context == null)
                data = conn.getNoContext(iop);
            else 
                data = conn.get(iop, Converter.toCorba(context));

            lastActive = System.currentTimeMillis();
            Converter.fromCorba(result, data);
        }
        catch (Exception ex) {
            try {
                raise(ex);
            }
            catch (NoConnection noc) {
                updateState();
                throw noc;	
            }
        }
        finally {
            blockDetector.finishActivity(activityId);
        }

        return result;

    }  // end get()

	List<IRDAService.GetElement> listGet(List<DeviceHandle> devices, List<String> propertyNames, String cycleSelector, Data context)
        throws BadToken
	{

        if (state == DISCONNECTED) {
            updateStateDisconnected();
        }

        context = filterProperToken(context);
 
        int requestSize = devices.size();
        // Holds one GetElement per request, in request order, with either value or errorCause set.
        List<IRDAService.GetElement> result = new ArrayList<IRDAService.GetElement>();

        // if we have no connection, all the pending requests fail
        if (conn == null) {
            // The server is not contacted. updateState may attempt a reconnect, but this call
            // still reports every element as failed.
            updateState();
            for (int i = 0; i != requestSize; i++) {
                IRDAService.GetElement element = new IRDAService.GetElement();
                element.errorCause = "No connection to the server.";
                result.add(element);
            }
            return result;
        } // end if (conn == null)

        // first step: if the server does have array calls,
        // we attempt to use them.
        // Otherwise, we fall back to individual gets

        // We first prepare the IOPoints, and context elements

        DataEntry[] corbaContext = Converter.toCorba(context != null ? context : new Data());

        cern.cmw.corba.rda.GetRequest[] request = new cern.cmw.corba.rda.GetRequest[requestSize];
        for (int i = 0; i != requestSize ; i++) {

            request[i] = new cern.cmw.corba.rda.GetRequest();
            request[i].iop = new IOPoint();
            request[i].iop.deviceName = devices.get(i).getDeviceName();
            request[i].iop.propertyName = propertyNames.get(i);
            request[i].iop.cycleSelector = cycleSelector;

            // in RDA there is only one context, it belongs to all the attempted gets
            request[i].ctx = corbaContext;
        }

        // loop through the requests
        if (serverHasArrayCalls) {

            // we rely on standars exceptions to notify problems

            long activityId = 0l;

            try {
                log.debug("Calling listGet on " + name + " with " + requestSize + " parameters.");

                activityId = blockDetector.startActivity("Get (list) on " + name);

                // this may raise a BAD_OPERATION indicating the server does not support list gets
                GetResult[] corbaResult = conn.listGet(request);
                
                lastActive = System.currentTimeMillis();
                // the call succeeded
                // now we have to deal with the result

                int resultSize = corbaResult.length;

                if (resultSize != requestSize) {

                    // we are in territory we do not know
                    for (int i = 0; i != requestSize; i++) {
                        IRDAService.GetElement element = new IRDAService.GetElement();
                        element.errorCause = "Unknown server error (bad reply size).";
                        result.add(element);
                    }

                }
                else {

                    // loop through the result
                    for (int i = 0; i != resultSize; i++) {

                        GetResult corbaElement = corbaResult[i];

                        IRDAService.GetElement element =  new IRDAService.GetElement();

                        if (corbaElement.success) {
                            Data data =  Converter.fromCorba(corbaElement.value);
                            element.value = data;
                        } // end if (corbaElement.success)
                        else {
                            element.errorCause = corbaElement.errorCause;
                        } // end if (corbaElement.success) ... else

                        result.add(element);

                    } // end for

                } // end if (resultSize != requestSize) ... else
            }
            catch (BAD_OPERATION e) {
                // Setting the flag makes the fallback block below run in this same call with
                // result still empty, so the caller still gets one element per request. The flag
                // also stays false for all later calls on this connection.
                serverHasArrayCalls = false;
            }
            catch (Exception e) {
                // Here the flag stays true, so the fallback is skipped and every element carries
                // the same error.
                updateState();
                // report the error for every request
                for (int i = 0; i != requestSize; i++) {
                    IRDAService.GetElement element = new IRDAService.GetElement();
                    element.errorCause = "Exception when calling the server: " + e;
                    result.add(element);
                }
            }
            finally {
                blockDetector.finishActivity(activityId);
            }

        } // end if (serverHasArrayCalls)

        // second step: if the server does not have array calls,
        // we fall back to individual gets

        if (! serverHasArrayCalls) {
            log.debug("listGet falling back to individual get on " + name);

            // if  FilterData is null use the non-context samplemon
            // (which is obsolete)
            for (int i = 0; i != requestSize; i++) {

                IOPoint iop = request[i].iop;
                DataEntry[] corbaData;
                IRDAService.GetElement element = new IRDAService.GetElement();
                long activityId = 0l;

                try {
                    activityId = blockDetector.startActivity("Get on " + name);

                    if (context != null) {
                        DataEntry[] ctx = request[i].ctx;
                        corbaData = conn.get(iop, ctx);
                    }
                    else {
                        corbaData = conn.getNoContext(iop);
                     }

                    Data d = new Data();
                    Converter.fromCorba(d, corbaData);
                    element.value = d;
                }
                catch (Exception e) {
                    element.errorCause = e.toString();
                }
                finally {
                    blockDetector.finishActivity(activityId);
                }

                result.add(element);

            } // end for
        } // end if no array calls

        return result;

    } // end listGet

    void setRBACToken(byte [] fullToken)
        throws BadToken, TokenExpired
    {
        long activityId = 0l;

        // The token is reduced before anything is sent, so a BadToken for an older server reaches
        // the caller with nothing sent. The stored token is also what handleReconnection re-sends
        // later. Failures in sending are logged and swallowed, and NoConnection only refreshes the
        // state.
        token = extractProperToken(fullToken);

        try {
            activityId = blockDetector.startActivity("Set RBAC token on " + name);

            setRBACToken();
        }
        catch (Exception ex) {
            try {
                // log that the problem is setting the token
                log.warning("setRBACToken: unable to set new token on " + name + ": " + ex.getMessage());
                raise(ex);
            }
            catch (AccessDenied ad) {
            }
            catch (BadParameter bp) {
            }
            catch (TimeOut to) {
                // at the moment doe not use the client timeout in invoking this,
                // it may have side effect on an asyncronous call
            }
            catch (IOError io) {
            }
            catch (InternalException ie) {
            }
            catch (NoConnection noc) {
                // se whether the connection has gone down
                updateState();
            }
        }
        finally {
            blockDetector.finishActivity(activityId);
        }
    }

    private void setRBACToken()
        throws cern.cmw.corba.cmw.InternalException, RBACNoPermission
    {
        Data token = new Data();

        // It may happen that a setRBACToken to happen but connection was lost
        if (conn == null) return;

        // With no stored token, an empty Data is sent.
        if (this.token != null) {
            token.insert(RBAC_TOKEN_TAG, this.token);
        } // end if (token != null)

        long activityId = 0l;

        try {
            conn.setRBACToken(Converter.toCorba(token));
        }
        finally {
            blockDetector.finishActivity(activityId);
        }
    }

    void set(DeviceHandle device, String propName, String cycleSelector, Data value, Data context)
        throws BadParameter, TimeOut, NoConnection, IOError, InternalException, cern.cmw.NoPermission
    {

        if (state == DISCONNECTED) {
            updateStateDisconnected();
        }
        // A failed reconnect attempt leaves conn null: the call fails as NoConnection.
        if (conn == null) throwExceptionIfDown();

        context = filterProperToken(context);

        // this is a synchronized set.
        IOPoint iop = new IOPoint(device.getDeviceName(),
                propName, cycleSelector == null ? "" : cycleSelector);
        long activityId = 0l;

        try {
            activityId = blockDetector.startActivity("Set on " + name);

            // use despatcher
            if  (context == null)
                conn.setNoContext(iop, Converter.toCorba(value));
            else 
                conn.set(iop, Converter.toCorba(context), Converter.toCorba(value));
            lastActive = System.currentTimeMillis();
        }
        catch (Exception ex) {
            try {
                raise(ex);
            }
            catch (NoConnection noc) {
                updateState();
                throw noc;	
            }
        }
        finally {
            blockDetector.finishActivity(activityId);
        }

    }  // end set()

    List<String> listSet(List<DeviceHandle> devices, List<String> propertyNames, List<Data> values, String cycleSelector, Data context)
        throws BadToken
    {

        if (state == DISCONNECTED) {
            updateStateDisconnected();
        }

        context = filterProperToken(context);
 
        int requestSize = devices.size();
        // Holds one entry per request, in request order: null for a successful set, otherwise the
        // error cause.
        List<String> result = new ArrayList<String>();

        // if we have no connection, all the pending requests fail
        if (conn == null) {
            updateState();
            for (int i = 0; i != requestSize; i++) {
                String errorCause = "No connection to the server.";
                result.add(errorCause);
            }
            return result;
        } // end if (conn == null)

        // first step: if the server does have array calls,
        // we attempt to use them.
        // Otherwise, we fall back to individual sets

        // We first prepare the IOPoints, and context elements

        DataEntry[] corbaContext = Converter.toCorba(context != null ? context : new Data());

        cern.cmw.corba.rda.SetRequest[] request = new cern.cmw.corba.rda.SetRequest[requestSize];
        for (int i = 0; i != requestSize ; i++) {

            request[i] = new cern.cmw.corba.rda.SetRequest();
            request[i].iop = new IOPoint();
            request[i].iop.deviceName = devices.get(i).getDeviceName();
            request[i].iop.propertyName = propertyNames.get(i);
            request[i].iop.cycleSelector = cycleSelector;

            request[i].value = Converter.toCorba(values.get(i));

            // in RDA there is only one context, it belongs to all the attempted sets
            request[i].ctx = corbaContext;

        }

        // loop through the requests
        if (serverHasArrayCalls) {

            // we rely on standars exceptions to notify problems

            long activityId = 0l;

            try {
                log.debug("Calling listSet on " + name + " with " + requestSize + " parameters.");

                activityId = blockDetector.startActivity("Set (list) on " + name);

                // this may raise a BAD_OPERATION indicating the server does not support list sets
                SetResult[] corbaResult = conn.listSet(request);
                
                lastActive = System.currentTimeMillis();
                // the call succeeded
                // now we have to deal with the result

                int resultSize = corbaResult.length;

                if (resultSize != requestSize) {

                    // we are in territory we do not know
                    for (int i = 0; i != requestSize; i++) {
                        String errorCause = "Unknown server error (bad reply size).";
                        result.add(errorCause);
                    }

                }
                else {

                    // loop through the result
                    for (int i = 0; i != resultSize; i++) {

                        SetResult corbaElement = corbaResult[i];

                        String errorCause = null;

                        if (corbaElement.success == false) {
                            errorCause = corbaElement.errorCause;
                        } // end if (corbaElement.success)

                        result.add(errorCause);

                    } // end for

                } // end if (resultSize != requestSize) ... else
            }
            catch (BAD_OPERATION e) {
                // As in listGet, this sends the same call to the one-by-one fallback below with
                // result still empty.
                serverHasArrayCalls = false;
            }
            catch (Exception e) {
                updateState();
                // report the error for every request
                String errorCause = "Exception when calling the server: " + e;
                for (int i = 0; i != requestSize; i++) {
                    result.add(errorCause);
                }
            }
            finally {
                blockDetector.finishActivity(activityId);
            }

        } // end if (serverHasArrayCalls)

        // second step: if the server does not have array calls,
        // we fall back to individual sets

        if (! serverHasArrayCalls) {
            log.debug("listSet falling back to individual set on " + name);

            // if  FilterData is null use the non-context samplemon
            // (which is obsolete)
            for (int i = 0; i != requestSize; i++) {

                String errorCause = null;
                long activityId = 0l;

                try {
                    activityId = blockDetector.startActivity("Set on " + name);

                    if  (context != null) {
                        DataEntry[] ctx = request[i].ctx;
                        conn.set(request[i].iop, ctx, request[i].value);
                    }
                    else {
                        conn.setNoContext(request[i].iop, request[i].value);
                    }
                }
                catch (Exception e) {
                    errorCause = e.toString();
                }
                finally {
                    blockDetector.finishActivity(activityId);
                }

                result.add(errorCause);

            } // end for

        } // end if no array calls

        return result;

    } // end listSet

    synchronized SubscriptionRequest monitorOn(DeviceHandle dh, String prop, String cs, boolean onChange, ReplyHandler rh, Data context)
        throws BadParameter, NoConnection, TimeOut, IOError, InternalException, cern.cmw.NoPermission
    {
        if (state == DISCONNECTED) {
            updateStateDisconnected();
        }
        // A failed reconnect attempt leaves conn null: the call fails as NoConnection.
        if (conn == null) throwExceptionIfDown();

        context = filterProperToken(context);

        Integer id = getRequestId();

        SubscriptionRequest rq = new SubscriptionRequest(dh, prop, cs, rh, this, onChange, id, context);
        
        // Registered before sending, so a reply arriving during the send finds the request.
        // sendMonRequest removes it again on failure.
        pendingRequests.put(id, rq);

        sendMonRequest(rq, context);
        
        return rq;
    }                                                          

    private synchronized void sendMonRequest(SubscriptionRequest rq, Data context)
        throws BadParameter, NoConnection, TimeOut, IOError, InternalException, cern.cmw.NoPermission
    {
        long activityId = 0l;

        try {
            activityId = blockDetector.startActivity("Send monitoring request to " + name);

            if  (context == null) 
                conn.monitorOn(rq.toCorba());
            else 
                conn.monitorOnWithContext(rq.toCorba(), Converter.toCorba(context));
            lastActive = System.currentTimeMillis();

        }
        catch (Exception ex) {
            pendingRequests.remove(rq.toCorba().id);
            try {
                raise(ex);
            }
            catch (NoConnection noc) {	
                // the server is down at this point delicate problem to cope
                updateState();
                throw noc;
            }
        }
        finally {
            blockDetector.finishActivity(activityId);
        }
    } // end sendMonRequest

    synchronized List<IRDAService.SubscriptionResult> listSubscribe(List<DeviceHandle> devices, List<String> propertyNames, String cycleSelector, Data context, ReplyHandler replyHandler)
        throws BadParameter, TimeOut, NoConnection, IOError, InternalException, cern.cmw.NoPermission
    {
        if (state == DISCONNECTED) {
            updateStateDisconnected();
        }

        if (conn == null) {
            updateState();
            // Without conn, nothing is registered and NoConnection is thrown.
            throw new NoConnection();
        }

        context = filterProperToken(context);

        int requestSize = devices.size();

        // check parameter lists are of the same length

        if (requestSize != propertyNames.size()) {
            // Only devices and propertyNames are compared. The check comes before any id is taken
            // or any request is registered.
            throw new BadParameter();
        }

        // build list request

        ListMonRequest listRequest = new ListMonRequest();
        listRequest.ids = new int[requestSize];
        listRequest.deviceNames = new String[requestSize];
        listRequest.propertyNames = new String[requestSize];
        listRequest.cycleSelector = cycleSelector;    

        // nextRequestId only grows, so the ids of one batch differ even though none of them is in
        // pendingRequests yet when the next one is chosen.
        for (int i = 0; i != requestSize; i++) {
            int id = getRequestId();
            listRequest.ids[i] = id;
            listRequest.deviceNames[i] = devices.get(i).getDeviceName();
            listRequest.propertyNames[i] = propertyNames.get(i);
        }

        // prepare arrays to be returned 

        List<IRDAService.SubscriptionResult> requestResults = new ArrayList<IRDAService.SubscriptionResult> (requestSize);
        List<SubscriptionRequest> requests = new ArrayList<SubscriptionRequest>(requestSize);

        for (int i = 0; i != requestSize; i++) {
            int id = listRequest.ids[i];    
            DeviceHandle handle = devices.get(i);
            String propertyName = propertyNames.get(i);
            boolean onChange = false;
            // List subscriptions are always periodic and share cycleSelector and context. On
            // reconnection they are therefore grouped by cycle selector unless a context is set.
            SubscriptionRequest rq = new SubscriptionRequest(handle, propertyName, cycleSelector, replyHandler, this, onChange, id, context);
            requests.add(rq);
            IRDAService.SubscriptionResult res = new IRDAService.SubscriptionResult();
            res.request = rq;
            requestResults.add(res);
            // All requests are registered before any server call, so replies arriving during the
            // call find them. Each failure path below removes its own ids again.
            pendingRequests.put(id, rq);
        }

        String serverName = this.getName();

        // if the version of the server is unknown or too old, we check for array calls
        // (See explanation on field serverHasArrayCalls)
        if (serverHasArrayCalls && serverVersion < 20800) {
            // serverVersion is -1 when unknown, so servers of unknown version are probed as well.
            // The probe is a listUnsubscribe with an empty id array, which names no subscription.
            log.debug("Testing the server for array calls on " + name);
            boolean otherException = false;
            Exception exc = null;
            // try to call the unsubscribe list with an empty list
            // if returned exception is bad_operation then there is no array calls
            long activityId = 0l;
            try {
                 // This may raise a BAD_OPERATION exception, indicating the server does not implement
                 // the array calls.
                activityId = blockDetector.startActivity("Unsubscribe (list) on " + name);

                int[] emptyIds = new int[0];
                conn.listUnsubscribe(emptyIds);
                log.debug(name + " has array calls.");

            }
            catch (BAD_OPERATION e) {
                // this means the server does not have array calls
                serverHasArrayCalls = false;
                log.debug(name + " does not have array calls.");
            }
            catch (cern.cmw.corba.cmw.InternalException e) {
                // well, this is quite weird:
                // for some reason, some servers that seem not to have array calls
                // (i.e. Genova) return a cmw exception with this unexpected message
                // instead of a BAD_OPERATION CORBA exception.
                if (e.message.equals("Not yet implemented.")) {
                    serverHasArrayCalls = false;
                    log.debug(name + " does not have array calls.");
                }
                else {
                    // This will indicate an exception other than bad operation... raise the problem
                    otherException = true;
                    exc = e;
                }
            }
            catch(Exception e) {
                otherException = true;
                exc = e;
            }
            finally {
                blockDetector.finishActivity(activityId);
            }
            // Any probe failure other than "no array calls" drops all the new requests and
            // rethrows through raise, so no subscription is attempted.
            if  (otherException) {
                log.debug(name + " - cannot establish if it has array calls: " + exc);
                // This will indicate an exception other than bad operation... raise the problem
                // and cancel the operation

                // drop the pending requests
                for (int i = 0; i != requestSize; i++) { 
                    int id = listRequest.ids[i];
                    pendingRequests.remove(id);
                }
                try {
                    raise(exc);
                }
                catch (NoConnection noc) {
                    updateState();
                    throw noc;
                }
            }

        }

        // if the request has context data *and* the server  is <20800, we systematically
        // fall back to old behaviour:
        //      - servers under <20800 do not support setting contexts for list calls,
        //        so we are bound to fall back anyway,
        //      - this lets servers running with <20800 & >=20800 servers treat context data
        //        as expected.

        if ( (! serverHasArrayCalls) ||
             ((context != null) && (serverVersion < 20800))) {
            // go one by one
            log.debug("listSubscribe falling back to monitorOn on " + name);
            for (int i = 0; i != requestSize; i++) {

                long activityId = 0l;
                SubscriptionRequest rq = requests.get(i);

                try {
                    activityId = blockDetector.startActivity("MonitorOn on " + name);

                    if  (context != null) {
                        conn.monitorOnWithContext(rq.toCorba(), Converter.toCorba(context));
                    }
                    else {
                        conn.monitorOn(rq.toCorba());
                    }
                    
                }
                catch(Exception ex) {
                    try {
                        raise(ex);
                    }
                    catch (NoConnection noc) {
                        // in this case we put the connection exception into the
                        // results of the remaining entries and return immediately,
                        // rather than throwing: the subscriptions already made stay
                        // valid and the user does not have to unsubscribe them.

                        for (int j = i; j != requestSize; j++) {
                            SubscriptionRequest rq2 = requests.get(j);
                            pendingRequests.remove(rq2.getId());
                            IRDAService.SubscriptionResult res = requestResults.get(j);
                            res.request = null;
                            res.errorCause = noc.toString();
                            res.serverName = serverName;
                        }

                        updateState();
                        return requestResults;
                    }
                    catch(Exception e2) {
                        // An error other than NoConnection fails only this entry, and the loop
                        // goes on with the next one.
                        pendingRequests.remove(rq.getId());
                        IRDAService.SubscriptionResult res = requestResults.get(i);
                        res.request = null;
                        res.errorCause = e2.toString();
                        res.serverName = serverName;
                    }
                }
                finally {
                    blockDetector.finishActivity(activityId);
                }
            } // end for
        } // end if no array calls
        else {

            long activityId = 0;

            try {
                // Just one call
                log.debug("Calling listSubscribe on " + name + " with " + requestSize + " parameters.");

                activityId = blockDetector.startActivity("Subscribe (list) on " + name);

                MonResult[] corbaResult;
                if  (context != null) {
                    corbaResult = conn.listSubscribeWithContext(listRequest, Converter.toCorba(context));
                }
                else {
                    corbaResult = conn.listSubscribe(listRequest);
                }

                lastActive = System.currentTimeMillis();

                int resultSize = corbaResult.length;
                if (resultSize != requestSize) {
                    // we got an unexpected result size: this will be a systematic error place for all the entries
                    for (int id : listRequest.ids)
                        pendingRequests.remove(id);
                    // The results are rebuilt from scratch so that no entry refers to a request
                    // that was just removed from pendingRequests.
                    requestResults.clear();
                    for (int i = 0; i != requestSize; i++) {
                        IRDAService.SubscriptionResult res =  new IRDAService.SubscriptionResult();
                        res.errorCause = "Unknown server error (bad reply size).";
                        res.serverName = serverName;
                        requestResults.add(res);
                    }

                    return requestResults;
                } // end if (bad result size)
                
                // Loop through the result and adjust value in the result list
                for (int i = 0; i != resultSize; i++) {
                    MonResult corbaElement = corbaResult[i];
                    // Results are matched to requests by position. Failed entries leave
                    // pendingRequests and lose their request, and successful ones keep the
                    // SubscriptionRequest built above.
                    if (corbaElement.success == false ) {
                        // subscription was unsuccesful
                        int id = listRequest.ids[i];
                        pendingRequests.remove(id);

                        IRDAService.SubscriptionResult res = requestResults.get(i);
                        res.request = null;
                        res.errorCause = corbaElement.errorCause;
                        res.serverName = serverName;
                    }
                }

            }
            catch (Exception e) {
                log.debug(name + " exception with listSubscribe: " + e);
                // unexpected exception stored, place it as systematic error
                for (int id : listRequest.ids)
                    pendingRequests.remove(id);
                String errorCause= e.toString();

                requestResults.clear();
                for (int i = 0; i != requestSize; i++) {
                    IRDAService.SubscriptionResult res =  new IRDAService.SubscriptionResult();
                    res.errorCause = errorCause;
                    res.serverName = serverName;
                    requestResults.add(res);
                }

                try {
                    raise(e);
                }
                catch (NoConnection noc) {       
                    updateState();
                    throw noc;
                }

            }
            finally {
                blockDetector.finishActivity(activityId);
            }
            
        } // end if(serverHasArrayCalls) ... else

        return requestResults;

    } // end listSubscribe

    /**
     * Cancels one subscription. Throws BadParameter when srq is not pending.
     */
    synchronized void monitorOff(SubscriptionRequest srq)
        throws BadParameter, TimeOut
    {
        if (state == DISCONNECTED) {
            updateStateDisconnected();
        }

        // here an exception could be raised while trying to reconnect
        // in this case I simply don't care because monitOff is one costly shot

        if (pendingRequests.contains(srq)) {
            int id = srq.toCorba().id;

            // When disconnected, the server is not contacted. The request is only removed locally,
            // and the cancelled callback still runs.
            if  (state == CONNECTED) {
                long activityId = 0l;

                try {
                    activityId = blockDetector.startActivity("MonitorOff on " + name);

                    // it is fail proof
                    conn.monitorOff(id);
                    lastActive = System.currentTimeMillis();
                }
                catch (Exception ex) {
                    try {
                        raise(ex);
                    }
                    catch (cern.cmw.NoPermission p) {
                     // we have no permission no subscription of course
                    }
                    catch (cern.cmw.IOError io) {
                    // does not make sense in unsubscription
                    }
                    catch (NoConnection noc) {
                        // the server is down so no pending message indeed
                        // but this means something is wrong with the service
                        // so final state is disconnected
                        updateState();
                    }
                    catch (InternalException iex) {
                        // cannot happen: log something just in case
                        throw new CmwInternalError("Unable to cancel subscription: " + iex);
                    }
                }
                finally {
                    blockDetector.finishActivity(activityId);
                }

            }

            pendingRequests.remove(id);
            try {
                srq.getReplyHandler().cancelled(srq);
            }
            catch (Exception e) {
                log.warning("Exception occured in the client code in the cancelled callback\n" + e);
            }
            return;

        }

        // Reached only when srq is not pending, including a second monitorOff on the same request.
        throw new BadParameter();
    }  // end monitorOff

    /**
     * Cancels several subscriptions, with one list call when the server has array calls, otherwise
     * one by one.
     */
    synchronized void listUnsubscribe(List<SubscriptionRequest> requests)
        throws CmwInternalError, NoConnection
    {

        if (state == DISCONNECTED) {
            updateStateDisconnected();
        }

        if (conn == null) {
            updateState();
            throw new NoConnection();
        }

        int[] requestIds = new int[requests.size()];
        int i = 0;
        
        for (SubscriptionRequest rq : requests) {
            requestIds[i] = rq.getId();
            i++;
        }

        if (serverHasArrayCalls) {

            boolean otherException = false;
            Exception exc = null;
            long activityId = 0l;

            try {
                log.debug("Calling listUnsubscribe on " + name + " with " + requestIds.length + " requests.");
                activityId = blockDetector.startActivity("Unsubscribe (list) on " + name);
                conn.listUnsubscribe(requestIds);
                lastActive = System.currentTimeMillis();
            }
            catch (BAD_OPERATION e) {
                // this means the server does not have array calls
                serverHasArrayCalls = false;
            }
            catch (cern.cmw.corba.cmw.InternalException e) {
                // well, this is quite weird:
                // for some reason, some servers that seem not to have array calls
                // (i.e. Genova) return a cmw exception with this unexpected message
                // instead of a BAD_OPERATION CORBA exception.
                if (e.message.equals("Not yet implemented.")) {
                    serverHasArrayCalls = false;
                }
                else {
                    // This will indicate an exception other than bad operation... raise the problem
                    otherException = true;
                    exc = e;
                }
            }
            catch(Exception e) {
                otherException = true;
                exc = e;
            }
            finally {
                blockDetector.finishActivity(activityId);
            }
            if  (otherException) {
                // This will indicate an exception other than bad operation... raise the problem
                // and cancel the operation

                try {

                    raise(exc);
                }
                catch (cern.cmw.NoPermission p) {
                 // we have no permission no subscription of course
                }
                catch (cern.cmw.IOError io) {
                // does not make sense in unsubscription
                }
                catch (NoConnection noc) {
                    // the server is down so no pending message indeed
                    // but this means something is wrong with the service
                    // so final state is disconnected
                    updateState();
                }
                catch (InternalException iex) {
                    // cannot happen: log something just in case
                    throw new CmwInternalError("Unable to cancel subscription: " + iex);
                }
                catch(Exception e) {
                }

            }

        } // end if (serverHasArrayCalls)
        
        // if  the server does not support array calls,
        // unsubscribe one by one

        if (! serverHasArrayCalls) {
            log.debug("listUnsubscribe falling back to monitorOff on " + name);
            // Errors on single monitorOff calls are ignored. The requests are still removed and
            // cancelled below.
            for (SubscriptionRequest rq : requests) {
                int id = rq.getId();
                long activityId = 0l;
                try {
                    activityId = blockDetector.startActivity("MonitorOff on " + name);
                    // it is fail proof
                    conn.monitorOff(id);
                }
                catch (Exception e) {
                }
                finally {
                    blockDetector.finishActivity(activityId);
                }
            }

        } // end if no array calls

        // exception or not, in all cases the subscription is removed
        // and the client is notified that

        i = 0;
        // Walks requests in the same order as the loop that filled requestIds, so requestIds[i] is
        // the id of rq. Every path above that does not throw reaches this loop.
        for (SubscriptionRequest rq : requests) {
            int rqId = requestIds[i];
            i++;
            pendingRequests.remove(rqId);
            try {
                rq.getReplyHandler().cancelled(rq);  // this will notify each subscription that was cancelled
            }
            catch (Exception e) {
                log.warning("Exception occured in the client code in the cancelled callback\n" + e);
            }
        }

    }  // end listUnsubscribe

    /**
     * Never returns normally, because every branch throws. Anything unmapped ends as
     * CmwInternalError, including an RBACNoPermission type other than 0 to 2. Callers therefore
     * catch only the cases they handle and let the rest propagate.
     */
    private void raise(Exception ex)
        throws BadParameter, TimeOut, NoConnection, IOError, InternalException, BadToken, AccessDenied, TokenExpired
    {

        if (ex instanceof cern.cmw.corba.cmw.BadParameter) {
            cern.cmw.corba.cmw.BadParameter bp =
                (cern.cmw.corba.cmw.BadParameter) ex;
            throw new BadParameter(bp.message);

        } else if (ex instanceof cern.cmw.corba.cmw.IOError) {
            cern.cmw.corba.cmw.IOError io =
                (cern.cmw.corba.cmw.IOError) ex;
            Data data = null;
            // An empty detail array gives a null detail Data, not an empty one.
            if  (io.detail.length > 0)
                data = Converter.fromCorba(io.detail);
            throw new IOError(io.category, io.code, io.message, data);

        } else if (ex instanceof cern.cmw.corba.cmw.InternalException) {
            cern.cmw.corba.cmw.InternalException ie =
                (cern.cmw.corba.cmw.InternalException) ex;
            throw new InternalException(ie.message);

        } else if (ex instanceof RBACNoPermission) {
            RBACNoPermission noPerm = (RBACNoPermission) ex;

            switch (noPerm.type.value()) {
                case RBACErrorType._ACCESS_DENIED:
                    throw new AccessDenied(noPerm.message);

                case RBACErrorType._BAD_TOKEN:
                    throw new BadToken(noPerm.message);

                case RBACErrorType._TOKEN_EXPIRED:
                    throw new TokenExpired(noPerm.message);
            }
        } else if ((ex instanceof org.omg.CORBA.NO_RESPONSE) ||
                (ex instanceof org.omg.CORBA.TIMEOUT)) {
            throw new TimeOut();

        } else if ((ex instanceof org.omg.CORBA.COMM_FAILURE) ||
                (ex instanceof org.omg.CORBA.TRANSIENT) ||
                (ex instanceof org.omg.CORBA.OBJECT_NOT_EXIST)) {
            throw new NoConnection(makeErrorMessage(ex));

        } else if ((ex instanceof org.omg.CORBA.NO_MEMORY) ||
                (ex instanceof org.omg.CORBA.IMP_LIMIT) ||
                (ex instanceof org.omg.CORBA.NO_RESOURCES) ||
                (ex instanceof org.omg.CORBA.FREE_MEM) ||
                (ex instanceof org.omg.CORBA.INTERNAL) ||
                (ex instanceof org.omg.CORBA.PERSIST_STORE) ||
                (ex instanceof org.omg.CORBA.BAD_OPERATION)) {
            throw new InternalException("Unexpected ORB error: " + ex.toString());
        }

        throw new CmwInternalError("Unexpected exception: " + ex.toString());

    } // end raise
                                                    
    ///////////  P A C K A G E   V I S I B L E   M E T H O D S  //////////////////////////

    private synchronized Integer getRequestId()
    {
        // Ids still in pendingRequests are skipped. After nextRequestId wraps past
        // Integer.MAX_VALUE into negative values, a live id is still never handed out twice.
        Integer id;
        do {
            id = new Integer(nextRequestId++);
        } while (pendingRequests.containsKey(id));

        return id;

    }  // end getRequestId()

    /**
     * Asynchronous get: the outcome reaches rh through handleReply, or as a TimeOut from tick.
     */
    GetRequest get(DeviceHandle dh, String prop, String cs, Data ctx, ReplyHandler rh)
        throws InternalException, BadToken
    {
        ctx = filterProperToken(ctx);

        GetRequest rq = createGetRequest(dh, prop, cs, ctx, rh);
        sendGetRequest(rq);
        return rq;
    }

    /**
     * Asynchronous set: DONE or an error reaches rh through handleReply, or a TimeOut arrives from
     * tick.
     */
    SetRequest set(DeviceHandle dh, String prop, String cs, Data ctx, ReplyHandler rh, Data value)
        throws InternalException, BadToken
    {
        ctx = filterProperToken(ctx);

        SetRequest rq = createSetRequest(dh, prop, cs, ctx, rh, value);
        sendSetRequest(rq);
        return rq;
    }

    GetRequest createGetRequest(DeviceHandle dh, String prop, String cs, Data ctx, ReplyHandler rh)
    {
        return new GetRequest(dh, prop, cs, ctx, rh, this);
    }

    SetRequest createSetRequest(DeviceHandle dh, String prop, String cs, Data ctx, ReplyHandler rh, Data value)
    {
        return new SetRequest(dh, prop, cs, ctx, rh, this, value);
    }

    private synchronized void sendGetRequest(GetRequest rq)
        throws InternalException
    {
        DataEntry[] ctx;
        if  (rq.getContext() == null)
            ctx = new DataEntry[0];
        else 
            ctx = Converter.toCorba(rq.getContext());
        IOPoint iop = new IOPoint(rq.getDeviceHandle().getDeviceName(),
                rq.getPropertyName(), rq.getCycleSelector() == null ? "" : rq.getCycleSelector());

        Integer id = getRequestId();
        cern.cmw.corba.rda.GetRequest crq = new cern.cmw.corba.rda.GetRequest(id.intValue(), iop, ctx);
        // Registered before the send, so a reply arriving during takeGetRequest finds the request.
        pendingRequests.put(id, rq);

        long activityId = 0l;

        try {
            activityId = blockDetector.startActivity("Take get request on " + name);
            conn.takeGetRequest(crq);
            lastActive = System.currentTimeMillis();

            // In seconds, derived like timeSec in tick, which compares the two.
            rq.timestamp = (int)(lastActive/1000);
        }
        catch (Exception ex) {
            // if an exception raise here
            try {
                // Only NoConnection acts here, by refreshing the state. If that finds the
                // connection down, handleDisconnection fails this request with NoConnection.
                raise (ex);
            }
            catch (BadParameter bp) {
                // these errors are ignored here
            }
            catch (TimeOut to) {
            }
            catch (IOError io){
            }
            catch (cern.cmw.NoPermission np) {
            }
            catch (NoConnection noc) {
                // here we handle only the disconnection aspect
                // as we cannot really handle any mismatch in get/set
                // the connection machinery will anyhow report this to
                // the client
                updateState();
            }
        }
        finally {
            blockDetector.finishActivity(activityId);
        }

    }  // end sendGetRequest().

    private synchronized void sendSetRequest(SetRequest rq)
        throws InternalException
    {
        DataEntry[] ctx;
        if (rq.getContext() == null)
            ctx = new DataEntry[0];
        else 
            ctx = Converter.toCorba(rq.getContext());
        IOPoint iop = new IOPoint(rq.getDeviceHandle().getDeviceName(),
                rq.getPropertyName(), rq.getCycleSelector() == null ? "" : rq.getCycleSelector());

        DataEntry[] value = Converter.toCorba(rq.getValue());

        Integer id = getRequestId();
        cern.cmw.corba.rda.SetRequest crq = new cern.cmw.corba.rda.SetRequest(id.intValue(), iop, ctx, value);
        pendingRequests.put(id, rq);

        long activityId = 0l;

        try {
            activityId = blockDetector.startActivity("Take set request on " + name);
            conn.takeSetRequest(crq);
            lastActive = System.currentTimeMillis();
            
            rq.timestamp = (int)(lastActive/1000);
        }
        catch (Exception ex) {
            // if an exception raise here
            try {
                raise (ex);
            }
            catch (BadParameter bp) {
                // these errors are ignored here
            }
            catch (TimeOut to) {
            }
            catch (IOError io){
            }
            catch (cern.cmw.NoPermission np) {
            }
            catch (NoConnection noc) {
                // here we handle only the disconnection aspect
                // as we cannot really handle any mismatch in get/set
                // the connection machinery will anyhow report this to
                // the client
                updateState();
            }
        }
        finally {
            blockDetector.finishActivity(activityId);
        }

    }  // end sendSetRequest().

    /**
     * Names the reply types 0 to 6. Any other value gives null, which makes handleReply discard
     * the reply.
     */
    private String replyType(Reply rep)
    {
        String result = null;

        switch (rep.type.value()) {

            case ReplyType._DONE:
                result = "DONE";
                break;

            case ReplyType._VALUE:
                result = "VALUE";
                break;

            case ReplyType._BAD_PARAMETER:
                result = "BAD_PARAMETER";
                break;

            case ReplyType._IO_ERROR:
                result = "IO_ERROR";
                break;

            case ReplyType._INTERNAL_EXCEPTION:
                result = "INTERNAL_EXCEPTION";
                break;

            case ReplyType._RBAC_NO_PERMISSION:
                result = "RBAC_NO_PERMISSION";
                break;

            case ReplyType._LOST_UPDATES:
                result = "LOST_UPDATES";
                break;

        } // end switch 

        return result;
    }

    private String requestType(Request rq)
    {

        String result = null;

        if (rq instanceof GetRequest) {
            result = "get";	
        }
        else if  (rq instanceof SetRequest) {
            result = "set";	
        }
        else if  (rq instanceof SubscriptionRequest) {
            result = "subscription";	
        }

        return result;

    }  // end requestType

    ////////////////  C O R B A   R E P L Y   H A N D L E R   I N T E R F A C E ////////

    // Core method for handling message coming from the network (the server side)

    public void handleReply(Reply rep)
    {
        String replyTypeName = replyType(rep);

        if (replyTypeName == null) { // type not handled !

            log.warning(new StringBuilder()
                    .append("reply [").append(rep.id).append("] from '").append(name)
                    .append("' discarded: ")
                    .append("illegal reply type = ").append(rep.type.value())
                    .toString()
            );

            return;

        }
        else { // a valid reply type

            int id = rep.id;

            // Hashtable synchronizes each access on its own, so this lookup runs without the
            // ServerConnection lock.
            Request rq = pendingRequests.get(id);

            // Replies for ids no longer pending are dropped here, for example after tick timed the
            // request out or it was cancelled.
            if (rq == null) {
                log.warning(new StringBuilder()
                        .append("reply [").append(rep.id).append("] from '").append(name)
                        .append("' discarded: ")
                        .append("can't find matching request")
                        .toString());
                return;
            }

            Data data = Converter.fromCorba(rep.body);

            // place holders for error detail -- they have to be allways there
            // for an error reply type 
            String msg = null;
            String cat = null;
            String rbac_error_type = null;
            int code = 0;
            boolean noCode = true;
            int lostCount = 0;
            boolean noLostCount = true;

            if (rep.type.value() != ReplyType._DONE && rep.type.value() != ReplyType._VALUE) {
                // Every error reply must carry rda.emsg, and IO_ERROR, RBAC_NO_PERMISSION and
                // LOST_UPDATES replies need further fields.
                // A missing field discards the reply with a warning and leaves the request
                // pending, so a get or set then ends only by the timeout in tick when timeout > 0.
                cern.cmw.DataEntry de = data.get("rda.emsg");

                if (de != null) {
                    try { msg = de.extractString(); }
                    catch (Exception ex) {}
                }

                // message is essential when the exception is raised
                if (msg == null) {
                    log.warning("reply [" + rep.id + "] of type " + replyTypeName + " from '" + name + "' discarded: no error message");
                    return;
                }

                // in this case a special indication of the lost update is made available
                if (rep.type.value() == ReplyType._LOST_UPDATES) {
                    de = data.get("rda.lost.count");

                    if (de != null) {
                        try { lostCount = de.extractInt(); noLostCount = false; }
                        catch (Exception ex) {}
                    }

                    if (noLostCount) {
                        log.warning("reply [" + rep.id + "] of type " + replyTypeName + " from '" + name + "' discarded: no lost count");
                        return;
                    }
                }

                // if the exception is RBAC no permission it is required to get the error token and code
                if (rep.type.value() == ReplyType._RBAC_NO_PERMISSION) {

                    de = data.get("rda.rbac.etype");

                    if (de != null) {
                        try { rbac_error_type = de.extractString(); }
                        catch (Exception ex) {}
                    }

                    de = data.get("rda.enum");

                    if (de != null) {
                        try { code = de.extractInt(); noCode = false; }
                        catch (Exception ex) {}
                    }

                    if (noCode) {
                        log.warning("reply [" + rep.id + "] of type " + replyTypeName + " from '" + name + "' discarded: no error code");
                        return;
                    }

                    if (rbac_error_type == null) {
                        log.warning("reply [" + rep.id + "] of type " + replyTypeName + " from '" + name + "' discarded: no rbac error type");
                        return;
                    }

                }

                // if the exception is IO error, is is required to get the error category and code
                if (rep.type.value() == ReplyType._IO_ERROR) {

                    de = data.get("rda.ecat");

                    if (de != null) {
                        try { cat = de.extractString(); }
                        catch (Exception ex) {}
                    }

                    de = data.get("rda.enum");

                    if (de != null) {
                        try { code = de.extractInt(); noCode = false; }
                        catch (Exception ex) {}
                    }

                    if (cat == null) {
                        log.warning("reply [" + rep.id + "] of type " + replyTypeName + " from '" + name + "' discarded: no error category");
                        return;
                    }

                    if (noCode) {
                        log.warning("reply [" + rep.id + "] of type " + replyTypeName + " from '" + name + "' discarded: no error code");
                        return;
                    }
                }

                // The error fields are stripped, so for an IO_ERROR only the remaining entries
                // become the IOError detail. An empty remainder gives a null detail.
                data.remove("rda.emsg");
                data.remove("rda.ecat");
                data.remove("rda.enum");
                data.remove("rda.rbac.etype");
                data.remove("rda.lost.count");

            }

            ReplyHandler rh = rq.getReplyHandler();

            boolean badType = false;

            try {

                // now with the correct exception
                switch (rep.type.value()) {

                    case ReplyType._DONE:
                        // only a set request is completed with DONE

                        if (rq instanceof SetRequest)
                            rh.done((SetRequest)rq);
                        else // not a set request !
                            badType = true;
                        break;

                    case ReplyType._VALUE:
                        if (rq instanceof SetRequest)
                            // this would be a bad type
                            badType = true;
                        else // not a set
                            rh.handleReply(rq, data);
                        break;

                    case ReplyType._BAD_PARAMETER:
                        rh.handleException(rq,new BadParameter(msg));
                        break;

                    case ReplyType._IO_ERROR:
                        rh.handleException(rq, new IOError(cat, code, msg, data.isEmpty() ? null : data));
                        break;

                    case ReplyType._INTERNAL_EXCEPTION:
                        rh.handleException(rq,new InternalException(msg));
                        break;

                    case ReplyType._RBAC_NO_PERMISSION:

                        // An RBAC error type matching none of the three names calls no handler. A
                        // non-subscription request is still removed below.
                        if (rbac_error_type.equals("ACCESS_DENIED")) {
                            rh.handleException(rq,new AccessDenied(msg, code));
                        }

                        if (rbac_error_type.equals("BAD_TOKEN")) {
                            rh.handleException(rq,new BadToken(msg, code));
                        }

                        if (rbac_error_type.equals("TOKEN_EXPIRED")) {
                            rh.handleException(rq,new TokenExpired(msg, code));
                        }
                        break;

                    case ReplyType._LOST_UPDATES:
                        // lost update can occour only on a listening request
                        rh.handleException(rq,new LostUpdates(msg, lostCount));
                        break;

                } // switch (rep.type.value())

                if  (badType == true)
                    log.warning("reply [" + rep.id + "] of type " + replyTypeName + " from '" + name + "' discarded: bad reply type for " + requestType(rq) + " request");

            }
            catch (Exception e) {
                log.warning("Exception occured in the client code in the handleException callback\n" + e);
            }

            // Get and set requests complete with their first handled reply, even one logged as a
            // bad type. Subscriptions stay pending for further updates.
            if (! (rq instanceof SubscriptionRequest) ) {
                removeRequest(id);
            }

        } // end if (replyTypeName == null) ... else

    } // end handleReply

    private synchronized void removeRequest(Integer key)
    {   
        pendingRequests.remove(key);
    }

    public void handleReplyPacket(ReplyPacket rep)
    {

        Data data =  Converter.fromCorba(rep.stamp);
        
        // One Data built from the packet stamp is shared by all ids in the packet, and each value
        // is inserted without a tag.
        IOError err = null;

        for( int i = 0; i < rep.ids.length; i++ ) {

            SubscriptionRequest rq = (SubscriptionRequest)pendingRequests.get(rep.ids[i]);
            
            if (rq == null) {
                log.warning(new StringBuilder()
                .append("reply [").append(rep.ids[i]).append("] from '").append(name)
                .append("' discarded: ")
                .append("can't find matching request")
                .toString());
            }
            else {
                
                // '1'..'8': scalar values, 'E': error, 'a'..'h': array values
                switch (rep.vals[i].discriminator()) {
                
                    case '1':
                    case '2':
                    case '3':
                    case '4':
                    case '5':
                    case '6':
                    case '7':
                    case '8':
                    case 'E':
                    case 'a':
                    case 'b':
                    case 'c':
                    case 'd':
                    case 'e':
                    case 'f':
                    case 'g':
                    case 'h':

                        err = insertValue(data, rep.vals[i]);
                        // The received value is remembered, so a later don't-care entry for this
                        // request can replay it.
                        rq.setLastReport(rep.vals[i]);
                        break;
                        
                    default: // this is a don't care ( the value did not change )

                        // A don't-care entry replays the value last stored by setLastReport for
                        // this request.
                        err = insertValue(data, rq.getLastReport());
                        break;
                } // end switch 
 
                try {
                    if (err == null) {
                        rq.getReplyHandler().handleReply(rq, data);
                    } 
                    else {
                        rq.getReplyHandler().handleException(rq, err);
                    }
                }
                catch (Exception e) {
                    log.warning("Exception occured in the client code in the handleException callback\n" + e);
                }

            } // end if (rq == null) ... else
            
        } // end for
        
    } // end handleReplyPacket   

    public void handleReplyPacketComposite(ReplyPacketComposite rep)
    {

        Data data = null;
        Data stampData =  Converter.fromCorba(rep.stamp);
        
        IOError err = null;

        SubscriptionRequest rq = null;
        Integer currentKey = null;
        
        for( int i = 0; i < rep.ids.length; i++ ) {

            // Entries for one request must be contiguous. Consecutive equal ids are merged into
            // one Data, and a change of id flushes the previous group. Example: ids 7, 7, 9 give
            // two deliveries, request 7 with two tagged values and request 9 with one. Ids 7, 9, 7
            // give three deliveries.
            Integer key = rep.ids[i]; 
            
            // check if we are just about to create a new data
            
            if (! key.equals(currentKey)) { // these comparison works for equality, not identity

                if (currentKey != null) { // hence we were semdging other data in the previous iteration
                    try {
                        if (err == null) {
                            rq.getReplyHandler().handleReply(rq, data);
                        } 
                        else {
                            rq.getReplyHandler().handleException(rq, err);
                        }
                    }
                    catch (Exception e) {
                        log.warning("Exception occured in the client code in the handleReply/handleException callback\n" + e);
                    }
                } // end if (currentKey != null)

                // Each request in the packet starts from its own copy of the shared stamp, so the
                // values of one request do not end up in another request's Data.
                data = stampData.copy(); // no need for re-stamping

                currentKey = key;
                // err is reset only here. One 'E' entry therefore sends the whole group to
                // handleException, even if later entries for the same id carry values.
                err = null;

                rq = (SubscriptionRequest)pendingRequests.get(key);
                
                if (rq == null) {
                    log.warning(new StringBuilder()
                    .append("reply [").append(rep.ids[i]).append("] from '").append(name)
                    .append("' discarded: ")
                    .append("can't find matching request")
                    .toString());
                    // With currentKey null, the next entry re-enters the block above without
                    // flushing. Every entry of an unknown id is looked up and logged again.
                    currentKey = null; //  flag it to "no op" on next iteration
                    continue;
                }
            }  // end if (! key.equals(currentKey)) -- these comparison works for equality, not identity

            // compose data.
            // '1'..'8': scalar values, 'E': error, 'a'..'h': array values
            switch (rep.vals[i].discriminator()) {

                case '1':
                case '2':
                case '3':
                case '4':
                case '5':
                case '6':
                case '7':
                case '8':
                case 'E':
                case 'a':
                case 'b':
                case 'c':
                case 'd':
                case 'e':
                case 'f':
                case 'g':
                case 'h':

                    if (err == null) err = insertValue(data, rep.tagss[i], rep.vals[i]);
                    break;
                
                default: // this mean the server side composite fast was misuded
                    log.warning("Unexpected empty value with composite fast update from " + name);
            
            } // switch (rep.vals[i].discriminator())
             
        } // end for        

        // The last group is never followed by a change of id, so it is flushed here after the
        // loop.
        try {
            if (err == null) {
                rq.getReplyHandler().handleReply(rq, data);
            } 
            else {
                rq.getReplyHandler().handleException(rq, err);
            }
        }
        catch (Exception e) {
            log.warning("Exception occured in the client code in the handleReply/handleException callback\n" + e);
        }

    } // end handleReplyPacketComposite

    /**
     * Returns null for every discriminator except 'E'. An unknown discriminator inserts nothing
     * and also returns null.
     */
    private IOError insertValue(Data data, _ValueHolder value) 
    {
        // depending on the discrimite we should select the proper sub value
        switch (value.discriminator()) {
        
            case '1': // boolean

                data.insert(value.boolValue());
                break;
        
            case '2': // byte

                data.insert(value.octetValue());
                break;
            
            case '3': // short

                data.insert(value.shortValue());
                break;
        
            case '4': // int

                data.insert(value.longValue());
                break;
        
            case '5': // long

                data.insert(value.longlongValue());
                break;
        
            case '6': // float

                data.insert(value.floatValue());
                break;
            
            case '7': // double

                data.insert(value.doubleValue());
                break;
            
            case '8': // string

                data.insert(value.stringValue());
                break;

            case 'E': // special case we return a value

                // drop the value an earlier id of the packet left under Data's default tag, then copy
                data.remove("value");

                return new IOError(  
                    value.error().category,
                    value.error().code,
                    value.error().message,
                    data.copy()
                );

            case 'a': // boolean array

                data.insert(value.boolArrayValue());
                break;

            case 'b': // byte array

                data.insert(value.octetArrayValue());
                break;

            case 'c': // short array

                data.insert(value.shortArrayValue());
                break;

            case 'd': // int array

                data.insert(value.longArrayValue());
                break;

            case 'e': // long array

                data.insert(value.longlongArrayValue());
                break;

            case 'f': // float array

                data.insert(value.floatArrayValue());
                break;

            case 'g': // double array

                data.insert(value.doubleArrayValue());
                break;

            case 'h': // string array

                data.insert(value.stringArrayValue());
                break;

        } // end switch 
         
        // all the previous cases return null end else we have an exception
        return null;
        
    } // end insertValue

    /**
     * Same as the untagged variant, but each value goes under the given tag. For 'E' the IOError
     * carries a copy of the data composed so far for this request.
     */
    private IOError insertValue(Data data, String tag, _ValueHolder value) 
    {
        // depending on the discrimite we should select the proper sub value
        switch (value.discriminator()) {
            
            case '1': // boolean
    
                data.insert(tag,value.boolValue());
                break;
            
            case '2': // byte
    
                data.insert(tag,value.octetValue());
                break;
                
            case '3': // short
    
                data.insert(tag,value.shortValue());
                break;
            
            case '4': // int
    
                data.insert(tag,value.longValue());
                break;
            
            case '5': // long
    
                data.insert(tag,value.longlongValue());
                break;
            
            case '6': // float
    
                data.insert(tag,value.floatValue());
                break;
                
            case '7': // double
    
                data.insert(tag,value.doubleValue());
                break;
                
            case '8': // string
    
                data.insert(tag,value.stringValue());
                break;
    
            case 'E': // error
    
                // return with an error
                return new IOError(  
                    value.error().category,
                    value.error().code,
                    value.error().message,
                    // a copy of the data composed so far
                    data.copy()
                );
                
            case 'a': // boolean array
    
                data.insert(tag,value.boolArrayValue());
                break;
    
            case 'b': // byte array
    
                data.insert(tag,value.octetArrayValue());
                break;
    
            case 'c': // short array
    
                data.insert(tag,value.shortArrayValue());
                break;
    
            case 'd': // int array
    
                data.insert(tag,value.longArrayValue());
                break;
    
            case 'e': // long array
    
                data.insert(tag,value.longlongArrayValue());
                break;
    
            case 'f': // float array
    
                data.insert(tag,value.floatArrayValue());
                break;
    
            case 'g': // double array
    
                data.insert(tag,value.doubleArrayValue());
                break;
    
            case 'h': // string array
    
                data.insert(tag,value.stringArrayValue());
                break;
    
        } // end switch 
         
        return null;
        
    } // end insertValue

    public void handleServerShutdown(String serverName)
    {
        // nothing to do
    }

    ///////////////////////////  R B A C   T O K E N R Y ///////////////////////////////

    private byte[] extractProperToken(byte[] token)
        throws BadToken
    {
        byte[] result = null;

        if  (token == null) {
            log.debug("No RBAC token to be extracted for " + name);
            return result;
        }
        
        String combinedPrefix = "COMBINED";
        int prefixLength = combinedPrefix.length();
        
        // Arrays.copyOf pads a token shorter than the prefix with zero bytes, so such a token
        // never matches and is handled below as a new-format token.
        byte[] prefixBinary = Arrays.copyOf(token, prefixLength);
        String prefix = new String(prefixBinary);

        // these follows the combined structure
        // COMBINED | oldTokenLength [32] | oldToken | newToken
        if (prefix.equals(combinedPrefix)) {

            // The four bytes after the prefix hold the old token's length, least significant byte
            // first. Example: bytes 8 to 11 holding 0x10 0x00 0x00 0x00 give 16, so the old token
            // is bytes 12 to 27 and the new token runs from byte 28 to the end.
            int oldTokenLength = token[prefixLength + 0] & 0xFF;
            oldTokenLength |= (token[prefixLength + 1] & 0xFF) << 8;
            oldTokenLength |= (token[prefixLength + 2] & 0xFF) << 16;
            oldTokenLength |= (token[prefixLength + 3] & 0xFF) << 24;

            // Servers reporting an RBAC version below 30000 get the old part. This includes -1,
            // which connectToServer leaves when the version could not be read. All other servers
            // get the new part.
            if (serverRBACVersion < 30000) {
                int indexFrom = prefixLength + 4;    // old RBAC version starts just after the length
                int indexTo = indexFrom + oldTokenLength;
                result = Arrays.copyOfRange(token, indexFrom, indexTo);
                log.debug("Using old token part from combined token for " + name);
            } 
            else {
                int indexFrom = prefixLength + 4 + oldTokenLength;  // the new RBAC version come after the old token
                int indexTo = token.length;
                result = Arrays.copyOfRange(token, indexFrom, indexTo);
                log.debug("Using new token part from combined token for " + name);
            }

        }
        else {
            // not a combined token, so we assume it is a new token
            if (serverRBACVersion < 30000) {
                // A plain token is accepted only by servers at RBAC version 30000 or above. For
                // older servers BadToken is thrown. connectToServer swallows it and leaves token
                // null, while filterProperToken passes it on to the caller.
                log.warning("Cannot use new token (from new token format) for " + name);
                throw new BadToken("The server " + name + " cannot accept new RBAC token.");
            }
            else {
                // the server supports the new token so the result is the token itself
                log.debug("Using new token (from new token format) for " + name);
                result = token;
            }

        }

        return result;

    }

    private Data filterProperToken(Data context)
        throws BadToken
    {

        Data result = null;

        // A null context stays null, so callers keep using the no-context server calls.
        if (context == null) return result;

        // defensive clone the context
        result = context.copy();

        // nothing to do if there is no token within the context
        if (result.contains(RBAC_TOKEN_TAG) == false) {
            return result;
        }

        // leave the context unchanged if the token is not a byte array
        if (! (result.get(RBAC_TOKEN_TAG).getValueType() == cern.cmw.DataEntry.TYPE_BYTE_ARRAY)) {
            return result;
        }

        // The full token in the copy is replaced by the part this server accepts, and the caller's
        // Data is left as it was. A BadToken from extractProperToken propagates. BadParameter and
        // TypeMismatch leave the copy unchanged.
        try {
            byte[] fullToken = result.extractByteArray(RBAC_TOKEN_TAG);
            byte[] properToken = extractProperToken(fullToken);
            result.insert(RBAC_TOKEN_TAG, properToken);
        }
        catch(BadParameter e1) {}
        catch(TypeMismatch e2) {}

        return result;
    }

}  // end class ServerConnection
