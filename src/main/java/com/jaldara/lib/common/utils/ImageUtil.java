package com.jaldara.lib.common.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.content.pm.PackageManager;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 基于 Universal Image Loader 的图片加载. 除 http 等常见地址外还认得:
 * package://PACKAGE 已装程序的图标; gsv://PATH 从存档(.gsv)取出缓存在 PATH 的图标文件.
 */
public class ImageUtil {

	public static final String SCHEME_PACKAGE = "package://";
	public static final String SCHEME_GSV = "gsv://";

	/**
	 * 初始化全局的 ImageLoader. defaultOptions 为 null 时用内存加磁盘缓存的默认选项.
	 */
	public static ImageLoader setImageLoad(Context context, DisplayImageOptions defaultOptions) {
		// A null argument is replaced here, so the configuration always carries default options
		// for displayImage calls that pass none.
		if (defaultOptions == null) {
			defaultOptions = new DisplayImageOptions.Builder().cacheInMemory().cacheOnDisc().build();
		}
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
				.defaultDisplayImageOptions(defaultOptions)
				.imageDownloader(new Downloader(context))
				.build();
		ImageLoader loader = ImageLoader.getInstance();
		loader.init(config);
		return loader;
	}

	/** 加载或失败时都显示 resId 的选项 */
	public static DisplayImageOptions getCustomizeOption(int resId) {
		return new DisplayImageOptions.Builder().showStubImage(resId).showImageForEmptyUri(resId)
				.showImageOnFail(resId).cacheInMemory().cacheOnDisc().build();
	}

	public static void getBitmap(String url, ImageView imageView) {
		ImageLoader.getInstance().displayImage(url, imageView);
	}

	/**
	 * 加载前先显示默认图(defBitmap, 或 defResId, -1 为不设); options 与 listener 可为 null.
	 */
	public static void getBitmap(String url, ImageView imageView, Bitmap defBitmap,
			DisplayImageOptions options, int defResId, ImageLoadingListener listener) {
		// defBitmap wins over defResId when both are given. The placeholder is set before loading
		// starts, so the view does not keep showing an old image while the request runs.
		if (defBitmap != null) {
			imageView.setImageBitmap(defBitmap);
		} else if (defResId != -1) {
			imageView.setImageResource(defResId);
		}
		ImageLoader.getInstance().displayImage(url, imageView, options, listener);
	}

	/** 在网络、文件等之外读 package:// 与 gsv:// */
	private static class Downloader extends BaseImageDownloader {

		Downloader(Context context) {
			super(context);
		}

		@Override
		protected InputStream getStreamFromOtherSource(String uri, Object extra) throws IOException {
			// Reached for URIs the base downloader does not handle itself. A package name that is
			// not installed becomes an IOException, so the loader treats it as a failed load.
			if (uri.startsWith(SCHEME_PACKAGE)) {
				String packageName = uri.substring(SCHEME_PACKAGE.length());
				try {
					return toStream(context.getPackageManager().getApplicationIcon(packageName));
				} catch (PackageManager.NameNotFoundException e) {
					throw new IOException("not installed: " + packageName);
				}
			}
			if (uri.startsWith(SCHEME_GSV)) {
				return new FileInputStream(uri.substring(SCHEME_GSV.length()));
			}
			return super.getStreamFromOtherSource(uri, extra);
		}

		private static InputStream toStream(Drawable drawable) {
			Bitmap bitmap;
			if (drawable instanceof BitmapDrawable) {
				bitmap = ((BitmapDrawable) drawable).getBitmap();
			} else {
				// Drawables without a fixed size report -1, so width and height are clamped to at
				// least 1 pixel, which Bitmap.createBitmap needs.
				int w = Math.max(drawable.getIntrinsicWidth(), 1);
				int h = Math.max(drawable.getIntrinsicHeight(), 1);
				bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
				Canvas canvas = new Canvas(bitmap);
				drawable.setBounds(0, 0, w, h);
				drawable.draw(canvas);
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// PNG is lossless, so the quality argument has no effect. The bytes are wrapped in
			// memory so the loader can decode them like any downloaded image.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			return new ByteArrayInputStream(out.toByteArray());
		}
	}
}
