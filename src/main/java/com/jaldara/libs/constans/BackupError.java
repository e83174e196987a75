/*
 * Maps negative error codes to the user-facing messages shown when a save-file backup, restore or
 * lookup fails. The table is filled once in the static block, and callers look up a message with
 * errorDict.get(code).
 */
package com.jaldara.libs.constans;

import android.annotation.SuppressLint;

import java.util.HashMap;
import java.util.Map;

/**
 * 存档错误信息
 */
@SuppressLint("UseSparseArrays")
public class BackupError {
    public final static int errorDownLoadCode = -8887;

    public final static int errorTitanCode = -8888;

    public final static int errorUserCode = -8889;

    public final static int unknowCode = -9000;

    /**
     * 获取备份问出出现未知错误
     */
    public final static int unknowGetSaveFileCode = -8900;

    public final static int zipError = -8886;

    /**
     * A plain HashMap keyed by error code. get on a code with no entry returns null, and the
     * controller's listeners pass that null on as the message. Codes -1003, -1005 and -1007 map to
     * the same text.
     */
    public final static Map<Integer, String> errorDict = new HashMap<Integer, String>();

    static {

        errorDict.put(-1001, "抱歉，您的手机未获取root权限，无法修改存档");

        errorDict.put(-1002, "抱歉，您未授予root权限，无法修改存档");

        errorDict.put(-1003, "未发现存档文件，请运行游戏后再试");

        errorDict.put(-1004, "未找到存储卡，无法备份存档");

        errorDict.put(-1005, "未发现存档文件，请运行游戏后再试");

        errorDict.put(-1006, "生成配置错误");

        errorDict.put(-1007, "未发现存档文件，请运行游戏后再试");

        errorDict.put(-4001, "未知错误");

        errorDict.put(zipError, "文件已经损坏");

        errorDict.put(errorDownLoadCode, "钛备份下载文件损坏");

        errorDict.put(errorTitanCode, "钛备份解包出现错误");

        errorDict.put(errorUserCode, "用户目录不支持非gsv格式");

        errorDict.put(unknowCode, "备份出现未知错误");

        errorDict.put(unknowGetSaveFileCode, "获得备份问出出现未知错误");
    }
}
