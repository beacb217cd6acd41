/*
 * Describes one monitoring request: the constructor hands the shared request fields to Request and
 * builds a MonRequest from the device name, property, cycle, id and on-change flag. toCorba
 * returns that MonRequest, and isOnChange reads the flag back from it. The last _ValueHolder
 * report is kept for package code through setLastReport and getLastReport.
 */
package cern.cmw.rda.client;

import cern.cmw.Data;
import cern.cmw.corba.cmw._ValueHolder;
import cern.cmw.corba.rda.IOPoint;
import cern.cmw.corba.rda.MonRequest;

/**
 * A subscription request that is created for every request
 * @see DeviceHandle
 */
public class SubscriptionRequest extends Request implements ISubscriptionRequest {
    private final MonRequest monRequest;
    private final int id;
    /**
     * Stays null until setLastReport is first called.
     */
    private _ValueHolder lastReport = null;

    SubscriptionRequest(DeviceHandle device,
                        String property,
                        String cycle,
                        ReplyHandler replyHandler,
                        ServerConnection server,
                        boolean onChange,
                        int id,
                        Data ctx) {
        super(device, property, cycle, ctx, replyHandler, server);

        // A null cycle is turned into an empty string, so the IOPoint never holds null for it.
        IOPoint iop = new IOPoint(device.getDeviceName(), property, (cycle == null) ? "" : cycle);
        // The same id is stored in the field below.
        monRequest = new MonRequest(id, iop, onChange);
        this.id = id;
    }

    /*
     * Implementation of the SubscriptionRequest interface.
     */

    public int getId() {
        return id;
    }

    /*
     * Other implementation methods (no interfaces)
     * ============================================
     */

    public boolean isOnChange() {
        return monRequest.onChange;
    }

    MonRequest toCorba() {

        return monRequest;
    }

    void setLastReport(_ValueHolder report) {
        lastReport = report;
    }

    _ValueHolder getLastReport() {
        return lastReport;
    }
}
