/*
 * Tie servant that lets any ConnectionOperations object serve remote Connection requests without
 * extending ConnectionPOA. The inherited _invoke unmarshals each request and calls one of the
 * overriding methods here. Each of these forwards its arguments unchanged to the held delegate and
 * returns the delegate's result, and exceptions from the delegate pass straight back to _invoke.
 * The delegate can be replaced at run time, and an optional POA overrides the inherited default.
 */
package cern.cmw.corba.rda;

/**
 * Interface definition: Connection.
 **/

public class ConnectionPOATie
	 extends
		ConnectionPOA
{
	/**
	 * Target of every forwarded call; if it is null when a request arrives, the forwarding method
	 * throws NullPointerException.
	 */
	private ConnectionOperations _delegate;
	/**
	 * Stays null when the one-argument constructor is used, which makes _default_POA fall back to
	 * the inherited default.
	 */
	private org.omg.PortableServer.POA _poa;
	public ConnectionPOATie(ConnectionOperations delegate)
	{
		_delegate = delegate;
	}
	public ConnectionPOATie(ConnectionOperations delegate, org.omg.PortableServer.POA poa)
	{
		_delegate = delegate;
		_poa = poa;
	}
	public cern.cmw.corba.rda.Connection _this()
	{
		return cern.cmw.corba.rda.ConnectionHelper.narrow(_this_object());
	}
	public cern.cmw.corba.rda.Connection _this(org.omg.CORBA.ORB orb)
	{
		return cern.cmw.corba.rda.ConnectionHelper.narrow(_this_object(orb));
	}
	public ConnectionOperations _delegate()
	{
		return _delegate;
	}
	/**
	 * Replaces the target used by every later forwarded call.
	 */
	public void _delegate(ConnectionOperations delegate)
	{
		_delegate = delegate;
	}
	/**
	 * Consulted by the POA machinery when the servant is activated implicitly, for example through
	 * _this(); a POA given to the constructor takes precedence.
	 */
	public org.omg.PortableServer.POA _default_POA()
	{
		if(_poa != null)
			return _poa;
		else
			return super._default_POA();
	}
	/*
	 *	Implementation of operation: takeSetRequests
	 */
	public void takeSetRequests(cern.cmw.corba.rda.SetRequest[] rq)
	{
		// The forwarding methods add no checks or translation, so an empty or null array reaches
		// the delegate as given.
		_delegate.takeSetRequests(rq);
	}
	/*
	 *	Implementation of operation: getClassName
	 */
	public java.lang.String getClassName(java.lang.String deviceName) throws cern.cmw.corba.cmw.BadParameter
	{
		return _delegate.getClassName(deviceName);
	}
	/*
	 *	Implementation of operation: setNoContext
	 */
	public void setNoContext(cern.cmw.corba.rda.IOPoint iop, cern.cmw.corba.cmw.DataEntry[] value) throws cern.cmw.corba.cmw.RBACNoPermission, cern.cmw.corba.cmw.InternalException, cern.cmw.corba.cmw.IOError, cern.cmw.corba.cmw.BadParameter
	{
		_delegate.setNoContext(iop, value);
	}
	/*
	 *	Implementation of operation: pingId
	 */
	public long pingId()
	{
		return _delegate.pingId();
	}
	/*
	 *	Implementation of operation: listSubscribe
	 */
	public cern.cmw.corba.rda.MonResult[] listSubscribe(cern.cmw.corba.rda.ListMonRequest rq) throws cern.cmw.corba.cmw.RBACNoPermission, cern.cmw.corba.cmw.InternalException, cern.cmw.corba.cmw.IOError, cern.cmw.corba.cmw.BadParameter
	{
		return _delegate.listSubscribe(rq);
	}
	/*
	 *	Implementation of operation: listUnsubscribe
	 */
	public void listUnsubscribe(int[] requestIds) throws cern.cmw.corba.cmw.InternalException
	{
		_delegate.listUnsubscribe(requestIds);
	}
	/*
	 *	Implementation of operation: monitorOff
	 */
	public void monitorOff(int requestId)
	{
		_delegate.monitorOff(requestId);
	}
	/*
	 *	Implementation of operation: getHostName
	 */
	public java.lang.String getHostName()
	{
		return _delegate.getHostName();
	}
	/*
	 *	Implementation of operation: monitorOnWithContext
	 */
	public void monitorOnWithContext(cern.cmw.corba.rda.MonRequest rq, cern.cmw.corba.cmw.DataEntry[] ctx) throws cern.cmw.corba.cmw.RBACNoPermission, cern.cmw.corba.cmw.InternalException, cern.cmw.corba.cmw.IOError, cern.cmw.corba.cmw.BadParameter
	{
		_delegate.monitorOnWithContext(rq, ctx);
	}
	/*
	 *	Implementation of operation: listSet
	 */
	public cern.cmw.corba.rda.SetResult[] listSet(cern.cmw.corba.rda.SetRequest[] requestList)
	{
		return _delegate.listSet(requestList);
	}
	/*
	 *	Implementation of operation: getVersion
	 */
	public int getVersion(java.lang.String softComponent) throws cern.cmw.corba.cmw.BadParameter
	{
		return _delegate.getVersion(softComponent);
	}
	/*
	 *	Implementation of operation: get
	 */
	public cern.cmw.corba.cmw.DataEntry[] get(cern.cmw.corba.rda.IOPoint iop, cern.cmw.corba.cmw.DataEntry[] ctx) throws cern.cmw.corba.cmw.RBACNoPermission, cern.cmw.corba.cmw.InternalException, cern.cmw.corba.cmw.IOError, cern.cmw.corba.cmw.BadParameter
	{
		return _delegate.get(iop, ctx);
	}
	/*
	 *	Implementation of operation: monitorOn
	 */
	public void monitorOn(cern.cmw.corba.rda.MonRequest rq) throws cern.cmw.corba.cmw.RBACNoPermission, cern.cmw.corba.cmw.InternalException, cern.cmw.corba.cmw.IOError, cern.cmw.corba.cmw.BadParameter
	{
		_delegate.monitorOn(rq);
	}
	/*
	 *	Implementation of operation: getClientInformation
	 */
	public cern.cmw.corba.admin.ConnectionAdminPackage.ClientInformation getClientInformation()
	{
		// getClientInformation and getState belong to the admin interface and are forwarded the
		// same way.
		return _delegate.getClientInformation();
	}
	/*
	 *	Implementation of operation: close
	 */
	public void close()
	{
		_delegate.close();
	}
	/*
	 *	Implementation of operation: takeGetRequest
	 */
	public void takeGetRequest(cern.cmw.corba.rda.GetRequest rq)
	{
		_delegate.takeGetRequest(rq);
	}
	/*
	 *	Implementation of operation: listGet
	 */
	public cern.cmw.corba.rda.GetResult[] listGet(cern.cmw.corba.rda.GetRequest[] requestList)
	{
		return _delegate.listGet(requestList);
	}
	/*
	 *	Implementation of operation: ping
	 */
	public void ping()
	{
		_delegate.ping();
	}
	/*
	 *	Implementation of operation: takeGetRequests
	 */
	public void takeGetRequests(cern.cmw.corba.rda.GetRequest[] rq)
	{
		_delegate.takeGetRequests(rq);
	}
	/*
	 *	Implementation of operation: getState
	 */
	public cern.cmw.corba.cmw.DataEntry[] getState()
	{
		return _delegate.getState();
	}
	/*
	 *	Implementation of operation: getNoContext
	 */
	public cern.cmw.corba.cmw.DataEntry[] getNoContext(cern.cmw.corba.rda.IOPoint iop) throws cern.cmw.corba.cmw.RBACNoPermission, cern.cmw.corba.cmw.InternalException, cern.cmw.corba.cmw.IOError, cern.cmw.corba.cmw.BadParameter
	{
		return _delegate.getNoContext(iop);
	}
	/*
	 *	Implementation of operation: set
	 */
	public void set(cern.cmw.corba.rda.IOPoint iop, cern.cmw.corba.cmw.DataEntry[] ctx, cern.cmw.corba.cmw.DataEntry[] value) throws cern.cmw.corba.cmw.RBACNoPermission, cern.cmw.corba.cmw.InternalException, cern.cmw.corba.cmw.IOError, cern.cmw.corba.cmw.BadParameter
	{
		// Checked exceptions thrown by the delegate propagate to ConnectionPOA._invoke, which
		// writes them as exception replies.
		_delegate.set(iop, ctx, value);
	}
	/*
	 *	Implementation of operation: setRBACToken
	 */
	public void setRBACToken(cern.cmw.corba.cmw.DataEntry[] t) throws cern.cmw.corba.cmw.RBACNoPermission, cern.cmw.corba.cmw.InternalException
	{
		_delegate.setRBACToken(t);
	}
	/*
	 *	Implementation of operation: listSubscribeWithContext
	 */
	public cern.cmw.corba.rda.MonResult[] listSubscribeWithContext(cern.cmw.corba.rda.ListMonRequest rq, cern.cmw.corba.cmw.DataEntry[] ctx) throws cern.cmw.corba.cmw.RBACNoPermission, cern.cmw.corba.cmw.InternalException, cern.cmw.corba.cmw.IOError, cern.cmw.corba.cmw.BadParameter
	{
		return _delegate.listSubscribeWithContext(rq, ctx);
	}
	/*
	 *	Implementation of operation: takeSetRequest
	 */
	public void takeSetRequest(cern.cmw.corba.rda.SetRequest rq)
	{
		// Last of the 25 forwarding methods, one for each case in the inherited dispatch table.
		_delegate.takeSetRequest(rq);
	}
}
