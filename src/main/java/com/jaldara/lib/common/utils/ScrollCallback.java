package com.jaldara.lib.common.utils;

/**
 * 列表滚动时加载图片的回调，ItemDao.loadImageView 带上它
 */
public interface ScrollCallback {
}
