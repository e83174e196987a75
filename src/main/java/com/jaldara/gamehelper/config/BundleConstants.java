/*
 * Holds the key strings under which values are put into and read from the data passed between
 * pages, plus a few values that go with those keys.
 */
package com.jaldara.gamehelper.config;

/**
 * 页面间传递值所用的key
 */
public interface BundleConstants {
    /**
     * Interface fields are implicitly public, static and final; string literals are interned
     * already, so the intern() calls below return the same instance as the plain literal here.
     */
    final static String TYPE = "type";
    final static String POS = "pos".intern();
    final static String USER = "user".intern();
    final static String detailPage = "detail".intern();
    
    final static String UID = "uid".intern();
    final static String FROMID = "fromid".intern();
    final static String ID = "id".intern();
    final static String APPID = "appid".intern();
    final static String TOPICID = "topicid".intern();
    final static String USERNAME = "username".intern();
    final static String AVATER = "avater".intern();
    final static String ACTIONTYPE = "actiontype".intern();
    
    
    final static String screenBundle = "screenBundle".intern();
    final static String IMAGE_URLS = "URLS".intern();
    final static String currentPostion = "currentPostion".intern();
    final static String ITEM ="item".intern();
    final static String OPERATION="operation".intern();
    /**
     * The two values stored under the OPERATION key; they must stay distinct.
     */
    final static int OPERATION_INSTALL=1;
    final static int OPERATION_OPEN = 2;
    final static String ACTION_MAIN="com.jaldara.market.main";
    
    final static String PACKAGENAME ="packagename".intern();
    final static String VERSIONCODE="versioncode".intern();
    final static String APPNAME="appname".intern();
    final static String COMMENTTOLOGIN ="COMMENTTOLOGIN".intern();
    final static String COMMENTTOLOGIN_KEY ="COMMENTTOLOGIN_KEY".intern();
    final static String PC_PATH = "pcPath".intern();
}
