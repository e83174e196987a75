package com.jaldara.lib.drive;

/**
 * isExpired always returns true; parseSecondUrl returns null unless the line holds the download
 * link.
 */
public class BaiduDrive extends BaseDrive {
	@Override
	public boolean isExpired(String info, Driveable bean) {
		return true;
	}
	@Override
	public String parseSecondUrl(String line) {
		String url = null;
		if (line.contains("<a class=\"new-dbtn\"")) {
			String token = "href=\"";
			// Takes the href value up to its closing quote and turns &amp; back into &.
			int start = line.indexOf(token);
			url = line.substring(start + token.length());
			int end = url.indexOf("\"");
			url = url.substring(0, end).replace("&amp;", "&");
		}
		return url;
	}
}
