/*
 * Checks Mount's bindPath, unBindPath and unBindAll, using a directory mounted as tmpfs as the
 * external card, which withCard reports as the second external files dir. Before the card is
 * mounted, bindPath reports that there is no external card; the rest runs only if the root mount
 * succeeds and is otherwise skipped through assumeTrue. A bound path is redirected under
 * MzwExMount on the card, and getMountPathCount shows how many mounts exist on it. The finally
 * block unmounts everything.
 */
package com.jaldara.lib.mount;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Environment;

import com.jaldara.lib.common.utils.CmdUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Arrays;

/** 把一个包的数据目录挂到外置卡上，再卸下 */
@RunWith(RobolectricTestRunner.class)
public class MountTest {

	/** 插着外置卡 card 的设备 */
	public static Context withCard(final Context base, final File card) {
		// The second entry lies under card, which is how the card shows up to code that asks for
		// external dirs.
		return new ContextWrapper(base) {
			@Override
			public File[] getExternalFilesDirs(String type) {
				return new File[] { base.getExternalFilesDir(type), new File(card, "Android/data/" + getPackageName() + "/files") };
			}
		};
	}

	@Test
	public void bindsAPackageDataPathOntoTheCardAndUnbindsIt() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		File card = new File(app.getCacheDir(), "card");
		card.mkdirs();
		Context device = withCard(app, card);
		String data = Environment.getExternalStorageDirectory() + "/Android/data/com.example.game";
		String inner = new File(app.getFilesDir(), "com.example.other").getPath();
		Mount mount = new Mount();
		// 卡没挂上(df 里没有)
		assertEquals(MountCode.MOUNT_ERROR_NO_EXSDCARD, mount.bindPath(device, "com.example.game", data));

		// 插卡：要能挂载(以 root)，不能时跳过
		assumeTrue(CmdUtils.executeRoot(Arrays.asList("mount -t tmpfs card " + card)) == 0);
		try {
			assertEquals(MountCode.MOUNT_SUCCESS, mount.bindPath(device, "com.example.game", data));
			assertEquals(1, Mount.getMountPathCount(data));
			// A file created through the bound path shows up on the card under MzwExMount,
			// followed by the path relative to external storage.
			assertTrue(new File(data, "save.dat").createNewFile());
			assertTrue(new File(card, "MzwExMount/Android/data/com.example.game/save.dat").exists());
			assertEquals(MountCode.UNMOUNT_SUCCESS, mount.unBindPath(device, "com.example.game", "umount " + data));
			// After unmounting, the file is gone from the data path because it lived on the card.
			assertFalse(new File(data, "save.dat").exists());
			assertEquals(0, Mount.getMountPathCount(data));
			// 卡外的路径按它的全路径放到卡上
			assertEquals(MountCode.MOUNT_SUCCESS, mount.bindPath(device, "com.example.other", inner));
			assertTrue(new File(inner, "save.dat").createNewFile());
			// A path outside external storage keeps its whole absolute path under MzwExMount.
			assertTrue(new File(card, "MzwExMount" + inner + "/save.dat").exists());
			// 再挂上, 一次全部卸下
			assertEquals(MountCode.MOUNT_SUCCESS, mount.bindPath(device, "com.example.game", data));
			// One unBindAll removes both bindings.
			assertEquals(MountCode.UNMOUNT_SUCCESS, mount.unBindAll(device));
			assertEquals(0, Mount.getMountPathCount(data));
			assertEquals(0, Mount.getMountPathCount(inner));
		} finally {
			// Runs even when an assertion fails; the return code is ignored, so an umount of a
			// path that is not mounted does no harm.
			CmdUtils.executeRoot(Arrays.asList("umount " + data, "umount " + inner, "umount " + card));
		}
	}
}
