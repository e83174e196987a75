/*
 * Integer result codes for the mount operations: codes from 10000 report success or a passed
 * check, and codes from 20000 report failures. Callers compare results against these values, so
 * each code must stay distinct.
 */
package com.jaldara.lib.mount;

public class MountCode {
	

	public static int MOUNT_SUCCESS = 10000;
	
	public static int MOUNT_CHECK_OK = 10001;
	
	public static int UNMOUNT_SUCCESS = 10002;
	
	public static int MOUNT_UNKNOW_ERROR = 20000;
	
	public static int UNMOUNT_UNKNOW_ERROR = 20001;
	
	public static int MOUNT_ERROR_NO_EXSDCARD = 20002;
	
	public static int MOUNT_NO_ROOT_NULL = 20003;
	
	public static int MOUNT_NO_ROOT_FAIL = 20004;
		
	public static int MOUNT_ERROR_MOUNT_PATH = 20005;
	
	public static int MOUNT_ERROR_DEVICE_PATH = 20006;
	
	public static int MOUNT_ERROR_PANME = 20007;
	
	public static int MOUNT_ERROR_CONTEXT = 20008;
	
}
