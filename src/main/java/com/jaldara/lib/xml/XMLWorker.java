/*
 * Converts an XML string into a list of beans of one class using an XmlPullParser; the three
 * readBeanList variants share one event loop. A start tag matching the name
 * BeanUtils.lowerCaseFieldName derives from the class's simple name creates a bean and binds the
 * BeanPropertiesDescriptor to it. Text under a tag that names a property is pushed through the
 * descriptor, and the matching end tag appends the bean to the result. Array properties collect
 * the trimmed text of nested item elements (also subitem in two variants) and push it as an array
 * when the property's tag closes. The listener variant reports through callbacks and can reuse
 * beans by key; the others return the list, optionally with a count read from a tag's attribute.
 */
package com.jaldara.lib.xml;

import com.jaldara.lib.common.beanutils.BeanUtils;
import com.jaldara.lib.common.beanutils.domain.BeanPropertiesDescriptor;
import com.jaldara.lib.xml.exception.ConvertException;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class XMLWorker {
	
	/**
	 * Callbacks for the streaming readBeanList. onKeyLoad may supply an existing bean for a key,
	 * onNewLoad may replace a freshly parsed bean, onLoaded ends a parse that succeeds, and
	 * onError is called on failure.
	 */
	public static interface XmlListener<T>{
		Class<T> getConvertClass();
		String getCountTag();
		T onKeyLoad(String key);
		T onNewLoad(String key ,T t);
		void onCountLoad(int count);
		void onError();
		void onLoaded(List<T> lists);
	}
	
	/**
	 * A bean element may carry a key attribute. If onKeyLoad returns non-null for it, that object
	 * is added as-is and all text up to the next bean tag is ignored; otherwise a new instance is
	 * filled from the XML and passed through onNewLoad before it is added.
	 */
	public static <T> void readBeanList(final String xml,final XmlListener<T> listener){
		Class<T> clazz = listener.getConvertClass();
		final String startName = BeanUtils.lowerCaseFieldName(clazz.getSimpleName());
		final String countTag = listener.getCountTag();
		ArrayList<T> objs = null;
		try {
			// updateBean rebinds bd to each new bean, and every push in this loop goes through bd.
			BeanPropertiesDescriptor bd = new BeanPropertiesDescriptor(clazz,true);
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			XmlPullParser parser = factory.newPullParser();
			parser.setInput(new StringReader(xml));
			int eventType = parser.getEventType();
			Object currentBean = null;
			String currentTag = null;
			List<Object> arrays = null;
			String arrayKey  = null;
			String currentKey = null;
			/**true when a new bean is built instead of one returned by onKeyLoad**/
			boolean isLoad = true;
			// isLoad starts true, so text before the first bean tag is still handled; it is
			// reassigned only at each bean start tag.
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.START_DOCUMENT:
					// The parser reports START_DOCUMENT as its first event, so objs exists before
					// any bean closes.
					objs  = new ArrayList<T>();
					break;
				case XmlPullParser.START_TAG:
					currentTag = parser.getName();
					if (startName.equals(currentTag)) {
						/**is bean**/
						/**attr**/
						try{
							// A missing key attribute gives null, which is still passed to
							// onKeyLoad.
							currentKey = parser.getAttributeValue(null, "key");
						}catch (Exception e) {
							e.printStackTrace();
						}
						currentBean = listener.onKeyLoad(currentKey);
						// A null result from onKeyLoad means there is no cached bean, so a new one
						// is built and the descriptor is bound to it.
						isLoad = currentBean == null;
						if(isLoad){
							currentBean = clazz.newInstance();
							bd.updateBean(currentBean);
						}
					}
					// an array property's list starts at its tag, whatever text comes before its items
					if(isLoad && bd.isProperties(currentTag) && bd.isArray(currentTag)){
						arrays = new ArrayList<Object>();
						arrayKey = currentTag;
					}
					
					// The count tag is matched ignoring case, unlike the bean tag. A null countTag
					// never matches, and a missing or non-numeric count attribute is ignored
					// without calling onCountLoad.
					if(currentTag.equalsIgnoreCase(countTag)){
						try{
							int	count = Integer.valueOf(parser.getAttributeValue(null, "count"));
							listener.onCountLoad(count);
						}catch (Exception e) {
						
						}
					}
					
					break;
				case XmlPullParser.END_TAG:
					String name = parser.getName();
					if(startName.equals(name)){
						/**添加***/
						if(isLoad){
							// Only freshly built beans pass through onNewLoad, and its return
							// value is what gets added.
							currentBean = listener.onNewLoad(currentKey, (T) currentBean);
						}
						objs.add((T) currentBean);
						currentBean = null;
					}
					// Closing the array property's tag pushes the collected trimmed strings as an
					// Object[] and closes the array.
					if(name != null && name.equals(arrayKey)){
						bd.push(arrayKey, arrays.toArray());
						arrays = null;
						arrayKey = null;
					}
					// 如果遇到标签结束，则清空标签名
					currentTag = null;
					break;
				case XmlPullParser.TEXT:
					// A bean returned by onKeyLoad ignores all text, including item values.
					if(!isLoad) break;
					if(currentTag != null){
						// Item text is appended to the list opened for the current array property.
						if("item".equals(currentTag)){
							/**数组元素**/
							arrays.add(parser.getText().trim());	
						}else {
							if (bd.isProperties(currentTag)) {
								// This is reached only for the array tag's own text before its
								// first item, because every end tag clears currentTag. The list it
								// replaces is still empty, as in <tags> <item>.
								if(bd.isArray(currentTag)){
									arrays = new ArrayList<Object>();
									arrayKey = currentTag;
								}else
									bd.push(currentTag, parser.getText().trim());
							}
						}
						
					}
					break;
				}
				try {
					// A parse error mid-document calls onError and returns without onLoaded, so
					// beans already collected are not delivered.
					eventType = parser.next();
				} catch (Exception e) {
					e.printStackTrace();
					listener.onError();
					return;
				}
			}
			// The result holds every closed bean in document order.
			listener.onLoaded(objs);
		} catch (Exception e) {
			e.printStackTrace();
			listener.onError();
		}
	
	}

	/**
	 * Returns the count attribute of the tag element as the first entry
	 * and the bean list as the second.
	 */
	public static <T> Object[] readBeanList(String xml,Class<T> clazz,String tag) throws ConvertException{
		// Uses the same loop as the listener variant but with no key lookup or callbacks; any
		// failure, including parse errors, is rethrown wrapped in ConvertException.
		final String startName = BeanUtils.lowerCaseFieldName(clazz.getSimpleName());
		ArrayList<T> objs = null;
		try {
			BeanPropertiesDescriptor bd = new BeanPropertiesDescriptor(clazz,true);
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			XmlPullParser parser = factory.newPullParser();
			parser.setInput(new StringReader(xml));
			int eventType = parser.getEventType();
			Object currentBean = null;
			String currentTag = null;
			List<Object> arrays = null;
			String arrayKey  = null;
			int count = 0;
			Object[] returns = new Object[2];
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.START_DOCUMENT:
					objs  = new ArrayList<T>();
					break;
				case XmlPullParser.START_TAG:
					currentTag = parser.getName();
					if (startName.equals(currentTag)) {
						currentBean = clazz.newInstance();
						bd.updateBean(currentBean);
					}
					if (bd.isProperties(currentTag) && bd.isArray(currentTag)) {
						arrays = new ArrayList<Object>();
						arrayKey = currentTag;
					}
					
					// A missing count attribute counts as 0, and a non-numeric one throws, which
					// ends up as ConvertException. If several tags match, the last one wins.
					if(currentTag.equalsIgnoreCase(tag)){
						String countText = parser.getAttributeValue(null, "count");
						if(countText == null){
							countText = "0";
						}
						count = Integer.valueOf(countText);
					}
					
					break;
				case XmlPullParser.END_TAG:
					String name = parser.getName();
					if(startName.equals(name)){
						/**添加***/
						objs.add((T) currentBean);
						currentBean = null;
					}
					if(name != null && name.equals(arrayKey)){
						bd.push(arrayKey, arrays.toArray());
						arrays = null;
						arrayKey = null;
					}
					// 如果遇到标签结束，则清空标签名
					currentTag = null;
					break;
				case XmlPullParser.TEXT:
					if(currentTag != null){
						// item and subitem text goes into the array only while an array property
						// is open; otherwise it is pushed as a plain property if the descriptor
						// knows that name.
						if(("subitem".equals(currentTag) || "item".equals(currentTag) ) && arrays != null){
							arrays.add(parser.getText().trim());	
						}else{
							if (bd.isProperties(currentTag)) {
								if(bd.isArray(currentTag)){
									arrays = new ArrayList<Object>();
									arrayKey = currentTag;
								}else	
									bd.push(currentTag, parser.getText().trim());
							}
						}
					
					}
					break;
				}
				eventType = parser.next();
			}
			// count is autoboxed, so callers read returns[0] as Integer and returns[1] as
			// ArrayList<T>.
			returns[0] = count;
			returns[1] = objs;
			return returns;
		} catch (Exception e) {
			throw new ConvertException(e);
		}
	}

	/**将xml串转换成bean列表**/
	@SuppressWarnings("unchecked")
	public static <T> ArrayList<T> readBeanList(String xml,Class<T> clazz) throws ConvertException{
		final String startName = BeanUtils.lowerCaseFieldName(clazz.getSimpleName());
		ArrayList<T> objs = null;
		try {
			BeanPropertiesDescriptor bd = new BeanPropertiesDescriptor(clazz,true);
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			XmlPullParser parser = factory.newPullParser();
			parser.setInput(new StringReader(xml));
			int eventType = parser.getEventType();
			Object currentBean = null;
			String currentTag = null;
			List<Object> arrays = null;
			String arrayKey  = null;
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.START_DOCUMENT:
					objs  = new ArrayList<T>();
					break;
				case XmlPullParser.START_TAG:
					currentTag = parser.getName();
					if (startName.equals(currentTag)) {
						currentBean = clazz.newInstance();
						bd.updateBean(currentBean);
					}
					if (bd.isProperties(currentTag) && bd.isArray(currentTag)) {
						arrays = new ArrayList<Object>();
						arrayKey = currentTag;
					}
					break;
				case XmlPullParser.END_TAG:
					String name = parser.getName();
					if(startName.equals(name)){
						/**添加***/
						objs.add((T) currentBean);
						currentBean = null;
					}
					if(name != null && name.equals(arrayKey)){
						bd.push(arrayKey, arrays.toArray());
						arrays = null;
						arrayKey = null;
					}
					// 如果遇到标签结束，则清空标签名
					currentTag = null;
					break;
				case XmlPullParser.TEXT:
					if(currentTag != null){
						if(("subitem".equals(currentTag) || "item".equals(currentTag) ) && arrays != null){
							arrays.add(parser.getText().trim());	
						}else{
							if (bd.isProperties(currentTag)) {
								if(bd.isArray(currentTag)){
									arrays = new ArrayList<Object>();
									arrayKey = currentTag;
								}else	
									bd.push(currentTag, parser.getText().trim());
							}
						}
					
					}
					break;
				}
				eventType = parser.next();
			}
			return objs;
		} catch (Exception e) {
			throw new ConvertException(e);
		}
	}
	
	public void reset(){
	}
}
