package cern.cmw.rda.examples;

import cern.cmw.CmwException;
import cern.cmw.Data;
import cern.cmw.IOError;
import cern.cmw.rda.client.Subscription;

/**
 * Example of subscribing for update of an exemplary property. Subscription lasts for 30
 * seconds. <br>
 * Note: The example uses Subscription class to implement the client's code. The class is
 * convenient if client is interested in just new values and errors, and do not need any
 * subscription management features (like subscription status, operation results, etc).<br>
 */
public class Subscribe extends Example {

    /**
     * Starting a RDA request with the command-line arguments, and waiting for result
     * before exit the program.
     * 
     * @param args
     *            Command-line arguments
     */
    public static void main(String[] args) {
        setParameters(args);
        // Any exception while creating or starting the subscription, or during the 30 s wait,
        // prints a trace and exits with status 1.
        try {
            // instantiating the Subscription object
            Subscription s = new Subscription(deviceName, property, // device and
                                                                   // property
                                                                   // names
                    cycle) // cycle selector
            {
                // counter of updates
                private int counter = 0;

                @Override
                protected void rejected(CmwException why) {
                    System.out.println("Rejected: " + why);
                    // A rejection prints the reason and then throws.
                    throw new RuntimeException("Subscription rejected");
                }

                @Override
                protected void handleValue(Data value) {
                    System.out.println("\nValue:\n" + value);
                    // The prefix increment makes the tenth value cancel the subscription before
                    // the exception is thrown.
                    if (++counter == 10) {
                        cancel();
                        throw new RuntimeException("Recevied enough updates");
                    }
                }

                @Override
                protected void handleError(IOError error) {
                    System.out.println("IO Error: " + error);
                }
            };

            // Sending the RDA request and waiting for 30 sec
            s.start();
            // The subscription runs during this sleep, after which main returns.
            Thread.sleep(30000);
        } catch (Throwable ex) {
            ex.printStackTrace();
            System.exit(1);
        }
    }
}
