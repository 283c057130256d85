/*
 * Declares a native hook for logging debug text.
 */
package org.caldavo.guilib;

public class ZAndroidDebugMsg {
    public static native void DebugMsg(String msg);
}
