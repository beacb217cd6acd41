package cern.cmw.rda.client.group;

import cern.cmw.CmwException;
import cern.cmw.Data;
import cern.cmw.IOError;
import cern.cmw.Logger;
import cern.cmw.rda.client.DeviceHandle;
import cern.cmw.rda.client.RDAService;
import cern.cmw.rda.client.ReplyHandler;
import cern.cmw.rda.client.Subscription;

/** 
 * <p>A class to address several devices. Getting, setting and subscriptions are supported in
 * synchronous and asynchronous modes. One can also optionally pass context information on a
 * "per device" basis.</p>
 * 
 */

public class DeviceGroup {
    /**
     * The caller's array is kept as is. Every per-device array in this class is indexed in the
     * same order.
     */
    private final String[] deviceNames;

    private final DeviceHandle[] devices;

    private Subscription[] subscriptions = null;

    private GroupUpdateHandler subscriptionReplyHandler = null;

    private RDAService rda = RDAService.init();

    private CmwException[] constructionExceptions = null;

    private static Logger groupLogger = null;

    /**
     * <p/>Construct a group agent for a set of devices. Construction failures (like when a non-existing
     * device was added) are kept until relevant operations are called (thus, they will appear later).</p>
     * <p/>The order of devices in this group is essential: the values/exceptions that are delivered to the
     * user will be rendered to an array in the same order as the device names.</p>
     */

    public DeviceGroup(String[] deviceNames) {
        if (groupLogger == null) {
            groupLogger = Logger.getLogger("rda.client.grouped");
        }

        this.deviceNames = deviceNames;
        devices = new DeviceHandle[deviceNames.length];

        for (int i = 0; i < deviceNames.length; i++) {
            try {
                groupLogger.debug("getting device handle for " + deviceNames[i]);
                // A failed lookup leaves a null handle and records the exception at the same
                // index, so later calls report that exception instead of using the handle.
                devices[i] = rda.getDeviceHandle(deviceNames[i]);
            } catch (CmwException ex) {
                devices[i] = null;

                // Allocated only on the first failure, so it stays null when every device
                // resolves.
                if (constructionExceptions == null) {
                    constructionExceptions = new CmwException[deviceNames.length];
                }

                constructionExceptions[i] = ex;
            }
        }
    }

    /**
     * obtains the array of device names from which this group is composed
     */

    public String[] getDeviceNames() {
        return deviceNames;
    }

    /**
     * if there had been problems with constructing the group (i.e. non-existent devices), they will
     * be shown in this array
     */

    public CmwException[] getDeviceExceptions() {
        // Null when every device resolved; otherwise only failed indexes hold an exception.
        return constructionExceptions;
    }

    /**
     * <p/>implements the group-style get for the given property. Won't do <code>null</code> checks.
     * All null checks should be performed by the caller</p>.
     *
     * @param propertyName   name of the property to be got
     * @param cycleSelector  cycle specification for the selector
     * @param context        context specification for all devices
     *
     * @return an array that contains either the exception (CmwException) if the get couldnot be performed
     *         on a device or the extracted data
     */

    public Object[] get(String propertyName, String cycleSelector, Data[] context) {
        Object[] result = new Object[deviceNames.length];

        for (int i = 0; i < deviceNames.length; i++) {
            // A device that failed at construction gets its stored exception and is never
            // contacted.
            if ((constructionExceptions != null) && (constructionExceptions[i] != null)) {
                result[i] = constructionExceptions[i];

                continue;
            }

            try {
                // When context is non-null it must be at least as long as the device list. A null
                // entry selects the call without context for that device only.
                if ((context == null) || (context[i] == null)) {
                    result[i] = devices[i].get(propertyName, cycleSelector);
                } else {
                    result[i] = devices[i].get(propertyName, cycleSelector, context[i]);
                }
            } catch (CmwException ce) {
                result[i] = ce;
            }
        }

        return result;
    }

    /**
     * <p/>implements the synchronous group-style set for the given property. Won't do <code>null</code> checks.
     * All null checks should be performed by the caller</p>.
     *
     * @param propertyName   name of the property to be got
     * @param cycleSelector  cycle specification for the selector
     * @param values         values for the set
     * @param context        context specification for all devices
     *
     * @return an array that contains either the exception (CmwException) if the set couldnot be performed
     *         on a device (i.e. <code>null</code>, if no problem is encountered)
     */

    public CmwException[] set(String propertyName, String cycleSelector, Data[] values, Data[] context) {
        // Stays null when every set succeeds. On the first failure an array is allocated in which
        // successful devices stay null.
        CmwException[] result = null;

        for (int i = 0; i < deviceNames.length; i++) {
            if ((constructionExceptions != null) && (constructionExceptions[i] != null)) {
                if (result == null) {
                    result = new CmwException[deviceNames.length];
                }

                result[i] = constructionExceptions[i];

                continue;
            }

            try {
                if ((context == null) || (context[i] == null)) {
                    devices[i].set(propertyName, cycleSelector, values[i]);
                } else {
                    devices[i].set(propertyName, cycleSelector, values[i], context[i]);
                }
            } catch (CmwException ce) {
                if (result == null) {
                    result = new CmwException[deviceNames.length];
                }

                result[i] = ce;
            }
        }

        return result;
    }

    /**
     * <p/>implements the asynchronous group-style set for the given property. Won't do <code>null</code> checks.
     * All null checks should be performed by the caller</p>.
     *
     * @param propertyName   name of the property to be got
     * @param cycleSelector  cycle specification for the selector
     * @param values         values for the set
     * @param context        context specification for all devices
     * @param replyHandler   the reply handler for the group that will react on asynchronous replies
     *
     * @return an array that contains the exception (CmwException) for each device on which the set
     *         couldnot be performed (the entry is <code>null</code>, if no problem is encountered)
     */

    public CmwException[] set(String propertyName,
                       String cycleSelector,
                       Data[] values,
                       Data[] context,
                       ReplyHandler replyHandler) {
        // Unlike the synchronous set, this always returns an array, with null where the request
        // was sent.
        CmwException[] result = new CmwException[deviceNames.length];

        for (int i = 0; i < deviceNames.length; i++) {
            if ((constructionExceptions != null) && (constructionExceptions[i] != null)) {
                result[i] = constructionExceptions[i];

                continue;
            }

            try {
                if ((context == null) || (context[i] == null)) {
                    devices[i].set(propertyName, cycleSelector, values[i], replyHandler);
                } else {
                    devices[i].set(propertyName, cycleSelector, values[i], context[i], replyHandler);
                }
            } catch (CmwException ce) {
                result[i] = ce;
            }
        }

        return result;
    }

    /**
     * <p/>Implements the group-style subscription for the given property.
     * Won't do <code>null</code> checks. All null checks should be performed by the caller</p>.
     *
     * @param propertyName   name of the property to be got
     * @param cycleSelector  cycle specification for the selector
     * @param onChange       is this on change subscription
     * @param context        context specification for all devices
     * @param replyHandler   the handler for the group that will receive the replies
     */

    public void subscribe(String propertyName,
                          String cycleSelector,
                          boolean onChange,
                          Data[] context,
                          GroupUpdateHandler replyHandler) {
        // The members of an earlier call are cancelled first: their slots are reused below.
        unsubscribe();

        // Stored before any subscription starts, because the member callbacks read it through the
        // group.
        subscriptionReplyHandler = replyHandler;

        for (int i = 0; i < deviceNames.length; i++) {
            if (subscriptions == null) {
                subscriptions = new Subscription[deviceNames.length];
            }

            if ((context == null) || (context[i] == null)) {
                // Created with automatic start off, so no callback runs until index and group are
                // assigned.
                subscriptions[i] =
                    new SubscriptionInGroup(deviceNames[i], i, this, propertyName, cycleSelector, null, onChange);
            } else {
                subscriptions[i] =
                    new SubscriptionInGroup(deviceNames[i], i, this, propertyName, cycleSelector, context[i], onChange);
            }
        }

        // All members are built before any is started, so an early callback never meets an
        // unfilled slot.
        for (int i = 0; i < subscriptions.length; i++) {
            subscriptions[i].start();
        }
    }

    /**
     * <p/>Cancel the subscription that has been put on every member of the group.</p>
     */

    public void unsubscribe() {
        if (subscriptions == null) {
            return;
        }

        // Only members created by subscribe() are cancelled; the array is kept afterwards.
        for (int i = 0; i < deviceNames.length; i++) {
            if (subscriptions[i] != null) {
                subscriptions[i].cancel();
            }
        }
    }

    /**
     * Forwards each callback to the group handler, tagged with the device name at this member's
     * index.
     */
    private static class SubscriptionInGroup extends Subscription {
        private final int index;
        private final DeviceGroup group;

        SubscriptionInGroup(String deviceName,
                            int index,
                            DeviceGroup group,
                            String propertyName,
                            String cycleSelector,
                            Data context,
                            boolean onChange) {
            super(deviceName, propertyName, cycleSelector, context, onChange, false);
            this.index = index;
            this.group = group;
        }

        @Override
        protected void rejected(CmwException why) {
            group.subscriptionReplyHandler.rejected(group.deviceNames[index], why);
        }

        @Override
        protected void confirmed() {
            group.subscriptionReplyHandler.confirmed(group.deviceNames[index]);
        }

        @Override
        protected void disconnected() {
            System.out.println("device in group " + group.deviceNames[index]);
            group.subscriptionReplyHandler.disconnected(group.deviceNames[index]);
        }

        @Override
        protected void reconnected() {
            group.subscriptionReplyHandler.reconnected(group.deviceNames[index]);
        }

        @Override
        protected void handleValue(Data data) {
            group.subscriptionReplyHandler.handleValue(group.deviceNames[index], data);
        }

        @Override
        protected void handleError(IOError exception) {
            group.subscriptionReplyHandler.handleError(group.deviceNames[index], exception);
        }
    }
}
