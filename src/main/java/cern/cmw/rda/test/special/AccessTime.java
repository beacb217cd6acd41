/*
 * Repeatedly times synchronous get calls on one device property and prints statistics for each
 * round. main resolves the device from args[0] and the property from args[1] into static fields,
 * then runs doTest forever. Each round fills the shared array t with 300 timings, one per second,
 * and printResult summarises them.
 */
package cern.cmw.rda.test.special;

import cern.cmw.rda.client.DeviceHandle;
import cern.cmw.rda.client.RDAService;

import java.text.SimpleDateFormat;
import java.util.Date;

public class AccessTime
  {
    final static long threshold = 100;
    final static int N = 300;
    static long [] t = new long[N];
    static DeviceHandle device = null;
    static String prop = null;

    
  static
      String ctime (long time)
    {
        final SimpleDateFormat dateFormat = new SimpleDateFormat ("HH:mm:ss dd/MM/yy");
      return dateFormat.format(new Date (time));
    }
  
  static
      void printResult ()
    {
        long min = Long.MAX_VALUE;
        long max = -1;
        long sum = 0;
      for (int i=0; i<N; i++)
        {
            if (t[i]<min) min=t[i];
            if (t[i]>max) max=t[i];
          sum = sum + t[i];
        }
        final long time = System.currentTimeMillis();
      // The average uses integer division, so for example a sum of 1499 over 300 calls prints 4.
      System.out.println (ctime(time)+" min = "+min+", avg = "+(sum/N)+", max = "+max);
    }
  
  static
      void doTest () throws Exception
    {
      for (int i=0; i<N; i++)
        {
            // Requesting a collection before each timed call makes a GC pause less likely to land
            // inside the measurement.
            System.gc();
            final long start = System.currentTimeMillis();
          device.get(prop);
            final long stop = System.currentTimeMillis();
          t[i] = stop - start;
          // Calls slower than 100 ms are reported immediately, with their start time.
          if (t[i] > threshold)
            System.out.println (ctime(start)+" !!! "+t[i]);
            try {
              Thread.currentThread().sleep(1000);
            }
            catch (Exception ex) {
            }

        }
      printResult ();
    }
  
  public static void main (String[] args)
    {
        try
        {
            final RDAService rda = RDAService.init();
          device = rda.getDeviceHandle(args[0]);
          prop = args[1];
          while (true)
            doTest ();
        }
        catch (Throwable ex)
        {
          System.out.println("Error: "+ex);
          System.exit(0);
        }
    }
  }
