package cern.cmw.rda.examples;

import cern.cmw.Data;
import cern.cmw.rda.client.DeviceHandle;
import cern.cmw.rda.client.RDAService;

/**
 * Asynchronous setting of an exemplary property with an empty data object.
 */
public class SetAsync extends Example {
    public static void main(String[] args) {
        setParameters(args);
        try {
            RDAService rda = RDAService.init();
            DeviceHandle device = rda.getDeviceHandle(deviceName);

            // instantiating data object with no contents
            Data dataToSet = new Data();

            // creating a handler for replies
            SimpleReplyHandler rh = new SimpleReplyHandler();

            synchronized (rh) {
                // sending the request
                device.set(property, cycle, dataToSet, rh);

                // waiting for reply
                // wait() must hold rh's monitor; SimpleReplyHandler calls notifyAll() on either a
                // reply or an error. The monitor is taken before sending, so a reply cannot come
                // before the wait.
                rh.wait();
            }
        } catch (Throwable ex) {
            System.out.println("Error: " + ex);
        }
        // Exits with status 0 even after an error.
        System.exit(0);
    }
}
