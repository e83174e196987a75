/*
 * Loads a paged list of T over HTTP GET or POST, or from a file cache, into itemDatas for an
 * adapter and a DataView. first and next go through changePage, which builds the request with
 * paging, device and locale parameters plus the subclass hook prepare, then starts a CacheLoadTask
 * or an HttpManager task with this object as listener. Its callbacks return here: onPrepare and
 * onError set DataView states, onCompleting saves the raw result, works out page totals and drops
 * duplicates, and onComplete appends the batch and advances currentPage. The fields loading,
 * toPage, currentPage and totalPage carry state between these steps and gate further requests.
 */
package com.jaldara.lib.datainterface.dao;

import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.jaldara.lib.common.security.SecurityUtils;
import com.jaldara.lib.common.utils.DataListener;
import com.jaldara.lib.common.utils.ImageUtil;
import com.jaldara.lib.common.utils.NetworkUtils;
import com.jaldara.lib.common.utils.ScrollCallback;
import com.jaldara.lib.config.MzwConfig;
import com.jaldara.lib.datainterface.cache.CacheLoadTask;
import com.jaldara.lib.network.ExecuteRequest;
import com.jaldara.lib.network.GetExecuteRequest;
import com.jaldara.lib.network.HttpAsyncTask;
import com.jaldara.lib.network.HttpError;
import com.jaldara.lib.network.HttpManager;
import com.jaldara.lib.network.PostExecuteRequest;
import com.jaldara.lib.network.PostRequest;
import com.jaldara.lib.view.common.DataView;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URI;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public abstract class AbstractItemDao<T> implements ItemDao<T>, DataListener {

    /**
     * Items per page; sent as pagesize and used to turn totalCount into totalPage, so it should be
     * set before the first request.
     */
    protected int       pageSize = 30;

    /**
     * Set by changePage and cleared by onCompleting, onError or a reset; while set, changePage
     * starts no further GET request, though POST requests pass regardless.
     */
    protected boolean   loading;

    /**
     * When set, first and next load from the network, onPrepare shows no loading view, and the
     * first page to arrive replaces the held items instead of being appended.
     */
    protected boolean   refresh;

    /**
     * Number of pages applied to itemDatas; onComplete raises it by one per new page, and 0 means
     * nothing has been shown yet, which selects the full-screen loading and error views.
     */
    protected int       currentPage;

    protected DataView  dataView;

    protected ArrayList<T> itemDatas;

    protected String    url;

    protected HashMap<String, Object> params;

    /**
     * Item total from the result's count; totalPage is derived from it in onCompleting and stays 0
     * until a count arrives, which lets changePage request any page.
     */
    protected int       totalCount;

    protected int       totalPage;

    private boolean     distinct;

    /**
     * 0 lets needEncypt replace the GET query with an encoded one; any other value signs the plain
     * query instead.
     */
    private int         apiLevel;

    /**
     * File for the current request's cached result, derived from its cache key by changePage.
     */
    protected String    cachePath;

    /**
     * When false, initParams adds no device or locale parameters.
     */
    protected boolean   generalParam = true;

    /**
     * Non-null puts this object in POST mode; changePage then sends every call through regardless
     * of the loading and page checks.
     */
    private PostRequest postRequest;

    protected HttpAsyncTask task;

    protected BaseAdapter   adapter;

    /**
     * Highest page requested; changePage only asks for a GET page above it, and onError lowers it
     * by one so the failed page can be asked for again.
     */
    protected int toPage;

    /**
     * The MD5 of the key names the file, so changePage's cachePath and saveCache resolve to the
     * same file for the same key.
     */
    private String getSavePath(String key) {
        return MzwConfig.getInstance().getValue("path_xml") + "/" + SecurityUtils.getMd5(key);
    }

    public AbstractItemDao(DataView dataView, String baseUrl) {
        this.dataView = dataView;
        this.url = baseUrl;
        this.params = new HashMap<String, Object>();
        itemDatas = new ArrayList<T>();
    }

    public int getApiLevel() {
        return apiLevel;
    }

    public void setApiLevel(int apiLevel) {
        this.apiLevel = apiLevel;
    }

    public String getPath() {
        return cachePath;
    }

    public void setPath(String path) {
        this.cachePath = path;
    }

    @Override
    public void setRefresh(boolean refresh) {
        // Resets paging so the next first() starts at page 1, but keeps itemDatas; the old items
        // are dropped only when the first page of the refresh arrives.
        this.refresh = refresh;
        this.currentPage = 0;
        this.totalPage = 0;
        params.clear();
        loading = false;
        toPage = 0;
    }

    public void setTotalCount(int totalCount) {
        this.totalCount = totalCount;
    }

    public int getCurrentPage() {
        return currentPage;
    }

    @Override
    public void setCurrentPage(int currentPage) {
        this.currentPage = currentPage;
    }

    public void setDistinct(boolean distinct) {
        this.distinct = distinct;
    }

    public AbstractItemDao(DataView dataView, PostRequest request) {
        this(dataView, request.getBaseUrl());
        postRequest = request;
    }

    @Override
    public void setUrl(String url) {
        this.url = url;
    }

    @Override
    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    @Override
    public void first() {
        // Without refresh set, this reads page 1 from the cache file instead of the network.
        first(refresh);
    }

    @Override
    public void first(boolean isNet) {
        changePage(1, isNet);
    }

    @Override
    public int getCount() {
        return itemDatas.size();
    }

    @Override
    public void next() {
        next(refresh);
    }

    @Override
    public void next(boolean isNet) {
        // Asks for the page after the last one applied; changePage drops the call if that page is
        // beyond totalPage or already requested.
        changePage(currentPage + 1, isNet);
    }

    protected void putParam(String key, Object val) {
        // Values are stored as strings, so the query and the POST body see their text form.
        params.put(key, String.valueOf(val));
    }

    @Override
    public void onError(int code, Throwable error, Object errorMsg) {

        // With no page shown yet the whole view becomes an error screen with retry; once pages
        // exist only the item-level error view appears.
        if (dataView != null) {
            if (currentPage == 0) {
                dataView.setShowRetry(true);
                dataView.setRetryOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // clear() drops the adapter; the list still follows the reload
                        BaseAdapter kept = adapter;
                        clear();
                        adapter = kept;
                        first(true);
                        if (dataView != null) {
                            dataView.showLoadingView();
                        }
                    }

                });
                // A code listed as a server error uses the server error view when the DataView has
                // one, and falls back to the network error view otherwise.
                if (HttpError.httpServerErrorDict.containsKey(code)) {
                    // SERVER ERROR
                    View v = dataView.getServerErrorView();
                    if (v != null) {
                        dataView.showServerErrorView();
                    } else {
                        dataView.showNetErrorView(View.GONE);
                    }
                } else {
                    // NET ERROR
                    dataView.showNetErrorView(View.GONE);
                }
            } else {
                dataView.showItemErrorView();
            }
        }
        loading = false;
        // Stepping toPage back lets changePage accept the failed page again: if page 3 fails,
        // toPage returns to 2 and next() with currentPage 2 asks for page 3.
        toPage--;
    }

    @Override
    public void onProgress(long downloaded, long total) {
    }

    @Override
    public void onPrepare() {
        // A refresh shows no loading view; otherwise page 0 gets the full loading view and later
        // pages the item loading view.
        if (dataView != null && !refresh) {
            if (currentPage == 0) {
                dataView.showLoadingView();
            } else if (currentPage > 0) {
                dataView.showItemLoadingView();
            }
        }
    }

    @Override
    public void onCancel() {
    }

    @Override
    public void onComplete(Object resultData) {
        ExecuteRequest request = (ExecuteRequest) resultData;
        // POST results without paging are appended as they come and never advance currentPage; a
        // paged POST counts its pages like a GET.
        boolean post = postRequest != null && !needPostPage();
        if (post) {
            List<T> datas = (List<T>) request.getOutExtends("datas");
            if (datas != null) {
                itemDatas.addAll(datas);
            }
            if (dataView != null) {
                if (itemDatas.size() == 0) {
                    dataView.showEmptyView();
                } else {
                    if (currentPage == 1) {
                        dataView.showContentView();
                    } else {
                        dataView.showItemView();
                    }
                }
            }
        } else {
        	// processed is set by onCompleting when the result was a page already held and was
        	// written in place, so it must not be appended or counted again.
        	Boolean processed = (Boolean) request.getInExtends("processed");
        	if (processed == null || !processed) {
	            // First page of a refresh: the items kept by setRefresh are dropped here before
	            // the new batch goes in.
	            if (refresh && currentPage == 0) {
	                itemDatas.clear();
	            }
	            List<T> datas = (List<T>) request.getOutExtends("datas");
	            if (datas != null) {
	                itemDatas.addAll(datas);
	            }
	            currentPage++;
        	}

            if (dataView != null) {

                if (itemDatas.size() == 0) {
                    dataView.showEmptyView();
                } else {
                    // currentPage has already been advanced, so 1 means the first page just
                    // arrived and the full content view replaces the loading view.
                    if (currentPage == 1) {
                        dataView.showContentView();
                    } else {
                        dataView.showItemView();
                    }
                }
            }
        }
        // The adapter is notified after every result, including an empty one.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }

    }

    @Override
    public int getTotalCount() {
        return totalCount;
    }

    @Override
    public void onCompleting(Object resultData) {
        // Unpaged POST results are neither cached nor counted; only loading is reset.
        boolean post = postRequest != null;
        if ((post && !needPostPage())) {
            loading = false;
            return;
        } else {
            ExecuteRequest request = (ExecuteRequest) resultData;
            String resultString = (String) request.getOutExtends("result");
            String key = (String) request.getInExtends("key");
            // Saves the raw response text under the request key so a later cache load can read it;
            // needLoadCache decides whether anything is written.
            saveCache(key, resultString);
            Integer count = (Integer) request.getOutExtends("count");
            // A missing count gives 0, which leaves totalPage 0 and so no page limit in
            // changePage.
            totalCount = count == null ? 0 : count.intValue();
            // Rounds up: with totalCount 61 and pageSize 30, 61 / 30 gives 2 with remainder 1, so
            // totalPage is 3.
            int pages = totalCount / pageSize;
            if (totalCount % pageSize != 0) {
                pages++;
            }
            totalPage = pages;

            loading = false;
            // The page extra is present here, since changePage puts it for exactly the GET and
            // paged POST requests that reach this branch.
            int toPage = (Integer) request.getInExtends("page");
            List<T> loadItems = (List<T>) request.getOutExtends("datas");
            // Removes repeats within the batch and items already held, both by equals(), except
            // on the first page of a refresh, which replaces the held items. The filtered list
            // replaces "datas", so onComplete appends only new items.
            if (loadItems != null && distinct) {
                List<T> batch = loadItems;
                try {
                    loadItems = new ArrayList<T>();
                    for (T t : batch) {
                        if (!loadItems.contains(t)) {
                            loadItems.add(t);
                        }
                    }

                    // Example: a batch [a, b, a] becomes [a, b]; if b is already held, only [a] is
                    // left to append.
                    List<T> deletes = new ArrayList<T>();
                    for (T t : loadItems) {
                        if (!(refresh && currentPage == 0) && itemDatas.contains(t)) {
                            deletes.add(t);
                        }
                    }
                    loadItems.removeAll(deletes);
                    request.putOutExtends("datas", loadItems);
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
            // A page at or below currentPage is already held, so its items overwrite their old
            // slots instead of being appended.
            if (toPage <= currentPage) {
                if (refresh && currentPage == 0) {
                    itemDatas.clear();
                }
                // Slots start at (page - 1) * pageSize: page 2 with pageSize 30 rewrites
                // itemDatas[30] onward, stopping at the end of either list.
                int index = (toPage - 1) * pageSize;

                for (int i = index; loadItems != null &&
                        i - index < loadItems.size() &&
                        i < itemDatas.size(); i++) {
                    itemDatas.set(i, loadItems.get(i - index));
                }
                // Tells onComplete not to append this batch or advance currentPage.
                request.putInExtends("processed", true);
            }
        }
    }

    private void saveCache(String key, String rs) {
        try {
            // Nothing is written unless the subclass wants a cache and both key and result are
            // present; the text is written in the platform default charset, and write errors are
            // printed and ignored.
            if(needLoadCache() && key != null && rs != null){
	            String savepath = getSavePath(key);
	            FileOutputStream fos = new FileOutputStream(savepath);
	            try {
	                fos.write(rs.getBytes());
	            } finally {
	                fos.close();
	            }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    @Override
    public void loadImageView(int pos, String url, Object tag, final ScrollCallback callback,
            ImageView imageView) {
        // Only url and imageView are used; pos, tag and callback are ignored, and load failures
        // are printed.
        try {
            ImageUtil.getBitmap(url, imageView);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes the file of the last request built by changePage, or the path given to setPath.
     */
    public void deleteCache() {
        if (!TextUtils.isEmpty(cachePath)) {
            File f = new File(cachePath);
            if (f.exists()) {
                f.delete();
            }
        }
    }

    /**
     * Subclasses return true to send pagenum and pagesize with POST requests and to treat their
     * results like GET pages.
     */
    protected boolean needPostPage() {
        return false;
    }

    private synchronized void changePage(int toPage, boolean isNet) {
        boolean post = postRequest != null;
        // A GET request goes out only when no load is running, the page is within totalPage or the
        // total is still unknown, and it is above the last page requested; with totalPage 3 and
        // toPage 2, next() from currentPage 2 asks for page 3, while a second next() before the
        // result arrives is dropped. A POST request passes in every case.
        if ((!loading && (totalPage == 0 || toPage <= totalPage || post)
                && toPage > this.toPage)
                || post) {
            // Params are rebuilt for every request so values from the previous page do not carry
            // over; prepare adds the subclass values again.
            params.clear();
            this.toPage = toPage;
            loading = true;
            ExecuteRequest request;
            if (!post) {
                request = new GetExecuteRequest(url);
                putParam("pagenum", toPage);
                putParam("pagesize", pageSize);
            } else if (post && needPostPage()) {
                request = new PostExecuteRequest(postRequest);
                putParam("pagenum", toPage);
                putParam("pagesize", pageSize);
            } else {
                request = new PostExecuteRequest(postRequest);
            }
            request.setListener(this);
            try {
                String lang = Locale.getDefault().getLanguage();
                // A default language whose code does not contain zh adds en=1.
                if(!lang.toLowerCase().contains("zh")){
                    putParam("en", 1);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // prepare runs after the paging and language parameters are set and before initParams
            // encodes or copies them, so subclass parameters reach the query or the body.
            prepare(request);
            if ((!post || needPostPage())) {
                request.putInExtends("page", toPage);
            }
            String query = initParams(params, post, apiLevel);
            String requestUrl = TextUtils.isEmpty(query) ? url : url + "?" + query;
            // the cache key of a post request also covers its body
            String key = requestUrl;
            if (post) {
                key += "?" + request.toString();
            }
            // The same key gives the same file, so a cache load reads what saveCache stored for an
            // identical request.
            cachePath = getSavePath(key);
            request.putInExtends("key", key);
            request.setUrl(requestUrl);
            if (!isNet) {
                Log.i("http", "Load by cache;");
                Log.i("http", url + "?" + NetworkUtils.convertParams(params));
                // The cache load gets the item class and count tag and reports back through this
                // object just like a network load.
                CacheLoadTask task = new CacheLoadTask(
                        this, cachePath, getCountTag(), getItemClass(), request, this, apiLevel);
                task.execute();
            } else {
                Log.i("http", "Load by net;");
                Log.i("http", url + "?" + NetworkUtils.convertParams(params));
                if (!post) {
                    this.task = HttpManager.execute(-1, request);
                } else {
                    this.task = HttpManager.execute(-3, request);
                }
            }
        }
    }

    @Override
    public boolean isLoading() {
        return loading;
    }

    /**
     * Returns the GET query string, or null for POST, whose values are copied into the request's
     * post parameters instead; null makes changePage use the bare url.
     */
    private String initParams(HashMap<String, Object> params, boolean post, int apiLevel) {
        String query = null;
        if (params != null) {
            if (generalParam) {
                initGeneralParams(params);
            }
            if (!post) {
                query = NetworkUtils.convertParams(params);
                if (apiLevel == 0) {
                    // With needEncypt the plain query is replaced by the result of
                    // NetworkUtils.encodeParams.
                    if (needEncypt() && !post) {
                        query = NetworkUtils.encodeParams("query", params);
                    }
                } else {
                    // sign the query with the md5 of host and path
                    try {
                        URI uri = new URI(url);
                        String path = uri.getHost() + uri.getPath();
                        // The digest covers the full query built above, so a parameter added
                        // afterwards would not be signed; a URL that fails to parse leaves the
                        // query without key.
                        String key = SecurityUtils.getMd5(SecurityUtils.getMd5(path, "UTF-8") + query, "UTF-8");
                        query += "&key=" + key;
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }
            } else {
                Map<String, String> postParams = postRequest.getPostParameter();
                Map<String, PostRequest.PostContent> binaryParams = postRequest.getBinaryParameter();
                // Params are copied only when the request has no binary parameters; otherwise the
                // post parameters stay as the PostRequest built them.
                if (binaryParams == null) {
                    if (postParams == null) {
                        postParams = new HashMap<String, String>();
                        postRequest.setPostParameter(postParams);
                    }
                    Set<String> set = params.keySet();
                    for (String key : set) {
                        postParams.put(key, String.valueOf(params.get(key)));
                    }
                }
            }
        }
        return query;
    }

    private void initGeneralParams(HashMap<String, Object> params) {
        // If any lookup or cast throws, for example URLEncoder.encode on a missing brand, the
        // remaining parameters are skipped and the request goes out without them.
        try {
            MzwConfig config = MzwConfig.getInstance();
            params.put("brand", URLEncoder.encode((String) config.getValue("brand"), "UTF-8"));
            params.put("model", URLEncoder.encode((String) config.getValue("model"), "UTF-8"));
            params.put("mzwversion", config.getValue("mzwversion"));
            params.put("sysversion", config.getValue("sysversion"));
            params.put("cpu", config.getValue("cpu"));
            params.put("density", config.getValue("density"));
            params.put("source", MzwConfig.SOURCE);
            try {
                String lang = Locale.getDefault().getLanguage();
                String country = Locale.getDefault().getCountry().toLowerCase();
                // The country code is sent lowercased under the name locale.
                params.put("locale", country);
                if(!lang.toLowerCase().contains("zh")){
                    putParam("en", 1);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }

    }

    @Override
    public boolean isLoadCount() {
        return false;
    }

    abstract protected Class getItemClass();

    abstract protected boolean needEncypt();

    public abstract boolean needLoadCache();

    abstract protected String getCountTag();

    abstract protected String getIconPath(int pos);

    abstract protected void prepare(ExecuteRequest request);

    @Override
    public T getItem(int location) {
        // Indices past the end give null rather than an exception.
        return location >= itemDatas.size() ? null : itemDatas.get(location);
    }

    @Override
    public void setAdapter(BaseAdapter adapter) {
        this.adapter = adapter;
    }
    
    @Override
    public void clear(){
        // Unlike setRefresh, this empties itemDatas at once and detaches the adapter; the refresh
        // flag is left unchanged.
        itemDatas.clear();
        currentPage = 0;
        totalPage = 0;
        params.clear();
        loading = false;
        toPage = 0;
        adapter = null;
    }
    
    public void stopHTTP(){
        // Aborts only the last network task started by changePage; a running cache load is not
        // affected.
        if(task != null){
            task.abortHttpClient();
        }
    }

}
