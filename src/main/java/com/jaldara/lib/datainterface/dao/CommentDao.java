/*
 * Loads pages of Comment from baseUrl, filtered by fromid, appid and commenttype, using
 * AbstractItemDao's GET paging with an encoded query and no cache file. Each callback runs the
 * base handling first and then forwards to the optional DataListener and SimpleHttpListener,
 * printing and swallowing any exception they throw.
 */
package com.jaldara.lib.datainterface.dao;

import com.jaldara.lib.common.utils.DataListener;
import com.jaldara.lib.datainterface.domain.Comment;
import com.jaldara.lib.network.ExecuteRequest;
import com.jaldara.lib.network.SimpleHttpListener;
import com.jaldara.lib.view.common.DataView;

public class CommentDao extends AbstractItemDao<Comment> {

    private SimpleHttpListener<Comment> httpListener;
    private int fromid;
    private long appid;
    private String commenttype;
    private DataListener listener;

    public SimpleHttpListener<Comment> getHttpListener() {
        return httpListener;
    }

    public void setHttpListener(SimpleHttpListener<Comment> httpListener) {
        this.httpListener = httpListener;
    }

    @Override
    public void onError(int code, Throwable error, Object errorMsg) {
        super.onError(code, error, errorMsg);
        // The DataListener is called before the httpListener, so an exception in the first skips
        // the second.
        try {
            if (listener != null) {
                listener.onError(code, error, errorMsg);
            }
            if (httpListener != null) {
                httpListener.onError(code, error, errorMsg);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onPrepare() {
        super.onPrepare();
        try {
            if (listener != null) {
                listener.onPrepare();
            }
            if (httpListener != null) {
                httpListener.onPrepare();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onComplete(Object resultData) {
        super.onComplete(resultData);
        try {
            if (listener != null) {
                listener.onComplete(resultData);
            }
            if (httpListener != null) {
                // After the items go to httpListener the list is emptied, so each call receives
                // only the latest page and getCount drops back to zero; without an httpListener
                // the items accumulate as in the base class.
                httpListener.onComplete(getTotalCount(), itemDatas);
                itemDatas.clear();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void setListener(DataListener listener) {
        this.listener = listener;
    }

    public String getCommenttype() {
        return commenttype;
    }

    public void setCommenttype(String commenttype) {
        this.commenttype = commenttype;
    }

    public CommentDao(DataView dataView, String baseUrl, long appid, int fromid) {
        super(dataView, baseUrl);
        this.fromid = fromid;
        this.appid = appid;
    }

    public int getFromid() {
        return fromid;
    }

    public void setFromid(int fromid) {
        this.fromid = fromid;
    }

    public long getAppid() {
        return appid;
    }

    public void setAppid(int appid) {
        this.appid = appid;
    }

    @Override
    protected void prepare(ExecuteRequest request) {
        // Zero or negative ids are left out of the query, as is a null commenttype; the class and
        // countTag extras match getItemClass and getCountTag.
        if (fromid > 0) {
            putParam("fromid", fromid);
        }
        if (appid > 0) {
            putParam("appid", appid);
        }
        if (commenttype != null) {
            putParam("commenttype", commenttype);
        }
        request.putInExtends("class", Comment.class);
        request.putInExtends("countTag", "datas");
    }

    @Override
    public boolean isLoadCount() {
        return true;
    }

    @Override
    protected boolean needEncypt() {
        // With the default apiLevel 0 this makes the base class replace the plain query with the
        // NetworkUtils.encodeParams result.
        return true;
    }

    @Override
    public boolean needLoadCache() {
        // No response is written to a cache file, since saveCache checks this first.
        return false;
    }

    @Override
    protected Class getItemClass() {
        return Comment.class;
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
