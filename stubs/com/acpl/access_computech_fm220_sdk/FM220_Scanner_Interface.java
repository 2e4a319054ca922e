/* Stand-in for the FM220 SDK's callbacks (see acpl_FM220_SDK). */
package com.acpl.access_computech_fm220_sdk;

import android.graphics.Bitmap;

public interface FM220_Scanner_Interface {
    void ScannerProgressFM220(boolean DisplayImage, Bitmap ScanImage, boolean DisplayText, String statusMessage);

    void ScanCompleteFM220(fm220_Capture_Result result);

    void ScanMatchFM220(fm220_Capture_Result result);
}
