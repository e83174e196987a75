/*
 * Extracts from an HTML line containing "<a" and "xsid=" the href value that ends before "
 * title=", and turns &amp; back into &. Other lines give null, and isExpired always answers true.
 */
package com.jaldara.lib.drive;

public class ThunderDrive extends BaseDrive {
	@Override
	public boolean isExpired(String info, Driveable bean) {
		return true;
	}
	@Override
	public String parseSecondUrl(String line) {
		String url = null;
		if (line.contains("<a") && line.contains("xsid=")) {
			String token = "href=";
			int start = line.indexOf(token);
			int end = line.indexOf("\" title=");
			int offset = start + token.length() + 1;
			url = line.substring(offset, end);
			url = url.replace("&amp;", "&");
		}
		return url;
	}
}
