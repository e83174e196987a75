/*
 * Checks that DriveUtils.getDrive picks BaiduDrive or ThunderDrive from the share address, and
 * that parseUrl returns the download link from the page with &amp; turned into &.
 */
package com.jaldara.lib.drive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class DriveLinkTest {

	@Test
	public void baiduSharePageGivesTheFileLink() {
		String page = "<html><body>\n<div class=\"name\">a.gsv</div>\n"
				+ "<a class=\"new-dbtn\" href=\"http://d.pcs.baidu.com/file/a.gsv?fid=1&amp;sign=2\" id=\"d\">下载</a>\n</body></html>";
		BaseDrive drive = DriveUtils.getDrive("http://pan.baidu.com/share/link?shareid=1&uk=2");
		assertTrue(drive instanceof BaiduDrive);
		assertEquals("http://d.pcs.baidu.com/file/a.gsv?fid=1&sign=2", drive.parseUrl(page));
		// A link without the new-dbtn class is not taken, so BaiduDrive returns null.
		assertNull(drive.parseUrl("<a href=\"http://x/y\">no button</a>"));
	}

	@Test
	public void thunderSharePageGivesTheFileLink() {
		String line = "<a href=\"http://dl.xunlei.com/f/a.gsv?xsid=9&amp;t=1\" title=\"a.gsv\">a</a>";
		BaseDrive drive = DriveUtils.getDrive("http://kuai.xunlei.com/d/ABC");
		assertTrue(drive instanceof ThunderDrive);
		assertEquals("http://dl.xunlei.com/f/a.gsv?xsid=9&t=1", drive.parseUrl(line));
	}
}
