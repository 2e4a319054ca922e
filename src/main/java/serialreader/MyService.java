/*
 * Keeps a USB fingerprint scanner ready for as long as the service lives. On creation it builds an
 * SDK object whose mode comes from the attached device's product ID or from the mode saved in
 * shared preferences. It then registers a receiver for attach, detach and permission broadcasts,
 * and either requests USB permission or initializes the scanner. The receiver repeats that
 * permission-or-init step on later attaches and granted replies, and stops and uninitializes the
 * scanner on detach. Each start intent also passes through onNewIntent. Outcomes are recorded
 * through DebugLogger.
 */
package serialreader;

import android.annotation.TargetApi;
import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.RequiresApi;
import android.support.v4.app.NotificationCompat;
import android.webkit.WebView;
import android.widget.Toast;

import com.SYDEBEX.AavamAdvisor.MainActivity;
import com.SYDEBEX.AavamAdvisor.R;
import com.acpl.access_computech_fm220_sdk.FM220_Scanner_Interface;
import com.acpl.access_computech_fm220_sdk.acpl_FM220_SDK;
import com.acpl.access_computech_fm220_sdk.fm220_Capture_Result;
import com.acpl.access_computech_fm220_sdk.fm220_Init_Result;

import java.net.InetAddress;
import java.net.UnknownHostException;

import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.dialogs.DebugLogger;

/**
 * The service passes itself as the callback target when it constructs acpl_FM220_SDK, so scanner
 * events come back through the three interface methods below.
 */
public class MyService extends IntentService  implements FM220_Scanner_Interface {
    private static final int NOTIFICATION_ID = -574543954;
    WebView webviewer;
    MediaPlayer myPlayer = null;

    /**
     * The same action string names the permission PendingIntent and is part of the receiver's
     * filter, so the system's permission reply comes back to mUsbReceiver.
     */
    private static final String ACTION_USB_PERMISSION = "com.access.testappfm220.USB_PERMISSION";
    private UsbManager manager;
    private PendingIntent mPermissionIntent;
    private acpl_FM220_SDK FM220SDK;
    private byte[] t1, t2;
    /**
     * onNewIntent requests permission only while this is null, and the detach branch resets it to
     * null.
     */
    private UsbDevice usb_Dev;

    /**
     * On every broadcast the receiver first rebuilds manager and mPermissionIntent from the given
     * context, then checks the action against each of the three cases in turn.
     */
    public final BroadcastReceiver mUsbReceiver =  new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            DebugLogger.WriteToFile("start my service receiver");
            try {
                manager =
                        (UsbManager) context
                                .getSystemService(Context.USB_SERVICE);
                Intent piIntent = new Intent(ACTION_USB_PERMISSION);

                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
                    piIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }

                // Request code 1 and the same intent as in onCreate(Bundle), so the system hands
                // back an equivalent PendingIntent rather than a distinct one.
                mPermissionIntent = PendingIntent.getBroadcast(
                        context,
                        1,
                        piIntent,
                        0);
            } catch (Exception ex) {
                DebugLogger.WriteToFile(ex.getMessage());
            }

            String action = intent.getAction();
            if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                UsbDevice device = intent
                        .getParcelableExtra(UsbManager.EXTRA_DEVICE);
                int pid = device.getProductId();
                int vid = device.getVendorId();
                // A device counts as the scanner only when its vendor ID is 3018 and its product
                // ID is 33317 or 33312. This same test recurs in every branch of the class.
                if (((pid == 33317) || (pid == 33312)) && (vid == 3018)) {
                    FM220SDK.stopCaptureFM220();
                    FM220SDK.unInitFM220();
                    usb_Dev = null;
                    DebugLogger.WriteToFile("FM220 disconnected");
                }
            }


            // A permission reply initializes the scanner only when permission was granted and the
            // extra device passes the ID test.
            if (ACTION_USB_PERMISSION.equals(action)) {
                synchronized (this) {
                    UsbDevice device = intent
                            .getParcelableExtra(UsbManager.EXTRA_DEVICE);

                    if (intent.getBooleanExtra(
                            UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                        if (device != null) {
                            int pid = device.getProductId();
                            int vid = device.getVendorId();
                            if (((pid == 33317) || (pid == 33312)) && (vid == 3018)) {

                                // The init result carries either success with a serial number or
                                // an error text, and both outcomes are only logged.
                                fm220_Init_Result res = FM220SDK.InitScannerFM220(
                                        manager, device, Telecom_Device_Key);

                                if (res.getResult()) {
                                    DebugLogger.WriteToFile("FM220 ready. "
                                            + res.getSerialNo());
                                } else {
                                    DebugLogger.WriteToFile("Error :-" + res.getError());
                                }

                            }
                        }
                    } else {
                        DebugLogger.WriteToFile("User Blocked USB connection");
                        DebugLogger.WriteToFile("FM220 ready");
                    }
                }
            }
            // On attach, a matching device already holding permission is initialized at once.
            // Otherwise permission is requested, and initialization happens later in the
            // permission branch above.
            if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                synchronized (this) {
                    UsbDevice device = intent
                            .getParcelableExtra(UsbManager.EXTRA_DEVICE);

                    if (device != null) {
                        int pid = device.getProductId();
                        int vid = device.getVendorId();

                        // Warns when product 33317 arrives while FM220isTelecom() is false, or
                        // 33312 while it is true. The SDK object is not rebuilt here, so the
                        // message asks for a restart instead.
                        if (((pid == 33317) && (vid == 3018) && (!FM220SDK.FM220isTelecom())) ||
                                ((pid == 33312) && (vid == 3018) && (FM220SDK.FM220isTelecom()))) {
                            Toast.makeText(context, "Wrong device type application restart required!", Toast.LENGTH_LONG).show();
                        }
                        if (((pid == 33317) || (pid == 33312)) && (vid == 3018)) {
                            if (!manager.hasPermission(device)) {
                                DebugLogger.WriteToFile("FM220 requesting permission");
                                manager.requestPermission(device,
                                        mPermissionIntent);
                            } else {
                                fm220_Init_Result res = FM220SDK.InitScannerFM220(
                                        manager, device, Telecom_Device_Key);
                                if (res.getResult()) {
                                    DebugLogger.WriteToFile("FM220 ready. " + res.getSerialNo());
                                } else {
                                    DebugLogger.WriteToFile("Error :-" + res.getError());
                                }
                            }
                        }
                    }
                }
            }
        }

    };
    /**
     * Passed as the key argument to every InitScannerFM220 call in this class.
     */
    private static final String Telecom_Device_Key = "";

    public MyService() {
        // Names the IntentService worker thread.
        super("Worker");
    }

    /**
     * Overriding without calling super means IntentService never queues these intents, so
     * onHandleIntent is not reached through this path. Because of START_STICKY, a restart can
     * deliver a null intent, which onNewIntent absorbs in its catch.
     */
    @Override
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public int onStartCommand(Intent intent, int flags, int startId) {
        onNewIntent(intent);
        // invokeWS runs only when an active network exists.
        if (isNetworkConnected()) {
            invokeWS(intent);
        }
        return START_STICKY;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // super.onCreate() runs first, then the real setup in the Bundle overload, which receives
        // null.
        onCreate(null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Undoes the registerReceiver call made in onCreate(Bundle).
        unregisterReceiver(mUsbReceiver);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    }

    public void invokeWS(Intent intent) {
    }
    /**
     * Builds an auto-cancelling notification with the default notification sound that opens
     * MainActivity. Notify ID 0 is fixed, so a new notification replaces the previous one.
     */
    private void addNotification(Intent notificationIntent1, String Title, String text) {
        Context context = getApplicationContext();

        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(this)
                        .setSmallIcon(R.mipmap.icon)
                        .setContentTitle(Title)
                        .setContentText(text)
                        .setSound(soundUri)
                        .setAutoCancel(true);

        Intent notificationIntent = new Intent(context, MainActivity.class);
        // FLAG_UPDATE_CURRENT with request code 0 reuses one PendingIntent and refreshes its
        // extras.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
                notificationIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(contentIntent);
        NotificationManager manager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        manager.notify(0, builder.build());
    }
    private int getIconResId() {
        Context context = getApplicationContext();
        Resources res = context.getResources();
        String pkgName = context.getPackageName();

        // getIdentifier returns 0 when no drawable named "icon" exists in this package.
        return res.getIdentifier("icon", "drawable", pkgName);
    }
    private boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        // True as soon as any active network exists, whether or not it actually reaches the
        // internet.
        return (cm.getActiveNetworkInfo() != null);
    }
    /**
     * Resolves the host of a fixed URL through DNS. It returns false only when resolution throws
     * UnknownHostException, and the lookup blocks the calling thread.
     */
    public boolean isInternetAvailable()
    {
        try
        {
            InetAddress ipAddr = InetAddress.getByName(Uri.parse("https://server.example:4000").getHost());

            if(ipAddr.equals(""))
            {
                return false;
            }
            else
            {
                return true;
            }
        }
        catch (UnknownHostException e) {
            return false;
        }
    }
    public CordovaInterface cordova;
    public CordovaWebView webView;
    @Override
    public void ScannerProgressFM220(final boolean DisplayImage,
                                     final Bitmap ScanImage, final boolean DisplayText,
                                     final String statusMessage) {
        // Each SDK callback hands a Runnable to AsyncTask's shared thread pool and returns at
        // once.
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
            public void run() {
            }
        });
    }

    @Override
    public void ScanCompleteFM220(final fm220_Capture_Result result) {
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
            public void run() {
            }
        });

    }

    @Override
    public void ScanMatchFM220(final fm220_Capture_Result _result) {
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
            public void run() {
            }
        });

    }

    /**
     * The Bundle parameter is never read; onCreate() always calls this method with null.
     */
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
    protected void onCreate(final Bundle savedInstanceState) {
        DebugLogger.WriteToFile("create myservice");
        // The file "last_FM220_type" holds the last SDK mode under key "FM220type", which defaults
        // to true when never saved.
        SharedPreferences sp = getSharedPreferences("last_FM220_type", 0);
        boolean oldDevType = sp.getBoolean("FM220type", true);

        manager = (UsbManager) getSystemService(Context.USB_SERVICE);

        Intent piIntent = new Intent(ACTION_USB_PERMISSION);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            piIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        // Request code 1 and the same action as the receiver's copy keep both code paths on one
        // PendingIntent.
        mPermissionIntent = PendingIntent.getBroadcast(getBaseContext(), 1,
                piIntent, 0);


        IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
        filter.addAction(ACTION_USB_PERMISSION);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        // The receiver must be registered before the device scan so that permission replies to
        // requests made in the loop are not missed.
        registerReceiver(mUsbReceiver, filter);


        UsbDevice device = null;

        // A fresh SDK object is built for every device visited until the first scanner breaks the
        // loop. For example, with a list of [another device, a 33312 device], the first pass
        // builds one with the stored mode, and the second builds one with false, saves false and
        // stops.
        for (UsbDevice mdevice : manager.getDeviceList().values()) {
            boolean devType;
            int pid = mdevice.getProductId();
            int vid = mdevice.getVendorId();

            // Pick the SDK mode from the attached FM220 model, else reuse the stored type
            if ((pid == 33317) && (vid == 3018)) {
                FM220SDK = new acpl_FM220_SDK(getApplicationContext(),
                        this, true);
                devType = true;
            } else {
                if ((pid == 33312) && (vid == 3018)) {
                    FM220SDK = new acpl_FM220_SDK(getApplicationContext(),
                            this, false);
                    devType = false;
                } else {
                    FM220SDK = new acpl_FM220_SDK(getApplicationContext(),
                            this, oldDevType);

                    devType = oldDevType;
                }
            }

            // Preferences are written only when the mode changes, and apply() saves them
            // asynchronously.
            if (oldDevType != devType) {
                SharedPreferences.Editor editor = sp.edit();
                editor.putBoolean("FM220type", devType);
                editor.apply();
            }
            if (((pid == 33317) || (pid == 33312)) && (vid == 3018)) {
                device = mdevice;
                if (!manager.hasPermission(device)) {
                    DebugLogger.WriteToFile("FM220 requesting permission");
                    manager.requestPermission(device, mPermissionIntent);

                } else {
                    Intent intent1 = new Intent(ACTION_USB_PERMISSION);
                    if (intent1.getAction().equals(
                            "android.hardware.usb.action.USB_DEVICE_ATTACHED")) {
                    }

                    fm220_Init_Result res = FM220SDK.InitScannerFM220(
                            manager, device, Telecom_Device_Key);

                    if (res.getResult()) {
                        DebugLogger.WriteToFile("FM220 ready. " + res.getSerialNo());
                    } else {
                        DebugLogger.WriteToFile("Error :-" + res.getError());
                    }
                }
                // Stopping at the first scanner keeps FM220SDK as the instance built for that
                // device.
                break;
            }
        }

        // With no scanner attached, including an empty device list, an SDK object is still created
        // in the stored mode so the receiver has one to use on a later attach.
        if (device == null) {
            DebugLogger.WriteToFile("Pl connect FM220");
            FM220SDK = new acpl_FM220_SDK(getApplicationContext(),
                    this, oldDevType);
        }
    }

    /**
     * Acts only on an attach start intent for product 33317 while usb_Dev is null, and then only
     * requests permission. Initialization follows when the receiver gets the permission reply. The
     * manager check covers a call made before onCreate(Bundle) has set it.
     */
    protected void onNewIntent(Intent intent) {
        DebugLogger.WriteToFile("start my service intent");
        try {
            if (intent.getAction().equals(
                    "android.hardware.usb.action.USB_DEVICE_ATTACHED")) {
                if (usb_Dev == null) {
                    UsbDevice device = intent
                            .getParcelableExtra(UsbManager.EXTRA_DEVICE);

                    if (device != null) {
                        int pid = device.getProductId();
                        int vid = device.getVendorId();

                        if ((pid == 33317) && (vid == 3018)) {
                            if (manager != null) {
                                if (!manager.hasPermission(device)) {
                                    DebugLogger.WriteToFile("FM220 requesting permission");
                                    manager.requestPermission(device,
                                            mPermissionIntent);


                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception ex) {
            // Any exception here, for example from a null intent or an intent without an action,
            // is only printed to the stack trace and the start continues.
            ex.printStackTrace();
        }
    }

}
