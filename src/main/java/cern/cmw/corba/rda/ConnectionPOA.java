/*
 * Server skeleton for the Connection remote interface that turns a request, identified by
 * operation name, into a call on the abstract ConnectionOperations methods a subclass supplies.
 * _invoke looks the name up in a static table to get a case number and reads the arguments from
 * the input stream in declaration order. It then asks the response handler for a reply stream,
 * calls the method and marshals the result. A declared user exception replaces the normal reply
 * with an exception reply written by the matching helper.
 */
package cern.cmw.corba.rda;

/**
 * Interface definition: Connection.
 **/

public abstract class ConnectionPOA
	 extends
		org.omg.PortableServer.Servant
	implements
		org.omg.CORBA.portable.InvokeHandler,
		ConnectionOperations
{
	/**
	 * Maps each operation name to its switch case in _invoke; the 25 entries cover the 23 methods
	 * of ConnectionOperations plus getClientInformation and getState from the admin interface.
	 */
	private final static java.util.Hashtable m_opsHash = new java.util.Hashtable();
	/**
	 * Each number must equal the case label that handles the same operation; changing a name or
	 * number here without changing the switch sends requests to the wrong method.
	 */
	static
	{
		m_opsHash.put ( "takeSetRequests", new java.lang.Integer(0));
		m_opsHash.put ( "getClassName", new java.lang.Integer(1));
		m_opsHash.put ( "setNoContext", new java.lang.Integer(2));
		m_opsHash.put ( "pingId", new java.lang.Integer(3));
		m_opsHash.put ( "listSubscribe", new java.lang.Integer(4));
		m_opsHash.put ( "listUnsubscribe", new java.lang.Integer(5));
		m_opsHash.put ( "monitorOff", new java.lang.Integer(6));
		m_opsHash.put ( "getHostName", new java.lang.Integer(7));
		m_opsHash.put ( "monitorOnWithContext", new java.lang.Integer(8));
		m_opsHash.put ( "listSet", new java.lang.Integer(9));
		m_opsHash.put ( "getVersion", new java.lang.Integer(10));
		m_opsHash.put ( "get", new java.lang.Integer(11));
		m_opsHash.put ( "monitorOn", new java.lang.Integer(12));
		m_opsHash.put ( "getClientInformation", new java.lang.Integer(13));
		m_opsHash.put ( "close", new java.lang.Integer(14));
		m_opsHash.put ( "takeGetRequest", new java.lang.Integer(15));
		m_opsHash.put ( "listGet", new java.lang.Integer(16));
		m_opsHash.put ( "ping", new java.lang.Integer(17));
		m_opsHash.put ( "takeGetRequests", new java.lang.Integer(18));
		m_opsHash.put ( "getState", new java.lang.Integer(19));
		m_opsHash.put ( "getNoContext", new java.lang.Integer(20));
		m_opsHash.put ( "set", new java.lang.Integer(21));
		m_opsHash.put ( "setRBACToken", new java.lang.Integer(22));
		m_opsHash.put ( "listSubscribeWithContext", new java.lang.Integer(23));
		m_opsHash.put ( "takeSetRequest", new java.lang.Integer(24));
	}
	/**
	 * Repository ids reported by _all_interfaces, most derived interface first, so the object
	 * presents itself as both a Connection and a ConnectionAdmin.
	 */
	private String[] ids = {"IDL:rda/Connection:1.0", "IDL:admin/ConnectionAdmin:1.0"};
	/**
	 * Narrows the servant's object reference through ConnectionHelper to the typed Connection; the
	 * overload below does the same for an explicit ORB.
	 */
	public cern.cmw.corba.rda.Connection _this()
	{
		return cern.cmw.corba.rda.ConnectionHelper.narrow(_this_object());
	}
	public cern.cmw.corba.rda.Connection _this(org.omg.CORBA.ORB orb)
	{
		return cern.cmw.corba.rda.ConnectionHelper.narrow(_this_object(orb));
	}
	/**
	 * For example, a request named "getVersion" finds index 10, reads one string, creates the
	 * reply, calls getVersion and writes the int as a CORBA long. If getVersion throws
	 * BadParameter, the reply is swapped for an exception reply carrying it. Unchecked exceptions
	 * from an implementation are not caught here and leave _invoke.
	 */
	public org.omg.CORBA.portable.OutputStream _invoke(String opName, org.omg.CORBA.portable.InputStream _input, org.omg.CORBA.portable.ResponseHandler handler) 
		throws org.omg.CORBA.SystemException
	{
		org.omg.CORBA.portable.OutputStream out = null;
		// Names are case-sensitive keys, so an unknown or differently cased name such as "Get"
		// yields null.
		java.lang.Integer opsIndex = (java.lang.Integer)m_opsHash.get ( opName );
		if ( null == opsIndex )
			throw new org.omg.CORBA.BAD_OPERATION(opName + " not found");
		// Every value in the table has a case, so no default branch is reached and out is set on
		// every path that returns.
		switch ( opsIndex.intValue() )
		{
			case 0: // takeSetRequests
			{
				cern.cmw.corba.rda.SetRequest[] rq = null;
				// Arguments are read before createReply and the method is called after it; with no
				// declared exceptions there is no exception-reply path, and the reply carries no
				// data.
				rq=cern.cmw.corba.rda.SetRequestPacketHelper.read(_input);
				out = handler.createReply();
				takeSetRequests(rq);
				break;
			}
			case 1: // getClassName
			{
				try {
					java.lang.String deviceName = null;
					// The argument is read fully before createReply, so a malformed input stream
					// fails before any reply stream exists.
					deviceName=_input.read_string();
					out = handler.createReply();
					java.lang.String __result = null;
					__result=getClassName(deviceName);
					// The result is written only after getClassName returns; if it throws, the
					// reply stream already created is abandoned when out is reassigned in the
					// catch.
					out.write_string(__result);
				} 
				catch ( cern.cmw.corba.cmw.BadParameter __ex)
				{
					out = handler.createExceptionReply();
					cern.cmw.corba.cmw.BadParameterHelper.write ( out, __ex );
				} 
				break;
			}
			case 2: // setNoContext
			{
				try {
					cern.cmw.corba.rda.IOPoint iop = null;
					iop=cern.cmw.corba.rda.IOPointHelper.read(_input);
					cern.cmw.corba.cmw.DataEntry[] value = null;
					// Without a context only the IOPoint and the value array are read, and their
					// order must match the client's marshalling.
					value=cern.cmw.corba.cmw.DataHelper.read(_input);
					out = handler.createReply();
					setNoContext(iop, value);
				} 
				catch ( cern.cmw.corba.cmw.RBACNoPermission __ex)
				{
					// The four catch blocks mirror the exceptions declared by setNoContext, and
					// each writes its exception with its own helper so the client can tell them
					// apart.
					out = handler.createExceptionReply();
					cern.cmw.corba.cmw.RBACNoPermissionHelper.write ( out, __ex );
				} 
				catch ( cern.cmw.corba.cmw.InternalException __ex)
				{
					out = handler.createExceptionReply();
					cern.cmw.corba.cmw.InternalExceptionHelper.write ( out, __ex );
				} 
				catch ( cern.cmw.corba.cmw.IOError __ex)
				{
					out = handler.createExceptionReply();
					cern.cmw.corba.cmw.IOErrorHelper.write ( out, __ex );
				} 
				catch ( cern.cmw.corba.cmw.BadParameter __ex)
				{
					out = handler.createExceptionReply();
					cern.cmw.corba.cmw.BadParameterHelper.write ( out, __ex );
				} 
				break;
			}
			case 3: // pingId
			{
				out = handler.createReply();
				long __result = 0;
				__result=pingId();
				// The 64-bit result goes out with write_longlong, matching the Java long return
				// type.
				out.write_longlong(__result);
				break;
			}
			case 4: // listSubscribe
			{
				try {
					cern.cmw.corba.rda.ListMonRequest rq = null;
					// The ListMonRequest is read as one structure, and the result array goes back
					// through MonResultListHelper, which prefixes its length.
					rq=cern.cmw.corba.rda.ListMonRequestHelper.read(_input);
					out = handler.createReply();
					cern.cmw.corba.rda.MonResult[] __result = null;
					__result=listSubscribe(rq);
					cern.cmw.corba.rda.MonResultListHelper.write(out, __result);
				} 
				catch ( cern.cmw.corba.cmw.RBACNoPermission __ex)
				{
					out = handler.createExceptionReply();
					cern.cmw.corba.cmw.RBACNoPermissionHelper.write ( out, __ex );
				} 
				catch ( cern.cmw.corba.cmw.InternalException __ex)
				{
					out = handler.createExceptionReply();
					cern.cmw.corba.cmw.InternalExceptionHelper.write ( out, __ex );
				} 
				catch ( cern.cmw.corba.cmw.IOError __ex)
				{
					out = handler.createExceptionReply();
					cern.cmw.corba.cmw.IOErrorHelper.write ( out, __ex );
				} 
				catch ( cern.cmw.corba.cmw.BadParameter __ex)
				{
					out = handler.createExceptionReply();
					cern.cmw.corba.cmw.BadParameterHelper.write ( out, __ex );
				} 
				break;
			}
			case 5: // listUnsubscribe
			{
				try {
					int[] requestIds = null;
					// The ids arrive as an int array through IdentifiersHelper; only
					// InternalException is declared, so it is the only one given an exception
					// reply.
					requestIds=cern.cmw.corba.rda.IdentifiersHelper.read(_input);
					out = handler.createReply();
					listUnsubscribe(requestIds);
				} 
				catch ( cern.cmw.corba.cmw.InternalException __ex)
				{
					out = handler.createExceptionReply();
					cern.cmw.corba.cmw.InternalExceptionHelper.write ( out, __ex );
				} 
				break;
			}
			case 6: // monitorOff
			{
				int requestId = 0;
				// A single request id travels as a CORBA long, read into a Java int.
				requestId=_input.read_long();
				out = handler.createReply();
				monitorOff(requestId);
				break;
			}
			case 7: // getHostName
			{
				// getHostName takes no arguments, so the reply stream is created at once.
				out = handler.createReply();
				java.lang.String __result = null;
				__result=getHostName();
				out.write_string(__result);
				break;
			}
			case 8: // monitorOnWithContext
			{
				try {
					cern.cmw.corba.rda.MonRequest rq = null;
					rq=cern.cmw.corba.rda.MonRequestHelper.read(_input);
					cern.cmw.corba.cmw.DataEntry[] ctx = null;
					// The context follows the MonRequest on the wire and is decoded with the same
					// DataHelper that is used for values.
					ctx=cern.cmw.corba.cmw.DataHelper.read(_input);
					out = handler.createReply();
					monitorOnWithContext(rq, ctx);
				} 
				catch ( cern.cmw.corba.cmw.RBACNoPermission __ex)
				{
					out = handler.createExceptionReply();
					cern.cmw.corba.cmw.RBACNoPermissionHelper.write ( out, __ex );
				} 
				catch ( cern.cmw.corba.cmw.InternalException __ex)
				{
					out = handler.createExceptionReply();
					cern.cmw.corba.cmw.InternalExceptionHelper.write ( out, __ex );
				} 
				catch ( cern.cmw.corba.cmw.IOError __ex)
				{
					out = handler.createExceptionReply();
					cern.cmw.corba.cmw.IOErrorHelper.write ( out, __ex );
				} 
				catch ( cern.cmw.corba.cmw.BadParameter __ex)
				{
					out = handler.createExceptionReply();
					cern.cmw.corba.cmw.BadParameterHelper.write ( out, __ex );
				} 
				break;
			}
			case 9: // listSet
			{
				cern.cmw.corba.rda.SetRequest[] requestList = null;
				// listSet declares no exceptions, and the results for the whole batch go back as
				// one SetResult array.
				requestList=cern.cmw.corba.rda.SetRequestPacketHelper.read(_input);
				out = handler.createReply();
				cern.cmw.corba.rda.SetResult[] __result = null;
				__result=listSet(requestList);
				cern.cmw.corba.rda.SetResultListHelper.write(out, __result);
				break;
			}
			case 10: // getVersion
			{
				try {
					java.lang.String softComponent = null;
					softComponent=_input.read_string();
					out = handler.createReply();
					int __result = 0;
					__result=getVersion(softComponent);
					// The Java int result is written as a 32-bit CORBA long.
					out.write_long(__result);
				} 
				catch ( cern.cmw.corba.cmw.BadParameter __ex)
				{
					out = handler.createExceptionReply();
					cern.cmw.corba.cmw.BadParameterHelper.write ( out, __ex );
				} 
				break;
			}
			case 11: // get
			{
				try {
					cern.cmw.corba.rda.IOPoint iop = null;
					iop=cern.cmw.corba.rda.IOPointHelper.read(_input);
					cern.cmw.corba.cmw.DataEntry[] ctx = null;
					// For get the wire order is IOPoint then context, and set adds the value array
					// after these two.
					ctx=cern.cmw.corba.cmw.DataHelper.read(_input);
					out = handler.createReply();
					cern.cmw.corba.cmw.DataEntry[] __result = null;
					__result=get(iop, ctx);
					cern.cmw.corba.cmw.DataHelper.write(out, __result);
				} 
				catch ( cern.cmw.corba.cmw.RBACNoPermission __ex)
				{
					out = handler.createExceptionReply();
					cern.cmw.corba.cmw.RBACNoPermissionHelper.write ( out, __ex );
				} 
				catch ( cern.cmw.corba.cmw.InternalException __ex)
				{
					out = handler.createExceptionReply();
					cern.cmw.corba.cmw.InternalExceptionHelper.write ( out, __ex );
				} 
				catch ( cern.cmw.corba.cmw.IOError __ex)
				{
					out = handler.createExceptionReply();
					cern.cmw.corba.cmw.IOErrorHelper.write ( out, __ex );
				} 
				catch ( cern.cmw.corba.cmw.BadParameter __ex)
				{
					out = handler.createExceptionReply();
					cern.cmw.corba.cmw.BadParameterHelper.write ( out, __ex );
				} 
				break;
			}
			case 12: // monitorOn
			{
				try {
					cern.cmw.corba.rda.MonRequest rq = null;
					rq=cern.cmw.corba.rda.MonRequestHelper.read(_input);
					out = handler.createReply();
					monitorOn(rq);
				} 
				catch ( cern.cmw.corba.cmw.RBACNoPermission __ex)
				{
					out = handler.createExceptionReply();
					cern.cmw.corba.cmw.RBACNoPermissionHelper.write ( out, __ex );
				} 
				catch ( cern.cmw.corba.cmw.InternalException __ex)
				{
					out = handler.createExceptionReply();
					cern.cmw.corba.cmw.InternalExceptionHelper.write ( out, __ex );
				} 
				catch ( cern.cmw.corba.cmw.IOError __ex)
				{
					out = handler.createExceptionReply();
					cern.cmw.corba.cmw.IOErrorHelper.write ( out, __ex );
				} 
				catch ( cern.cmw.corba.cmw.BadParameter __ex)
				{
					out = handler.createExceptionReply();
					cern.cmw.corba.cmw.BadParameterHelper.write ( out, __ex );
				} 
				break;
			}
			case 13: // getClientInformation
			{
				out = handler.createReply();
				cern.cmw.corba.admin.ConnectionAdminPackage.ClientInformation __result = null;
				__result=getClientInformation();
				// getClientInformation and getState come from the admin interface and read no
				// arguments.
				cern.cmw.corba.admin.ConnectionAdminPackage.ClientInformationHelper.write(out, __result);
				break;
			}
			case 14: // close
			{
				out = handler.createReply();
				// close reads no arguments and returns nothing, so the empty reply stream is
				// created before calling it.
				close();
				break;
			}
			case 15: // takeGetRequest
			{
				cern.cmw.corba.rda.GetRequest rq = null;
				rq=cern.cmw.corba.rda.GetRequestHelper.read(_input);
				out = handler.createReply();
				takeGetRequest(rq);
				break;
			}
			case 16: // listGet
			{
				cern.cmw.corba.rda.GetRequest[] requestList = null;
				// Batched reads use GetRequestPacketHelper, as takeGetRequests does in case 18,
				// while takeGetRequest in case 15 reads a single request with GetRequestHelper.
				requestList=cern.cmw.corba.rda.GetRequestPacketHelper.read(_input);
				out = handler.createReply();
				cern.cmw.corba.rda.GetResult[] __result = null;
				__result=listGet(requestList);
				cern.cmw.corba.rda.GetResultListHelper.write(out, __result);
				break;
			}
			case 17: // ping
			{
				out = handler.createReply();
				ping();
				break;
			}
			case 18: // takeGetRequests
			{
				cern.cmw.corba.rda.GetRequest[] rq = null;
				rq=cern.cmw.corba.rda.GetRequestPacketHelper.read(_input);
				out = handler.createReply();
				takeGetRequests(rq);
				break;
			}
			case 19: // getState
			{
				out = handler.createReply();
				cern.cmw.corba.cmw.DataEntry[] __result = null;
				__result=getState();
				cern.cmw.corba.cmw.DataHelper.write(out, __result);
				break;
			}
			case 20: // getNoContext
			{
				try {
					cern.cmw.corba.rda.IOPoint iop = null;
					iop=cern.cmw.corba.rda.IOPointHelper.read(_input);
					out = handler.createReply();
					cern.cmw.corba.cmw.DataEntry[] __result = null;
					__result=getNoContext(iop);
					cern.cmw.corba.cmw.DataHelper.write(out, __result);
				} 
				catch ( cern.cmw.corba.cmw.RBACNoPermission __ex)
				{
					out = handler.createExceptionReply();
					cern.cmw.corba.cmw.RBACNoPermissionHelper.write ( out, __ex );
				} 
				catch ( cern.cmw.corba.cmw.InternalException __ex)
				{
					out = handler.createExceptionReply();
					cern.cmw.corba.cmw.InternalExceptionHelper.write ( out, __ex );
				} 
				catch ( cern.cmw.corba.cmw.IOError __ex)
				{
					out = handler.createExceptionReply();
					cern.cmw.corba.cmw.IOErrorHelper.write ( out, __ex );
				} 
				catch ( cern.cmw.corba.cmw.BadParameter __ex)
				{
					out = handler.createExceptionReply();
					cern.cmw.corba.cmw.BadParameterHelper.write ( out, __ex );
				} 
				break;
			}
			case 21: // set
			{
				try {
					cern.cmw.corba.rda.IOPoint iop = null;
					iop=cern.cmw.corba.rda.IOPointHelper.read(_input);
					cern.cmw.corba.cmw.DataEntry[] ctx = null;
					ctx=cern.cmw.corba.cmw.DataHelper.read(_input);
					cern.cmw.corba.cmw.DataEntry[] value = null;
					// The order is IOPoint, then context, then value; swapping the two DataHelper
					// reads would silently exchange context and value, since both have the same
					// type.
					value=cern.cmw.corba.cmw.DataHelper.read(_input);
					out = handler.createReply();
					set(iop, ctx, value);
				} 
				catch ( cern.cmw.corba.cmw.RBACNoPermission __ex)
				{
					out = handler.createExceptionReply();
					cern.cmw.corba.cmw.RBACNoPermissionHelper.write ( out, __ex );
				} 
				catch ( cern.cmw.corba.cmw.InternalException __ex)
				{
					out = handler.createExceptionReply();
					cern.cmw.corba.cmw.InternalExceptionHelper.write ( out, __ex );
				} 
				catch ( cern.cmw.corba.cmw.IOError __ex)
				{
					out = handler.createExceptionReply();
					cern.cmw.corba.cmw.IOErrorHelper.write ( out, __ex );
				} 
				catch ( cern.cmw.corba.cmw.BadParameter __ex)
				{
					out = handler.createExceptionReply();
					cern.cmw.corba.cmw.BadParameterHelper.write ( out, __ex );
				} 
				break;
			}
			case 22: // setRBACToken
			{
				try {
					cern.cmw.corba.cmw.DataEntry[] t = null;
					// setRBACToken declares only RBACNoPermission and InternalException, so only
					// those two are caught.
					t=cern.cmw.corba.cmw.DataHelper.read(_input);
					out = handler.createReply();
					setRBACToken(t);
				} 
				catch ( cern.cmw.corba.cmw.RBACNoPermission __ex)
				{
					out = handler.createExceptionReply();
					cern.cmw.corba.cmw.RBACNoPermissionHelper.write ( out, __ex );
				} 
				catch ( cern.cmw.corba.cmw.InternalException __ex)
				{
					out = handler.createExceptionReply();
					cern.cmw.corba.cmw.InternalExceptionHelper.write ( out, __ex );
				} 
				break;
			}
			case 23: // listSubscribeWithContext
			{
				try {
					cern.cmw.corba.rda.ListMonRequest rq = null;
					rq=cern.cmw.corba.rda.ListMonRequestHelper.read(_input);
					cern.cmw.corba.cmw.DataEntry[] ctx = null;
					ctx=cern.cmw.corba.cmw.DataHelper.read(_input);
					out = handler.createReply();
					cern.cmw.corba.rda.MonResult[] __result = null;
					__result=listSubscribeWithContext(rq, ctx);
					cern.cmw.corba.rda.MonResultListHelper.write(out, __result);
				} 
				catch ( cern.cmw.corba.cmw.RBACNoPermission __ex)
				{
					out = handler.createExceptionReply();
					cern.cmw.corba.cmw.RBACNoPermissionHelper.write ( out, __ex );
				} 
				catch ( cern.cmw.corba.cmw.InternalException __ex)
				{
					out = handler.createExceptionReply();
					cern.cmw.corba.cmw.InternalExceptionHelper.write ( out, __ex );
				} 
				catch ( cern.cmw.corba.cmw.IOError __ex)
				{
					out = handler.createExceptionReply();
					cern.cmw.corba.cmw.IOErrorHelper.write ( out, __ex );
				} 
				catch ( cern.cmw.corba.cmw.BadParameter __ex)
				{
					out = handler.createExceptionReply();
					cern.cmw.corba.cmw.BadParameterHelper.write ( out, __ex );
				} 
				break;
			}
			case 24: // takeSetRequest
			{
				cern.cmw.corba.rda.SetRequest rq = null;
				rq=cern.cmw.corba.rda.SetRequestHelper.read(_input);
				out = handler.createReply();
				takeSetRequest(rq);
				break;
			}
		}
		// Returns whichever stream was last assigned: the normal reply, or the exception reply
		// that replaced it.
		return out;
	}
	public java.lang.String[] _all_interfaces(org.omg.PortableServer.POA poa, byte[] objectId)
	{
		// Returns the same ids field for any poa or objectId argument, not a copy.
		return ids;
	}
}
