/*
 * Starts the server process once per JVM and then sets the proxy and trust-store system
 * properties. The http.proxyPort property also acts as the already-started flag, and start is
 * synchronized so that concurrent callers launch only one process. await pumps Robolectric's main
 * looper so that callbacks posted there by network work can run.
 */
package com.jaldara.libs;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.concurrent.Callable;

/**
 * 测试用：在空闲的 127.0.0.1 端口上启动服务器替身 stubs/server/SaveServer.java(临时数据目录，
 * 整个 JVM 一份)，并把 http 与 https 代理指向它、信任它的证书，代码里的主机名照旧
 */
public class ServerStandIn {

	public static synchronized void start() throws Exception {
		if (System.getProperty("http.proxyPort") != null) {
			return;
		}
		// Binding port 0 makes the system pick a free port. The socket is closed again so that the
		// child process can bind that port itself.
		ServerSocket socket = new ServerSocket(0, 0, InetAddress.getByName("127.0.0.1"));
		int port = socket.getLocalPort();
		socket.close();
		File dir = Files.createTempDirectory("savedata").toFile();
		File log = new File(dir, "server.log");
		// Runs the server source with the current JVM's java launcher, passing the port and a data
		// folder. Its output and errors both go to server.log, which is how readiness is seen.
		final Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
				"stubs/server/SaveServer.java", String.valueOf(port), new File(dir, "data").getPath())
				.redirectErrorStream(true).redirectOutput(log).start();
		// The hook stops the server when the test JVM exits, since nothing else ends the process.
		Runtime.getRuntime().addShutdownHook(new Thread() {
			public void run() {
				process.destroy();
			}
		});
		// Polls the log every 50 ms for the ready line, at most 600 times (about 30 seconds). If
		// the process dies first, its log becomes the exception message. If the rounds run out,
		// start carries on without an error.
		for (int i = 0; i < 600 && !new String(Files.readAllBytes(log.toPath())).contains("SaveServer on"); i++) {
			if (!process.isAlive()) {
				throw new IllegalStateException(new String(Files.readAllBytes(log.toPath())));
			}
			Thread.sleep(50);
		}
		// The properties are set only after the server is ready, and http.proxyPort is the one
		// tested at the top.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(port));
		System.setProperty("https.proxyHost", "127.0.0.1");
		System.setProperty("https.proxyPort", String.valueOf(port));
		// The trust store is read from the data folder handed to the server process.
		System.setProperty("javax.net.ssl.trustStore", new File(dir, "data/stand-in.p12").getPath());
		System.setProperty("javax.net.ssl.trustStorePassword", "stand-in");
	}

	/** 让主线程的消息跑起来，直到 done 为真(至多约 10 秒) */
	public static void await(Callable<Boolean> done) throws Exception {
		// Up to 1000 rounds with a 10 ms sleep each. The final idle runs whatever was posted after
		// done turned true or the rounds ran out.
		for (int i = 0; i < 1000 && !done.call(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}
}
