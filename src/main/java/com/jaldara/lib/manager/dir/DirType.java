/*
 * Enumerates directory categories; the shown code attaches no paths or other data to them.
 */
package com.jaldara.lib.manager.dir;

public enum DirType {
	APP_BASE,
	CACHE,
	
	IMAGE,
	DATA,
	

	LOG,
	
	SPLASH,
	
	UPDATES,
	
	DB,

	RESURCE,
    
    LOCAL,
    
    DOWNLOAD,
    
    USER,
    
    STORE,
    GIFT
}
