/*
 * Constants for the save list's button modes, one per action.
 */
package com.jaldara.gamehelper.adapter;

/**
 * 存档列表的按钮: 下载、使用、删除(勾选)、上传
 */
public enum PageEnum {
	download, use, delete, upload
}
