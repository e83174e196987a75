/*
 * Holds event ID codes as strings; each constant's value is the five digits in its own name.
 */
package com.jaldara.gamehelper.config;

// 统计事件ID
public class LogConstans {
    /**
     * Declaration order has no effect, and no two constants share a value. The codes are not
     * contiguous (there is no 70001 or 50005), so a new code needs its own constant. Check that no
     * existing constant already holds it, since nothing here rejects duplicates.
     */
    public final static String UM_EVENT_00003 = "00003";
    public final static String UM_EVENT_00002 = "00002";
    public final static String UM_EVENT_00001 = "00001";

    public final static String UM_EVENT_00004 = "00004";
    
    public final static String UM_EVENT_00005 = "00005";
    public final static String UM_EVENT_10002 = "10002";
    public final static String UM_EVENT_90001 = "90001";

    public final static String UM_EVENT_50001 = "50001";

    public final static String UM_EVENT_50002 = "50002";

    public final static String UM_EVENT_50003 = "50003";

    public final static String UM_EVENT_50004 = "50004";

    public final static String UM_EVENT_60001 = "60001";

    public final static String UM_EVENT_60002 = "60002";

    public final static String UM_EVENT_60003 = "60003";

    public final static String UM_EVENT_60004 = "60004";

    public final static String UM_EVENT_60005 = "60005";

    public final static String UM_EVENT_70002 = "70002";

    public final static String UM_EVENT_70003 = "70003";

    public final static String UM_EVENT_70004 = "70004";

    public final static String UM_EVENT_80001 = "80001";

    public final static String UM_EVENT_80002 = "80002";

    public final static String UM_EVENT_80003 = "80003";

    public final static String UM_EVENT_80004 = "80004";

    public final static String UM_EVENT_80005 = "80005";

    public final static String UM_EVENT_80006 = "80006";

    public final static String UM_EVENT_80007 = "80007";

    public final static String UM_EVENT_80008 = "80008";

    public final static String UM_EVENT_80009 = "80009";

    public final static String UM_EVENT_80010 = "80010";

    public final static String UM_EVENT_80011 = "80011";

    public final static String UM_EVENT_80012 = "80012";

    public final static String UM_EVENT_80013 = "80013";

    public final static String UM_EVENT_80014 = "80014";

    public final static String UM_EVENT_80015 = "80015";

    public final static String UM_EVENT_80016 = "80016";

}
