/*
 * Posts one comment to the general prefix plus Paths.PATH_COMMENTS with no DataView attached, and
 * reads the reply as a Result; prepare adds the three parameters from the constructor.
 */
package com.jaldara.libs.dao.impl;

import com.jaldara.lib.common.constants.Paths;
import com.jaldara.lib.datainterface.domain.Result;
import com.jaldara.lib.network.ExecuteRequest;
import com.jaldara.lib.network.PostRequest;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * 发表一条评论：玩家(userid)对一个存档(appid 为存档的 id)写的话(content)，POST 到 Paths.PATH_COMMENTS，
 * 回答一个 Result
 */
public class SendCommentDao extends ListenerItemDao<Result> {

	private final String appid;
	private final long userid;
	private final String content;

	public SendCommentDao(String appid, long userid, String content) {
		super(null, new PostRequest(Paths.PATH_PREFIX_GENERAL + Paths.PATH_COMMENTS, null, null));
		this.appid = appid;
		this.userid = userid;
		this.content = content;
	}

	@Override
	protected void prepare(ExecuteRequest request) {
		// super.prepare runs first so the base setup is in place before these parameters are
		// added.
		super.prepare(request);
		putParam("appid", appid);
		putParam("userid", userid);
		// 参数值由调用者编码(如 brand、model)
		try {
			// Only content is URL-encoded here. UTF-8 is always present in Java, so the catch only
			// rewraps the checked exception.
			putParam("content", URLEncoder.encode(content, "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	protected Class getItemClass() {
		return Result.class;
	}
}
