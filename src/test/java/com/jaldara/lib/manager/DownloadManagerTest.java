package com.jaldara.lib.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.jaldara.lib.datainterface.databases.DatabaseProvider;
import com.jaldara.lib.manager.checker.CheckErrorStatus;
import com.jaldara.lib.manager.checker.DownloadChecker;
import com.jaldara.lib.manager.dir.DirType;
import com.jaldara.lib.manager.dir.DirectoryContext;
import com.jaldara.lib.manager.dir.DirectoryManager;
import com.jaldara.lib.manager.domain.DownloadOptions;
import com.jaldara.lib.manager.listener.DownloadWraperListener;
import com.jaldara.lib.savefile.domain.SaveFile;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/** 下载经 http.proxyHost 到本机的服务器替身，如同应用运行时 */
@RunWith(RobolectricTestRunner.class)
public class DownloadManagerTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private HttpServer server;
	/**
	 * Synchronized because the server's handler thread appends to it while the test thread reads
	 * it.
	 */
	private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
	private final List<String> events = new ArrayList<String>();
	private final MemoryProvider provider = new MemoryProvider();
	/**
	 * While null, the checks pass and downloads proceed; a test sets a status here to make every
	 * check refuse with it.
	 */
	private CheckErrorStatus refusal;
	private DownloadManager manager;

	@Before
	public void setUp() throws Exception {
		// Port 0 lets the system pick a free port; the real port is read back from getAddress for
		// the proxy property.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String uri = exchange.getRequestURI().toString();
			requests.add(uri);
			// The share-page path gets an HTML page whose link has an &amp;-escaped query; any
			// other path gets "gsv:" plus the path, e.g. /files/m1.gsv yields the 17 bytes
			// "gsv:/files/m1.gsv", which gives the "progress 17/17" event.
			byte[] body = uri.contains("/s/1abc")
					? "<p>a.gsv</p>\n<a class=\"new-dbtn\" href=\"http://d.pcs.baidu.com/file/a.gsv?fid=1&amp;s=2\">下载</a>\n".getBytes("UTF-8")
					: ("gsv:" + exchange.getRequestURI().getPath()).getBytes("UTF-8");
			// Any URI containing "missing" gets a 404, though a body is still sent.
			exchange.sendResponseHeaders(uri.contains("missing") ? 404 : 200, body.length);
			OutputStream out = exchange.getResponseBody();
			out.write(body);
			out.close();
		});
		server.start();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
		final String base = tmp.getRoot().getPath();
		// The lower-cased DirType name becomes the subfolder, so the download folder is
		// <tmp>/download, as the first test expects.
		DirectoryManager.init(new DirectoryContext(base) {
			@Override
			public String getDirName(DirType type) {
				return type.name().toLowerCase();
			}
		});
		manager = startManager();
	}

	@After
	public void tearDown() {
		manager.release();
		server.stop(0);
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}

	private DownloadManager startManager() {
		// Also called after release to simulate a restart, which must reload history from the same
		// provider.
		DownloadManager started = DownloadManagerImpl.getInstance(RuntimeEnvironment.getApplication());
		started.init(provider, new DownloadChecker() {
			@Override
			public CheckErrorStatus check(android.content.Context c, com.jaldara.lib.datainterface.domain.Downloadable item,
					DownloadManager dm) {
				return refusal;
			}
		}, new DownloadOptions());
		started.registerWrapListener(new DownloadWraperListener() {
			public void onChangeStatus(int status, ManagerBean bean) {
				// Status ints are DownloadStatus ordinals, mapped back to names so assertions can
				// compare readable text.
				events.add("status " + DownloadStatus.values()[status]);
			}
			public void onProgress(ManagerBean bean, long progress, long len, String speed, String percent) {
				events.add("progress " + progress + "/" + len + " " + percent);
			}
			public void onError(long version, int code, int type, ManagerBean bean) {
				events.add("error " + version + " " + code + " " + type);
			}
			public void onDataChanged() {
			}
			public void onUrlLoaded(ManagerBean bean) {
				events.add("url");
			}
			public void onDriveChanged(ManagerBean bean) {
			}
		});
		// The version set here is reported as the first number of each error event, and it ends up
		// as the SaveFile's downloader version.
		started.setVersion(6);
		return started;
	}

	private static SaveFile save(String md5, String downloadPath, String baiduUrl) {
		SaveFile sf = new SaveFile();
		sf.setMd5(md5);
		sf.setDownloadPath(downloadPath);
		sf.setBaiduUrl(baiduUrl);
		return sf;
	}

	/**
	 * Polls every 10 ms for up to 10 s and fails with the events so far as the message; the last
	 * idle flushes callbacks posted after the condition became true.
	 */
	private void await(BooleanSupplier done) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (!done.getAsBoolean()) {
			assertTrue("timed out: " + events, System.currentTimeMillis() < end);
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void downloadReachesHistoryWithItsFileAndSurvivesARestart() throws Exception {
		final SaveFile sf = save("m1", "http://saves.example/files/m1.gsv", null);
		manager.start(sf);
		// Both conditions are required, because the status alone does not show that the DOWNLOADED
		// callback has reached the listener.
		await(() -> manager.getStatus(sf) == DownloadStatus.DOWNLOADED && events.contains("status DOWNLOADED"));

		File file = new File(tmp.getRoot(), "download/m1.gsv");
		assertEquals(file.getPath(), sf.getSavePath());
		assertEquals("gsv:/files/m1.gsv", new String(Files.readAllBytes(file.toPath()), "UTF-8"));
		assertTrue(events.toString(), events.contains("progress 17/17 100%"));
		assertEquals("100%", manager.getHistoryBean(sf).getPreviousPercentText());
		// A finished item counts only as history, no longer as a download item.
		assertFalse(manager.isDownloadItem(sf));
		assertEquals(6, sf.getDownloaderVersion());

		manager.release();
		manager = startManager();
		// This SaveFile has only the md5, so the reloaded history must be found by md5 alone.
		SaveFile again = save("m1", null, null);
		assertTrue(manager.isHistoryItem(again));
		assertEquals(file.getPath(), manager.getHistoryBean(again).getItem().getSavePath());
		manager.deleteHistory(manager.getHistoryBean(again));
		// deleteHistory must also remove the row from the provider.
		assertTrue(provider.rows.isEmpty());
	}

	@Test
	public void checkerRefusalIsReportedAsErrorCheckUntilTheUserForcesIt() throws Exception {
		refusal = CheckErrorStatus.NETWORK_GPRS;
		final SaveFile sf = save("m2", "http://saves.example/files/m2.gsv", null);
		manager.start(sf);
		shadowOf(Looper.getMainLooper()).idle();
		// A refusal yields exactly one error event: version 6, ERROR_CHECK, and the refusal's
		// ordinal as the type; no request reaches the server.
		assertEquals("[error 6 " + DownloadManagerImpl.ERROR_CHECK + " " + CheckErrorStatus.NETWORK_GPRS.ordinal() + "]", events.toString());
		assertFalse(manager.isExists(sf));
		assertTrue(requests.isEmpty());

		// Passing false skips the checker, so the refusal, which is still set, no longer blocks
		// the download.
		manager.start(sf, false);
		await(() -> manager.isHistoryItem(sf));
	}

	@Test
	public void queuedItemWaitsForAFreeSlot() throws Exception {
		final SaveFile sf = save("m5", "http://saves.example/files/m5.gsv", null);
		// A limit of 0 leaves no slot; the 100 ms sleep gives the manager time to queue the item
		// as WAIT.
		manager.changeLimit(0);
		manager.start(sf);
		Thread.sleep(100);
		assertEquals(DownloadStatus.WAIT, manager.getStatus(sf));
		assertEquals(0, manager.getRunningCount());
		// Raising the limit alone starts the queued item, with no second start call.
		manager.changeLimit(1);
		await(() -> manager.isHistoryItem(sf));
	}

	@Test
	public void driveLinkIsResolvedBeforeTheDownload() throws Exception {
		// With only a share link set, the manager first fetches the share page, takes the link
		// from it (with &amp; unescaped to &) and downloads that.
		final SaveFile sf = save("m3", null, "http://pan.baidu.com/s/1abc");
		manager.start(sf);
		await(() -> manager.isHistoryItem(sf));
		// Exactly two requests in this order: the page, then the resolved file.
		assertEquals("[http://pan.baidu.com/s/1abc, http://d.pcs.baidu.com/file/a.gsv?fid=1&s=2]", requests.toString());
		assertTrue(events.indexOf("url") < events.indexOf("status STARTED"));
		assertEquals("gsv:/file/a.gsv", new String(Files.readAllBytes(new File(sf.getSavePath()).toPath()), "UTF-8"));
	}

	@Test
	public void failedDownloadStaysAsNetErrorWithoutAFile() throws Exception {
		final SaveFile sf = save("m4", "http://saves.example/missing.gsv", null);
		manager.start(sf);
		await(() -> manager.getStatus(sf) == DownloadStatus.ERROR);
		// For a failed download the error type is the HTTP status, here 404, paired with
		// ERROR_NET.
		assertTrue(events.contains("error 6 " + DownloadManagerImpl.ERROR_NET + " 404"));
		assertEquals(manager.getDownloadBean(sf), manager.getNetErrorTask().get(0));
		// The failed download leaves neither a file nor a history entry.
		assertFalse(new File(tmp.getRoot(), "download/m4.gsv").exists());
		assertNull(manager.getHistoryBean(sf));
	}

	/** 存储替身：只存 key 与保存路径，读回时是新的对象，如同重启后读库 */
	private static class MemoryProvider implements DatabaseProvider<SaveFile> {
		final Map<String, String> rows = new LinkedHashMap<String, String>();

		@Override
		public List<SaveFile> queryAll() {
			List<SaveFile> list = new ArrayList<SaveFile>();
			for (Map.Entry<String, String> row : rows.entrySet()) {
				SaveFile sf = DownloadManagerTest.save(row.getKey(), null, null);
				sf.setSavePath(row.getValue());
				list.add(sf);
			}
			return list;
		}

		@Override
		public void save(SaveFile item) {
			// Saving an md5 that is already stored overwrites its path.
			rows.put(item.getMd5(), item.getSavePath());
		}

		@Override
		public void delete(SaveFile item) {
			rows.remove(item.getMd5());
		}
	}
}
