/* Stand-in for the FM220 SDK's capture result (see acpl_FM220_SDK): the stand-in captures nothing. */
package com.acpl.access_computech_fm220_sdk;

public class fm220_Capture_Result {
}
