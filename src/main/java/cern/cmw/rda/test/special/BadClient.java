/*
 * Installs many monitors on TST.DEV1/AQN whose reply handler never returns, to see how the client
 * library copes with a callback thread that stays blocked. The monitor count defaults to 100 and
 * can be set by the first argument.
 */
package cern.cmw.rda.test.special;

import cern.cmw.CmwException;
import cern.cmw.Data;
import cern.cmw.rda.MessageLogger;
import cern.cmw.rda.client.DeviceHandle;
import cern.cmw.rda.client.RDAService;
import cern.cmw.rda.client.ReplyAdapter;
import cern.cmw.rda.client.Request;

public class BadClient extends ReplyAdapter
{
  public void handleReply(Request  request,
                          Data     value)
  {
    try {
      // A thread joining itself waits until it is interrupted, so this reply handler blocks its
      // calling thread indefinitely.
      Thread.currentThread().join();
    }
    catch (Exception ex) {
    }
  }
  
  public static void main(String[] args) throws Exception
  {
      final String deviceName = "TST.DEV1";
      final String property = "AQN";
      boolean onChange = false;
      int N = 100;
      if (args.length > 0)
          N = Integer.parseInt(args[0]);
     
      try {
          final RDAService rda = RDAService.init();
        final MessageLogger logger = MessageLogger.getLogger();
        MessageLogger.setTraceLevel(2);

          final DeviceHandle device = rda.getDeviceHandle(deviceName);

          final BadClient rh = new BadClient();

          System.out.println("==> installing monitors...");
        for (int i=0; i<N; i++)
          device.monitorOn(property, onChange, rh);
        System.out.println("==> "+N+" monitors installed");
        // The client's threads are daemons, so main waits here to keep the blocked monitors open.
        Thread.currentThread().join();

      }
      catch (CmwException ex) {
        // Only CmwException is caught here; a non-numeric args[0] throws from parseInt before this
        // try block and leaves main.
        System.out.println("!=> exception: "+ex);
        System.exit(0);
      }
  }
}
