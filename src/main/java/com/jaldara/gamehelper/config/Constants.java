/*
 * Holds validation regexes and shared string names.
 */
package com.jaldara.gamehelper.config;

public class Constants {
    public final static String REGULAR_MAIL = "[0-9a-zA-Z]+([-+.'][0-9a-zA-Z]+)*@[0-9a-zA-Z]+([-.][0-9a-zA-Z]+)*\\.[0-9a-zA-Z]+([-.][0-9a-zA-Z]+)*";
    /**
     * Accepts 6 to 17 ASCII letters or digits only, e.g. abc123.
     */
    public final static String REGULAR_PWD = "^[0-9a-zA-Z]{6,17}$"; 
    public final static String update = "update".intern();
    public final static String jaldara_package = "com.jaldara.market".intern();

}
