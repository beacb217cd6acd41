package cern.cmw.rda.test.perf.wsMonitor;

import cern.cmw.CmwException;
import cern.cmw.Data;
import cern.cmw.Logger;
import cern.cmw.rda.client.ReplyAdapter;
import cern.cmw.rda.client.Request;

/**
 * Reply handler that WsSub gives to every monitorOn. The values are only received; the errors
 * are logged to the test's logger.
 */
public class WsReplyHandler extends ReplyAdapter {

  private static final Logger perfTestLogger = Logger.getLogger("wsPerfTest");

  @Override
  public void handleReply(Request request, Data value) {
  }

  @Override
  public void handleError(Request request, CmwException exception) {
    perfTestLogger.error("Error on " + request.getDeviceHandle().getDeviceName() + "/"
                         + request.getPropertyName() + ": " + exception);
  }
}
