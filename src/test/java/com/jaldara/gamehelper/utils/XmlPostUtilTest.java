package com.jaldara.gamehelper.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.jaldara.gamehelper.dao.PackageMemCache;
import com.jaldara.lib.common.security.Base;
import com.jaldara.lib.common.security.SecurityUtils;
import com.jaldara.lib.datainterface.domain.PackageItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class XmlPostUtilTest {

	private static PackageItem item(String pkg, String name, int code, String version) {
		PackageItem item = new PackageItem();
		item.setPackageName(pkg);
		item.setAppName(name);
		item.setVersionCode(code);
		item.setVersionName(version);
		return item;
	}

	@Test
	public void encryptedPostDecodesBackToTheAppsXml() throws Exception {
		PackageMemCache cache = new PackageMemCache();
		cache.put("com.a", item("com.a", "甲游戏", 3, "1.0"));
		cache.put("com.b", item("com.b", null, 7, null));

		String plain = XmlPostUtil.xmlPost(cache, false);
		assertTrue(plain.contains("<apps><item><packageName>com.a</packageName><appName>甲游戏</appName>"
				+ "<versionCode>3</versionCode><versionName>1.0</versionName></item>"));
		assertTrue(plain.contains("<item><packageName>com.b</packageName><appName></appName>"
				+ "<versionCode>7</versionCode><versionName></versionName></item></apps>"));

		String posted = XmlPostUtil.xmlPost(cache, true);
		assertFalse(posted.contains("\n"));
		assertFalse(posted.contains("packageName"));
		assertEquals(plain, new String(SecurityUtils.decrypt(Base.decode(posted.getBytes())), "UTF-8"));
	}
}
