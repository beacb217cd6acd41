/*
 * Stresses subscription creation and cancellation. main opens 100 subscriptions on TST.DEV1 to
 * TST.DEV100, plus two on arbitrary names, none of them cancelled. It then loops forever, creating
 * ten subscriptions on TST.DEV1 to TST.DEV10, waiting a second and cancelling them.
 */
package cern.cmw.rda.test.special;

import cern.cmw.Data;
import cern.cmw.IOError;
import cern.cmw.rda.client.Subscription;

/**
 * Test for checking the correctness of
 * subscription cancels.
 */
public class TestSubscription extends Subscription
{
  TestSubscription (final String device, final String prop) {
    super (device, prop);
  }

  /**
   * Values and errors are ignored, so only the create and cancel cycle is exercised.
   */
  protected void handleValue(Data value)
  {
  }

  protected void handleError(IOError ex)
  {
  }

  private static void sleep(int sec) {
    try {
      Thread.currentThread().sleep (1000*sec);
    }
    catch (java.lang.InterruptedException ex) {
    }
  }

  public static void main(String[] args)
  {
    try {
      for (int i=0; i<100; i++)
        new TestSubscription ("TST.DEV"+(i+1), "AQN");

      new TestSubscription ("abba", "baba");
      new TestSubscription ("@@@@", "****");
      Subscription subs[] = new Subscription[10];

      // continuous loop
      while (true) {
        sleep (1);
        for (int i=0; i<10; i++)
          subs[i] = new TestSubscription ("TST.DEV"+(i+1), "AQN");
        sleep (1);
        for (int i=0; i<10; i++)
          subs[i].cancel();
      }
    }
    catch (Throwable ex) {
      ex.printStackTrace();
      System.exit(1);
    }
  }
}
