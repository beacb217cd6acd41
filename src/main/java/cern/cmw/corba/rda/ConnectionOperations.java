/*
 * Declares the server-side operations of a connection. They cover reads and writes of an IOPoint,
 * with or without a context array, and batched get and set lists. The take methods return nothing,
 * monitors are switched on and off by integer request id, and ping, host, class-name and version
 * queries sit beside close. ConnectionPOA unmarshals each remote call into these methods,
 * ConnectionPOATie forwards them to a separate object, and the admin operations come from the
 * extended interface.
 */
package cern.cmw.corba.rda;

import cern.cmw.corba.admin.ConnectionAdminOperations;

/**
 * Interface definition: Connection.
 **/

public interface ConnectionOperations extends ConnectionAdminOperations
{
	/* operations  */
	java.lang.String getClassName(java.lang.String deviceName) throws cern.cmw.corba.cmw.BadParameter;
	/**
	 * Declares no checked exception, so the dispatcher writes its string reply with no exception
	 * path.
	 */
	java.lang.String getHostName();
	int getVersion(java.lang.String softComponent) throws cern.cmw.corba.cmw.BadParameter;
	void setRBACToken(cern.cmw.corba.cmw.DataEntry[] t) throws cern.cmw.corba.cmw.RBACNoPermission, cern.cmw.corba.cmw.InternalException;
	/**
	 * The context array is the only difference from getNoContext; both return a DataEntry array
	 * and declare the same four exceptions.
	 */
	cern.cmw.corba.cmw.DataEntry[] get(cern.cmw.corba.rda.IOPoint iop, cern.cmw.corba.cmw.DataEntry[] ctx) throws cern.cmw.corba.cmw.RBACNoPermission, cern.cmw.corba.cmw.InternalException, cern.cmw.corba.cmw.IOError, cern.cmw.corba.cmw.BadParameter;
	cern.cmw.corba.cmw.DataEntry[] getNoContext(cern.cmw.corba.rda.IOPoint iop) throws cern.cmw.corba.cmw.RBACNoPermission, cern.cmw.corba.cmw.InternalException, cern.cmw.corba.cmw.IOError, cern.cmw.corba.cmw.BadParameter;
	/**
	 * The batched variant declares none of the four exceptions that get uses, so nothing in the
	 * interface signals a per-request failure through them.
	 */
	cern.cmw.corba.rda.GetResult[] listGet(cern.cmw.corba.rda.GetRequest[] requestList);
	void set(cern.cmw.corba.rda.IOPoint iop, cern.cmw.corba.cmw.DataEntry[] ctx, cern.cmw.corba.cmw.DataEntry[] value) throws cern.cmw.corba.cmw.RBACNoPermission, cern.cmw.corba.cmw.InternalException, cern.cmw.corba.cmw.IOError, cern.cmw.corba.cmw.BadParameter;
	void setNoContext(cern.cmw.corba.rda.IOPoint iop, cern.cmw.corba.cmw.DataEntry[] value) throws cern.cmw.corba.cmw.RBACNoPermission, cern.cmw.corba.cmw.InternalException, cern.cmw.corba.cmw.IOError, cern.cmw.corba.cmw.BadParameter;
	cern.cmw.corba.rda.SetResult[] listSet(cern.cmw.corba.rda.SetRequest[] requestList);
	/**
	 * The four take methods return nothing and declare no checked exceptions; the dispatcher sends
	 * an empty normal reply after calling each of them.
	 */
	void takeGetRequest(cern.cmw.corba.rda.GetRequest rq);
	void takeGetRequests(cern.cmw.corba.rda.GetRequest[] rq);
	void takeSetRequest(cern.cmw.corba.rda.SetRequest rq);
	void takeSetRequests(cern.cmw.corba.rda.SetRequest[] rq);
	void monitorOn(cern.cmw.corba.rda.MonRequest rq) throws cern.cmw.corba.cmw.RBACNoPermission, cern.cmw.corba.cmw.InternalException, cern.cmw.corba.cmw.IOError, cern.cmw.corba.cmw.BadParameter;
	void monitorOnWithContext(cern.cmw.corba.rda.MonRequest rq, cern.cmw.corba.cmw.DataEntry[] ctx) throws cern.cmw.corba.cmw.RBACNoPermission, cern.cmw.corba.cmw.InternalException, cern.cmw.corba.cmw.IOError, cern.cmw.corba.cmw.BadParameter;
	cern.cmw.corba.rda.MonResult[] listSubscribe(cern.cmw.corba.rda.ListMonRequest rq) throws cern.cmw.corba.cmw.RBACNoPermission, cern.cmw.corba.cmw.InternalException, cern.cmw.corba.cmw.IOError, cern.cmw.corba.cmw.BadParameter;
	cern.cmw.corba.rda.MonResult[] listSubscribeWithContext(cern.cmw.corba.rda.ListMonRequest rq, cern.cmw.corba.cmw.DataEntry[] ctx) throws cern.cmw.corba.cmw.RBACNoPermission, cern.cmw.corba.cmw.InternalException, cern.cmw.corba.cmw.IOError, cern.cmw.corba.cmw.BadParameter;
	/**
	 * Unsubscription is by integer request id, singly here or in bulk through listUnsubscribe,
	 * which alone of the two declares InternalException.
	 */
	void monitorOff(int requestId);
	void listUnsubscribe(int[] requestIds) throws cern.cmw.corba.cmw.InternalException;
	void ping();
	/**
	 * Unlike ping, returns a 64-bit value, which the dispatcher marshals as a CORBA long long.
	 */
	long pingId();
	void close();
}
