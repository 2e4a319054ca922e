/*
 * Runs BackgroundServices against a SyncServer seeded from stubs/backoffice/seed.xml, and judges
 * each sync cycle by Aavam.db, the server's own tables, the service's public fields and the day's
 * log. @Before points the apiURL setting at a fresh server. Each test then starts the app through
 * AppHost as the host does. runLooper drives the main looper until the flag or log line a step
 * waits for shows up. @After destroys the started services before it stops the server.
 */
package org.apache.cordova.dialogs;

import static com.SYDEBEX.AavamAdvisor.AppHost.applySql;
import static com.SYDEBEX.AavamAdvisor.AppHost.launch;
import static com.SYDEBEX.AavamAdvisor.AppHost.log;
import static com.SYDEBEX.AavamAdvisor.AppHost.pointAt;
import static com.SYDEBEX.AavamAdvisor.AppHost.runLooper;
import static com.SYDEBEX.AavamAdvisor.AppHost.startServices;
import static com.SYDEBEX.AavamAdvisor.AppHost.stopServices;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;

import backoffice.SyncServer;

import com.SYDEBEX.AavamAdvisor.MainActivity;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.StringJoiner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowService;

@RunWith(RobolectricTestRunner.class)
public class BackgroundServicesTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private SyncServer server;

    @Before
    public void startTheBackOffice() throws Exception {
        server = new SyncServer("stubs/backoffice/seed.xml");
        // Port 0 lets the system pick a free port, and the address is in the settings before any
        // test launches the app or starts a service.
        pointAt(server.start(0));
    }

    @After
    public void stopTheBackOffice() {
        stopServices();
        server.stop();
    }

    /** Starts the app as the host does, with the web app's local data or without it; gives the sync service. */
    private BackgroundServices start(boolean localData) throws Exception {
        // launch must come first, because MainActivity's onCreate creates the tables from
        // schema.sql and asks for the services that startServices then creates and starts.
        launch();
        if (localData) {
            // Applied after launch because its statements need the tables onCreate made; with
            // localData false the cycle starts without this file's rows.
            applySql("stubs/localdata.sql");
        }
        for (ServiceController<? extends Service> service : startServices()) {
            if (service.get() instanceof BackgroundServices) {
                return (BackgroundServices) service.get();
            }
        }
        // Reached only if MainActivity asked for no BackgroundServices, so the test fails here
        // rather than on a null.
        throw new AssertionError("BackgroundServices not started");
    }

    /**
     * Renders a query's result for equality checks: columns joined by '|', rows by ';', an empty
     * result as "" and a SQL NULL as "null", since getString gives null and StringJoiner writes it
     * as "null". For example, rows (1, Daily Deposit) and (2, X) give "1|Daily Deposit;2|X". It
     * opens and closes its own connection to Aavam.db.
     */
    private static String rows(String sql) {
        SQLiteDatabase db = RuntimeEnvironment.getApplication().openOrCreateDatabase("Aavam.db", 0, null);
        StringJoiner rows = new StringJoiner(";");
        try (Cursor cursor = db.rawQuery(sql, null)) {
            while (cursor.moveToNext()) {
                StringJoiner row = new StringJoiner("|");
                for (int i = 0; i < cursor.getColumnCount(); i++) {
                    row.add(cursor.getString(i));
                }
                rows.add(row.toString());
            }
        }
        db.close();
        return rows.toString();
    }

    @Test
    public void aWholeCycleSyncsAavamDbWithTheBackOffice() throws Exception {
        BackgroundServices sync = start(true);
        ShadowService service = shadowOf(sync);
        // The first tick must start a cycle within 5 s of the start.
        assertTrue(runLooper(5000, () -> sync.issyncfromBPrunning));
        // 42 is the foreground notification id the test expects while a cycle runs.
        assertEquals(42, service.getLastForegroundNotificationId());
        // Waits for the upload step's log line so that the inserts below happen mid-cycle.
        assertTrue(runLooper(20000, () -> log().contains("SENDCUST AC: 1 will be send.")));
        // a customer with an account, created while the upload is under way, waits for the next cycle
        SQLiteDatabase db = app.openOrCreateDatabase("Aavam.db", 0, null);
        db.execSQL("INSERT INTO CustomerMaster (nCustId, cFName, cIsSync) VALUES (-2, 'Asha', 'N')");
        db.execSQL("INSERT INTO AccountMaster (nAcID, nCustID, nCurBal, Totalcredit, cIsSync) VALUES (-2, -2, 0, 0, 'N')");
        db.close();
        // The cycle's end must clear issyncfromBPrunning and remove the foreground notification.
        assertTrue(runLooper(20000, () -> !sync.issyncfromBPrunning));
        assertTrue(service.isForegroundStopped());

        // The apostrophes in Women's and Driver's check that quotes survive the way from seed.xml
        // through the server's answer into Aavam.db.
        assertEquals("1|Daily Deposit;2|Women's Recurring Deposit", rows("SELECT nSchId, cSchName FROM SchemeMaster ORDER BY 1"));
        assertEquals("1|Male;2|Female;3|Spouse;4|Driver's Licence", rows("SELECT nSerialNo, cCodeName FROM CodeMaster ORDER BY 1"));
        // Customer -2 stays unsent, its unset fields null, next to customers 501 and 502 pulled
        // from the server.
        assertEquals("-2|null|null|null;501|Patil|411001|M;502|D'Souza|411002|S",
                rows("SELECT nCustId, cLName, cPIN, cMaritalStatus FROM CustomerMaster ORDER BY 1"));
        // receipts added to the balances, the changed account 1005 pulled, the closed account 1003 gone,
        // the new account sent and removed
        assertEquals("-2|0|0|null;1001|1100|1100|2026-12-01 10:00:00;1002|550|550|2026-11-30 17:30:00;1005|200|200|2026-12-10 11:00:00",
                rows("SELECT nAcID, CAST(nCurBal AS INT), CAST(Totalcredit AS INT), dlastvrupdate FROM AccountMaster ORDER BY 1"));
        // DISTINCT giving just "Y" means the table has rows and every one is flagged synced.
        assertEquals("Y", rows("SELECT DISTINCT cIsSync FROM TransactionMaster"));

        // The server stored the two uploaded receipts, the first for account 1001, and
        // App_InsertDDSScroll_new1 added each nRcptAmt to that account's nCurBal and Totalcredit.
        // So 1001 goes from the server's 1000 (as the next test pulls it) to the 1100 read above,
        // and 1002 goes from 500 to 550.
        assertEquals(2, server.table("DDS").size());
        assertEquals("1001", server.table("DDS").get(0).get("nAcId"));
        // The apostrophe in the uploaded customer's name must arrive intact in the server's
        // Custxml rows.
        assertEquals("D'Costa", server.table("Custxml").get(0).get("cLName"));
        // The uploaded account keeps nCustID -1 as sent.
        assertEquals("-1", server.table("Acxml").get(0).get("nCustID"));
    }

    @Test
    public void aUserLoggedInAfterTheStartIsReadAtTheTickAndTheAgentsAccountsArePulled() throws Exception {
        BackgroundServices sync = start(false);
        SQLiteDatabase db = app.openOrCreateDatabase("Aavam.db", 0, null);
        // The session row goes in after the services started, so the user can only be picked up
        // when the tick runs.
        db.execSQL("INSERT INTO UserSessionMaster VALUES (12, 855, 7)");
        db.close();
        assertTrue(runLooper(5000, () -> sync.issyncfromBPrunning));
        assertTrue(runLooper(20000, () -> !sync.issyncfromBPrunning));

        // 7 is the third value of the session row inserted above.
        assertEquals(7, sync.UserId);
        // Only the agent's open accounts come back, flagged 'Y'; closed account 1003 is absent.
        assertEquals("1001|501|DDS1001|1000|Y|2026-12-01 10:00:00;1002|502|DDS1002|500|Y|2026-11-30 17:30:00;"
                + "1005|501|DDS1005|200|Y|2026-12-10 11:00:00",
                rows("SELECT nAcID, nCustID, cAccCode, CAST(nCurBal AS INT), cIsSync, dlastvrdt FROM AccountMaster ORDER BY 1"));
    }

    @Test
    public void withoutALoggedInUserTheCycleEnds() throws Exception {
        BackgroundServices sync = start(false);
        // The log line shows the scheduler ran, and the extra 500 ms gives the first tick time to
        // end the cycle.
        assertTrue(runLooper(5000, () -> log().contains("Scheduler started")));
        runLooper(500, () -> false);
        assertFalse(sync.issyncfromBPrunning);
        assertTrue(shadowOf(sync).isForegroundStopped());
        assertEquals("", rows("SELECT * FROM SchemeMaster"));
    }

    @Test
    public void withoutANetworkNothingHappens() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // With no active network, the start must not log anything about a scheduler.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        start(true);
        runLooper(500, () -> false);
        assertFalse(log().contains("Scheduler"));

        // the network is back for the start, and gone again at the tick
        shadowOf(connectivity).setActiveNetworkInfo(network);
        // Built outside AppHost, so stopServices won't destroy it, hence the onDestroy call at the
        // end.
        BackgroundServices sync = Robolectric.buildService(BackgroundServices.class).create().get();
        sync.onStartCommand(null, 0, 1);
        // The network goes away between start and tick, so it is the tick that must find no
        // connectivity.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertTrue(runLooper(5000, () -> log().contains("SyncDATAScheduler: No connectivity found.")));
        assertFalse(sync.issyncfromBPrunning);
        assertEquals("", rows("SELECT * FROM SchemeMaster"));
        sync.onDestroy();
    }

    @Test
    public void aTickWhileACycleRunsStartsNone() throws Exception {
        BackgroundServices sync = start(true);
        // Set by hand before the first tick, which must then log that a sync is running and start
        // none.
        sync.issyncfromBPrunning = true;
        assertTrue(runLooper(5000, () -> log().contains("SyncDATAScheduler: sync already running...")));
        runLooper(500, () -> false);
        // "SyncFP SM" lines appear while a cycle runs, as in anAnswerWithoutMsgEndsTheCycle, so
        // none may appear here.
        assertFalse(log().contains("SyncFP SM"));
    }

    @Test
    public void eachStartKeepsOneSchedulerWithoutHoldingTheMainThreadAndDestroyStopsIt() throws Exception {
        // Baseline count, since other threads, or timers of earlier tests, may carry the same
        // name.
        long timers = timerThreads();
        BackgroundServices sync = start(false);
        long uptime = SystemClock.uptimeMillis();
        sync.onStartCommand(null, 0, 2);
        // The second start must return within 2 s of SystemClock's uptime, so it may not wait on
        // the sync.
        assertTrue(SystemClock.uptimeMillis() - uptime < 2000);
        // Two starts must leave just one Timer thread more than the baseline.
        assertTrue(runLooper(1000, () -> timerThreads() == timers + 1));
        sync.onDestroy();
        // After onDestroy the count must fall back to the baseline within 1 s.
        assertTrue(runLooper(1000, () -> timerThreads() == timers));
    }

    private static long timerThreads() {
        // Counts live threads named "Timer-…", the name java.util.Timer gives its thread by
        // default.
        return Thread.getAllStackTraces().keySet().stream().filter(thread -> thread.getName().startsWith("Timer-")).count();
    }

    @Test
    public void anAnswerWithoutMsgEndsTheCycle() throws Exception {
        // Answers every request with 200 and the body "{}", whose 2 bytes match the declared
        // length; the answer has no msg.
        HttpServer broken = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        broken.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, 2);
            exchange.getResponseBody().write("{}".getBytes());
            exchange.close();
        });
        broken.start();
        // The path mirrors SyncServer's endpoint, although this server answers on any path.
        pointAt("http://127.0.0.1:" + broken.getAddress().getPort() + "/executequeryAvm");
        BackgroundServices sync = start(true);
        assertTrue(runLooper(5000, () -> sync.issyncfromBPrunning));
        assertTrue(runLooper(20000, () -> !sync.issyncfromBPrunning));
        broken.stop(0);
        // A missing msg must end the cycle with this log line, the notification removed and
        // nothing pulled.
        assertTrue(log().contains("SyncFP SM: sync fail."));
        assertTrue(shadowOf(sync).isForegroundStopped());
        assertEquals("", rows("SELECT * FROM SchemeMaster"));
    }

    @Test
    public void addNotificationOpensMainActivity() throws Exception {
        BackgroundServices sync = start(false);
        sync.addNotification("Aavam Advisor", "Sync done");
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The test expects addNotification to post under id 0.
        Notification notification = shadowOf(manager).getNotification(0);
        assertEquals("Sync done", notification.extras.getString(Notification.EXTRA_TEXT));
        // The notification's content intent must open MainActivity.
        assertEquals(MainActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }
}
