import java.util.Vector;

import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.L2CAPConnection;
import javax.bluetooth.L2CAPConnectionNotifier;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.io.Connection;
import javax.microedition.io.Connector;

/**
 * The Bluetooth (JSR-82, L2CAP) session of the two-player mode. It is the only class that touches
 * javax.bluetooth; GameCanvas creates it inside a try only when the API loads.
 *
 * The canvas sets the flags and then calls start(); every call runs one pass on a new thread:
 * - host (hosting): make the device discoverable, open the notifier for the game's UUID, accept
 *   one client, then connected = true and status = 1;
 * - search (discovering, not hosting): device inquiry, then a service search for the UUID on each
 *   device found; the first match is kept in remoteDevice and its URL in serviceUrl. discovering
 *   goes back to false when the pass ends, found or not;
 * - connect (searching, neither hosting nor discovering): open the URL found by the search, then
 *   connected = true and status = 1.
 * A failed host or connect pass sets status to -1. disconnect() stops whatever pass runs and
 * closes the link.
 */
public class GameLevel {

    /** The game's service. Both sides must use the same UUID. */
    private static final String SERVICE_UUID = "4e65744c697a61726400000000000001";
    private static final String SERVICE_NAME = "NET_Lizard";

    /** The link; receive(byte[]) and send(byte[]) carry the game packets. */
    public volatile L2CAPConnection connection;
    public volatile boolean connected;
    /** 0 connecting, 1 connected, -1 failed. */
    public volatile int status;
    /** Set by the canvas before start(): this side hosts the game. */
    public volatile boolean hosting;
    /** Set by the canvas before start(): this side joins a host. */
    public volatile boolean searching;
    /** Set by disconnect(); start() clears it (the canvas also clears it before start()). */
    public volatile boolean stopped;
    /** Set by the canvas before start() to search; false again when the search pass ends. */
    public volatile boolean discovering;
    /** The device whose service the search found (null when none). */
    public volatile RemoteDevice remoteDevice;
    /** The connection URL of that service (null when none). */
    public volatile String serviceUrl;

    private static final int MODE_HOST = 1;
    private static final int MODE_SEARCH = 2;
    private static final int MODE_CONNECT = 3;

    private final int mtu;
    private final Object lock = new Object();
    /** Number of the newest pass; an older pass that ends late publishes nothing. */
    private int pass;
    private L2CAPConnectionNotifier notifier;
    private DiscoveryAgent agent;
    private Finder finder;
    private int searchId = -1;

    public GameLevel(int mtu) {
        this.mtu = mtu;
    }

    /** Runs one pass (host, search or connect, by the flags) on a new thread. */
    public void start() {
        final int mode;
        // Precedence is hosting, then discovering, then searching. With none set, no pass runs.
        if (hosting) {
            mode = MODE_HOST;
        } else if (discovering) {
            mode = MODE_SEARCH;
            // A search first clears the previous result, so a stale URL is never mistaken for a
            // new one.
            remoteDevice = null;
            serviceUrl = null;
        } else if (searching) {
            mode = MODE_CONNECT;
        } else {
            return;
        }
        final int id;
        synchronized (lock) {
            // A new pass is a new request: a disconnect() before it no longer applies (the
            // canvas clears stopped itself before hosting and connecting, but not before a search).
            stopped = false;
            // A search pass leaves status as it is; only host and connect passes report through
            // it.
            if (mode != MODE_SEARCH) {
                status = 0;
            }
            // Every pass carries its own id. It publishes results only while current(id) holds,
            // that is, while it is the newest pass and not stopped.
            id = ++pass;
        }
        new Thread(new Runnable() {
            public void run() {
                switch (mode) {
                case MODE_HOST:
                    host(id);
                    break;
                case MODE_SEARCH:
                    search(id);
                    break;
                default:
                    connect(id);
                    break;
                }
            }
        }).start();
    }

    /** Stops the running pass and closes the link. */
    public void disconnect() {
        stopped = true;
        DiscoveryAgent a;
        Finder f;
        int sid;
        L2CAPConnectionNotifier n;
        L2CAPConnection c;
        // Fields are read under the lock, but the cancels and closes run after it is released.
        synchronized (lock) {
            a = agent;
            f = finder;
            sid = searchId;
            n = notifier;
            notifier = null;
            c = connection;
            connected = false;
            // Only a pending status (0) turns into -1. A status of 1 stays, though connected
            // becomes false.
            if (status == 0) {
                status = -1;
            }
        }
        // The cancels are attempted only while a search pass has published both agent and finder.
        // Their failures are ignored.
        if (a != null && f != null) {
            try {
                a.cancelInquiry(f);
            } catch (Throwable t) {
            }
            if (sid >= 0) {
                try {
                    a.cancelServiceSearch(sid);
                } catch (Throwable t) {
                }
            }
        }
        // finish() wakes a search thread waiting in await, so it sees stopped at once instead of
        // after the timeout.
        if (f != null) {
            f.finish();
        }
        // Closing the notifier ends a host pass blocked in acceptAndOpen outside the lock; that
        // pass then fails in its catch.
        close(n);
        close(c);
    }

    private boolean current(int id) {
        synchronized (lock) {
            return id == pass && !stopped;
        }
    }

    private void host(int id) {
        L2CAPConnectionNotifier n = null;
        try {
            // Any link from an earlier game is closed before hosting again.
            dropConnection();
            LocalDevice local = LocalDevice.getLocalDevice();
            local.setDiscoverable(DiscoveryAgent.GIAC);
            n = (L2CAPConnectionNotifier) Connector.open("btl2cap://localhost:" + SERVICE_UUID
                    + ";name=" + SERVICE_NAME + ";ReceiveMTU=" + mtu + ";TransmitMTU=" + mtu);
            // The notifier is published only for a current pass. Otherwise the
            // InterruptedException reaches the catch, which closes it.
            synchronized (lock) {
                if (!current(id)) {
                    throw new InterruptedException();
                }
                notifier = n;
            }
            // This blocks until one client connects or disconnect() closes the notifier.
            L2CAPConnection c = n.acceptAndOpen();
            synchronized (lock) {
                // The field is cleared only if it still holds this notifier, because disconnect()
                // may have taken it already.
                if (notifier == n) {
                    notifier = null;
                }
                if (!current(id)) {
                    close(c);
                    throw new InterruptedException();
                }
                connection = c;
                connected = true;
                status = 1;
            }
            // Only one client is accepted, so the notifier is closed once the link is set.
            close(n);
            n = null;
        } catch (Throwable t) {
            close(n);
            // Only the newest pass reports failure, so a late failure of an older pass cannot
            // overwrite a newer pass's status.
            synchronized (lock) {
                if (id == pass) {
                    status = -1;
                }
            }
        }
    }

    private void search(int id) {
        RemoteDevice found = null;
        String url = null;
        try {
            DiscoveryAgent a = LocalDevice.getLocalDevice().getDiscoveryAgent();
            Finder f = new Finder();
            synchronized (lock) {
                if (!current(id)) {
                    return;
                }
                agent = a;
                finder = f;
            }
            // When startInquiry returns false, nothing is searched and the pass ends without a
            // result.
            if (a.startInquiry(DiscoveryAgent.GIAC, f)) {
                f.await();
                // If stopped while waiting, the inquiry is cancelled and the loop below does not
                // run.
                if (!current(id)) {
                    a.cancelInquiry(f);
                }
                UUID[] uuids = new UUID[] { new UUID(SERVICE_UUID, false) };
                for (int i = 0; i < f.devices.size() && current(id) && url == null; i++) {
                    RemoteDevice device = (RemoteDevice) f.devices.elementAt(i);
                    // Clearing done and url before each device keeps the previous device's result
                    // from ending this wait early.
                    f.reset();
                    // searchId is published so disconnect() can cancel the search. The check after
                    // it covers a disconnect that read the id before it was set.
                    int sid = a.searchServices(null, uuids, device, f);
                    synchronized (lock) {
                        searchId = sid;
                    }
                    if (!current(id)) {
                        a.cancelServiceSearch(sid);
                    }
                    f.await();
                    synchronized (lock) {
                        searchId = -1;
                    }
                    if (f.url != null) {
                        found = device;
                        url = f.url;
                    }
                }
            }
        } catch (Throwable t) {
        } finally {
            // Only the newest pass clears the shared search fields. A URL found after disconnect()
            // is dropped, but discovering still goes back to false.
            synchronized (lock) {
                if (id == pass) {
                    agent = null;
                    finder = null;
                    searchId = -1;
                    if (!stopped && url != null) {
                        serviceUrl = url;
                        remoteDevice = found;
                    }
                    discovering = false;
                }
            }
        }
    }

    private void connect(int id) {
        try {
            dropConnection();
            // Connecting needs the URL from an earlier search. Without one, the
            // IllegalStateException sets status to -1.
            String url = serviceUrl;
            if (url == null) {
                throw new IllegalStateException();
            }
            // The client uses the same mtu for both directions as the host's notifier does.
            L2CAPConnection c = (L2CAPConnection) Connector.open(url + ";ReceiveMTU=" + mtu
                    + ";TransmitMTU=" + mtu);
            synchronized (lock) {
                if (!current(id)) {
                    close(c);
                    throw new InterruptedException();
                }
                connection = c;
                connected = true;
                status = 1;
            }
        } catch (Throwable t) {
            synchronized (lock) {
                if (id == pass) {
                    status = -1;
                }
            }
        }
    }

    /** Closes a link left over from an earlier game before a new one is made. */
    private void dropConnection() {
        L2CAPConnection c;
        synchronized (lock) {
            c = connection;
            connection = null;
            connected = false;
        }
        close(c);
    }

    private static void close(Connection c) {
        if (c != null) {
            try {
                c.close();
            } catch (Throwable t) {
            }
        }
    }

    /** Collects the devices of an inquiry and the first service URL of a service search. */
    private static final class Finder implements DiscoveryListener {
        final Vector devices = new Vector();
        String url;
        private boolean done;

        synchronized void reset() {
            url = null;
            done = false;
        }

        synchronized void finish() {
            done = true;
            notifyAll();
        }

        /** Waits until the inquiry or service search ends (or 30 s pass). */
        synchronized void await() throws InterruptedException {
            // If completion is never reported, the wait ends after 30 s and the pass goes on with
            // what it has.
            long end = System.currentTimeMillis() + 30000L;
            while (!done) {
                long left = end - System.currentTimeMillis();
                if (left <= 0) {
                    break;
                }
                wait(left < 500 ? left : 500);
            }
        }

        public void deviceDiscovered(RemoteDevice device, DeviceClass cod) {
            synchronized (this) {
                // A device reported twice is kept once. The lock matters because the search thread
                // reads devices while it grows.
                if (!devices.contains(device)) {
                    devices.addElement(device);
                }
            }
        }

        public void inquiryCompleted(int discType) {
            finish();
        }

        public void servicesDiscovered(int transID, ServiceRecord[] records) {
            synchronized (this) {
                // The first non-null URL wins. A record that yields null is skipped, and later
                // batches are ignored once url is set.
                for (int i = 0; records != null && i < records.length && url == null; i++) {
                    url = records[i].getConnectionURL(ServiceRecord.NOAUTHENTICATE_NOENCRYPT,
                            false);
                }
            }
        }

        public void serviceSearchCompleted(int transID, int respCode) {
            finish();
        }
    }
}
