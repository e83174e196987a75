/*
 * Uploads one save as a multipart POST: prepare writes the uploader's id and the SaveFile's text
 * fields into the PostRequest's form map and attaches the local file as the binary part "file",
 * and the reply is read as an UploadResult. Each lifecycle callback is passed on to the optional
 * DataListener so a caller can follow the upload. onPrepare, onError, onCompleting and onComplete
 * run the base behaviour first, while onProgress and onCancel go to the listener only.
 */
package com.jaldara.libs.dao.impl;

import com.jaldara.lib.common.utils.DataListener;
import com.jaldara.lib.datainterface.domain.User;
import com.jaldara.lib.network.ExecuteRequest;
import com.jaldara.lib.network.PostRequest;
import com.jaldara.lib.savefile.domain.SaveFile;
import com.jaldara.lib.view.common.DataView;
import com.jaldara.libs.bean.UploadResult;

import java.io.File;
import java.util.Map;

/**
 * 上传一个 .gsv 存档(multipart)：上传者的 uid 与存档的各项一起发出，有进度；
 * 回答的 UploadResult 在请求的 "datas" 中。stopHTTP 中止上传。
 */
public class UpLoadGameSaveV2Dao extends ListenerItemDao<UploadResult> {

	private SaveFile saveFile;
	private User user;
	/**
	 * Kept so prepare can fill this PostRequest's own parameter maps directly instead of going
	 * through putParam.
	 */
	private PostRequest request;
	/**
	 * Optional; while null, callbacks reach only the base class.
	 */
	private DataListener listener;

	public UpLoadGameSaveV2Dao(SaveFile saveFile, User user, DataView dataView, PostRequest request) {
		super(dataView, request);
		this.saveFile = saveFile;
		this.user = user;
		this.request = request;
	}

	public void setListener(DataListener listener) {
		this.listener = listener;
	}

	@Override
	protected void prepare(ExecuteRequest executeRequest) {
		super.prepare(executeRequest);
		Map<String, String> params = request.getPostParameter();
		// Without a user the upload carries no uid part.
		if (user != null) {
			params.put("uid", String.valueOf(user.getUserid()));
		}
		params.put("title", saveFile.getTitle());
		params.put("description", saveFile.getDescription());
		params.put("shortDesc", saveFile.getShortDesc());
		params.put("appName", saveFile.getAppName());
		params.put("packageName", saveFile.getPackageName());
		// versionCode is numeric and is sent as text, e.g. 12 becomes "12".
		params.put("versionCode", String.valueOf(saveFile.getVersionCode()));
		params.put("versionName", saveFile.getVersionName());
		params.put("author", saveFile.getAuthor());
		params.put("mail", saveFile.getMail());
		// model is the only field checked for null before it is added; the others go in as their
		// getters return them.
		if (saveFile.getModel() != null) {
			params.put("model", saveFile.getModel());
		}
		// The file is read from the path stored on the SaveFile and sent as generic binary.
		request.getBinaryParameter().put("file",
				new PostRequest.PostContent(new File(saveFile.getLocalPath()), "application/octet-stream"));
	}

	@Override
	public void onPrepare() {
		super.onPrepare();
		if (listener != null) {
			listener.onPrepare();
		}
	}

	@Override
	public void onProgress(long downloaded, long total) {
		if (listener != null) {
			listener.onProgress(downloaded, total);
		}
	}

	@Override
	public void onError(int code, Throwable error, Object errorMsg) {
		super.onError(code, error, errorMsg);
		if (listener != null) {
			listener.onError(code, error, errorMsg);
		}
	}

	@Override
	public void onCancel() {
		if (listener != null) {
			listener.onCancel();
		}
	}

	@Override
	public void onCompleting(Object resultData) {
		super.onCompleting(resultData);
		if (listener != null) {
			listener.onCompleting(resultData);
		}
	}

	@Override
	public void onComplete(Object resultData) {
		super.onComplete(resultData);
		if (listener != null) {
			listener.onComplete(resultData);
		}
	}

	@Override
	protected Class getItemClass() {
		return UploadResult.class;
	}
}
