/* Stand-in for the FM220 SDK's init result (see acpl_FM220_SDK). */
package com.acpl.access_computech_fm220_sdk;

public class fm220_Init_Result {
    private final boolean result;
    private final String serialNo;
    private final String error;

    fm220_Init_Result(boolean result, String serialNo, String error) {
        this.result = result;
        this.serialNo = serialNo;
        this.error = error;
    }

    public boolean getResult() {
        return result;
    }

    public String getSerialNo() {
        return serialNo;
    }

    public String getError() {
        return error;
    }
}
