package cern.cmw.rda.server;

import cern.cmw.Data;
import cern.cmw.LogLevel;
import cern.cmw.Logger;
import cern.cmw.corba.admin.ConnectionAdminPackage.ClientInformation;
import cern.cmw.corba.cmw.BadParameter;
import cern.cmw.corba.cmw.DataEntry;
import cern.cmw.corba.cmw.IOError;
import cern.cmw.corba.cmw.InternalException;
import cern.cmw.corba.rda.ClientID;
import cern.cmw.corba.rda.ConnectionPOA;
import cern.cmw.corba.rda.GetRequest;
import cern.cmw.corba.rda.GetResult;
import cern.cmw.corba.rda.ListMonRequest;
import cern.cmw.corba.rda.MonRequest;
import cern.cmw.corba.rda.MonResult;
import cern.cmw.corba.rda.Reply;
import cern.cmw.corba.rda.ReplyHandler;
import cern.cmw.corba.rda.ReplyType;
import cern.cmw.corba.rda.SetRequest;
import cern.cmw.corba.rda.SetResult;
import cern.cmw.rda.Version;
import cern.cmw.rda.corba.Converter;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Hashtable;
import java.util.Map;

import org.omg.CORBA.COMM_FAILURE;
import org.omg.CORBA.TRANSIENT;

/*
 * This class implements Connection interface and therefore represents
 * the client (connection) from the server point of view.
 * 
 * One implementation of Connection object is necessary for each client
 * connection.
 * 
 * This class uses methods implemented in RDAServerImpl class to
 * interact with the server. In particular, it uses the method
 * getDeviceServer to get a reference to the user's server (which
 * actually does a job). This reference is required to call appropriate
 * get/set/monitorOn/monitorOff methods of the user's server.
 */
class ClientConnection extends ConnectionPOA {
	
	// A reference to the user server implementation
	private final RDAServerImpl server;
	// Clients information
	private final ClientInformation clientInfo;
	// The time stamp that is updated for every method call.
	// It is used by the Garbage Collector (GC).
	private long lastActiveTime;
	// A server ID created from the client's connection creation time
	private long serverID;
	// A table of client's monitoring listeners.
	// It is a synchronized table, so all put, get, containsKey and
	// remove operations on it do not need additional synchronization.
	private final Map<Integer, ValueChangeListener> listeners;
	// Client's connection Id - to be used in Trace, etc.
	private final String id;
	// A reference to the client's reply handler
	private final ReplyHandler replyHandler;
	
	/**
	 * A zero-length array has no elements to change, so sharing one instance is harmless.
	 */
	private static final DataEntry[] EMPTY_DATA = new DataEntry[0];
	
	// Client's connection statistics
	private int  numSubscriptions = 0;
	private long numGetCalls      = 0;
	private long numSetCalls      = 0;
	private long numMonCalls      = 0;
	private long numMofCalls      = 0;
	private long numReports       = 0;
	
	/*
	 * Package-visible methods
	 ********************************************************************/
	
	// A constructor. It is package-visible - any instance of this class
	// must be created by the server.
	ClientConnection(RDAServerImpl server, ClientID client,
			               ReplyHandler rph) {
		// With the default load factor of 0.75, a capacity of 1000 holds about 750 subscriptions
		// before the table rehashes.
		listeners = new Hashtable<Integer, ValueChangeListener>(1000);
		this.server = server;
		// The client connection time stamp
		lastActiveTime = System.currentTimeMillis();
		// Server ID - to be returned by pingId
		serverID = lastActiveTime;
		// Client's information
		clientInfo = new ClientInformation(); 
		clientInfo.host = client.hostName; // Client node
		clientInfo.user = client.userName; // Client user name
		clientInfo.os   = client.osName;   // Client OS
		clientInfo.pid  = client.pid;      // Client PID
		clientInfo.ctx  = client.ctx;      // Client other data
		clientInfo.connTime = lastActiveTime; // Connection time
		// Client's ID:
		id = clientInfo.user + "@" + clientInfo.host;
		// Client's reply handler
		replyHandler = rph;
	}
	
	// Returns last time the client connection was actively used
	// (for the Garbage Collector (GC).
	long getLastActiveTime() {
		return lastActiveTime;
	}
	
	// Returns this connection identifier
	String getId() {
		return id;
	}
	
	// Returns client's information
	ClientInformation getClientInfo() {
		return clientInfo;
	}
	
	// Called when the server shuts down to notify client
	void serverTerminates() {
		// Shutdown must proceed even when the client is already unreachable.
		try {
			replyHandler.handleServerShutdown(server.name());
		} catch(Exception e) {
			// Ignored
		}
	}
	
	// Removes all client's listeners and deactivates this servant.
	void cleanUp() {
		// Deregister all client's listeners
		synchronized(listeners) {
			// Cannot simply iterate over listeners set:
			// iterator becomes invalid immediately after removing the entry.
			Integer[] keys =
				listeners.keySet().toArray(new Integer[listeners.keySet().size()]);
			for(Integer key : keys) {
				// removeMonitor takes the same monitor again; Java locks are reentrant, so this
				// thread does not block itself.
				removeMonitor(key);
			}
			listeners.clear();
		}
		try {
			// De-activate the corresponding Servant explicitly.
			byte[] id = _default_POA().servant_to_id(this);
			_default_POA().deactivate_object(id);
		} catch(Exception e) {
			// Ignored
		}
	}
	
	// Removes monitor with the specified monitor ID
	private void removeMonitor(int key) {
		synchronized(listeners) {
			ValueChangeListener l = listeners.get(key);
			if(l == null) return;
			try {
				// A failing user monitorOff is only logged. The entry is still removed and both
				// counters are decremented, so a throwing implementation never leaves a stale
				// subscription behind.
				server.getDeviceServer().monitorOff(l.getIOPoint(), l);
			} catch(Exception ex) {
				trace(ex);
			}
			listeners.remove(key);
			server.getServerState().decNumSubs();
			numSubscriptions--;
		}
	}
	
	// Inserts connection-specific data into the Data object.
	void setConnectionState(Data state) {
		state.insert("rda.numSubscriptions", numSubscriptions);
		state.insert("rda.numGetCalls"     , numGetCalls);
		state.insert("rda.numSetCalls"     , numSetCalls);
		state.insert("rda.numMonCalls"     , numMonCalls);
		state.insert("rda.numMofCalls"     , numMofCalls);
		state.insert("rda.numReports"      , numReports);
	}
	
	// For calls trace
	void trace(cern.cmw.corba.rda.IOPoint iop, String message) {
		Logger log = DeviceServerBase.getCallsLogger();		
		// The message is built only when TRACE is enabled, but it is written at info level.
		if(log.isLoggable(LogLevel.TRACE)) {
			String msg = message+"\n";
			if(iop == null) {
				msg += "    from: "+id;
			} else {
				msg += "    from    : "+id+"\n"+
				"    device  : "+iop.deviceName+"\n"+
				"    property: "+iop.propertyName+"\n"+
				"    cycle   : "+iop.cycleSelector;
			}
			log.info(msg);
		}
	}
	
	// For calls trace
	void trace(Exception ex) {
		Logger log = DeviceServerBase.getCallsLogger();		
		log.info("result: "+ex);
	}
	
	// For calls trace
	void trace(String msg) {
		Logger log = DeviceServerBase.getCallsLogger();		
		log.info("result: "+msg);
	}
	
	// For subscriptions trace
	void trace(Reply reply) {
		Logger log = DeviceServerBase.getSubscriptionsLogger();		
		if(!log.isLoggable(LogLevel.TRACE)) return;
		String msg = "sending reply to "+id+"\n"+
		             "    id  : "+reply.id+"\n"+
		             "    type: ";
		switch (reply.type.value()) {
			case ReplyType._DONE:              msg += "DONE"; break;
			case ReplyType._VALUE:             msg += "VALUE"; break;
			case ReplyType._BAD_PARAMETER:     msg += "BAD_PARAMETER"; break;
			case ReplyType._IO_ERROR:          msg += "IO_ERROR"; break;
			case ReplyType._INTERNAL_EXCEPTION:msg += "INTERNAL_EXCEPTION"; break;
			default: msg += "undefined!\n"; break;
		}
		log.trace(msg);
	}
	
	// Raises the corresponding CORBA exception depending on the
	// given exception type.
	static void raise(Exception ex) throws BadParameter, IOError, InternalException {
		// CORBA string fields cannot carry null, so a null message is sent as "" and a null
		// category as "UNKNOWN". Anything other than BadParameter or IOError becomes
		// InternalException. The message is also given as the exception's own text, which the list
		// calls report per entry.
		if(ex instanceof cern.cmw.BadParameter) {
			String msg = ex.getMessage() == null ? "" : ex.getMessage();
			throw new BadParameter(msg, msg);
		} else if(ex instanceof cern.cmw.IOError) {
			cern.cmw.IOError err = (cern.cmw.IOError)ex;
			DataEntry[] details;
			if(err.getDetails() == null) {
				details = new DataEntry[0];
			} else {
				details = Converter.toCorba(err.getDetails());
			}
			throw new IOError(err.getMessage()==null ? "" : err.getMessage(),
					                        err.getCategory()==null?"UNKNOWN":err.getCategory(),
					                        err.getMessage()==null ? "" : err.getMessage(),
					                        err.getCode(),
					                        details);
		} else {
			String msg = "Method implementation raised unchecked exception:\n"+ex.toString();
			throw new InternalException(msg, msg);
		}
	}
	
	// Creates a Reply out of an exception.
	static Reply toReply(Exception ex) {
		Reply reply = new Reply();
		Data data = null;
		if(ex instanceof cern.cmw.BadParameter) {
			reply.type = ReplyType.BAD_PARAMETER;
			data = new Data();
			cern.cmw.DataEntry de = new cern.cmw.DataEntry();
			de.insert(ex.getMessage()==null ? "" : ex.getMessage());
			data.add("rda.emsg", de);
		} else if(ex instanceof cern.cmw.IOError) {
			reply.type = ReplyType.IO_ERROR;
			cern.cmw.IOError err = (cern.cmw.IOError)ex;
			// Message, category and code are added to the exception's own details object when it
			// has one. Otherwise they go into a fresh Data.
			data = err.getDetails() == null ? new Data() : err.getDetails();
			cern.cmw.DataEntry de = new cern.cmw.DataEntry();
			de.insert(ex.getMessage()==null ? "" : ex.getMessage());
			data.add("rda.emsg", de);
			de = new cern.cmw.DataEntry();
			de.insert(err.getCategory() == null ? "UNKNOWN" : err.getCategory());
			data.add("rda.ecat", de);
			de = new cern.cmw.DataEntry();
			de.insert(err.getCode());
			data.add("rda.enum", de);
		} else {
			reply.type = ReplyType.INTERNAL_EXCEPTION;
			data = new Data();
			cern.cmw.DataEntry de = new cern.cmw.DataEntry();
			de.insert("Method implementation raised unexpected exception"+ex.toString());
			data.add("rda.emsg", de);
		}
		reply.body = Converter.toCorba(data);
		return reply;
	}
	
	// Actually sends reply to the client.
	private synchronized void sendReply(Reply reply) {
		// Send the reply to the client
		try {
			replyHandler.handleReply(reply);
		} catch(Exception ex) {
			if(ex instanceof COMM_FAILURE ||
				 ex instanceof TRANSIENT) {
				// Seems the client is dead - need to be cleaned up
				lastActiveTime = 1;
				server.gcInterrupt();
			} else {
				server.error(ex, "could not send reply to "+id);
			}
		}
	}
	
	// Sends reply to the client.
	synchronized void notify(Reply reply) {
		// notify and sendReply both lock this connection, so replies to one client are never sent
		// concurrently.
		trace(reply);
		sendReply(reply);
		// Update the total and local report counters
		server.getServerState().incNumReports();
		numReports++;
		
	}
	
	/*
	 * CORBA methods implementation
	 ********************************************************************/
	
	// CORBA method that returns the device's class.
	// It is redirected to the user server to be implemented.
	public String getClassName(String deviceName) throws BadParameter {
		String result = null;
		try {
			result = server.getDeviceServer().getClassName(deviceName);
		} catch(cern.cmw.BadParameter ex) {
			throw new BadParameter(ex.getMessage()==null ? "" : ex.getMessage());
		}
		return result;
	}
	
	// CORBA method that returns server / component version.
	public int getVersion(String component) throws BadParameter {
		if(component == null) throw new BadParameter("Component is null");
		int result;
		// "rda" is answered here without asking the device server, so user getVersion overrides
		// only see other non-null names on this path.
		if(component.equals("rda")) {
			result = Version.versionAsInt;
		} else {
			try {
				result = server.getDeviceServer().getVersion(component);
			} catch (cern.cmw.BadParameter ex) {
				throw new BadParameter(ex.getMessage()==null ? "" : ex.getMessage());
			}
		}
		return result;
	}
	
	// CORBA method that returns a value of the specified property of the
	// specified device. It is redirected to the user server to be implemented.
	public DataEntry[] get(cern.cmw.corba.rda.IOPoint iop, DataEntry[] ctx)
			throws BadParameter, IOError, InternalException {
		trace(iop, "sync 'get' call");
		// Update the total and local counters
		server.getServerState().incNumGetCalls();
		numGetCalls++;
		// Update the client activity time
		lastActiveTime = System.currentTimeMillis();
		// Transform input into usable types:
		IOPoint ioPoint = new IOPoint(iop);
		Data context    = Converter.fromCorba(ctx);
		Data result     = null;
		try {
			result = server.getDeviceServer().get(ioPoint, context);
		} catch(Exception ex) {
			trace(ex);
			// raise never returns normally, so the null check below only sees results the device
			// server actually returned. A null result becomes an empty array rather than a
			// converter call.
			raise(ex);
		}
		if(result == null) return new DataEntry[0];
		return Converter.toCorba(result);
	}
		
	// CORBA method that returns a value of the specified property of the
	// specified device using an empty context.
	// It is redirected to the user server to be implemented.
	public DataEntry[] getNoContext(cern.cmw.corba.rda.IOPoint iop)
			throws BadParameter, IOError, InternalException {
		trace(iop, "sync 'get' call (no context)");
		// Update the total and local counters
		server.getServerState().incNumGetCalls();
		numGetCalls++;
		// Update the client activity time
		lastActiveTime = System.currentTimeMillis();
		// Transform input into usable types:
		IOPoint ioPoint = new IOPoint(iop);
		Data result     = null;
		try {
			result = server.getDeviceServer().get(ioPoint, new Data());
		} catch(Exception ex) {
			trace(ex);
			raise(ex);
		}
		if(result == null) return new DataEntry[0];
		return Converter.toCorba(result);
	}
	
	// CORBA method that returns a values of the specified properties of the
	// specified devices.
	// It is redirected to the user server to be implemented.
	public GetResult[] listGet(GetRequest[] requestList) {
		trace(null, "sync 'listGet' call");
		GetResult[] result = new GetResult[requestList.length];
		for(int i=0; i<requestList.length; ++i) {
			GetRequest request = requestList[i];
			try {
				DataEntry[] data;
				// A null ctx selects the no-context variant. Each element goes through get or
				// getNoContext, so counters and activity time advance once per element, and one
				// failing element does not stop the rest.
				if(request.ctx == null) {
					data = getNoContext(request.iop);
				} else {
					data = get(request.iop, request.ctx);
				}
				result[i] = new GetResult(true, data, "");
			} catch(Exception e) {
				result[i] = new GetResult(false, EMPTY_DATA, e.getMessage());
			}
		}
		return result;
	}
	
	// CORBA method that sets a value for the specified property of 
	// the specified device on the server considering context.
	// It is redirected to the user server to be implemented.
	public void set(cern.cmw.corba.rda.IOPoint iop, DataEntry[] ctx, DataEntry[] value)
			throws BadParameter, IOError, InternalException {
		trace(iop, "sync 'set' call");
		// Update the total and local counters
		server.getServerState().incNumSetCalls();
		numSetCalls++;
		// Update the client activity time
		lastActiveTime = System.currentTimeMillis();
		// Transform input into usable types:
		IOPoint ioPoint = new IOPoint(iop);
		Data context    = Converter.fromCorba(ctx);
		try {
			server.getDeviceServer().set(ioPoint, Converter.fromCorba(value), context);
		} catch(Exception ex) {
			trace(ex);
			raise(ex);
		}
	}
	
	// CORBA method that sets a value for the specified property of 
	// the specified device. It is redirected to the user server to be
	// implemented.
	public void setNoContext(cern.cmw.corba.rda.IOPoint iop, DataEntry[] value)
			throws BadParameter, IOError, InternalException {
		trace(iop, "sync 'set' call (no context)");
		// Update the total and local counters
		server.getServerState().incNumSetCalls();
		numSetCalls++;
		// Update the client activity time
		lastActiveTime = System.currentTimeMillis();
		// Transform input into usable types:
		IOPoint ioPoint = new IOPoint(iop);
		try {
			server.getDeviceServer().set(ioPoint, Converter.fromCorba(value), new Data());
		} catch(Exception ex) {
			trace(ex);
			raise(ex);
		}
	}
	
	// CORBA method that sets values for the specified properties of 
	// the specified devices.
	// It is redirected to the user server to be implemented.
	public SetResult[] listSet(SetRequest[] requestList) {
		trace(null, "sync 'listSet' call");
		SetResult[] result = new SetResult[requestList.length];
		for(int i=0; i<requestList.length; ++i) {
			SetRequest request = requestList[i];
			try {
				// As in listGet, each element updates the counters itself and reports its failure
				// in its own slot.
				if(request.ctx == null) { 
					setNoContext(request.iop, request.value);
				} else {
					set(request.iop, request.ctx, request.value);
				}
				result[i] = new SetResult(true, "");
			} catch(Exception e) {
				result[i] = new SetResult(false, e.getMessage());
			}
		}
		return result;
	}
	
	// Asynchronous CORBA 'get' method.
	// It is redirected to the user server to be implemented.
	public void takeGetRequest(GetRequest rq)  {
		trace(rq.iop, "async 'get' call");
		// Update the total and local counters
		server.getServerState().incNumGetCalls();
		numGetCalls++;
		// Update the client activity time
		lastActiveTime = System.currentTimeMillis();
		// Transform input into usable types:
		IOPoint ioPoint = new IOPoint(rq.iop);
		Data context    = Converter.fromCorba(rq.ctx);
		Reply reply = null;
		try {
			Data result = server.getDeviceServer().get(ioPoint, context);
			reply = new Reply();
			reply.type = ReplyType.VALUE;
			reply.body = Converter.toCorba(result);
		} catch(Exception ex) {
			trace(ex);
			reply = toReply(ex);
		}
		// Set the ID of the request (same as reply)
		reply.id = rq.id;
		sendReply(reply);
	}
	
	// Asynchronous CORBA 'listGet' method.
	// It is redirected to the user server to be implemented.
	public void takeGetRequests(GetRequest[] rq) {
		trace(null, "async 'listGet' call");
		for(GetRequest request : rq) {
			takeGetRequest(request);
		}
	}
	
	// Asynchronous CORBA 'set' method.
	// It is redirected to the user server to be implemented.
	public void takeSetRequest(SetRequest rq) {
		trace(rq.iop, "async 'set' call");
		// Update the total and local counters
		server.getServerState().incNumSetCalls();
		numSetCalls++;
		// Update the client activity time
		lastActiveTime = System.currentTimeMillis();
		// Transform input into usable types:
		IOPoint ioPoint = new IOPoint(rq.iop);
		Data context    = Converter.fromCorba(rq.ctx);
		Reply reply = null;
		try {
			server.getDeviceServer().set(ioPoint, Converter.fromCorba(rq.value), context);
			reply = new Reply();
			reply.type = ReplyType.DONE;
			reply.body = new DataEntry[0];
		} catch(Exception ex) {
			trace(ex);
			reply = toReply(ex);
		}
		// Set the ID of the request (same as reply)
		reply.id = rq.id;
		sendReply(reply);
	}
	
	// Asynchronous CORBA 'listSet' method.
	// It is redirected to the user server to be implemented.
	public void takeSetRequests(SetRequest[] rq) {
		trace(null, "async 'listSet' call");
		for(SetRequest request : rq) {
			takeSetRequest(request);
		}
	}
	
	// CORBA method that sets an RBAC token.
	// It is currently no-op.
	public void setRBACToken(DataEntry[] token) throws InternalException {
		// Does nothing.
	}

	// CORBA method that registers a monitor and activates the
	// monitoring of the specified Property. This method always uses
	// the default context. The method is asynchronous at the client,
	// so that notifications will be reported through the callback.
	public void monitorOn(MonRequest rq) throws BadParameter,
	                                            IOError, InternalException {
		trace(rq.iop, "'monitorOn' call, request ID = "+rq.id);
		// Update the total and local counters
		server.getServerState().incNumMonCalls();
		numMonCalls++;
		// A repeated request ID returns silently without touching the device server, so a
		// duplicate counts as a success in listSubscribe.
		if(listeners.containsKey(rq.id)) {
			// This is a subscription with already existing request ID
			// Nothing to do - ignore this subscription
			return;
		}
		// Transform input into usable types:
		IOPoint ioPoint = new IOPoint(rq.iop);
		// Create a listener for this request:
		ValueChangeListener l = new ValueChangeListener(ioPoint, rq.onChange, this, rq.id);
		try {
			// Subscribe for monitoring of the property:
			server.getDeviceServer().monitorOn(ioPoint, l);
		} catch(Exception ex) {
			trace(ex);
			raise(ex);
		}
		// Remember the listener:
		listeners.put(rq.id, l);
		// Update the total and local counters
		server.getServerState().incNumSubs();
		numSubscriptions++;
	}
	
	// CORBA method that registers a monitor and activates the
	// monitoring of the specified Property. The method is asynchronous
	// at the client, so that notifications will be reported through
	// the callback.
	public void monitorOnWithContext(MonRequest rq, DataEntry[] ctx)
			throws BadParameter, IOError, InternalException {
		// The context is ignored by the current implementation
		monitorOn(rq);
	}
	
	// CORBA method that deactivates a monitor and stops the corresponding
	// monitoring. It is no-op if the subscription's request Id is unknown.
	public void monitorOff(int requestId) {
		trace(null, "'monitorOff' call, request ID = "+requestId);
		// Update the total and local counters
		server.getServerState().incNumMofCalls();
		numMofCalls++;
		// Update the client activity time
		lastActiveTime = System.currentTimeMillis();
		removeMonitor(requestId);
	}
	
	// CORBA method that registers a list of monitors and activates the
	// monitoring of the specified Properties. This method always uses
	// the default context. The method is asynchronous at the client,
	// so that notifications will be reported through the callback.
	public MonResult[] listSubscribe(ListMonRequest rq) throws InternalException,
	                                                           IOError, BadParameter {
		trace(null, "'listSubscribe' call");
		int size = rq.ids.length;
		MonResult[] result = new MonResult[size];
		for(int i=0; i<size; ++i) {
			MonRequest request = new MonRequest();
			request.id = rq.ids[i];
			request.iop = new cern.cmw.corba.rda.IOPoint();
			// deviceNames and propertyNames are read at the positions of ids, so they must be at
			// least as long as ids. These reads sit outside the per-item try. All entries share
			// one cycleSelector and use onChange false.
			request.iop.deviceName    = rq.deviceNames[i];
			request.iop.propertyName  = rq.propertyNames[i];
			request.iop.cycleSelector = rq.cycleSelector;
			request.onChange = false;
			try {
				monitorOn(request);
				result[i] = new MonResult(true, "");
			} catch(Exception ex) {
				result[i] = new MonResult(false, ex.getMessage());
			}
		}
		return result;
	}
	
	// CORBA method that registers a list of monitors and activates the
	// monitoring of the specified Properties. The given context is ignored.
	public MonResult[] listSubscribeWithContext(ListMonRequest rq, DataEntry[] context)
		throws InternalException, IOError, BadParameter {
		return listSubscribe(rq);
	}
	
	// CORBA method that removes a list of monitors and deactivates the
	// monitoring of the specified Properties.
	public void listUnsubscribe(int[] requestIds) throws InternalException {
		trace(null, "'listUnsubscribe' call");
		for(int id : requestIds) {
			monitorOff(id);
		}
	}
	
	// CORBA method that allows for maintaining connections alive.
	public void ping() {
		lastActiveTime = System.currentTimeMillis();
	}
	
	// CORBA method that allows client to determine whether the pinged
	// server has been restarted (between the calls).
	public long pingId() {
		return serverID;
	}
	
	// CORBA method that returns the name of the host
	// where the server is running
	public String getHostName() {
		try {
			return InetAddress.getLocalHost().getHostName();
		} catch (UnknownHostException e) {
			trace(e);
			return "UNKNOWN host";
		}
	}
	
	// CORBA method that shuts down the Connection
	public void close() {
		server.trace(this, "client exits");
		// Update the client activity time so the client will be GC-ed
		// by the server
		lastActiveTime = 0;
		server.gcInterrupt();
	}
	
	// CORBA method that gets the client information.
	public ClientInformation getClientInformation() {
		return clientInfo;
	}
	
	// CORBA method that gets the client connection specific data.
	public DataEntry[] getState() {
		Data state = new Data();
		state.insert("rda.numSubscriptions", numSubscriptions);
		state.insert("rda.numGetCalls"     , numGetCalls);
		state.insert("rda.numSetCalls"     , numSetCalls);
		state.insert("rda.numMonCalls"     , numMonCalls);
		state.insert("rda.numMofCalls"     , numMofCalls);
		state.insert("rda.numReports"      , numReports);
		return Converter.toCorba(state);
	}
	
	protected void finalize() {
		server.trace(this, "finalizing client connection");
	}

}
