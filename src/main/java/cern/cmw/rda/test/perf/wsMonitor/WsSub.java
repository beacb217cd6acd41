/*
 * Measures how long RDA client setup, subscription and a round of synchronous reads take for one
 * set of simulated devices. main parses the command line, builds 155 device names, resolves each
 * to a handle, installs one monitor per device and property, then does one get per pair. The
 * timestamps taken between these phases are printed at the end as phase durations. Failures in any
 * phase log an error and end the process, with exit code 2 for the name or handle steps and 3 for
 * monitor or get calls.
 */
package cern.cmw.rda.test.perf.wsMonitor;

import cern.cmw.CmwException;
import cern.cmw.Logger;
import cern.cmw.rda.client.DeviceHandle;
import cern.cmw.rda.client.RDAService;

import java.util.Vector;

public class WsSub {

  private static Logger perfTestLogger = null;

  public WsSub() {
  }

  /**
   * 
   * @param args [0] - WS name
   *             [1] - cycle selector
   *             [2] - device group ID
   **/
  public static void main (final String[] args) {
    // Four arguments are the minimum, so at least one property follows the WS name, cycle selector
    // and group ID; the group ID is only used in the log message.
    if (args.length < 4) {
      System.out.println("Usage:    java  <WS name> <cycle> <group id> <property> [<property>*");
      System.out.println("Example: java POW-V_DCPSEA1 CPS.USER.EASTA 4043 STAQ CCV AQN CCSACT");
      return;
    }
    final String wsName = args[0];
    final String cycleSelector = args[1];
    final String groupIdString = args[2];
    final Vector<String> properties = new Vector<String>();
    // Every argument from index 3 on is a property name, so the usage example subscribes to STAQ,
    // CCV, AQN and CCSACT.
    for (int i=3; i<args.length; i++) {
      properties.add(args[i]);
    }

    final long startTime = System.currentTimeMillis();
    final RDAService rda = RDAService.init();
    perfTestLogger = Logger.getLogger("wsPerfTest");

    final String dbUrl = System.getProperty("dbUrl", "jdbc:oracle:thin:@dbhost.example:1521:DBCO");
    final String dbUser = System.getProperty("dbUser", "dbuser");
    final String dbPwd = System.getProperty("dbPasswd", "<db-password>");

    perfTestLogger.info("Configuring WS performance test for device group id: " + groupIdString +
                        "properties: " + properties);

    // timeAfterInit is taken after the logger and property lookups, so the printed init time
    // covers RDAService.init together with that setup.
    long timeAfterInit = System.currentTimeMillis();
    long timeAfterQuery = 0;
    long timeAfterGetDeviceHandles = 0;
    long timeAfterSubscription = 0;

    // Build the list of simulated device names and their handles
    final Vector<DeviceHandle> deviceHandles = new Vector<DeviceHandle>();
    final Vector<String> deviceNames = new Vector<String>();
    final Vector<String> wsSubscribedProperties = new Vector<String>();
    try {
      perfTestLogger.info("Getting device names _CmwSim_cfv-sr7-bpmb1la_0.tstxx");
      // Names run from suffix tst0 to tst154, and this phase's duration is what the statistics
      // print as the DB query time.
      for (int i = 0; i < 155; i++) {
        String deviceName = "_CmwSim_cfv-sr7-bpmb1la_0.tst" + i;
        deviceNames.add(deviceName);
      }
      timeAfterQuery = System.currentTimeMillis();
    }
    catch (Exception e) {
      perfTestLogger.error("Error while making device names, will exit: " + e);
      System.exit(2);
    }

    try {
      perfTestLogger.info("Getting device handles _CmwSim_cfv-sr7-bpmb1la_0.tstxx");
      for (String name : deviceNames) {
        DeviceHandle deviceHandle = rda.getDeviceHandle(name);
        deviceHandles.add(deviceHandle);
      }
      timeAfterGetDeviceHandles = System.currentTimeMillis();
    }
    catch (Exception e) {
      perfTestLogger.error("Error while making device names, will exit: " + e);
      System.exit(2);
    }

    // Subscribe to every property of every device
    WsReplyHandler replyHandler = new WsReplyHandler();
    // The subscription count is properties times devices, all sharing one reply handler.
    for (DeviceHandle device : deviceHandles) {
      for (String property : properties) {
        try {
          device.monitorOn(property, cycleSelector, false, replyHandler);
        }
        catch (CmwException ex) {
          perfTestLogger.error("Error when subscribing, will exit: " + ex);
          System.exit(3);
        }            
      }
    }
    timeAfterSubscription = System.currentTimeMillis();

    // Perform a GET
    long timeBeforeGet = System.currentTimeMillis();
    for (DeviceHandle device : deviceHandles) {
      for (String property : properties) {
        try {
          // Reads start only after every monitor is installed, so the get time excludes
          // subscription setup.
          device.get(property, cycleSelector);
        }
        catch (CmwException ex) {
          perfTestLogger.error("Error when subscribing, will exit: " + ex);
          System.exit(3);
        }
      }
    }
    long timeAfterGet = System.currentTimeMillis();

    // Print statistics
    System.out.println("Statistics for WS " + wsName + " (" + properties.size()*deviceHandles.size() + " subscriptions)");
    // Each figure is a difference of System.currentTimeMillis readings, so all values are in
    // milliseconds.
    System.out.println("init time " + (timeAfterInit - startTime));
    System.out.println("DB query (get WS device names) time " + (timeAfterQuery - timeAfterInit));
    System.out.println("get device handles time " + (timeAfterGetDeviceHandles - timeAfterQuery));
    System.out.println("monitor on time " + (timeAfterSubscription - timeAfterGetDeviceHandles));
    // Total time minus the name-building phase.
    System.out.println("\nTotal CMW initialization " + ((timeAfterSubscription - startTime) - (timeAfterQuery - timeAfterInit)));
    System.out.println("\nget time " + (timeAfterGet - timeBeforeGet));
  }
}
