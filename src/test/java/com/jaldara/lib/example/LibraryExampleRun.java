/*
 * Runs the library's features one after another on the Robolectric application and prints each
 * result instead of asserting it. Later steps depend on earlier ones. The connectivity shadow is
 * cleared only after the first download check, so the second check sees no network. ServerStandIn
 * is started just before the comment requests. The mount step needs root; when the card cannot be
 * mounted it still prints the result codes, and it unmounts only what it mounted itself.
 */
package com.jaldara.lib.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jaldara.gamehelper.Phone;
import com.jaldara.lib.common.constants.Paths;
import com.jaldara.lib.common.utils.CmdUtils;
import com.jaldara.lib.common.utils.UIUtil;
import com.jaldara.lib.datainterface.dao.CommentDao;
import com.jaldara.lib.datainterface.domain.Comment;
import com.jaldara.lib.datainterface.domain.GameItem;
import com.jaldara.lib.datainterface.domain.ResponseResult;
import com.jaldara.lib.drive.DriveUtils;
import com.jaldara.lib.manager.InstallManagerImpl;
import com.jaldara.lib.manager.ManagerBean;
import com.jaldara.lib.manager.checker.DownloadCheckerImpl;
import com.jaldara.lib.mount.Mount;
import com.jaldara.lib.mount.MountCode;
import com.jaldara.lib.mount.MountTest;
import com.jaldara.lib.network.HttpPeer;
import com.jaldara.lib.network.parser.DataParser;
import com.jaldara.lib.newgpk.GpkInstallTest;
import com.jaldara.lib.savefile.domain.SaveFile;
import com.jaldara.lib.view.popwindow.BasePopMenuWindow;
import com.jaldara.libs.ServerStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.List;

/**
 * 库的示例：挂载、安装 gpk、下载前检查、网盘分享页、评论列表、解析答复、弹出菜单，输入都自己造，逐项打印结果。运行：mvn -q test -Dtest=LibraryExampleRun
 */
@RunWith(RobolectricTestRunner.class)
public class LibraryExampleRun {
	private final Application app = RuntimeEnvironment.getApplication();

	/** MountCode 的名字 */
	private static String code(int value) throws Exception {
		for (Field f : MountCode.class.getFields()) {
			if (f.getInt(null) == value) return f.getName();
		}
		return String.valueOf(value);
	}

	@Test
	public void run() throws Exception {
		String ext = Environment.getExternalStorageDirectory().getPath();
		// 100 << 20 is 104,857,600, that is 100 MiB.
		GpkInstallTest.device(app, 100 << 20, null);

		// 挂载：包的数据目录挂到外置卡(先以 root 把卡挂上；不能时只得到结果码)
		File card = new File(app.getCacheDir(), "card");
		card.mkdirs();
		String data = ext + "/Android/data/com.example.game";
		new File(data).mkdirs();
		// Exit code 0 counts as mounted, and inserted is what decides the umount in the finally
		// block.
		boolean inserted = CmdUtils.executeRoot(Arrays.asList("mount -t tmpfs card " + card)) == 0;
		Context device = MountTest.withCard(app, card);
		Mount mount = new Mount();
		try {
			System.out.println("挂载: " + code(mount.bindPath(device, "com.example.game", data)));
			new File(data, "save.dat").createNewFile();
			// The file made under the package's data directory is looked for under the card's
			// MzwExMount tree, which shows whether the bind took effect.
			System.out.println("卡上有 save.dat: " + new File(card, "MzwExMount/Android/data/com.example.game/save.dat").exists());
			System.out.println("卸载: " + code(mount.unBindPath(device, "com.example.game", "umount " + data)));
		} finally {
			if (inserted) CmdUtils.executeRoot(Arrays.asList("umount " + card));
		}

		// 安装 gpk：数据解到 Android/obb，apk 交给系统安装器；宿主收到 "<包名>_install" 时调 runWaitItems
		InstallManagerImpl installer = InstallManagerImpl.getInstance(app);
		GpkInstallTest.Events events = new GpkInstallTest.Events();
		installer.registerListener(events);
		installer.install(GpkInstallTest.bean(GpkInstallTest.buildGpk(app.getCacheDir(), "game.gpk", true).getPath()));
		// Allows up to 500 rounds. Each round drains the started services, calling runWaitItems
		// once per service, then idles the main looper and sleeps 10 ms. The loop stops early once
		// success is recorded; if it never is, that adds up to at least five seconds of sleep.
		for (int i = 0; i < 500 && !events.list.contains("success"); i++) {
			while (shadowOf(app).getNextStartedService() != null) installer.runWaitItems();
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		System.out.println("安装: " + events.list);
		System.out.println("解出的数据: " + new File(ext, "Android/obb/com.example.game/main.obb").length() + " 字节");
		Intent system = shadowOf(app).getNextStartedActivity();
		System.out.println("系统安装器: " + system.getAction() + " " + system.getData() + " " + system.getType());

		// 下载前检查
		GameItem game = new GameItem();
		// 1 << 20 is 1,048,576 bytes.
		game.setSize(1 << 20);
		System.out.println("检查(有网): " + (new DownloadCheckerImpl().check(app, game, null) == null ? "通过" : "未通过"));
		// With no active network set, the same check runs again and its returned value is printed
		// as it is.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		System.out.println("检查(无网): " + new DownloadCheckerImpl().check(app, game, null));

		// 网盘分享页中的文件地址
		System.out.println("百度: " + DriveUtils.getDrive("http://pan.baidu.com/s/1abc").parseUrl(
				"<a class=\"new-dbtn\" href=\"http://d.pcs.baidu.com/file/a.gsv?fid=1&amp;sign=2\">下载</a>"));
		System.out.println("迅雷: " + DriveUtils.getDrive("http://kuai.xunlei.com/d/ABC").parseUrl(
				"<a href=\"http://dl.xunlei.com/f/a.gsv?xsid=9\" title=\"a.gsv\">a</a>"));

		// 评论列表：代码里的地址(https)经 https.proxyHost 到本机的服务器替身，先由一个用户发三条评论
		ServerStandIn.start();
		String user = Phone.call("/api/mzw_user_reg.php?username=ex" + System.nanoTime() + "&pwd=secret1", null)
				.replaceAll("(?s).*<userid>(\\d+)</userid>.*", "$1");
		for (String text : new String[] { "好用", "存档很全", "谢谢" }) {
			Phone.call("/mzw4m/mzw_comment_new.php?appid=7&fromid=3&userid=" + user + "&content="
					+ URLEncoder.encode(text, "UTF-8"), null);
		}
		HttpPeer.Recorder<Comment> comments = new HttpPeer.Recorder<Comment>();
		// Page size 2 makes the three comments span two pages, first and next, each awaited by its
		// running total of 2 and 4 events.
		CommentDao dao = new CommentDao(null, Paths.PATH_PREFIX_WWW + Paths.PATH_COMMENTLIST, 7, 3);
		dao.setPageSize(2);
		dao.setHttpListener(comments);
		dao.first(true);
		comments.await(2);
		dao.next(true);
		comments.await(4);
		// Only complete events carry a list of comments; the other recorded values are skipped.
		for (int i = 0; i < comments.events.size(); i++) {
			if (comments.events.get(i).startsWith("complete ")) {
				for (Comment c : (List<Comment>) comments.values.get(i)) System.out.println("评论: " + c.getContent());
			}
		}
		System.out.println("请求: " + Paths.PATH_PREFIX_WWW + Paths.PATH_COMMENTLIST);

		// 解析答复
		ResponseResult<SaveFile> json = DataParser.DataParserFactory.getParser(DataParser.TYPE_JSON)
				.parse("{\"total\":2,\"rows\":[{\"title\":\"第一关\"},{\"title\":\"第二关\"}]}", SaveFile.class, null);
		System.out.println("JSON: " + json.getTotal() + " " + json.getRows().get(1).getTitle());
		// The XML parser takes its total from the count attribute of the savefiles element, so it
		// reports 5 while holding one row.
		ResponseResult<SaveFile> xml = DataParser.DataParserFactory.getParser(DataParser.TYPE_XML).parse(
				"<root><savefiles count=\"5\"/><saveFile><title>通关</title></saveFile></root>", SaveFile.class, "savefiles");
		System.out.println("XML: " + xml.getTotal() + " " + xml.getRows().get(0).getTitle());

		// 弹出菜单：三项，点第二项
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		UIUtil.initUIUtil(activity);
		// The anonymous subclass supplies the container and one TextView per item, and the base
		// class builds the menu from them.
		BasePopMenuWindow<String> menu = new BasePopMenuWindow<String>(activity, Arrays.asList("备份", "上传", "分享")) {
			protected ViewGroup preContentView() {
				return new LinearLayout(mContext);
			}

			protected View preChildView(String item, int position) {
				TextView tv = new TextView(mContext);
				tv.setText(item);
				return tv;
			}
		};
		menu.setItemListener(new BasePopMenuWindow.OnItemClickListener<String>() {
			public void onItemClick(View item, int position, String data) {
				System.out.println("点了: " + position + " " + data);
			}
		});
		((ViewGroup) menu.getContentView()).getChildAt(2).performClick();
	}
}
