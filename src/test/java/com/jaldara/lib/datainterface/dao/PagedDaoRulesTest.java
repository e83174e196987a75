/*
 * Checks AbstractItemDao rules through CachedDao, a Comment list that always loads its cache and
 * copies each result into its own recorder after the base class has handled it. Tests queue
 * HttpPeer replies, which are used in request order. They then compare what the peer received with
 * what the dao and its adapter hold. The rules covered are the cache file keyed by address and
 * POST body, form and multipart POST bodies, paged POSTs, adapter notification, the DataView retry
 * hook, and UserDao's login result.
 */
package com.jaldara.lib.datainterface.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.jaldara.lib.config.MzwConfig;
import com.jaldara.lib.datainterface.domain.Comment;
import com.jaldara.lib.datainterface.domain.User;
import com.jaldara.lib.network.ExecuteRequest;
import com.jaldara.lib.network.HttpPeer;
import com.jaldara.lib.network.PostRequest;
import com.jaldara.lib.view.common.DataView;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PagedDaoRulesTest {

	/** a comments list that keeps its pages in the cache */
	static class CachedDao extends AbstractItemDao<Comment> {
		/**
		 * Fed only from onComplete and onError, so each finished request adds one event and the
		 * tests await 1, then 2.
		 */
		HttpPeer.Recorder<Comment> rec = new HttpPeer.Recorder<Comment>();

		CachedDao(String url) {
			super(null, url);
		}

		CachedDao(PostRequest request) {
			super(null, request);
		}

		@Override
		public void onComplete(Object resultData) {
			// super runs first, so totalCount and itemDatas already hold the parsed page when they
			// are recorded.
			super.onComplete(resultData);
			rec.onComplete(totalCount, itemDatas);
		}

		@Override
		public void onError(int code, Throwable error, Object errorMsg) {
			super.onError(code, error, errorMsg);
			rec.onError(code, error, errorMsg);
		}

		protected Class getItemClass() {
			return Comment.class;
		}

		protected boolean needEncypt() {
			return false;
		}

		/**
		 * Returning true lets first(false) read the saved page from the cache file instead of the
		 * network.
		 */
		public boolean needLoadCache() {
			return true;
		}

		/**
		 * Matches the datas element whose count attribute CommentDaoTest.page writes.
		 */
		protected String getCountTag() {
			return "datas";
		}

		protected String getIconPath(int pos) {
			return null;
		}

		protected void prepare(ExecuteRequest request) {
			request.putInExtends("class", Comment.class);
			request.putInExtends("countTag", "datas");
		}
	}

	/** a list that counts the times it is told of new items */
	static class Counting extends BaseAdapter {
		/**
		 * notifyDataSetChanged is overridden without calling super, so it only counts and no
		 * observer is told.
		 */
		int notified;

		@Override
		public void notifyDataSetChanged() {
			notified++;
		}

		public int getCount() {
			return 0;
		}

		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			return null;
		}
	}

	private HttpPeer peer;

	@Before
	public void setUp() throws Exception {
		MzwConfig.getInstance().init(RuntimeEnvironment.getApplication(), null);
		peer = new HttpPeer();
	}

	@After
	public void tearDown() {
		peer.stop();
	}

	@Test
	public void pageIsSavedUnderItsKeyAndLoadedFromCache() throws Exception {
		peer.answer(200, "text/xml", CommentDaoTest.page(1, "缓存"));
		peer.answer(200, "text/xml", CommentDaoTest.page(1, "网络"));
		CachedDao net = new CachedDao(peer.url("/list"));
		net.first(true);
		net.rec.await(1);
		// A network load with first(true) still writes the page to the file at getPath().
		assertTrue(new File(net.getPath()).isFile());

		CachedDao cached = new CachedDao(peer.url("/list"));
		// For the same address, first(false) gets the same path, reads 缓存 from the file and sends
		// no request, so the peer still counts one.
		cached.first(false);
		cached.rec.await(1);
		assertEquals(net.getPath(), cached.getPath());
		assertEquals("complete 1", cached.rec.last());
		assertEquals("缓存", cached.getItem(0).getContent());
		assertEquals(1, peer.requests.size());

		// no cache file for another address: it loads from the network
		CachedDao other = new CachedDao(peer.url("/other"));
		// /other has no cache file yet, so this load uses the network and takes the second queued
		// reply, 网络.
		other.first(false);
		other.rec.await(1);
		assertEquals("网络", other.getItem(0).getContent());
		assertEquals(2, peer.requests.size());

		// a cache file that does not parse is an error, not a page
		Files.write(new File(other.getPath()).toPath(), "<datas><comment><content>x</datas>".getBytes());
		// The cache of /other was just overwritten with unclosed XML, so a new dao for that
		// address must report an error.
		CachedDao broken = new CachedDao(peer.url("/other"));
		broken.first(false);
		broken.rec.await(1);
		assertTrue(broken.rec.last().startsWith("error"));
	}

	private static CachedDao post(HttpPeer peer, String content) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("content", content);
		return new CachedDao(new PostRequest(peer.url("/post"), params, null));
	}

	@Test
	public void postSendsItsParametersAndTheBodyJoinsTheCacheKey() throws Exception {
		peer.answer(200, "text/xml", CommentDaoTest.page(1, "一"));
		// The value a%2Bb reaches the peer's form decoder and comes out as a+b, which shows it is
		// put into the body as given and decoded only once on receipt.
		CachedDao posted = post(peer, "a%2Bb");
		posted.first(true);
		posted.rec.await(1);
		HttpPeer.Request request = peer.requests.get(0);
		assertEquals("POST", request.method);
		assertEquals("application/x-www-form-urlencoded", request.type);
		Map<String, String> form = HttpPeer.form(request.body);
		assertEquals("a+b", form.get("content"));
		// source is added by the request even though the caller never set it.
		assertEquals(MzwConfig.SOURCE, form.get("source"));
		assertEquals("一", posted.getItem(0).getContent());

		peer.answer(200, "text/xml", CommentDaoTest.page(1, "二"));
		peer.answer(200, "text/xml", CommentDaoTest.page(1, "三"));
		CachedDao same = post(peer, "a%2Bb");
		CachedDao other = post(peer, "c");
		same.first(true);
		other.first(true);
		same.rec.await(1);
		other.rec.await(1);
		// The same body gives the same path and a different body a different one, so the body is
		// part of the cache key.
		assertEquals(posted.getPath(), same.getPath());
		assertFalse(posted.getPath().equals(other.getPath()));
	}

	@Test
	public void postResultsReachTheListAndPagedPostsAdvance() throws Exception {
		peer.answer(200, "text/xml", CommentDaoTest.page(1, "一"));
		CachedDao plain = post(peer, "a");
		Counting list = new Counting();
		plain.setAdapter(list);
		plain.first(true);
		plain.rec.await(1);
		assertEquals(1, list.notified);

		// a paged POST asks for the next page and adds it after the first
		peer.answer(200, "text/xml", CommentDaoTest.page(3, "一", "二"));
		peer.answer(200, "text/xml", CommentDaoTest.page(3, "三"));
		// needPostPage returning true makes the paging parameters go into the POST body. Request
		// index 2 is this dao's second request, after plain's request and its own first one.
		CachedDao paged = new CachedDao(new PostRequest(peer.url("/post"), new HashMap<String, String>(), null)) {
			@Override
			protected boolean needPostPage() {
				return true;
			}
		};
		paged.setPageSize(2);
		paged.first(true);
		paged.rec.await(1);
		paged.next(true);
		paged.rec.await(2);
		assertEquals("2", HttpPeer.form(peer.requests.get(2).body).get("pagenum"));
		// Two items from the first page plus one from the second make 3, with the later page
		// appended after the earlier one.
		assertEquals(3, paged.getCount());
		assertEquals("三", paged.getItem(2).getContent());
	}

	@Test
	public void retryAfterAFailedFirstPageStillUpdatesTheList() throws Exception {
		// A one-slot array lets the anonymous DataView store the listener, because a local
		// variable captured by it must be final.
		final View.OnClickListener[] retry = new View.OnClickListener[1];
		peer.answer(500, "text/plain", "busy");
		peer.answer(200, "text/xml", CommentDaoTest.page(1, "一"));
		CachedDao dao = new CachedDao(peer.url("/list"));
		dao.dataView = new DataView(RuntimeEnvironment.getApplication()) {
			@Override
			public void setRetryOnClickListener(View.OnClickListener listener) {
				retry[0] = listener;
			}
		};
		Counting list = new Counting();
		dao.setAdapter(list);
		dao.first(true);
		dao.rec.await(1);
		retry[0].onClick(null);
		dao.rec.await(2);
		assertEquals("complete 1", dao.rec.last());
		// The failed first attempt does not notify the list; the retried load does, once.
		assertEquals(1, list.notified);
	}

	@Test
	public void multipartPostSendsFileAndTextAndReportsProgress() throws Exception {
		File file = File.createTempFile("save", ".gsv");
		Files.write(file.toPath(), "存档数据".getBytes("UTF-8"));
		Map<String, String> params = new HashMap<String, String>();
		params.put("uid", "9");
		Map<String, PostRequest.PostContent> files = new HashMap<String, PostRequest.PostContent>();
		files.put("file", new PostRequest.PostContent(file, "application/octet-stream"));
		peer.answer(200, "text/xml", "<response><datas count=\"0\"/></response>");
		CachedDao dao = new CachedDao(new PostRequest(peer.url("/up"), params, files)) {
			@Override
			public void onProgress(long downloaded, long total) {
				rec.onProgress(downloaded, total);
			}
		};
		dao.first(true);
		dao.rec.await(1);
		HttpPeer.Request request = peer.requests.get(0);
		assertTrue(request.type.startsWith("multipart/form-data; boundary="));
		// The peer keeps the body as one char per byte, so re-encoding with ISO-8859-1 gives back
		// the bytes, which then decode as UTF-8 to the Chinese text.
		String body = new String(request.body.getBytes("ISO-8859-1"), "UTF-8");
		assertTrue(body.contains("name=\"uid\"\r\n\r\n9\r\n"));
		assertTrue(body.contains("filename=\"" + file.getName() + "\"\r\nContent-Type: application/octet-stream\r\n\r\n存档数据\r\n"));
		// For the same reason the body length in chars equals the bytes sent; that must equal the
		// reported total, and the last progress must reach it.
		assertEquals(request.body.length(), dao.rec.total);
		assertEquals(dao.rec.total, dao.rec.progress);
	}

	@Test
	public void userDaoPostsTheLoginAndHandsOverTheUserOrTheServerCode() throws Exception {
		// Two replies: result code 1 with the user for the first login, and code -2 with an errmsg
		// for the second.
		peer.answer(200, "text/xml", "<response><datas count=\"1\"><result><code>1</code></result>"
				+ "<user><userid>12</userid><username>小明</username></user></datas></response>");
		peer.answer(200, "text/xml", "<response><datas count=\"0\"><result><code>-2</code>"
				+ "<errmsg>密码错误</errmsg></result></datas></response>");
		HttpPeer.Recorder<User> rec = new HttpPeer.Recorder<User>();
		UserDao dao = new UserDao(null, peer.url("/api/mzw_user_login.php"));
		dao.setUser(new User("小明", "secret1"));
		dao.setListener(rec);
		dao.first(true);
		// A successful login yields three events, with completing at index 1 before the final
		// complete; the failed one adds two more, hence 5.
		rec.await(3);
		Map<String, String> form = HttpPeer.form(new String(peer.requests.get(0).body.getBytes("ISO-8859-1"), "UTF-8"));
		assertEquals("小明", form.get("username"));
		assertEquals("secret1", form.get("pwd"));
		assertEquals("0", form.get("type"));
		assertEquals("complete", rec.last());
		assertEquals(12, ((User) rec.lastValue()).getUserid());
		assertEquals("completing", rec.events.get(1));

		UserDao wrong = new UserDao(null, peer.url("/api/mzw_user_login.php"));
		wrong.setUser(new User("小明", "secret2"));
		wrong.setListener(rec);
		wrong.first(true);
		rec.await(5);
		assertEquals("error -2", rec.last());
		assertEquals("密码错误", rec.lastValue());
	}
}
