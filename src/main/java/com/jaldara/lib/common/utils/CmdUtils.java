/*
 * Runs a batch of shell commands in one su process by writing them to its standard input followed
 * by exit, then drains the merged output and waits for the exit code.
 */
package com.jaldara.lib.common.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

/**
 * 以root身份执行命令
 */
public class CmdUtils {

	/**
	 * 提权命令
	 */
	public static String su = "su";

	/**
	 * 把命令逐行交给su执行，返回su的退出码；su无法启动时返回-1，被拒绝时一般为255
	 */
	public static int executeRoot(List<String> cmds) {
		Process process;
		try {
			// Merging stderr into stdout leaves a single stream to drain.
			process = new ProcessBuilder(su).redirectErrorStream(true).start();
		} catch (IOException e) {
			return -1;
		}
		try {
			OutputStream os = process.getOutputStream();
			for (String cmd : cmds) {
				os.write((cmd + "\n").getBytes());
			}
			os.write("exit\n".getBytes());
			os.close();
		} catch (IOException e) {
			// su已提前退出
		}
		try {
			InputStream in = process.getInputStream();
			byte[] buf = new byte[1024];
			// Output is read and discarded until end of stream before waitFor, so the process
			// cannot block on a full pipe.
			while (in.read(buf) != -1) {
			}
			in.close();
			return process.waitFor();
		} catch (Exception e) {
			process.destroy();
			// Also returned when reading fails or the wait is interrupted.
			return -1;
		}
	}
}
