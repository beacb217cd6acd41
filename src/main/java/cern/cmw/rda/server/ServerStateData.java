/*
 * Holds server-wide counters for get, set, monitor and report calls, sessions, peak clients and
 * current and peak subscriptions. Every change and read runs under this object's lock, so updates
 * from different connection threads are not lost. getServerState turns them into a Data snapshot
 * that also carries JVM memory, processor count, version and language.
 */
package cern.cmw.rda.server;

import cern.cmw.Data;
import cern.cmw.rda.Version;

class ServerStateData {

    // ---------------------------------------------------------------------------

    private int numSubscriptions = 0;

    /**
     * High-water mark of numSubscriptions, raised only in incNumSubs; counts of 2, 3, 2 leave it
     * at 3.
     */
    private int maxSubscriptions = 0;

    /**
     * Largest client count ever passed to updateMaxClients.
     */
    private short maxClients = 0;

    private long numGetCalls = 0;

    private long numSetCalls = 0;

    private long numMonCalls = 0;

    private long numMofCalls = 0;

    private long numReports = 0;

    /**
     * Counts every updateMaxClients call over the server's lifetime, so it is a running total, not
     * a count of live clients.
     */
    private long numSessions = 0;

    // ----------------------------------------------------------------------------

    public synchronized Data getServerState() {

        // A new Data on each call gives callers a snapshot that later counter changes do not
        // alter.
        final Data state = new Data();

        // here add VM memory status

        final Runtime rt = Runtime.getRuntime();

        // Memory figures are in bytes as Runtime reports them, read at call time.
        state.insert("rda.vm.memory.total", rt.totalMemory());

        state.insert("rda.vm.memory.free", rt.freeMemory());

        state.insert("rda.vm.memory.max", rt.maxMemory());

        state.insert("rda.vm.processors", rt.availableProcessors());

        state.insert("rda.numSubscriptions", numSubscriptions);

        state.insert("rda.maxSubscriptions", maxSubscriptions);

        state.insert("rda.maxClients", maxClients);

        state.insert("rda.numGetCalls", numGetCalls);

        state.insert("rda.numSetCalls", numSetCalls);

        state.insert("rda.numMonCalls", numMonCalls);

        state.insert("rda.numMofCalls", numMofCalls);

        state.insert("rda.numReports", numReports);

        state.insert("rda.numSessions", numSessions);

        state.insert("rda.version", Version.version);

        state.insert("rda.language", "Java");

        return state;

    }

    public synchronized void incNumGetCalls() {

        numGetCalls++;

    }

    public synchronized void incNumSetCalls() {

        numSetCalls++;

    }

    public synchronized void incNumMonCalls() {

        numMonCalls++;

    }

    public synchronized void incNumMofCalls() {

        numMofCalls++;

    }

    public synchronized void incNumReports() {

        numReports++;

    }

    /**
     * n is the current client count.
     */
    public synchronized void updateMaxClients(short n) {

        // Every call counts one session, whatever n is.
        numSessions++;

        if (n > maxClients)

            maxClients = n;

    }

    public synchronized void decNumSubs() {

        // Does not lower maxSubscriptions, which keeps its peak.
        numSubscriptions--;

    }

    public synchronized void incNumSubs() {

        // The peak is updated in the same locked step as the count, so no concurrent increment can
        // be missed.
        numSubscriptions++;

        if (numSubscriptions > maxSubscriptions)

            maxSubscriptions = numSubscriptions;

    }

}
