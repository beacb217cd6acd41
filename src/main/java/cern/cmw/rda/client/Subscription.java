package cern.cmw.rda.client;

import cern.cmw.AccessDenied;
import cern.cmw.BadParameter;
import cern.cmw.CmwException;
import cern.cmw.CmwInternalError;
import cern.cmw.Config;
import cern.cmw.Data;
import cern.cmw.IOError;
import cern.cmw.InternalException;
import cern.cmw.LogLevel;
import cern.cmw.Logger;

import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * Object of this class represent a request for subscription. The
 * contract is established as soon as all objects of this class are
 * created: the system will try to establish the subscription and
 * keep this subscription (recreating it if connection is lost) until
 * one calls a <code>cancel()</code> method.
 */
public abstract class Subscription extends ReplyAdapter {
    /**
     * List of the Subscription objects created
     */
    private static final List<Subscription> subscriptions = new Vector<>();

    /**
     * Instance of the RDA client
     */
    private static final RDAService m_rda =
        RDAService.init();

    /**
     * Instance of the SubscriptionThread class, it run in separated thread
     */
    private static final SubscriptionThread m_thread = new SubscriptionThread();

    /**
     * Set under the list lock when a request is queued, so that the manager thread does not wait
     * for a wake-up that came while it was not waiting.
     */
    private static boolean m_queued;

    /**
     * Logger object
     */
    @SuppressWarnings("PMD.AvoidFieldNameMatchingTypeName")
    private static final Logger m_logger = Logger.getLogger("rda.client");

    /**
     * Device, property, cycle, context and kind are fixed at construction, so every retry by the
     * manager thread sends the same request.
     */
    private final String m_device;
    private final String m_property;
    private final String m_cycle;
    private final Data m_context;
    private final boolean m_onChange;
    /**
     * Obtained lazily by createHandle() and reused for every later monitorOn attempt. It stays
     * null while the device lookup keeps failing.
     */
    protected DeviceHandle deviceHandle = null;

    // this is the kind of state we are interested in:
    // either it is confirmed (if m_request != null), or
    // it is rejected (m_rejected == true), otherwise,
    // it is pending
    private SubscriptionRequest m_request = null;
    /**
     * Set only when the lookup or monitorOn fails with BadParameter or AccessDenied. Each new
     * handle lookup or monitorOn attempt clears it again.
     */
    private boolean m_rejected = false;

    static {
        // A daemon, so the manager thread never keeps the JVM alive. It starts once per class
        // load, after m_logger is assigned, because run() logs through it.
        m_thread.setDaemon(true);
        m_logger.info("starting subscription manager thread");
        m_thread.start();
    }

    /**
     * Creates a new SubscriptionRequest and starts it (which is equivalent
     * with calling it's start() method.
     * @param device name of the device to be monitored
     * @param property name of the property to be monitored
     */
    @SuppressWarnings("PMD.ConstructorCallsOverridableMethod")
    public Subscription(String device,
                        String property) {
        // Every shorter constructor delegates with automaticStart true, so the request is queued
        // at once.
        this(device, property, null, null, false, true);
    }

    /**
     * Creates a new SubscriptionRequest and starts it (which is equivalent
     * with calling it's start() method.
     * @param device name of the device to be monitored
     * @param property name of the property to be monitored
     * @param cycle cycle for the subscription
     */
    @SuppressWarnings("PMD.ConstructorCallsOverridableMethod")
    public Subscription(String device,
                        String property,
                        String cycle) {
        this(device, property, cycle, null, false, true);
    }

    /**
     * Creates a new SubscriptionRequest and starts it (which is equivalent
     * with calling it's start() method.
     * @param device name of the device to be monitored
     * @param property name of the property to be monitored
     * @param onChange is it on change subscription
     */
    @SuppressWarnings("PMD.ConstructorCallsOverridableMethod")
    public Subscription(String device,
                        String property,
                        boolean onChange) {
        this(device, property, null, null, onChange, true);
    }

    /**
     * Creates a new SubscriptionRequest and starts it (which is equivalent
     * with calling it's start() method.
     * @param device name of the device to be monitored
     * @param property name of the property to be monitored
     * @param context context for the subscription
     */
    @SuppressWarnings("PMD.ConstructorCallsOverridableMethod")
    public Subscription(String device,
                        String property,
                        Data context) {
        this(device, property, null, context, false, true);
    }

    /**
     * Creates a new SubscriptionRequest and starts it (which is equivalent
     * with calling it's start() method.
     * @param device name of the device to be monitored
     * @param property name of the property to be monitored
     * @param cycle cycle for the subscription
     * @param context context defined for the request
     * @param onChange is this on change subscription
     */
    @SuppressWarnings("PMD.ConstructorCallsOverridableMethod")
    public Subscription(String device,
                        String property,
                        String cycle,
                        Data context,
                        boolean onChange) {
        this(device, property, cycle, context, onChange, true);
    }

    /**
     * Creates a new SubscriptionRequest and starts it (if automatic start == true)
     * @param device name of the device to be monitored
     * @param property name of the property to be monitored
     * @param cycle cycle for the subscription
     * @param context context defined for the request
     * @param onChange is this on change subscription
     * @param automaticStart if true, the subscription will be automatically started
     */
    @SuppressWarnings("PMD.ConstructorCallsOverridableMethod")
    public Subscription(String device,
                        String property,
                        String cycle,
                        Data context,
                        boolean onChange,
                        boolean automaticStart) {
        m_device = device;
        m_property = property;
        m_cycle = cycle;

        if (context != null) {
            // The stored context is the result of copy(), not the caller's object. A null context
            // stays null and selects the plain monitorOn call.
            m_context = context.copy();
        } else {
            m_context = null;
        }

        m_onChange = onChange;

        // With automatic start the overridable disconnected() runs inside this constructor, before
        // any subclass field is assigned. Subclasses whose callbacks read their own fields must
        // pass false and call start() later, as SubscriptionInGroup does.
        if (automaticStart) {
            disconnected();

            synchronized(subscriptions) {
                m_logger.debug("automatic start: adding new subscription at " + subscriptions.size() +
                               ": " + m_device + "/" + m_property + "/" + m_cycle);
                subscriptions.add(this);
                // Wakes the manager thread so the first attempt runs now, not after the retry
                // wait.
                m_queued = true;
                subscriptions.notifyAll();
            }

        }
    }

    /**
     * Updates the state of the subscription request. If the request is not
     * confirmed yet, a device handle is obtained (if there is none) and a
     * subscription is attempted with it. It is not guaranteed that as soon
     * as this method returns, the request will be either confirmed or
     * rejected; it may still be pending.
     */
    private synchronized void updateState() {
        // A confirmed request does no work. A pending one keeps its handle, so a failed monitorOn
        // does not repeat the device lookup.
        if (m_request == null) { // do not undertake work if confirmed
            if (deviceHandle == null) {
                createHandle();
            }

            // Skipped when the lookup failed this time; the request then stays pending, or
            // rejected on BadParameter.
            if (deviceHandle != null) {
                subscribe();
            }
        }
    }

    /**
     * tries to create a device handle, that is, to obtain a device
     * handle from the RDA system
     */
    private void createHandle() {
        // Cleared so each lookup decides rejection afresh; a start() after an earlier rejection
        // begins as pending.
        m_rejected = false;

        try {
            deviceHandle = m_rda.getDeviceHandle(m_device);
        } catch (BadParameter ex) {
            // An unknown device is final: it is marked rejected so the manager thread drops it and
            // calls cancel().
            m_rejected = true;
            rejected(ex);
        } catch (InternalException ex) {
            // ignored, the handle will be requested again later
        } catch (CmwInternalError ex) {
            // Only logged; the handle stays null and the lookup is repeated on the next pass.
            m_logger.error("cannot create device handle for '" + m_device +
                          "': " + ex);
        }
    }

    /**
     * tries to make a subscription, given that the device handle is
     * correct
     */
    private void subscribe() {
        // Cleared so that a monitorOn taken after an earlier rejection is not cancelled by start().
        m_rejected = false;

        try {
            if (m_context == null) {
                // Only a successful monitorOn assigns m_request, and a non-null m_request is what
                // isConfirmed() reports.
                m_request = deviceHandle.monitorOn(m_property, m_cycle,
                                                   m_onChange, this);
            } else {
                m_request = deviceHandle.monitorOn(m_property, m_cycle,
                                                   m_onChange, this, m_context);
            }

            // Both callbacks run after m_request is set, on whichever thread called updateState():
            // the manager thread or the caller of start().
            confirmed();
            reconnected();
        } catch (BadParameter ex) {
            // BadParameter and AccessDenied are treated as permanent, so the request is marked
            // rejected rather than retried.
            m_rejected = true;
            rejected(ex);
        } catch (AccessDenied ex) {
            m_rejected = true;
            rejected(ex);
        } catch (CmwException ex) {
            // Any other CmwException leaves the request pending, to be retried on the next pass.
            m_logger.debug("unsuccesful in subscribing to " + m_device + "/" +
                          m_property + "/" + m_cycle + ": " + ex);
        } catch (CmwInternalError ex) {
            m_logger.error("cannot subscribe to " + m_device + "/" + m_property +
                          "/" + m_cycle + ": " + ex);
        }
    }

    /**
     * obtains the name of the device on which this subscription is being made
     * @return the device name
     */
    public String getDevice() {
        return m_device;
    }

    /** obtain the property
     * that is the subject of this subscription
     * @return the property name
     */
    public String getProperty() {
        return m_property;
    }

    /** obtain the cycle
     * on which this subscription is requested
     * @return the cycle name or null, if there is no cycle defined
     */
    public String getCycle() {
        return m_cycle;
    }

    /**
     * obtain the kind of subscription
     * @return true if this is on change subscription, false otherwise
     */
    public boolean isOnChange() {
        return m_onChange;
    }

    /** obtains the context, defined for the request
     * @return the context, defined for the request
     */
    public Data getContext() {
        return m_context;
    }

    /** determine if the subscription has been confirmed or not
     * @return true if request has been confirmed, false otherwise
     */
    public boolean isConfirmed() {
        return m_request != null;
    }

    /**
     * determine if the subscription has been rejected or not
     * @return true if request has been rejected, false otherwise
     */
    public boolean isRejected() {
        return m_rejected;
    }

    /**
     * Starts the subscription. There will be no action if the subscription
     * is either confirmed or rejected. If the current state is pending,
     * the subscription will be again placed at the tail of the queue.
     */
    public void start() {
        if (isConfirmed()) { // nothing to do
            return;
        }

        // The subscriber hears "disconnected" before the first attempt, as with an automatic
        // start.
        disconnected();
        updateState();

        if (isRejected()) {
            // A rejection found here also takes the request off the manager list.
            cancel();

            return;
        }

        if (isConfirmed()) { // nothing to do
            return;
        }

        synchronized(subscriptions) {
            m_logger.debug("start(): adding new subscription at " + subscriptions.size() +
                           ": " + m_device + "/" + m_property + "/" + m_cycle);
            // contains() keeps the request from being queued twice, for example after an automatic
            // start that is still pending.
            if (!subscriptions.contains(this)) {
                subscriptions.add(this);
                m_queued = true;
                subscriptions.notifyAll();
            }
        }
    }

    /**
     * Cancels current request
     */
    public void cancel() {
        if (isConfirmed()) {
            m_logger.debug("cancelling confirmed subscription: " + m_device + "/" +
                          m_property + "/" + m_cycle);

            // this request was confirmed, it will be promptly cancelled
            try {
                // m_request is cleared and disconnected() reported only if monitorOff returns
                // normally. Any exception is swallowed and leaves the request confirmed.
                deviceHandle.monitorOff(m_request);
                m_request = null;

                disconnected();
            } catch (Throwable ex) {
                // ignore
            }

            return;
        }

        if (isRejected()) {
            m_logger.debug("cancelling rejected subscription: " + m_device + "/" +
                          m_property + "/" + m_cycle);
        } else {
            m_logger.debug("cancelling unconfirmed subscription: " + m_device + "/" +
                          m_property + "/" + m_cycle);
        }

        // this request was not confirmed,
        // it will be removed from the list if it is still there
        synchronized(subscriptions) {
            // For pending or rejected requests, removal stops further retries. Removing an entry
            // that is not in the list changes nothing.
            subscriptions.remove(this);
        }

        // The manager thread may have confirmed the request while this waited for the list.
        if (isConfirmed()) {
            cancel();
        }
    }

    /*
     * Implementation of the Reply Interface
     */

    @Override
    public void handleReply(Request request, Data val) {
        handleValue(val);
    }

    /*
     * Implementation of the SubscriptionReply Interface
     */

    @Override
    public void disconnected(SubscriptionRequest request) {
        disconnected();
    }

    @Override
    public void reconnected(SubscriptionRequest request) {
        reconnected();
    }

    /*
     * User-defined methods
     */

    @Override
    public void handleException(Request request, IOError exception) {
        handleError(exception);
    }

    /**
     * The application developer need to implement this method
     * @param data value of the notification
     */
    protected abstract void handleValue(Data data);

    /**
     * The application developer can implement this method to respond
     * on the publisher report containing exceptions.
     *
     * @param exception publisher response containing exception
     */
    protected abstract void handleError(IOError exception);

    /**
     * Override to respond to the subscription rejection.
     *
     * @param why the reason why the subscription was rejected.
     */
    protected void rejected(CmwException why) {}

    /**
     * Override to respond to the subscription confirmation
     */
    protected void confirmed() {}

    /**
     * Override to respond to disconnection
     */
    protected void disconnected() {}

    /**
     * Override to respond to reconnection
     */
    protected void reconnected() {}

    /*
     * Static methods and constants.
     * =============================
     */

    /**
     * SubscriptionThread is thread object that runs in a separated thread and
     * processing the subscription requests.
     */
    private static class SubscriptionThread extends Thread {
        /**
         * Creates a new instance of SubscriptionThread
         */
        public SubscriptionThread() {
            super("SUBSCRIPTION-MANAGER");
        }

        /**
         * Run this thread
         */
        @Override
        public void run() {
            m_logger.info("subscription manager thread is running");

            // the frequency of making unsuccessful subscription requests
            int frequency = 100000;
            // The property is in seconds. Without it the wait is 100000 ms, that is 100 s.
            String frequencyStr = Config.getProperty("cmw.rda.subscription.retryFrequency");

            if (frequencyStr != null) {
                frequency = Integer.parseInt(frequencyStr) * 1000;
            }

            while (true) {
                synchronized(subscriptions) {
                    try {
                        try {
                            // wait() releases the list lock. It returns after the retry interval
                            // or when start() or a constructor calls notifyAll. An interrupt is
                            // ignored, so the loop never ends.
                            if (!m_queued) {
                                subscriptions.wait(frequency);
                            }
                        } catch (InterruptedException e) {
                            // ignore & proceed
                        }
                        m_queued = false;

                        // The whole pass holds the list lock, so start() and cancel() on other
                        // threads wait for it. User callbacks fired from updateState() run under
                        // this lock too, and updateState() takes each subscription's lock inside
                        // it.
                        Iterator<Subscription> iter = subscriptions.iterator();
                        String subID = null;
                        String result = null;
                        int i = 0;

                        while (iter.hasNext()) {
                            Subscription sub = iter.next();

                            // The label is built only when debug logging is on; otherwise subID
                            // stays null in the log call.
                            if (m_logger.isLoggable(LogLevel.DEBUG)) {
                                subID = "subscription [" + i + "] (of " +
                                        subscriptions.size() + ") " +
                                        sub.m_device + "/" + sub.m_property +
                                        "/" + sub.m_cycle;
                            }

                            sub.updateState();

                            if (sub.isRejected()) {
                                result = "rejected";
                                // Removed through the iterator only: cancel() would remove it from
                                // the list again, which breaks the iteration even when it finds nothing.
                                iter.remove();
                            } else if (sub.isConfirmed()) {
                                result = "confirmed";
                                // Confirmed requests leave the list, so it holds only requests
                                // still waiting for an outcome.
                                iter.remove();
                            } else {
                                result = "pending";
                            }

                            i++;
                            m_logger.debug(subID + " " + result);
                        }
                    } catch (Throwable ex) {
                        // Any Throwable ends the current pass but not the thread; entries not yet
                        // reached are tried on the next pass.
                        m_logger.error("unexpected exception in subscription " +
                                      "manager thread: " + ex);
                    }
                }
            }
        }
    }

    /**
     * Gives the number of subscription requests handled at the moment by this
     * subscription manager.
     * @return the number of pending subscription requests
     */
    public static int nOfPending() {
        int size = 0;

        synchronized (subscriptions) {
            // Counts queued requests, including confirmed ones the manager thread has not yet
            // removed.
            size = subscriptions.size();
        }

        return size;
    }
}
