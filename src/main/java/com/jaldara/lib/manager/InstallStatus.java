/*
 * Install states kept in ManagerBean.installStatus, where NULL is the starting value.
 */
package com.jaldara.lib.manager;

/**
 * 安装的状态：无、排队、校验、解压数据、安装apk、出错
 */
public enum InstallStatus {
	NULL, WAIT, VERIFYING, UNPACKING, INSTALLINGAPK, ERROR
}
