/*
 * Detects operations that run too long. A caller registers an activity with startActivity, keeps
 * the returned id and passes it to finishActivity when done. A daemon supervisor thread, started
 * by the constructor, wakes every supervisionInterval ms and removes each activity older than
 * supervisionThreshold ms. It then hands that activity's details to every registered callback. The
 * activity map and the callback list are shared with that thread and guarded by locking on each of
 * them.
 */
package cern.cmw.rda;

import cern.cmw.Config;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

public class BlockDetector {

    public enum DetectorType {
        SERVER_CONNECTION
    }

    private static BlockDetector INSTANCE_SC = new BlockDetector();

    /**
     * Milliseconds between supervisor scans; stays 10000 unless cmw.rda.blockdetection.interval
     * parses as a long.
     */
    private static long supervisionInterval = 10000;
    /**
     * Age in milliseconds an activity must exceed before it is reported; default 30000.
     */
    private static long supervisionThreshold = 30000;
    /**
     * The simulate settings are only stored and exposed through the static getters; this class
     * does not act on them itself.
     */
    private static boolean simulateBlocking = false;
    private static int simulatedBlockCounter = 0;
    private static long simulatedBlockDelay = 0;

    static {
        // Each property is parsed in its own try, so one missing or malformed value (for example
        // "abc" raising NumberFormatException) leaves only that setting at its default.
        try {
            String tmp = Config.getProperty("cmw.rda.blockdetection.interval");
            supervisionInterval = Long.parseLong(tmp);
        } catch (Exception e) {
        }
        try {
            String tmp = Config.getProperty("cmw.rda.blockdetection.threshold");
            supervisionThreshold = Long.parseLong(tmp);
        } catch (Exception e) {
        }
        try {
            String tmp = Config.getProperty("cmw.rda.blockdetection.simulate");
            simulateBlocking = Boolean.parseBoolean(tmp);
        } catch (Exception e) {
        }
        try {
            String tmp = Config.getProperty("cmw.rda.blockdetection.simulatedBlockCounter");
            simulatedBlockCounter = Integer.parseInt(tmp);
        } catch (Exception e) {
        }
        try {
            String tmp = Config.getProperty("cmw.rda.blockdetection.simulatedBlockDelay");
            simulatedBlockDelay = Long.parseLong(tmp);
        } catch (Exception e) {
        }
    }

    /**
     * Start time in epoch milliseconds plus the caller's description, kept under its id until it
     * is finished or reported.
     */
    private static class Activity {
        long startTime;
        String details;
        Activity(long startTime, String details) {
            this.startTime = startTime;
            this.details = details;
        }
    }

    private class SupervisorThread extends Thread {
        public void run() {
            while (true) {
                // Details are gathered under the activities lock but callbacks run after it is
                // released, so a slow callback does not hold up startActivity or finishActivity.
                List<String> toBeNotified = new ArrayList<String>();
                long currentTime = System.currentTimeMillis();
                synchronized (activities) {
                    Set<Map.Entry<Long, Activity>> entries = activities.entrySet();
                    Set<Long> keysToBeRemoved = new HashSet<Long>();
                    for (Map.Entry<Long, Activity> entry : entries) {
                        Long id = entry.getKey();
                        Activity a = entry.getValue();
                        // Strictly older than the threshold.
                        if (a.startTime < currentTime - supervisionThreshold) {
                            // Example with threshold 30000: an activity started at t=1000 is not
                            // reported by a scan at t=31000 (1000 < 1000 is false), but it is
                            // reported by a scan at t=31001.
                            toBeNotified.add(a.details);
                            keysToBeRemoved.add(id);
                        }
                    }
                    // Keys are removed after the loop, because removing from a HashMap while
                    // iterating its entry set this way throws ConcurrentModificationException.
                    // Because of the removal, each activity is reported at most once, and a later
                    // finishActivity for it finds nothing.
                    for (Long id : keysToBeRemoved) {
                        activities.remove(id);
                    }
                }
                if (!toBeNotified.isEmpty()) {
                    // Notification works on a snapshot copied under the lock, so registerCallback
                    // can run while callbacks are being called.
                    List<BlockDetectionCallback> callbacksToUse = new ArrayList<BlockDetectionCallback>();
                    synchronized (callbacks) {
                        callbacksToUse.addAll(BlockDetector.this.callbacks);
                    }
                    for (String details : toBeNotified) {
                        for (BlockDetectionCallback callback : callbacksToUse) {
                            // An exception from one callback is swallowed, so the remaining
                            // callbacks and details are still notified and the supervisor loop
                            // keeps running.
                            try {
                                callback.gotBlocked(details);
                            } catch (Exception e) {
                            }
                        }
                    }
                }
                // Scans happen only every interval, so with the defaults an activity is reported
                // somewhere between roughly 30 and 40 seconds after it started.
                try {
                    Thread.sleep(supervisionInterval);
                } catch (InterruptedException e) {
                }
            }
        }
    }

    private List<BlockDetectionCallback> callbacks = new ArrayList<BlockDetectionCallback>();
    private Map<Long, Activity> activities = new HashMap<Long, Activity>();
    private AtomicLong idGenerator = new AtomicLong();
    private Thread supervisor = new SupervisorThread();

    private BlockDetector() {
        // A daemon thread does not keep the JVM alive, and the loop above has no exit.
        supervisor.setDaemon(true);
        supervisor.start();
    }

    /**
     * Only SERVER_CONNECTION exists; the lines after the switch are reached only for an unhandled
     * type, and a null type fails at the switch itself.
     */
    public static BlockDetector getInstance(DetectorType type) {
        switch (type) {
        case SERVER_CONNECTION:
            return INSTANCE_SC;
        }
        assert (false);
        throw new IllegalArgumentException();
    }

    public static boolean getSimulateBlocking() {
        return simulateBlocking;
    }

    public static int getSimulatedBlockCounter() {
        return simulatedBlockCounter;
    }

    public static long getSimulatedBlockDelay() {
        return simulatedBlockDelay;
    }

    /**
     * No duplicate check is made: registering the same callback twice makes it receive each report
     * twice.
     */
    public void registerCallback(BlockDetectionCallback callback) {
        if (callback == null) {
            throw new NullPointerException();
        }
        synchronized (callbacks) {
            callbacks.add(callback);
        }
    }

    /**
     * Registers a supervised activity.
     *
     * @param details
     *            description passed to the callbacks if the activity blocks
     * @return id to pass to {@link #finishActivity(long)}
     */
    public long startActivity(String details) {
        long startTime = System.currentTimeMillis();
        // The atomic counter gives concurrent callers distinct ids, starting at 1, without taking
        // the map lock.
        long id = idGenerator.incrementAndGet();
        synchronized (activities) {
            activities.put(id, new Activity(startTime, details));
        }
        return id;
    }

    /**
     * An unknown id, or one already reported by the supervisor, is ignored.
     */
    public void finishActivity(long id) {
        synchronized (activities) {
            activities.remove(id);
        }
    }

}
