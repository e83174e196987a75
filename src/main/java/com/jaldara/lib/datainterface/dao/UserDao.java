/*
 * Drives one account request over a POST request built empty in the constructor. prepare writes
 * the type, the user's fields and the third-party ids into the parameters, and the callback
 * overrides pass each stage on to the listener set with setListener. onCompleting keeps the first
 * parsed User and the first <result> entry in fields. onComplete then uses those fields to choose
 * between success and an error, so the two calls must arrive in that order.
 */
package com.jaldara.lib.datainterface.dao;

import com.jaldara.lib.common.utils.DataListener;
import com.jaldara.lib.datainterface.domain.Result;
import com.jaldara.lib.datainterface.domain.User;
import com.jaldara.lib.network.ExecuteRequest;
import com.jaldara.lib.network.HttpError;
import com.jaldara.lib.network.PostRequest;
import com.jaldara.lib.view.common.DataView;
import com.jaldara.lib.xml.XMLWorker;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;

/**
 * 注册(type 1)、第三方帐号登录(type 2)与帐号密码登录(type 0)，参数以 POST 发出。
 * 答复里有 <user> 即成功，listener 的 onCompleting、onComplete 得到这个 User；
 * 否则 onError 的 code 为答复里 <result> 的 code(如 -1、1001 无此用户，-2 密码错)
 */
public class UserDao extends AbstractItemDao<User> {

	/**
	 * Source of the username, password and profile fields sent with the request. It may be null,
	 * and then only the type and third-party ids are sent.
	 */
	private User user;
	private int type;
	private String avater;
	private String openId;
	private String fromId;
	private DataListener listener;

	private User loaded;
	private Result result;

	public UserDao(DataView dataView, String url) {
		super(dataView, new PostRequest(url, new HashMap<String, String>(), null));
	}

	public void setUser(User user) {
		this.user = user;
	}

	public void setType(int type) {
		this.type = type;
	}

	public void setAvater(String avater) {
		this.avater = avater;
	}

	public void setOpenId(String openId) {
		this.openId = openId;
	}

	public void setFromId(String fromId) {
		this.fromId = fromId;
	}

	public void setListener(DataListener listener) {
		this.listener = listener;
	}

	@Override
	protected void prepare(ExecuteRequest request) {
		// type is always sent, so it is 0 unless setType was called.
		putParam("type", type);
		if (user != null) {
			putText("username", user.getUsername());
			putText("pwd", user.getPwd());
			putText("mail", user.getMail());
			putText("bid", user.getBid());
			putText("pid", user.getPid());
			// sex goes in as a number and is not URL-encoded, unlike the text fields.
			putParam("sex", user.getSex());
		}
		putText("avatar", avater);
		putText("openid", openId);
		putText("fromid", fromId);
		// Tells the parser which bean class to build from the answer.
		request.putInExtends("class", User.class);
	}

	/**
	 * URL-encodes a text value as UTF-8 before adding it, and skips null values so that key is
	 * left out of the request.
	 */
	private void putText(String key, String value) {
		if (value != null) {
			try {
				putParam(key, URLEncoder.encode(value, "UTF-8"));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onPrepare() {
		super.onPrepare();
		// setListener must be called before the request starts, because every callback here
		// forwards to that listener.
		listener.onPrepare();
	}

	@Override
	public void onCompleting(Object resultData) {
		super.onCompleting(resultData);
		ExecuteRequest request = (ExecuteRequest) resultData;
		List<User> users = (List<User>) request.getOutExtends("datas");
		// Only the first user of the parsed list is kept; an empty or missing list leaves loaded
		// null.
		loaded = users != null && users.size() > 0 ? users.get(0) : null;
		result = null;
		try {
			// A missing or unreadable <result> is caught and leaves result null. When there is
			// also no user, onComplete then reports HttpError.UNKNOWN.
			List<Result> results = XMLWorker.readBeanList((String) request.getOutExtends("result"), Result.class);
			result = results.size() > 0 ? results.get(0) : null;
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (loaded != null) {
			listener.onCompleting(loaded);
		}
	}

	@Override
	public void onComplete(Object resultData) {
		super.onComplete(resultData);
		if (loaded != null) {
			listener.onComplete(loaded);
		} else if (result != null) {
			listener.onError(result.getCode(), null, result.getErrmsg());
		} else {
			listener.onError(HttpError.UNKNOWN, null, null);
		}
	}

	@Override
	public void onError(int code, Throwable error, Object errorMsg) {
		super.onError(code, error, errorMsg);
		listener.onError(code, error, errorMsg);
	}

	@Override
	public void onCancel() {
		super.onCancel();
		listener.onCancel();
	}

	@Override
	protected Class getItemClass() {
		return User.class;
	}

	@Override
	protected boolean needEncypt() {
		return false;
	}

	@Override
	public boolean needLoadCache() {
		// Reports that no cached answer should be used for this request.
		return false;
	}

	@Override
	protected String getCountTag() {
		return "datas";
	}

	@Override
	protected String getIconPath(int pos) {
		return null;
	}
}
