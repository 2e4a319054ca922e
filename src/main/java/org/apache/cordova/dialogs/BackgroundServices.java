/*
 * Runs a timed two-way sync between the app's local SQLite database and an HTTP endpoint that
 * executes the command text sent in the 'querys' form parameter. onStartCommand reads the session
 * row and starts a timer that posts a tick to the main thread two seconds later and then every two
 * minutes. A tick sets issyncfromBPrunning, enters the foreground, reads local high-water marks
 * and starts a chain: schemes, codes, transaction upload, customers, accounts, account updates,
 * account deletions, then the customer/account upload, whose success handler clears the flag and
 * leaves the foreground. Each pull step stores the response's 'msg' array in the shared SMarray
 * field and applies it in an AsyncTask, whose onPostExecute starts the next step. A pull whose
 * response lacks a 'msg' array, or an onPostExecute that finds no network, clears the flag and
 * ends the chain.
 */
package org.apache.cordova.dialogs;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.widget.Toast;

import com.SYDEBEX.AavamAdvisor.MainActivity;
import com.SYDEBEX.AavamAdvisor.R;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BackgroundServices extends IntentService {
    public Handler mHandler;
    /**
     * Name of the SQLite file that invokeWS and getUserid open into the shared db field.
     */
    String DbName = "Aavam.db";
    /**
     * Guard for one sync chain. A tick sets it before starting work, and the failure paths and the
     * end of sendCustomerMaster reset it. toggleForeground reads it, so it must be assigned before
     * each toggleForeground call.
     */
    boolean issyncfromBPrunning = false;
    /**
     * Connection shared by the tick code on the main thread and by every AsyncTask's
     * doInBackground. It is opened in invokeWS or getUserid and is never closed here.
     */
    SQLiteDatabase db = null;
    /**
     * High-water marks filled by checkMaxId at the start of each run. They are sent to the server
     * so that it returns only newer rows.
     */
    int maxCustID = 0, maxRecordID = 0, maxSerialNO = 0;
    /**
     * branchID starts at 855 and keeps that value until a UserSessionMaster row is read. A UserId
     * of 0 makes the next tick call getUserid instead of checkMaxId.
     */
    int branchID = 855, AgID = 0, UserId = 0, MaxSchid = 0;
    /**
     * Highest local TransactionMaster nRecordid seen by checkMaxId. sendTransactions uses it as
     * the upper bound when it marks uploaded rows as synced.
     */
    int maxrecorodid = 0;
    /**
     * maxAcID is the latest active-account dlastvrdt as text, or '0' when there is none;
     * syncAccountMaster reads that '0' as 'send everything'. maxAcID2 holds the same value for
     * dlastvrupdate.
     */
    String maxAcID = "0", maxAcID2 = "0";
    /**
     * The single repeating scheduler. It is replaced by syncfromBPscheduler and cancelled in
     * onDestroy.
     */
    Timer timer = null;
    /**
     * The string is passed to IntentService as the name of its worker thread.
     */
    public BackgroundServices() {
        super("Worker");
    }

    /**
     * Binding is not supported; the service is used only through start commands.
     */
    @Override
    public IBinder onBind(Intent i) {
        return null;
    }

    /**
     * Because onStartCommand is overridden without calling super, start intents are not queued to
     * this method. All work runs through the timer chain instead.
     */
    @Override
    protected void onHandleIntent(@Nullable Intent intent) {

    }

    /**
     * Returns true whenever an active network is reported, without checking whether that network
     * is connected yet.
     */
    private boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm.getActiveNetworkInfo() != null;
    }

    /**
     * Starts the sync scheduler when a network connection is available.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // With no network at start, no timer is created, so no sync runs until another start
        // command arrives.
        if (isNetworkConnected()) {
            invokeWS();
        } 

        // START_STICKY lets the system recreate the service after it is killed and call this
        // method again, possibly with a null intent. The intent is never read here, so a null
        // intent is harmless.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancelling the timer stops further ticks. A chain already in flight still runs its
        // pending callbacks.
        if (timer != null) {
            timer.cancel();
        }
        Toast.makeText(this, "Service Destroyed", Toast.LENGTH_LONG).show();
    }


    /**
     * Posts a notification with the default sound that removes itself when tapped and opens
     * MainActivity.
     */
    public void addNotification(String Title,String text) {
        Context context = getApplicationContext();
        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.mipmap.icon)
                .setContentTitle(Title)
                .setContentText(text)
                .setSound(soundUri)
                .setAutoCancel(true);

        Intent notificationIntent = new Intent(context,MainActivity.class);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses a single PendingIntent across calls.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent,  PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(contentIntent);

        NotificationManager manager = (NotificationManager) getSystemService(this.NOTIFICATION_SERVICE);
        try {

            // The fixed id 0 makes each call replace the previous notification. Failures are
            // swallowed.
            manager.notify(0, builder.build());
        } catch (Exception ex) {
        }
    }

    /**
     * Loads the session identity from the first UserSessionMaster row, then starts the scheduler.
     * Any exception, including a non-numeric id, clears the flag and is logged, and in that case
     * no timer is started.
     */
    public void invokeWS() {
        try {
            db = openOrCreateDatabase(DbName, SQLiteDatabase.CREATE_IF_NECESSARY, null);

            String usm = "SELECT nAgId,nBranchID,nUserId FROM UserSessionMaster";
            Cursor cc = db.rawQuery(usm, null);

            if (cc != null) {
                if (cc.getCount() > 0) {
                    cc.moveToFirst();
                    String nAgId = cc.getString(0);
                    String BranchID = cc.getString(1);
                    UserId = cc.getInt(2);
                    // The agent and branch ids are stored as text and parsed here, so a
                    // non-numeric value throws and lands in the catch.
                    AgID = Integer.parseInt(nAgId);
                    branchID = Integer.parseInt(BranchID);
                }
                cc.close();
            }

            // The scheduler starts even when no session row exists. The first tick then sees
            // UserId 0 and calls getUserid to try again.
            syncfromBPscheduler(db);
        } catch (Exception ex) {
            issyncfromBPrunning = false;
            toggleForeground();
            DebugLogger.WriteToFile("INVOKE WS ERROR: " + ex.getMessage());
        }
    }

    /**
     * Used by a tick when UserId is still 0. It rereads the session row and, if one exists,
     * continues with checkMaxId; otherwise the run ends with the flag cleared so a later tick can
     * try again.
     */
    public void getUserid() {
        try {
            db = openOrCreateDatabase(DbName, SQLiteDatabase.CREATE_IF_NECESSARY, null);

            String usm = "SELECT nAgId,nBranchID,nUserId FROM UserSessionMaster";
            Cursor cc = db.rawQuery(usm, null);
            if (cc != null && cc.getCount() > 0) {
                cc.moveToFirst();
                String nAgId = cc.getString(0);
                String BranchID = cc.getString(1);
                UserId = cc.getInt(2);
                AgID = Integer.parseInt(nAgId);
                branchID = Integer.parseInt(BranchID);
                cc.close();

                checkMaxId(db);
            } else {
                // No session row: the run stops before any request is sent.
                cc.close();
                issyncfromBPrunning = false;
                toggleForeground();
            }
        } catch (Exception ex) {
            issyncfromBPrunning = false;
            toggleForeground();
            DebugLogger.WriteToFile("getUserid ERROR: " + ex.getMessage());
        }
    }

    /**
     * Reads six local high-water marks in one query and then starts the pull chain with
     * syncSchemeMAster. If the cursor comes back empty, nothing follows and the flag stays set.
     */
    public void checkMaxId(SQLiteDatabase db) {
        try {
            // Six single-row selects joined by UNION ALL. The rows are read back by position, in
            // the order the selects are written, so adding or reordering a select shifts every
            // value after it. Example: with max(nSchid) = 14, the fifth row holds 14 and the
            // scheme pull sends 'exec App_SyncSchemeMaster 14'.
            String qs = "select ifnull(max(dlastvrdt),'0') 'maxAcid1' from AccountMaster where cFlag='A' union all ";
            qs = qs + "select max(nCustId) 'maxAcid1' from CustomerMaster where cFlag='A' union all ";
            qs = qs + "select ifnull(max(nRecordid),0) 'maxAcid1' from TransactionMaster union all ";
            qs = qs + "select max(nSerialNo) 'maxAcid1' from CodeMaster UNION ALL ";
            qs = qs + "select max(nSchid) 'maxAcid1' from Schememaster UNION ALL ";
            qs = qs + "select ifnull(max(dlastvrupdate),'0') 'maxAcid1' from AccountMaster where cFlag='A'";
            Cursor cc = db.rawQuery(qs, null);

            if (cc != null) {
                if (cc.getCount() > 0) {
                    cc.moveToFirst();
                    // The first row is read as text because dlastvrdt is a date value and falls
                    // back to '0' when no active account has one.
                    maxAcID = cc.getString(0);
                    cc.moveToNext();
                    maxCustID = cc.getInt(0);
                    cc.moveToNext();
                    maxrecorodid = cc.getInt(0);
                    cc.moveToNext();
                    maxSerialNO = cc.getInt(0);
                    cc.moveToNext();
                    MaxSchid = cc.getInt(0);
                    // moveToLast reaches the sixth select directly; it is the row after MaxSchid.
                    cc.moveToLast();
                    maxAcID2 = cc.getString(0);
                    cc.close();

                    syncSchemeMAster();
                }
            }
        } catch (Exception ex) {
            issyncfromBPrunning = false;
            toggleForeground();
            DebugLogger.WriteToFile("CHECK MAXID ERROR: " + ex.getMessage());
        }
    }

    /**
     * Replaces any existing timer with a new one whose task posts each tick to a Handler bound to
     * the calling thread's looper. When called from onStartCommand, that means the tick code runs
     * on the main thread.
     */
    public void syncfromBPscheduler(final SQLiteDatabase db) {
        final Handler handler = new Handler();
        // Cancelling first prevents two timers from firing when onStartCommand runs again.
        if (timer != null) {
            timer.cancel();
        }
        timer = new Timer();
        TimerTask doAsynchronousTask = new TimerTask() {
            @Override
            public void run() {
                handler.post(new Runnable() {
                    public void run() {
                        try {
                            DebugLogger.WriteToFile("SyncDATAScheduler: Scheduler started.");
                            // A tick starts work only when no chain is marked running. A tick that
                            // finds the flag set clears it instead, so the tick after that can
                            // start again. With a two-minute period, a stuck chain is released
                            // after at most two ticks.
                            if (issyncfromBPrunning == false) {
                                if (isNetworkConnected()) {
                                    // The flag is set before toggleForeground so that the service
                                    // enters the foreground for the length of the chain.
                                    issyncfromBPrunning = true;
                                    toggleForeground();
                                    // Once a session is known, the tick skips the session query
                                    // and goes straight to reading the high-water marks.
                                    if (UserId > 0) {
                                        checkMaxId(db);
                                    } else {
                                        getUserid();
                                    }
                                } else {
                                    DebugLogger.WriteToFile("SyncDATAScheduler: No connectivity found.");
                                    issyncfromBPrunning = false;
                                    toggleForeground();
                                }
                            } else {
                                DebugLogger.WriteToFile("SyncDATAScheduler: sync already running...");
                                issyncfromBPrunning = false;
                                toggleForeground();
                            }
                        } catch (Exception e) {
                            DebugLogger.WriteToFile("SyncDATAScheduler: error: " + e.getMessage());
                            issyncfromBPrunning = false;
                            toggleForeground();
                        }
                    }
                });
            }
        };
        // First tick after 2000 ms, then every 120000 ms, which is two minutes.
        timer.schedule(doAsynchronousTask, 2000, 120000);
    }

    /**
     * Keeps foreground state in step with the flag: it enters the foreground while a chain runs
     * and leaves it, removing the notification, when the flag is false.
     */
    private void toggleForeground() {
        if (!issyncfromBPrunning) {
            try {
                stopForeground(true);
            } catch (Exception ex) {
            }
        } else {
            android.app.Notification notification = new android.app.Notification();
            // Foreground id 42 with an empty Notification object. The same id is used each time,
            // so repeated calls replace the entry.
            startForeground(42, notification);
            }
    }

    /**
     * Holds the 'msg' array from the most recent pull response. It is handed from the HTTP
     * callback to the next AsyncTask, which reads the field rather than its parameters, and
     * onPostExecute resets it to an empty array. Only one step runs at a time, so the steps don't
     * overwrite each other.
     */
    JSONArray SMarray = null;
    /**
     * Default endpoint. syncSchemeMAster replaces it with the stored 'apiURL' setting, and the
     * later steps of the run reuse the field.
     */
    String apiURL = "http://203.0.113.10:5007/executequeryAvm";

    /**
     * First pull in the chain. It asks for schemes newer than MaxSchid and hands the result to
     * insertSm.
     */
    public void syncSchemeMAster() {
        DebugLogger.WriteToFile("SyncFP SM: sync started.");
        // Reading the setting here, at the start of each chain, means a changed endpoint takes
        // effect on the next run without restarting the service.
        apiURL = getSharedPreferences("settings", 0).getString("apiURL", apiURL);
        RequestParams params = new RequestParams();

        String qs = "exec App_SyncSchemeMaster " + MaxSchid;

        params.put("querys", qs);

        AsyncHttpClient client = new AsyncHttpClient();
        // Only the JSON-object success callback is overridden. An HTTP failure or a non-object
        // body ends the chain with the flag still set, and a later tick clears it.
        client.post(apiURL, params, new JsonHttpResponseHandler() {
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    SMarray = new JSONArray();
                    // The server's rows come under the 'msg' key. A missing key throws
                    // JSONException, which ends the chain.
                    SMarray = response.getJSONArray("msg");
                    DebugLogger.WriteToFile("SyncFP SM: sync success with " + SMarray.length() + " records.");
                    new insertSm().execute();

                } catch (JSONException e) {
                    DebugLogger.WriteToFile("SyncFP SM: sync fail. " + e.getMessage());
                    issyncfromBPrunning = false;
                    toggleForeground();
                }
            }
        });
    }

    /**
     * Second pull. It asks for CodeMaster rows above maxSerialNO and hands the result to insertCm.
     */
    public void syncCodeMAster() {
        RequestParams params = new RequestParams();


        String qs = "exec App_SyncCodeMAster " + maxSerialNO;

        params.put("querys", qs);

        AsyncHttpClient client = new AsyncHttpClient();
        client.post(apiURL, params, new JsonHttpResponseHandler() {
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                SMarray = new JSONArray();
                try {
                    SMarray = response.getJSONArray("msg");
                    DebugLogger.WriteToFile("SyncFP Cm: sync success with " + SMarray.length() + " records.");
                    new insertCm().execute();

                } catch (JSONException e) {
                    DebugLogger.WriteToFile("SyncFP CM: sync fail. " + e.getMessage());
                    issyncfromBPrunning = false;
                    toggleForeground();
                }
            }
        });
    }

    /**
     * Uploads every TransactionMaster row still marked cIsSync='N' as one batch of DDS elements.
     * Each path, whether there are no rows, no cursor, or a finished post, continues with
     * syncCustomerMaster.
     */
    public void sendTransactions() {

        // Joins through AccountMaster to SchemeMaster, so a transaction whose account or scheme is
        // missing locally is left out of the batch. Rows go in creation order.
        String qs = "SELECT Tm.dVrDate 'dVrDate',Tm.nCrAmt 'nCrAmt', ifnull(Tm.nPaneltyAmt,0) 'nPaneltyAmt',Tm.nAcId 'nAcId',Tm.nVrNo 'nVrNo',Tm.cIsSync 'cIsSync',Sm.nEntType,Tm.nDrAmt 'nDrAmt',Tm.nDocType 'nDocType',Tm.nAmtType 'nAmtType',Tm.dCreateDate 'dCreateDate',Tm.cFlag 'cFlag',Tm.cScrollMode 'cScrollMode' FROM TransactionMaster Tm INNER JOIN AccountMaster Am ON Tm.nAcId=Am.nAcID  inner join SchemeMaster Sm  on Sm.nSchId = Am.nSchID WHERE Tm.cIsSync='N' ORDER BY datetime(Tm.dCreatedate) ";
        Cursor cc = db.rawQuery(qs, null);
        String xmlString = "";
        int cnt = 0;
        if (cc != null) {
            if (cc.getCount() > 0) {
                DebugLogger.WriteToFile("SyncTP SENDTRANS: total pending records " + cc.getCount());
                try {
                    if (cc.moveToFirst()) {
                        do {
                            cnt++;
                            // Attribute quotes are doubled because the whole XML is placed inside
                            // a single-quoted SQL literal. Example: nAcId 12 and nCrAmt 500 give
                            // nAcId=''12'' nRcptAmt=''500'', which the server reads as nAcId='12'
                            // nRcptAmt='500'. The values are appended without passing through
                            // xml().
                            xmlString = xmlString + "<DDS nAcId=''" + cc.getString(3) + "'' nRcptAmt=''" + cc.getString(1) + "'' ";
                            xmlString = xmlString + " Panelty=''" + cc.getString(2) + "'' ";
                            xmlString = xmlString + " dVrDate=''" + cc.getString(0) + "'' nVrNo=''" + cc.getString(4) + "'' nDrAmt=''" + cc.getString(7) + "''";
                            xmlString = xmlString + " nDocType=''" + cc.getString(8) + "'' nAmtType=''" + cc.getString(9) + "'' dCreateDate=''" + cc.getString(10) + "''";
                            xmlString = xmlString + " cFlag=''" + cc.getString(11) + "'' cIsSync=''" + cc.getString(5) + "'' ";
                            xmlString = xmlString + " cScrollMode=''" + cc.getString(12) + "'' />";
                        } while (cc.moveToNext());
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                cc.close();

                if (xmlString != "") {
                    DebugLogger.WriteToFile("SyncTP SENDTRANS: ready to send " + xmlString);
                    AsyncHttpClient client = new AsyncHttpClient();
                    RequestParams params = new RequestParams();

                    // Builds 'exec App_InsertDDSScroll_new1 '<xml>',UserId' as a single command
                    // text.
                    String qs1 = "exec App_InsertDDSScroll_new1 '" + xmlString + "'," + UserId;

                    params.put("querys", qs1);

                    client.post(apiURL, params, new JsonHttpResponseHandler() {
                        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

                            SMarray = new JSONArray();
                            try {
                                SMarray = response.getJSONArray("msg");
                                // The server signals acceptance with a first row whose 'msg'
                                // equals "1". Any other reply leaves the rows marked 'N' so that
                                // the next run sends them again.
                                if (SMarray.getJSONObject(0).getString("msg").equals("1")) {
                                    //update statement for transactionmaster
                                    String updateQs = "UPDATE TransactionMaster SET cIsSync='Y' WHERE cIsSync='N' and nRecordid<=" + maxrecorodid;
                                    // Bounding the update by maxrecorodid, read at the start of
                                    // this run, keeps rows added during the upload unmarked.
                                    // Example: with maxrecorodid 40, a row 41 saved meanwhile
                                    // stays 'N' for the next run.
                                    db.execSQL(updateQs);

                                }
                            } catch (JSONException e) {
                                DebugLogger.WriteToFile("SyncTP SENDTRANS: sync error " + e.getMessage());
                            }

                            // The chain continues whether or not the upload was accepted or
                            // parsed.
                            syncCustomerMaster();

                        }
                    });
                } else {
                    syncCustomerMaster();
                }
            } else {
                cc.close();
                syncCustomerMaster();
            }
        } else {
            syncCustomerMaster();
        }
    }

    /**
     * Third pull. It asks for customers above maxCustID for this agent and branch and hands the
     * result to insertCust.
     */
    public void syncCustomerMaster() {
        RequestParams params = new RequestParams();

        // Example: AgID 7, branchID 855 and maxCustID 120 give 'exec App_SyncCustomerMaster
        // 7,855,120'.
        String qs = "exec App_SyncCustomerMaster " + AgID + "," + branchID + "," + maxCustID;

        params.put("querys", qs);

        AsyncHttpClient client = new AsyncHttpClient();
        client.post(apiURL, params, new JsonHttpResponseHandler() {
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                SMarray = new JSONArray();
                try {
                    SMarray = response.getJSONArray("msg");
                    DebugLogger.WriteToFile("SyncFP CUST: sync success with " + SMarray.length() + " records.");
                    new insertCust().execute();

                } catch (JSONException e) {
                    DebugLogger.WriteToFile("SyncFP CUST: sync fail. " + e.getMessage());
                    issyncfromBPrunning = false;
                    toggleForeground();
                }
            }
        });
    }

    /**
     * Pulls accounts for this agent and branch and hands the result to insertAm.
     */
    public void syncAccountMaster() {
        RequestParams params = new RequestParams();
        String qs = "";
        // '0' is what checkMaxId yields when no active account has a dlastvrdt. The date argument
        // is then omitted, so the server receives only the agent and branch.
        if (maxAcID.equals("0")) {
            qs = "exec App_SyncAccountMaster1 " + AgID + "," + branchID;
        } else {
            // Otherwise the last local date is passed quoted. Example: 'exec
            // App_SyncAccountMaster1 7,855,'<maxAcID>''.
            qs = "exec App_SyncAccountMaster1 " + AgID + "," + branchID + ",'" + maxAcID + "'";
        }
        params.put("querys", qs);

        AsyncHttpClient client = new AsyncHttpClient();
        client.post(apiURL, params, new JsonHttpResponseHandler() {
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                SMarray = new JSONArray();
                try {
                    SMarray = response.getJSONArray("msg");
                    DebugLogger.WriteToFile("SyncFP AM: sync success with Account " + SMarray.length() + " records.");
                    new BackgroundServices.insertAm().execute();

                } catch (JSONException e) {
                    DebugLogger.WriteToFile("SyncFP AM: sync fail. " + e.getMessage());
                    issyncfromBPrunning = false;
                    toggleForeground();
                }
            }
        });
    }

    /**
     * Pulls balance and last-voucher updates for this agent and branch and hands them to
     * insertAmUpdate. No high-water mark is sent.
     */
    public void syncAccountMasterUpdate() {
        RequestParams params = new RequestParams();


        String qs = "exec App_SyncAccountMaster2 " + AgID + "," + branchID;

        params.put("querys", qs);

        AsyncHttpClient client = new AsyncHttpClient();
        client.post(apiURL, params, new JsonHttpResponseHandler() {
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                SMarray = new JSONArray();
                try {
                    SMarray = response.getJSONArray("msg");
                    DebugLogger.WriteToFile("SyncFP AM2: sync success with Account " + SMarray.length() + " records.");
                    new BackgroundServices.insertAmUpdate().execute();

                } catch (JSONException e) {
                    DebugLogger.WriteToFile("SyncFP AM2: sync fail. " + e.getMessage());
                    issyncfromBPrunning = false;
                    toggleForeground();
                }
            }
        });
    }

    /**
     * Pulls the ids of accounts to remove locally and hands them to insertAmDelete.
     */
    public void syncAccountMasterDelete() {
        RequestParams params = new RequestParams();


        String qs = "exec App_SyncAccountMaster3 " + AgID + "," + branchID;

        params.put("querys", qs);

        AsyncHttpClient client = new AsyncHttpClient();
        client.post(apiURL, params, new JsonHttpResponseHandler() {
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                SMarray = new JSONArray();
                try {
                    SMarray = response.getJSONArray("msg");
                    DebugLogger.WriteToFile("SyncFP AM2: sync success with Account " + SMarray.length() + " records.");
                    new BackgroundServices.insertAmDelete().execute();

                } catch (JSONException e) {
                    DebugLogger.WriteToFile("SyncFP AM2: sync fail. " + e.getMessage());
                    issyncfromBPrunning = false;
                    toggleForeground();
                }
            }
        });
    }

    /**
     * Final step of the chain. It uploads locally created customers and accounts still marked 'N'
     * in one command and, on acceptance, deletes those local rows. It ends the run after any
     * JSON-object reply, whether accepted or not.
     */
    public void sendCustomerMaster() {
        DebugLogger.WriteToFile("SyncTP SENDCUST: sync started.");
        String qs = "SELECT * FROM CustomerMaster WHERE cIsSync='N'";
        int cnt = 0;
        // Both id lists start with NULL so the later IN clause is never empty. Example: customers
        // 5 and 9 give IN (NULL,5,9), and no pending rows give IN (NULL), which matches nothing.
        final StringBuilder custIds = new StringBuilder("NULL"), acIds = new StringBuilder("NULL");
        Cursor cc = db.rawQuery(qs, null);
        String xmlString = "<Custxml>";
        if (cc != null) {
            if (cc.getCount() > 0) {
                DebugLogger.WriteToFile("SyncTP SENDCUST: " + cc.getCount() + " records pending");
                try {
                    if (cc.moveToFirst()) {
                        do {
                            cnt++;
                            custIds.append(",").append(cc.getString(0));
                            // Columns are read by position from SELECT *, so these indexes follow
                            // the table's column order and shift if the schema changes.
                            xmlString = xmlString + "<Custxml nCustId=''" + xml(cc.getString(0)) + "'' cFName=''" + xml(cc.getString(1)) + "'' cLName=''" + xml(cc.getString(2)) + "'' cFatherName=''" + xml(cc.getString(3)) + "'' ";
                            xmlString = xmlString + " dDob=''" + xml(cc.getString(4)) + "'' nAge=''" + xml(cc.getString(5)) + "'' cGender=''" + xml(cc.getString(6)) + "'' cAddress=''" + xml(cc.getString(7)) + "'' nStateId=''" + xml(cc.getString(8)) + "'' ";
                            xmlString = xmlString + " nDistrictId=''" + xml(cc.getString(9)) + "'' nCityId=''" + xml(cc.getString(10)) + "'' cPIN=''" + xml(cc.getString(11)) + "'' cPhone=''" + xml(cc.getString(12)) + "'' nBranchId=''" + xml(cc.getString(13)) + "'' ";
                            xmlString = xmlString + " cMaritalStatus=''" + xml(cc.getString(15)) + "'' nIdProofId=''" + xml(cc.getString(16)) + "'' cIdProofValue=''" + xml(cc.getString(17)) + "'' nAddProofId=''" + xml(cc.getString(18)) + "'' ";
                            xmlString = xmlString + " cAddProofValue=''" + xml(cc.getString(19)) + "'' cNomineeName=''" + xml(cc.getString(20)) + "'' nNomineeRelation=''" + xml(cc.getString(21)) + "'' nNomineeAge=''" + xml(cc.getString(22)) + "'' ";
                            xmlString = xmlString + " cNomineeAddress=''" + xml(cc.getString(23)) + "'' cMemberType=''" + xml(cc.getString(24)) + "'' cPan=''" + xml(cc.getString(25)) + "'' dCreatedate=''" + xml(cc.getString(27)) + "'' cRel=''" + xml(cc.getString(28)) + "'' ";
                            xmlString = xmlString + " nShareAmt=''" + xml(cc.getString(29)) + "'' nAdmissionFees=''" + xml(cc.getString(30)) + "'' nMembershipFees=''" + xml(cc.getString(31)) + "'' cCustType=''" + xml(cc.getString(32)) + "''  />";

                        } while (cc.moveToNext());
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                DebugLogger.WriteToFile("SyncTP SENDCUST: " + cnt + " records will be send.");
            }
            cc.close();
        }
        //customer master
        xmlString = xmlString + "</Custxml>";

        //AccountMAster
        cnt = 0;
        // The cursor variable and the count are reused for the account pass.
        qs = "SELECT * FROM AccountMaster WHERE cIsSync='N'";
        cc = db.rawQuery(qs, null);
        String AcDetailxmlString = "<Acxml>";
        if (cc != null) {
            if (cc.getCount() > 0) {
                DebugLogger.WriteToFile("SyncTP SENDCUST AC: " + cc.getCount() + " records pending.");
                try {
                    if (cc.moveToFirst()) {
                        do {
                            cnt++;
                            // Column 2 is taken as the account id both for the IN list used for
                            // deletion and for the nAcID attribute.
                            acIds.append(",").append(cc.getString(2));
                            AcDetailxmlString = AcDetailxmlString + "<Acxml nAcID=''" + xml(cc.getString(2)) + "'' nCustID=''" + xml(cc.getString(3)) + "'' nBranchID=''" + xml(cc.getString(7)) + "'' ";
                            AcDetailxmlString = AcDetailxmlString + " nSchID=''" + xml(cc.getString(8)) + "'' nHolderTYpe=''" + xml(cc.getString(9)) + "'' cPRDMode=''" + xml(cc.getString(14)) + "'' ";
                            AcDetailxmlString = AcDetailxmlString + " dDateofEffect=''" + xml(cc.getString(15)) + "'' dEnddt=''" + xml(cc.getString(16)) + "'' nPRD=''" + xml(cc.getString(19)) + "'' nPrincipalAmt=''" + xml(cc.getString(20)) + "''  ";
                            AcDetailxmlString = AcDetailxmlString + " iIntRate=''" + xml(cc.getString(23)) + "'' nMaturityAmt=''" + xml(cc.getString(24)) + "'' cNomineeName=''" + xml(cc.getString(25)) + "'' nNomineeRelation=''" + xml(cc.getString(26)) + "''  ";
                            AcDetailxmlString = AcDetailxmlString + " nNomineeAge=''" + xml(cc.getString(27)) + "'' cNomineeAddress=''" + xml(cc.getString(28)) + "''  cMinorName=''" + xml(cc.getString(29)) + "'' cAcType=''" + xml(cc.getString(31)) + "'' cAcStatus=''" + xml(cc.getString(6)) + "'' nAdditionalAmt=''" + xml(cc.getString(33)) + "'' nMeetingPlace=''" + xml(cc.getString(34)) + "'' nColGroup=''" + xml(cc.getString(30)) + "'' nAgentId=''" + xml(cc.getString(11)) + "'' nColAgentId=''" + xml(cc.getString(1)) + "'' />";

                        }
                        while (cc.moveToNext());
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                DebugLogger.WriteToFile("SyncTP SENDCUST AC: " + cnt + " will be send.");
            }
            cc.close();
        }


        // The request is posted even when neither table had pending rows. It then carries only the
        // empty wrappers.
        AcDetailxmlString = AcDetailxmlString + "</Acxml>";
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();


        // Both XML documents and the user id go into one command, each document inside a
        // single-quoted literal.
        String qs1 = "exec App_InsertProvisionAccount '" + xmlString + "','" + AcDetailxmlString + "'," + UserId;

        params.put("querys", qs1);

        client.post(apiURL, params, new JsonHttpResponseHandler() {
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

                SMarray = new JSONArray();
                try {
                    SMarray = response.getJSONArray("msg");
                    // Deletion happens only after the server replies "1". The ids collected above
                    // limit it to the rows that were actually sent.
                    if (SMarray.getJSONObject(0).getString("msg").equals("1")) {
                        DebugLogger.WriteToFile("SyncTP SENDCUST : sync success.");
                        // remove the local records sent once the server accepted them
                        String updateQs = "Delete from CustomerMaster WHERE cIsSync='N' AND nCustId IN (" + custIds + ")";
                        // The cIsSync='N' condition leaves alone rows with the same id that a pull
                        // stored as synced.
                        db.execSQL(updateQs);

                        updateQs = "Delete from AccountMaster WHERE cIsSync='N' AND nAcID IN (" + acIds + ")";
                        db.execSQL(updateQs);
                    }
                } catch (JSONException e) {
                    DebugLogger.WriteToFile("SyncTP SENDCUST : sync error " + e.getMessage());
                }
                // Reached after any JSON-object reply, so the run ends here and the next tick can
                // start a new one.
                issyncfromBPrunning = false;
                toggleForeground();
            }
        });
    }

    /** A value for an attribute of the XML sent: quotes and markup as XML entities, which the server reads back. */
    private static String xml(String value) {
        // String.valueOf turns a null column into the text "null" before encoding.
        return TextUtils.htmlEncode(String.valueOf(value));
    }

    /**
     * Applies the customer pull: each row replaces the active local customer with the same
     * nCustId. The task then moves the chain on to syncAccountMaster.
     */
    class insertCust extends AsyncTask<JSONArray, Void, String> {
        private Exception exception;

        @Override
        @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
        protected String doInBackground(JSONArray... prmJSArray) {
            int cnt = 0;
            DebugLogger.WriteToFile("SyncFP CUST: Sqlite db DML operation started");
            // An empty array skips all writes but still reaches onPostExecute, so the chain
            // continues.
            if (SMarray.length() > 0) {
                String qsSm = "INSERT INTO CustomerMaster(nCustId,cFName,cLName,cFatherName,dDob,nAge,cGender,cAddress,nStateId,nDistrictId,nCityId,cPIN,cPhone,nBranchId,nMemberShipNo,cMaritalStatus,nIdProofId,cIdProofValue,nAddProofId,cAddProofValue,cNomineeName,nNomineeRelation,nNomineeAge,cNomineeAddress,cMemberType,cPan,cFlag) VALUES ";
                String values = "";
                for (int i = 0; i < SMarray.length(); i++) {
                    cnt++;
                    try {
                        JSONObject CUSTObj = SMarray.getJSONObject(i);
                        // Only cFlag='A' rows are removed before the insert, so the fresh copy
                        // replaces the previous pulled copy.
                        String deleteCMQs = "DELETE FROM CustomerMaster WHERE cFlag='A' AND nCustId=" + CUSTObj.getString("nCustId");
                        db.execSQL(deleteCMQs);
                        // Numeric fields are concatenated into the SQL as received, while text
                        // fields use the 15 '?' placeholders bound below in the same order. Note
                        // the JSON keys cPIN1 and nMaritalStatus feed the cPIN and cMaritalStatus
                        // columns.
                        values = " (" + CUSTObj.getString("nCustId") + ",?,?,?,?,";
                        values = values + CUSTObj.getString("nAge") + ",?,?," + CUSTObj.getString("nStateId") + "," + CUSTObj.getString("nDistrictId") + ",";
                        values = values + CUSTObj.getString("nCityId") + ",?,?," + CUSTObj.getString("nBranchId") + "," + CUSTObj.getString("nMemberShipNo") + ",";
                        values = values + "?," + CUSTObj.getString("nIdProofId") + ",?," + CUSTObj.getString("nAddProofId") + ",?,";
                        values = values + "?," + CUSTObj.getString("nNomineeRelation") + "," + CUSTObj.getString("nNomineeAge") + ",?,";
                        values = values + "?,?,'A'); ";

                        db.execSQL(qsSm + values, new Object[]{CUSTObj.getString("cFName"), CUSTObj.getString("cLName"), CUSTObj.getString("cFatherName"),
                                CUSTObj.getString("dDob"), CUSTObj.getString("cGender"), CUSTObj.getString("cAddress"), CUSTObj.getString("cPIN1"),
                                CUSTObj.getString("cPhone"), CUSTObj.getString("nMaritalStatus"), CUSTObj.getString("cIdProofValue"),
                                CUSTObj.getString("cAddProofValue"), CUSTObj.getString("cNomineeName"), CUSTObj.getString("cNomineeAddress"),
                                CUSTObj.getString("cMemberType"), CUSTObj.getString("cPan")});

                    } catch (SQLiteException ex) {
                        // Each failed row undoes its increment, so cnt ends as the number of rows
                        // written. Example: 10 rows with 2 failures log 8. One bad row does not
                        // stop the loop.
                        cnt--;
                        DebugLogger.WriteToFile("SyncFP CUST: Insert errorSQL: for  " + qsSm + values + " error :" + ex.getMessage());
                    } catch (JSONException ex) {
                        cnt--;
                        DebugLogger.WriteToFile("SyncFP CUST: insert errorJSON: for  " + qsSm + values + " error :" + ex.getMessage());
                    } catch (Exception ex) {
                        cnt--;
                        DebugLogger.WriteToFile("SyncFP CUST: insert error: for  " + qsSm + values + " error :" + ex.getMessage());
                    }
                }
                if (cnt > 0) {
                    DebugLogger.WriteToFile("SyncFP CUST: " + cnt + " record inserted");
                }
            }
            return "";
        }

        @Override
        protected void onPostExecute(String id) {
            // SMarray is cleared before the next request fills it again.
            SMarray = new JSONArray();
            if (isNetworkConnected()) {
                DebugLogger.WriteToFile("SyncFP AM: started requesting.");
                syncAccountMaster();
            } else {
                DebugLogger.WriteToFile("SyncFP Am: No connectivity found.");
                issyncfromBPrunning = false;
                toggleForeground();
            }
        }
    }

    /**
     * Applies the deletion pull by removing each listed nAcID from AccountMaster. The task then
     * hands off to sendCustomerMaster, which uploads and ends the run.
     */
    class insertAmDelete extends AsyncTask<JSONArray, Void, String> {
        private Exception exception;

        @Override
        @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
        protected String doInBackground(JSONArray... prmJSArray) {
            int cnt = 0;
            DebugLogger.WriteToFile("SyncFP AM2: Sqlite db DML operation started Account");
            String qsSm = "";
            if (SMarray.length() > 0) {
                for (int i = 0; i < SMarray.length(); i++) {
                    cnt++;
                    try {
                        JSONObject JS = SMarray.getJSONObject(i);
                        // nAcID is concatenated as received, so a non-numeric value fails for that
                        // row only and is logged.
                        qsSm = "DELETE FROM AccountMaster WHERE nAcID=" + JS.getString("nAcID") + ";";
                        db.execSQL(qsSm);
                    } catch (SQLiteException ex) {
                        cnt--;
                        DebugLogger.WriteToFile("SyncFP AM: Insert errorSQL: for  " + qsSm + " error :" + ex.getMessage());
                    } catch (JSONException ex) {
                        cnt--;
                        DebugLogger.WriteToFile("SyncFP AM: insert errorJSON: for  " + qsSm + " error :" + ex.getMessage());
                    } catch (Exception ex) {
                        cnt--;
                        DebugLogger.WriteToFile("SyncFP AM: insert error: for  " + qsSm + " error :" + ex.getMessage());
                    }
                }
                if (cnt > 0) {
                    DebugLogger.WriteToFile("SyncFP AMUpdate: " + cnt + " record inserted");
                }
            }
            return "";
        }

        @Override
        protected void onPostExecute(String id) {
            SMarray = new JSONArray();
            if (isNetworkConnected()) {
                DebugLogger.WriteToFile("SyncTP SENDTRANS: started requesting.");
                sendCustomerMaster();
            } else {
                DebugLogger.WriteToFile("SyncTP SENDTRANS: No connectivity found.");
                issyncfromBPrunning = false;
                toggleForeground();
            }
        }
    }

    /**
     * Applies the update pull: for each account it sets dlastvrupdate, nCurBal and Totalcredit
     * from the server. The task then moves on to syncAccountMasterDelete.
     */
    class insertAmUpdate extends AsyncTask<JSONArray, Void, String> {
        private Exception exception;

        @Override
        @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
        protected String doInBackground(JSONArray... prmJSArray) {
            int cnt = 0;
            DebugLogger.WriteToFile("SyncFP AM2: Sqlite db DML operation started Account");
            String qsSm = "";
            if (SMarray.length() > 0) {
                for (int i = 0; i < SMarray.length(); i++) {
                    cnt++;
                    try {
                        JSONObject JS = SMarray.getJSONObject(i);
                        // The server's lastvrdttm becomes dlastvrupdate, which checkMaxId reads
                        // into maxAcID2 on the next run.
                        qsSm = "Update AccountMaster set dlastvrupdate= '" + JS.getString("lastvrdttm") + "',nCurBal=" + JS.getString("nCurBal") + ",Totalcredit=" + JS.getString("Totalcredit");
                        qsSm = qsSm + " where nAcID=" + JS.getString("nAcID") + "; ";
                        db.execSQL(qsSm);
                    } catch (SQLiteException ex) {
                        cnt--;
                        DebugLogger.WriteToFile("SyncFP AM: Insert errorSQL: for  " + qsSm + " error :" + ex.getMessage());
                    } catch (JSONException ex) {
                        cnt--;
                        DebugLogger.WriteToFile("SyncFP AM: insert errorJSON: for  " + qsSm + " error :" + ex.getMessage());
                    } catch (Exception ex) {
                        cnt--;
                        DebugLogger.WriteToFile("SyncFP AM: insert error: for  " + qsSm + " error :" + ex.getMessage());
                    }
                }
                if (cnt > 0) {
                    DebugLogger.WriteToFile("SyncFP AMUpdate: " + cnt + " record inserted");
                }
            }
            return "";
        }

        @Override
        protected void onPostExecute(String id) {
            SMarray = new JSONArray();
            if (isNetworkConnected()) {
                DebugLogger.WriteToFile("SyncTP SENDTRANS: started requesting.");
                syncAccountMasterDelete();
            } else {
                DebugLogger.WriteToFile("SyncTP SENDTRANS: No connectivity found.");
                issyncfromBPrunning = false;
                toggleForeground();
            }
        }
    }

    /**
     * Applies the account pull by deleting and then reinserting each nAcID. Pulled rows are stored
     * with cFlag 'A' and cIsSync 'Y', so sendCustomerMaster does not upload them again. The task
     * then moves on to syncAccountMasterUpdate.
     */
    class insertAm extends AsyncTask<JSONArray, Void, String> {
        private Exception exception;

        @Override
        @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
        protected String doInBackground(JSONArray... prmJSArray) {
            int cnt = 0;
            DebugLogger.WriteToFile("SyncFP AM: Sqlite db DML operation started Account");
            String qsSm = "";
            if (SMarray.length() > 0) {
                // Every value in this insert is concatenated, with text wrapped in single quotes;
                // no placeholders are bound.
                qsSm = "INSERT INTO AccountMaster(nAcID,nCustID,cAccCode,dOpeningDate,cAcStatus,nBranchID,nSchID,nHolderTYpe,cLinkAcNo,nAgentId,nAgentLevelId,AgentPath,cPRDMode,dDateofEffect,dEnddt,dFirstEmidt,nEmi,nPRD,nPrincipalAmt,nCurBal,cFlag,nColAgentId,Totalcredit,Instmode,OldAccount,Plancode,cIsSync,dlastvrdt) VALUES ";
                String values = "";
                String deleteAMQs = "DELETE FROM  AccountMaster WHERE nAcID=";
                for (int i = 0; i < SMarray.length(); i++) {
                    cnt++;
                    try {
                        JSONObject JS = SMarray.getJSONObject(i);
                        // The delete matches any row with this nAcID, whatever its flags, unlike
                        // the customer pull, which deletes only cFlag='A' rows.
                        db.execSQL(deleteAMQs + JS.getString("nAcID"));
                        values = " (" + JS.getString("nAcID") + "," + JS.getString("nCustID") + ",'" + JS.getString("cAccCode") + "','" + JS.getString("dOpeningDate") + "','" + JS.getString("cAcStatus") + "',";
                        values = values + JS.getString("nBranchID") + "," + JS.getString("nSchID") + "," + JS.getString("nHolderTYpe") + ",'" + JS.getString("cLinkAcNo") + "'," + JS.getString("nAgentId") + ",";
                        values = values + JS.getString("nAgentLevelId") + ",'" + JS.getString("AgentPath") + "','" + JS.getString("cMode") + "','" + JS.getString("dDateofEffect") + "','" + JS.getString("dEnddt") + "','" + JS.getString("dFirstEmidt") + "',";
                        values = values + JS.getString("nEmi") + "," + JS.getString("nPRD") + "," + JS.getString("nPrincipalAmt") + "," + JS.getString("nCurBal") + ",'A',";
                        // The server's lastvrdttm is stored as dlastvrdt, the value checkMaxId
                        // reads back as maxAcID for the next account pull. The JSON keys cMode and
                        // nColAgentID fill the cPRDMode and nColAgentId columns.
                        values = values + JS.getString("nColAgentID") + "," + JS.getString("Totalcredit") + ",'" + JS.getString("Instmode") + "','" + JS.getString("OldAccount") + "','" + JS.getString("Plancode") + "','Y','" + JS.getString("lastvrdttm") + "'); ";


                        db.execSQL(qsSm + values);
                    } catch (SQLiteException ex) {
                        cnt--;
                        DebugLogger.WriteToFile("SyncFP AM: Insert errorSQL: for  " + qsSm + values + " error :" + ex.getMessage());
                    } catch (JSONException ex) {
                        cnt--;
                        DebugLogger.WriteToFile("SyncFP AM: insert errorJSON: for  " + qsSm + values + " error :" + ex.getMessage());
                    } catch (Exception ex) {
                        cnt--;
                        DebugLogger.WriteToFile("SyncFP AM: insert error: for  " + qsSm + values + " error :" + ex.getMessage());
                    }
                }
                if (cnt > 0) {
                    DebugLogger.WriteToFile("SyncFP AM: " + cnt + " record inserted");
                }
            }
            return "";
        }

        @Override
        protected void onPostExecute(String id) {
            SMarray = new JSONArray();
            if (isNetworkConnected()) {
                DebugLogger.WriteToFile("SyncTP SENDTRANS: started requesting.");
                syncAccountMasterUpdate();
            } else {
                DebugLogger.WriteToFile("SyncTP SENDTRANS: No connectivity found.");
                issyncfromBPrunning = false;
                toggleForeground();
            }
        }
    }

    /**
     * Applies the code pull by replacing each CodeMaster row by nSerialNo. The task then moves on
     * to sendTransactions.
     */
    class insertCm extends AsyncTask<JSONArray, Void, String> {
        private Exception exception;

        @Override
        @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
        protected String doInBackground(JSONArray... prmJSArray) {
            int cnt = 0;
            DebugLogger.WriteToFile("SyncFP CM: Sqlite db DML operation started");
            if (SMarray.length() > 0) {
                String qsSm = "INSERT INTO CodeMaster(nSerialNo,nCtgID,nCodeId,cCodeName,nParentSerialNo) VALUES ";
                String values = "";
                for (int i = 0; i < SMarray.length(); i++) {
                    cnt++;
                    try {
                        JSONObject JDObj = SMarray.getJSONObject(i);
                        String deleteCodeMQS = "DELETE FROM  CodeMaster Where nSerialNo  =" + JDObj.getString("nSerialNo");

                        db.execSQL(deleteCodeMQS);
                        values = " (" + JDObj.getString("nSerialNo") + "," + JDObj.getString("nCtgId") + "," + JDObj.getString("nCodeID") + ",?,";
                        values = values + JDObj.getString("nParentSerialNo") + "); ";

                        // Only cCodeName is bound as a parameter; the numeric ids come from the
                        // JSON keys nCtgId and nCodeID.
                        db.execSQL(qsSm + values, new Object[]{JDObj.getString("cCodeName")});
                    } catch (SQLiteException ex) {
                        cnt--;
                        DebugLogger.WriteToFile("SyncFP CM: Insert errorSQL: for  " + qsSm + values + " error :" + ex.getMessage());
                    } catch (JSONException ex) {
                        cnt--;
                        DebugLogger.WriteToFile("SyncFP CM: insert errorJSON: for  " + qsSm + values + " error :" + ex.getMessage());
                    } catch (Exception ex) {
                        cnt--;
                        DebugLogger.WriteToFile("SyncFP CM: insert error: for  " + qsSm + values + " error :" + ex.getMessage());
                    }
                }
                if (cnt > 0) {
                    DebugLogger.WriteToFile("SyncFP CM: " + cnt + " record inserted");
                }
            }
            return "";
        }

        @Override
        protected void onPostExecute(String id) {
            SMarray = new JSONArray();
            if (isNetworkConnected()) {
                DebugLogger.WriteToFile("SyncFP CUST: started requesting.");
                // After codes, the chain uploads pending transactions before it pulls customers.
                sendTransactions();
            } else {
                DebugLogger.WriteToFile("SyncFP CUST: No connectivity found.");
                issyncfromBPrunning = false;
                toggleForeground();
            }
        }
    }

    /**
     * Applies the scheme pull by replacing each SchemeMaster row by nSchID. The task then moves on
     * to syncCodeMAster.
     */
    class insertSm extends AsyncTask<JSONArray, Void, String> {
        private Exception exception;

        @Override
        @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
        protected String doInBackground(JSONArray... prmJSArray) {
            int cnt = 0;
            DebugLogger.WriteToFile("SyncFP SM: Sqlite db DML operation started");
            if (SMarray.length() > 0) {
                String qsSm = "INSERT INTO SchemeMaster(nSchId,nEntType,cSchCode,cSchName) VALUES";
                String values = "";
                for (int i = 0; i < SMarray.length(); i++) {
                    cnt++;
                    try {
                        JSONObject JDObj = SMarray.getJSONObject(i);
                        values = " (" + JDObj.getString("nSchID") + "," + JDObj.getString("nEntType") + ",?,?);";
                        // The delete runs before the insert, so a repeated nSchID in the response
                        // leaves only its last copy.
                        db.execSQL("Delete from Schememaster Where nSchID = " + JDObj.getString("nSchID"));
                        db.execSQL(qsSm + values, new Object[]{JDObj.getString("cSchCode"), JDObj.getString("cSchName")});
                    } catch (SQLiteException ex) {
                        cnt--;
                        DebugLogger.WriteToFile("SyncFP SM: insert errorSQL: for  " + qsSm + values + " error :" + ex.getMessage());
                    } catch (JSONException ex) {
                        cnt--;
                        DebugLogger.WriteToFile("SyncFP SM: insert errorJSON: for  " + qsSm + values + " error :" + ex.getMessage());
                    } catch (Exception ex) {
                        cnt--;
                        DebugLogger.WriteToFile("SyncFP SM: insert error: for  " + qsSm + values + " error :" + ex.getMessage());
                    }
                }
                if (cnt > 0) {
                    DebugLogger.WriteToFile("SyncFP SM: " + cnt + " record inserted");
                }
            }
            return "";
        }

        @Override
        protected void onPostExecute(String id) {
            SMarray = new JSONArray();
            if (isNetworkConnected()) {
                DebugLogger.WriteToFile("SyncFP CM: started requesting.");
                // The scheme step is followed by the code pull; this is the first handoff of the
                // chain.
                syncCodeMAster();
            } else {
                DebugLogger.WriteToFile("SyncFP CM: No connectivity found.");
                issyncfromBPrunning = false;
                toggleForeground();
            }
        }
    }


}
