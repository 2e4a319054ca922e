/*
 * Checks how MyService deals with an FM220 USB device under Robolectric's UsbManager shadow. It
 * covers what the service logs at start with or without such a device or its permission, and the
 * FM220type flag it keeps in the last_FM220_type preferences. It also covers how its receiver
 * reacts to permission, attach and detach broadcasts. Devices are built with UsbDevice.Builder and
 * registered on the shadow. Services started through AppHost are destroyed after each test, and
 * log() reads DebugLogger's file of the day.
 */
package serialreader;

import static com.SYDEBEX.AavamAdvisor.AppHost.launch;
import static com.SYDEBEX.AavamAdvisor.AppHost.log;
import static com.SYDEBEX.AavamAdvisor.AppHost.runLooper;
import static com.SYDEBEX.AavamAdvisor.AppHost.startServices;
import static com.SYDEBEX.AavamAdvisor.AppHost.stopServices;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.acpl.access_computech_fm220_sdk.fm220_Capture_Result;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MyServiceTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private final UsbManager usb = (UsbManager) app.getSystemService(Context.USB_SERVICE);
    private final SharedPreferences type = app.getSharedPreferences("last_FM220_type", 0);

    /** A USB device of this vendor and product, its serial "SN" + product, attached with or without permission. */
    private UsbDevice attach(int vendor, int product, boolean permission) {
        // The path ends in the product id, so each product gets its own device name. The serial
        // reader answers "SN" + product, for example SN33317, which the log lines are matched
        // against.
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/" + product, vendor, product, 0, 0, 0, null, null,
                "1.0", new UsbConfiguration[0], null, false, false, false, false, false)
                .build(new IUsbSerialReader.Default() {
                    @Override
                    public String getSerial(String packageName) {
                        return "SN" + product;
                    }
                });
        shadowOf(usb).addOrUpdateUsbDevice(device, permission);
        return device;
    }

    @After
    public void stopApp() {
        stopServices();
    }

    private void startApp() throws Exception {
        launch();
        startServices();
        // Runs the main looper for 100 ms so that what the services posted at start has run before
        // the asserts.
        runLooper(100, () -> false);
    }

    private void broadcast(String action, UsbDevice device, boolean granted) throws Exception {
        app.sendBroadcast(new Intent(action).putExtra(UsbManager.EXTRA_DEVICE, device)
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted));
        // The broadcast is delivered on the main looper, so it runs for 100 ms before the log is
        // read.
        runLooper(100, () -> false);
    }

    @Test
    public void anFm220WithPermissionStartsInTheModeOfItsProduct() throws Exception {
        // Stored false first, so a true read below can only come from the service seeing product
        // 33317 of vendor 3018.
        type.edit().putBoolean("FM220type", false).commit();
        attach(3018, 33317, true);
        startApp();
        assertTrue(log().contains("FM220 ready. SN33317"));
        assertTrue(type.getBoolean("FM220type", false));
    }

    @Test
    public void anFm220WithoutPermissionIsAskedForIt() throws Exception {
        attach(3018, 33312, false);
        startApp();
        assertTrue(log().contains("FM220 requesting permission"));
        assertFalse(log().contains("FM220 ready"));
        // With default true, this holds only if the service stored false for product 33312.
        assertFalse(type.getBoolean("FM220type", true));
    }

    @Test
    public void withoutAnFm220TheStoredTypeIsKept() throws Exception {
        // Vendor 1234 is not the FM220's 3018, so no FM220 is attached and the stored false must
        // stay.
        attach(1234, 1, true);
        type.edit().putBoolean("FM220type", false).commit();
        startApp();
        assertTrue(log().contains("create myservice"));
        assertTrue(log().contains("Pl connect FM220"));
        assertFalse(type.getBoolean("FM220type", true));
    }

    @Test
    public void theReceiverFollowsTheUsbBroadcasts() throws Exception {
        UsbDevice fm220 = attach(3018, 33312, false);
        startApp();

        broadcast("com.access.testappfm220.USB_PERMISSION", fm220, false);
        assertTrue(log().contains("User Blocked USB connection"));

        // Permission is granted in the manager too, so the manager and the broadcast agree.
        shadowOf(usb).addOrUpdateUsbDevice(fm220, true);
        broadcast("com.access.testappfm220.USB_PERMISSION", fm220, true);
        assertTrue(log().contains("FM220 ready. SN33312"));

        broadcast(UsbManager.ACTION_USB_DEVICE_DETACHED, fm220, false);
        assertTrue(log().contains("FM220 disconnected"));

        // a telecom FM220 while the SDK runs in the other mode
        broadcast(UsbManager.ACTION_USB_DEVICE_ATTACHED, attach(3018, 33317, true), false);
        // The service started in product 33312's mode, so a 33317 device must bring this toast and
        // an error line.
        assertEquals("Wrong device type application restart required!", ShadowToast.getTextOfLatestToast());
        assertTrue(log().contains("Error :-"));
    }

    @Test
    public void theScannersReportsReachTheService() throws Exception {
        // Built outside AppHost, so stopApp won't destroy it. The test passes as long as the three
        // callbacks don't throw.
        MyService service = Robolectric.buildService(MyService.class, new Intent(Intent.ACTION_MAIN)).create().get();
        service.ScannerProgressFM220(false, null, true, "Place finger");
        service.ScanCompleteFM220(new fm220_Capture_Result());
        service.ScanMatchFM220(new fm220_Capture_Result());
    }

    @Test
    public void aUsbAttachedIntentAsksForPermission() throws Exception {
        UsbDevice fm220 = attach(3018, 33317, false);
        // Removed from the manager, so the device exists only as the intent's extra. The log must
        // still show the connect prompt and a permission request for it.
        shadowOf(usb).removeUsbDevice(fm220);
        Robolectric.buildService(MyService.class, new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED)
                .putExtra(UsbManager.EXTRA_DEVICE, fm220)).create().startCommand(0, 1);
        assertTrue(log().contains("Pl connect FM220"));
        assertTrue(log().contains("FM220 requesting permission"));
    }
}
