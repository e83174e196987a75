package com.jaldara.libs.dao.impl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.jaldara.gamehelper.dao.PackageMemCache;
import com.jaldara.gamehelper.utils.XmlPostUtil;
import com.jaldara.lib.config.MzwConfig;
import com.jaldara.lib.datainterface.dao.UserDao;
import com.jaldara.lib.datainterface.domain.PackageItem;
import com.jaldara.lib.datainterface.domain.Result;
import com.jaldara.lib.datainterface.domain.User;
import com.jaldara.lib.drive.DriveUtils;
import com.jaldara.lib.network.ExecuteRequest;
import com.jaldara.lib.network.HttpPeer.Recorder;
import com.jaldara.lib.network.PostRequest;
import com.jaldara.lib.savefile.domain.SaveFile;
import com.jaldara.libs.ServerStandIn;
import com.jaldara.libs.bean.Sultgame;
import com.jaldara.libs.bean.UploadResult;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * 服务器的存档接口，对着服务器替身：上传、我的上传、分享后进热门与搜索、已安装游戏的推荐
 */
@RunWith(RobolectricTestRunner.class)
public class ServerDaoTest {

	private static final String API = "http://api.savefile.example/api/";

	/** 每个测试自己的游戏包名，服务器替身整个 JVM 共用 */
	private final String game = "com.example.game" + System.nanoTime();

	@Before
	public void setUp() throws Exception {
		ServerStandIn.start();
		MzwConfig.getInstance().init(RuntimeEnvironment.getApplication(), null);
	}

	/** 等请求结束，须是 complete，得其数据 */
	private static Object run(Recorder<?> rec) throws Exception {
		ServerStandIn.await(rec);
		assertTrue(rec.events.toString(), rec.last().startsWith("complete"));
		return rec.lastValue();
	}

	private User register() throws Exception {
		UserDao dao = new UserDao(null, "http://www.gamestore.example/api/mzw_user_reg.php");
		dao.setType(1);
		dao.setUser(new User("玩家" + System.nanoTime(), "secret1"));
		Recorder<User> rec = new Recorder<User>();
		dao.setListener(rec);
		dao.first(true);
		return (User) run(rec);
	}

	/** 上传一个存档(标题 title，本游戏的版本 3)，得到服务器的答复 */
	private UploadResult upload(User user, String title, byte[] data) throws Exception {
		File gsv = File.createTempFile("save", ".gsv");
		Files.write(gsv.toPath(), data);
		SaveFile sf = new SaveFile();
		sf.setTitle(title);
		sf.setAppName("示例游戏");
		sf.setPackageName(game);
		sf.setVersionCode(3);
		sf.setLocalPath(gsv.getPath());
		UpLoadGameSaveV2Dao dao = new UpLoadGameSaveV2Dao(sf, user, null, new PostRequest(
				"http://upload.savegame.example/api/sf_upload_2.php", new HashMap<String, String>(),
				new HashMap<String, PostRequest.PostContent>()));
		Recorder<UploadResult> rec = new Recorder<UploadResult>();
		dao.setListener(rec);
		dao.first(true);
		ExecuteRequest request = (ExecuteRequest) run(rec);
		assertEquals(rec.total, rec.progress);
		return ((List<UploadResult>) request.getOutExtends("datas")).get(0);
	}

	private List<String> titles(GameSaveDao dao) throws Exception {
		Recorder<SaveFile> rec = new Recorder<SaveFile>();
		dao.setListener(rec);
		dao.first(true);
		List<String> titles = new ArrayList<String>();
		for (SaveFile sf : (List<SaveFile>) run(rec)) {
			titles.add(sf.getTitle());
		}
		return titles;
	}

	private static byte[] get(String url) throws Exception {
		InputStream in = new URL(url).openStream();
		byte[] data = in.readAllBytes();
		in.close();
		return data;
	}

	@Test
	public void uploadShowsInMyUploadsAndItsDrivePageLeadsToTheFile() throws Exception {
		User user = register();
		byte[] data = "存档数据".getBytes("UTF-8");
		UploadResult result = upload(user, "第一关", data);
		assertEquals(1, result.getCode());
		assertEquals(String.valueOf(user.getUserid()), result.getUid());

		GameSaveDao mine = new GameSaveDao(GameSaveDao.DaoAPI.MyShareAPI, null, API + "mzwsfv2/mzw_sf_myupload.php");
		mine.setUserId(String.valueOf(user.getUserid()));
		assertEquals("[第一关]", titles(mine).toString());

		String page = new String(get(result.getBaiduUrl()), "UTF-8");
		assertArrayEquals(data, get(DriveUtils.getDrive(result.getBaiduUrl()).parseUrl(page)));

		assertEquals(0, upload(null, "无人", data).getCode());
	}

	@Test
	public void sharedSaveEntersHotListSearchAndItsGamesList() throws Exception {
		String title = "存档" + game;
		UploadResult uploaded = upload(register(), title, new byte[] { 1, 2 });
		GameSaveDao hot = new GameSaveDao(GameSaveDao.DaoAPI.HotAPI, null, API + "mzwsfv2/mzw_sf_hotlist.php");
		hot.setPageSize(1000);
		assertFalse(titles(hot).contains(title));

		ShareSaveFileDao share = new ShareSaveFileDao(null, API + "sfv2/sf_share.php");
		Recorder<Result> rec = new Recorder<Result>();
		share.setListener(rec);
		share.setId(uploaded.getId());
		share.first(true);
		assertEquals(1, ((List<Result>) run(rec)).get(0).getCode());

		hot.clear();
		assertTrue(titles(hot).contains(title));
		GameSaveDao search = new GameSaveDao(GameSaveDao.DaoAPI.SearchAPI, null, API + "mzwsfv2/mzw_sf_search.php");
		search.setSearchAppName(URLEncoder.encode(title, "UTF-8"));
		assertEquals("[" + title + "]", titles(search).toString());
		GameSaveDao category = new GameSaveDao(GameSaveDao.DaoAPI.CategoryAPI, null, API + "sfv2/sf_game.php");
		category.setPackageName(game);
		category.setVersionCode("3");
		assertEquals("[" + title + "]", titles(category).toString());
		category.clear();
		category.setVersionCode("4");
		assertEquals("[]", titles(category).toString());
	}

	@Test
	public void postedPackagesGetSuggestionsForThoseWithSharedSaves() throws Exception {
		UploadResult uploaded = upload(register(), "推荐", new byte[] { 3 });
		ShareSaveFileDao share = new ShareSaveFileDao(null, API + "sfv2/sf_share.php");
		Recorder<Result> shared = new Recorder<Result>();
		share.setListener(shared);
		share.setId(uploaded.getId());
		share.first(true);
		run(shared);

		PackageMemCache cache = new PackageMemCache();
		for (String name : new String[] { game, game + ".other" }) {
			PackageItem item = new PackageItem();
			item.setPackageName(name);
			item.setAppName("游戏 " + name);
			item.setVersionCode(3);
			item.setVersionName("1.3");
			cache.put(name, item);
		}
		SultGameDao dao = new SultGameDao(null, new PostRequest(API + "mzwsfv2/mzw_sf_sult_savefile.php",
				new HashMap<String, String>(), null));
		Recorder<Sultgame> rec = new Recorder<Sultgame>();
		dao.setListener(rec);
		dao.setAppContent(XmlPostUtil.xmlPost(cache, true));
		dao.first();
		List<Sultgame> games = (List<Sultgame>) run(rec);
		assertEquals(1, games.size());
		assertEquals(game, games.get(0).getPackagename());
		assertEquals("游戏 " + game, games.get(0).getAppname());
		assertEquals("3", games.get(0).getAppversion());
		assertEquals(1, games.get(0).getSavefilecount());
	}
}
