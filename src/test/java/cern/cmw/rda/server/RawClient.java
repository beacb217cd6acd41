package cern.cmw.rda.server;

import cern.cmw.adm.CorbaResolver;
import cern.cmw.corba.cmw.DataEntry;
import cern.cmw.corba.rda.ClientID;
import cern.cmw.corba.rda.Connection;
import cern.cmw.corba.rda.RDAServerHelper;
import cern.cmw.corba.rda.Reply;
import cern.cmw.corba.rda.ReplyHandlerPOA;
import cern.cmw.corba.rda.ReplyPacket;
import cern.cmw.corba.rda.ReplyPacketComposite;
import cern.cmw.rda.client.RDAService;
import cern.cmw.rda.corba.Util;

/**
 * A client that speaks the server's CORBA interface itself, for the calls that RDAService never
 * makes (close, takeSetRequests, staying silent) and to see the server's shutdown notice, which
 * RDAService ignores. Its connection carries the given pid, so that the tests find it among the
 * server's connections.
 */
public final class RawClient extends ReplyHandlerPOA
{
	public final Connection connection;

	/**
	 * The server name of the shutdown notice received, if any.
	 */
	public volatile String shutdownOf;

	public RawClient(String server, int pid) throws Exception
	{
		this(server, pid, true);
	}

	/**
	 * A client that does not listen gives the server a nil reply handler.
	 */
	public RawClient(String server, int pid, boolean listening) throws Exception
	{
		// loads the configuration and starts the ORB, whose POA serves this reply handler
		RDAService.init();
		connection = RDAServerHelper.narrow(CorbaResolver.resolve(server, false)).connect(
			new ClientID("rawhost", "rawuser", "rawos", pid, new DataEntry[0]),
			listening ? _this(Util.orb()) : null);
	}

	@Override
	public void handleReply(Reply rep)
	{
	}

	@Override
	public void handleReplyPacket(ReplyPacket rep)
	{
	}

	@Override
	public void handleReplyPacketComposite(ReplyPacketComposite rep)
	{
	}

	@Override
	public void handleServerShutdown(String serverName)
	{
		shutdownOf = serverName;
	}
}
