/*
 * Runs CommentDao against HttpPeer, which answers queued replies in order and records each request
 * it gets. Every dao here is built by dao() with appid 7, fromid 3, page size 2 and the shared
 * recorder rec, so event indexes keep counting across daos within a test. Each finished request
 * adds two events to rec. The tests therefore wait on running totals of 2, 4, 6 and 8, and read
 * each result at the odd indexes 1, 3 and 5.
 */
package com.jaldara.lib.datainterface.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.jaldara.lib.common.security.Base;
import com.jaldara.lib.common.security.SecurityUtils;
import com.jaldara.lib.config.MzwConfig;
import com.jaldara.lib.datainterface.domain.Comment;
import com.jaldara.lib.network.HttpError;
import com.jaldara.lib.network.HttpPeer;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CommentDaoTest {

	private HttpPeer peer;
	private HttpPeer.Recorder<Comment> rec = new HttpPeer.Recorder<Comment>();

	@Before
	public void setUp() throws Exception {
		MzwConfig.getInstance().init(RuntimeEnvironment.getApplication(), null);
		peer = new HttpPeer();
	}

	@After
	public void tearDown() {
		peer.stop();
	}

	/**
	 * Builds a reply whose count attribute is the total and which holds one comment per content;
	 * page(3, "一", "二") is the first of two pages for three comments.
	 */
	static String page(int count, String... contents) {
		StringBuilder sb = new StringBuilder("<response><datas count=\"" + count + "\">");
		for (String c : contents) {
			sb.append("<comment><content>").append(c).append("</content></comment>");
		}
		return sb.append("</datas></response>").toString();
	}

	private CommentDao dao(String url) {
		CommentDao dao = new CommentDao(null, url, 7, 3);
		dao.setPageSize(2);
		dao.setHttpListener(rec);
		return dao;
	}

	/** the parameters hidden in the "query" parameter (apiLevel 0) */
	private Map<String, String> query(int i) throws Exception {
		// At apiLevel 0 the parameters travel Base-encoded inside the query parameter. The text
		// after '?' is parsed, query is decoded and read as UTF-8, and that result is parsed again
		// as a form.
		String uri = peer.requests.get(i).uri;
		String base = HttpPeer.form(uri.substring(uri.indexOf('?') + 1)).get("query");
		return HttpPeer.form(new String(Base.decode(base.getBytes()), "UTF-8"));
	}

	private String content(int i) {
		return ((List<Comment>) rec.values.get(i)).get(0).getContent();
	}

	@Test
	public void pagesThroughCommentsAndRetriesAFailedPage() throws Exception {
		peer.answer(200, "text/xml", page(3, "一", "二"));
		peer.answer(500, "text/plain", "busy");
		peer.answer(200, "text/xml; charset=utf-8", page(3, "三"));
		CommentDao dao = dao(peer.url("/mzw4m/mzw_commentlist.php"));

		dao.first(true);
		rec.await(2);
		assertEquals("complete 3", rec.last());
		assertEquals(2, ((List<Comment>) rec.lastValue()).size());
		assertEquals("一", content(1));
		Map<String, String> params = query(0);
		assertEquals("1", params.get("pagenum"));
		assertEquals("2", params.get("pagesize"));
		assertEquals("7", params.get("appid"));
		assertEquals("3", params.get("fromid"));
		assertEquals(MzwConfig.SOURCE, params.get("source"));

		dao.next(true);
		rec.await(4);
		assertEquals("error 500", rec.last());
		assertTrue(HttpError.httpServerErrorDict.containsKey(500));

		// The failed page is not skipped: this call asks for pagenum 2 again, which query(2)
		// confirms on the third request.
		dao.next(true);
		rec.await(6);
		assertEquals("complete 3", rec.last());
		assertEquals("三", content(5));
		assertEquals("2", query(2).get("pagenum"));

		// 3 comments in pages of 2 make 2 pages: there is no third
		dao.next(true);
		assertFalse(dao.isLoading());
		assertEquals(3, peer.requests.size());
	}

	@Test
	public void signedQueryWithApiLevel() throws Exception {
		peer.answer(200, "text/xml", page(1, "一"));
		CommentDao dao = dao(peer.url("/mzw4m/mzw_commentlist.php"));
		dao.setApiLevel(1);
		dao.first(true);
		rec.await(2);
		String query = peer.requests.get(0).uri.replaceAll(".*\\?", "");
		int key = query.indexOf("&key=");
		// The key is the md5 of the md5 of host plus path, without the port, followed by every
		// parameter before &key=, so key has to be the last parameter.
		String sign = SecurityUtils.getMd5(SecurityUtils.getMd5("127.0.0.1/mzw4m/mzw_commentlist.php", "UTF-8")
				+ query.substring(0, key), "UTF-8");
		assertEquals(sign, query.substring(key + 5));
		assertEquals("7", HttpPeer.form(query).get("appid"));
	}

	@Test
	public void failuresAndStopGiveCodesOfTheirDictionary() throws Exception {
		// Port 1 refuses the connection, which gives a code from the general dictionary but not
		// from the server one.
		dao("http://127.0.0.1:1/closed").first(true);
		rec.await(2);
		peer.answer(200, "text/xml", "<response><comment><content>x</response>");
		dao(peer.url("/broken")).first(true);
		rec.await(4);
		peer.answer(404, "text/plain", "none");
		dao(peer.url("/missing")).first(true);
		rec.await(6);

		// substring(6) drops the six characters of "error " to leave the code.
		int closed = Integer.parseInt(rec.events.get(1).substring(6));
		int broken = Integer.parseInt(rec.events.get(3).substring(6));
		assertTrue(HttpError.httpErrorDict.containsKey(closed));
		assertFalse(HttpError.httpServerErrorDict.containsKey(closed));
		assertEquals(HttpError.XML_DECODE, broken);
		assertEquals("error 404", rec.events.get(5));
		assertTrue(HttpError.httpServerErrorDict.containsKey(404));

		// a peer that never answers: stopHTTP ends the request with an error
		ServerSocket silent = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		CommentDao dao = dao("http://127.0.0.1:" + silent.getLocalPort() + "/slow");
		dao.first(true);
		// accept returns only once the dao has connected, so stopHTTP runs while the request is
		// waiting for an answer that never comes.
		Socket accepted = silent.accept();
		dao.stopHTTP();
		rec.await(8);
		assertEquals("error " + HttpError.NETWORK, rec.last());
		accepted.close();
		silent.close();
	}
}
