/*
 * Stand-in for Access Computech's FM220 SDK, a device's SDK that no registry serves.
 * It captures nothing: it only opens the USB device of an FM220 that the app holds USB permission for.
 */
package com.acpl.access_computech_fm220_sdk;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;

public class acpl_FM220_SDK {
    private final boolean telecom;
    private UsbDeviceConnection session;

    public acpl_FM220_SDK(Context context, FM220_Scanner_Interface scanner, boolean telecom) {
        this.telecom = telecom;
    }

    public boolean FM220isTelecom() {
        return telecom;
    }

    /** Starts the scanner: an FM220 of this mode (product 33317 telecom, 33312 otherwise) with USB permission. */
    public fm220_Init_Result InitScannerFM220(UsbManager manager, UsbDevice device, String key) {
        if (device.getVendorId() != 3018 || device.getProductId() != (telecom ? 33317 : 33312)) {
            return new fm220_Init_Result(false, null, "Device is not an FM220 of this mode");
        }
        if (!manager.hasPermission(device)) {
            return new fm220_Init_Result(false, null, "No USB permission for FM220");
        }
        session = manager.openDevice(device);
        return new fm220_Init_Result(true, device.getSerialNumber(), null);
    }

    public void stopCaptureFM220() {
        unInitFM220();
    }

    public void unInitFM220() {
        if (session != null) {
            session.close();
            session = null;
        }
    }
}
