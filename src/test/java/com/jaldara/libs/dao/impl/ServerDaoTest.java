/*
 * Registers a user, uploads and shares one save for a new game on the server that ServerStandIn
 * starts, then asks SultGameDao for suggestions. Server calls go through Phone.call. The
 * suggestion request is a PostRequest whose body is the XML that XmlPostUtil builds from a
 * PackageMemCache holding just that game, and the Recorder collects the results.
 */
package com.jaldara.libs.dao.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.jaldara.gamehelper.Phone;
import com.jaldara.gamehelper.dao.PackageMemCache;
import com.jaldara.gamehelper.utils.XmlPostUtil;
import com.jaldara.lib.config.MzwConfig;
import com.jaldara.lib.datainterface.domain.PackageItem;
import com.jaldara.lib.network.HttpPeer.Recorder;
import com.jaldara.lib.network.PostRequest;
import com.jaldara.libs.ServerStandIn;
import com.jaldara.libs.bean.Sultgame;

import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * 已安装游戏的推荐(SultGameDao)读出每个游戏的存档数，快速搜索的行显示它；
 * 存档接口的其余收发由 app 的测试走过
 */
@RunWith(RobolectricTestRunner.class)
public class ServerDaoTest {

	@Test
	public void suggestionsReadEachGamesSaveCount() throws Exception {
		ServerStandIn.start();
		MzwConfig.getInstance().init(RuntimeEnvironment.getApplication(), null);
		// nanoTime suffixes keep the game and the user new, since the server keeps one data folder
		// for the whole JVM.
		String game = "com.example.game" + System.nanoTime();
		// (?s) lets . cross line breaks, and only the digits inside userid are kept; without that
		// tag the whole reply comes back unchanged.
		String uid = Phone.call("/api/mzw_user_reg.php?username=s" + System.nanoTime() + "&pwd=secret1", null)
				.replaceAll("(?s).*<userid>(\\d+)</userid>.*", "$1");
		// A hand-built multipart body with boundary B uploads one file for this user, package and
		// versionCode 3. The upload id is then pulled out of the reply the same way.
		String id = Phone.call("/api/sf_upload_2.php", "--B\r\nContent-Disposition: form-data; name=\"uid\"\r\n\r\n"
				+ uid + "\r\n--B\r\nContent-Disposition: form-data; name=\"packageName\"\r\n\r\n" + game
				+ "\r\n--B\r\nContent-Disposition: form-data; name=\"versionCode\"\r\n\r\n3"
				+ "\r\n--B\r\nContent-Disposition: form-data; name=\"file\"; filename=\"a.gsv\"\r\n\r\ngsv\r\n--B--\r\n")
				.replaceAll("(?s).*<id>(\\d+)</id>.*", "$1");
		// After this share the suggestion is expected to report a save count of 1 for the game.
		Phone.call("/api/sfv2/sf_share.php?id=" + id, null);

		PackageItem item = new PackageItem();
		item.setPackageName(game);
		// Version 3 matches the versionCode given in the upload.
		item.setVersionCode(3);
		PackageMemCache cache = new PackageMemCache();
		cache.put(game, item);
		// This host is reached through the proxy properties that start set, so the request goes to
		// the local server process.
		SultGameDao dao = new SultGameDao(null, new PostRequest(
				"http://api.savefile.example/api/mzwsfv2/mzw_sf_sult_savefile.php", new HashMap<String, String>(), null));
		Recorder<Sultgame> rec = new Recorder<Sultgame>();
		dao.setListener(rec);
		dao.setAppContent(XmlPostUtil.xmlPost(cache, true));
		dao.first();
		rec.await(4);
		// Passing the events as the message makes a failed run show what arrived instead of
		// complete.
		assertTrue(rec.events.toString(), rec.last().startsWith("complete"));
		List<Sultgame> games = (List<Sultgame>) rec.lastValue();
		assertEquals(game, games.get(0).getPackagename());
		assertEquals(1, games.get(0).getSavefilecount());
	}
}
