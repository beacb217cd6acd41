package cern.cmw.rda.examples;

import cern.cmw.Data;
import cern.cmw.IOError;
import cern.cmw.rda.client.Subscription;

/**
 * Example to be used while presenting Subscription class in introduction to Java RDA.
 */
public class SubscriptionIntro {

    public static void main(String[] args) throws InterruptedException {
        // instantiating the Subscription object
        new Subscription("CPS.TGM", "SCCHIST") {
            @Override
            protected void handleValue(Data value) {
                System.out.println("\nLAST SUPERCYCLE\n" + value);
            }

            @Override
            protected void handleError(IOError ex) {
                System.out.println(ex);
            }
        };
        // The client's threads are daemons, so main waits here to keep the subscription alive.
        Thread.currentThread().join();
    }
}
