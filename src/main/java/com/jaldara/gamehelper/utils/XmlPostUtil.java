/*
 * Serializes every entry of the package cache into an apps document. Each item holds package name,
 * app name, version code and version name. Without encryption it returns the XML text; with
 * encrypt true the bytes are encrypted, Base-encoded and stripped of newlines.
 */
package com.jaldara.gamehelper.utils;

import android.text.TextUtils;
import android.util.Log;
import android.util.Xml;

import com.jaldara.gamehelper.dao.PackageMemCache;
import com.jaldara.lib.common.security.Base;
import com.jaldara.lib.common.security.SecurityUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.xmlpull.v1.XmlSerializer;

public class XmlPostUtil {
	public static String xmlPost(PackageMemCache cache,boolean encrypt) throws IllegalArgumentException,
			IllegalStateException, IOException {
		XmlSerializer serializer = Xml.newSerializer();
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		serializer.setOutput(os, "UTF-8");
		serializer.startDocument("UTF-8", true);
		
		serializer.startTag(null, "apps");
	
		// Each item sits in its own try that catches Throwable, so one failing entry is printed
		// and the loop goes on to the next key.
		for(String key:cache.keys()){
			try{
				serializer.startTag(null, "item");
			
				serializer.startTag(null, "packageName");
				// The cache is looked up again for each field rather than holding the entry once.
				serializer.text(getDefault(cache.get(key).getPackageName()));
				serializer.endTag(null, "packageName");
				serializer.startTag(null, "appName");
				serializer.text(getDefault(cache.get(key).getAppName()));
				serializer.endTag(null, "appName");
				serializer.startTag(null, "versionCode");
				// The version code is numeric, so String.valueOf turns it into text before
				// getDefault sees it.
				serializer.text(getDefault(String.valueOf(cache.get(key).getVersionCode())));
				serializer.endTag(null, "versionCode");
				serializer.startTag(null, "versionName");
				serializer.text(getDefault(cache.get(key).getVersionName()));
				serializer.endTag(null, "versionName");
				serializer.endTag(null, "item");
			}catch(Throwable e){
				e.printStackTrace();
			}
		}
	
		serializer.endTag(null, "apps");
		serializer.flush();
		byte[] bytes = os.toByteArray();
		// The bytes have already been copied out by toByteArray, so clearing the stream's buffer
		// does not affect them.
		os.reset();
		String xmlString=new String(bytes);

		if(encrypt){
			bytes = SecurityUtils.encrypt(bytes);
			// Newlines in the encoded output are removed so the result is one unbroken line.
			xmlString = Base.encode(bytes).replace("\n", "");
			Log.d("XmlTrace","XML:"+new String(bytes, "UTF-8"));
		}
		
		return xmlString;
	}
	/**
	 * Turns null or empty into "", so serializer.text never receives null.
	 */
	private static String getDefault(String str){
		if(TextUtils.isEmpty(str)){
			return "";
		} 
		return str;
	}
}
