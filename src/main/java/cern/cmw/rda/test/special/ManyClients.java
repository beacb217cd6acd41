/*
 * Tests how many separate client processes can hold a subscription at once. Run without arguments,
 * main spawns up to 35 child JVMs running this class with TST.DEV1 and AQN. Each child subscribes
 * and prints OK on every reply. The parent reads each child's first output line before starting
 * the next child.
 */
package cern.cmw.rda.test.special;

import cern.cmw.CmwException;
import cern.cmw.Data;
import cern.cmw.rda.client.DeviceHandle;
import cern.cmw.rda.client.RDAService;
import cern.cmw.rda.client.ReplyAdapter;
import cern.cmw.rda.client.Request;
import cern.cmw.rda.client.SubscriptionRequest;

import java.io.BufferedReader;
import java.io.InputStreamReader;

public class ManyClients extends ReplyAdapter {public void handleReply(Request request, Data value) {System.out.println("OK");}
                                               public void disconnected(SubscriptionRequest request) {System.out.println("disconnected"); System.exit(1);}
  private static final int MAX_CLIENTS = 35;
  private static void sleep(int sec) {try {Thread.currentThread().sleep(sec*1000);} catch (Exception ex) {}}

  private static void spawnClients () {
    final Runtime rt = Runtime.getRuntime();
    int i = 0;
    for (i=0; i<MAX_CLIENTS; i++) {
      System.out.print ("Starting client "+i+" ... ");
      try {
        final Process pr = rt.exec(new String[] {System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"), ManyClients.class.getName(), "TST.DEV1", "AQN"});
        final BufferedReader in = 
          new BufferedReader (new InputStreamReader (pr.getInputStream()));
        String msg = in.readLine();
        System.out.println (msg);
        // A child that prints anything else stops spawning; if a child's output ends first, msg is
        // null and the resulting exception takes the catch branch instead.
        if (!msg.startsWith("OK")) break;
      }
      catch (Exception ex) {System.out.println ("error in main: "+ex); break;}
    }
    // i counts only children that answered OK: if child 5 fails, this prints 5 even though six
    // processes were started.
    System.out.println ("Started "+i+" clients");
    try {Thread.currentThread().join();} catch (Exception ex) {}
  }

  public static void main (String args[]) {
    if (args.length == 0) spawnClients ();
    else {
      System.setProperty("cmw.rda.testServer", "RDA-DEMO");
      try {
          final RDAService rda = RDAService.init();
          final DeviceHandle device = rda.getDeviceHandle(args[0]);
        device.monitorOn (args[1], false, new ManyClients());
        sleep (600);
      }
      catch (CmwException ex) {System.out.println(ex); System.exit(1);}
    }
    System.exit(0); 
  }
}
