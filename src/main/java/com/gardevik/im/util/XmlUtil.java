/*
 * Builds request XML strings for the server, extracts and replaces text with regular expressions,
 * and sizes views by screen resolution. buildXml writes one empty request element with its
 * attributes. buildLoginXml nests input elements from an ordered list of attribute maps.
 * setLayoutParam picks a base height and offsets from the exact display size, then hands them to
 * setWidthAndHeight, which turns them into LinearLayout params according to a type string. If
 * serialization throws, both builders log the error and return whatever text was written so far.
 */
package com.gardevik.im.util;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.LinearLayout;

import java.io.StringWriter;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

/**
 * xml参数拼接工具类
 */
public class XmlUtil {

	/**
	 * 构建基本的xml结构
	 * @param command
	 * @param provider
	 * @return
	 */
	public static String buildXml(String command,String provider){
		StringWriter writer = new StringWriter();
		try {
			XmlPullParserFactory fac = XmlPullParserFactory.newInstance();
			fac.setNamespaceAware(true);
			XmlSerializer ser = fac.newSerializer();
			ser.setOutput(writer);
			ser.startDocument("UTF-8", true);
			ser.startTag(null, "request");
			ser.attribute(null, "command", command);
			// The provider attribute is left out when it is null, instead of being written empty.
			if(provider!=null){
				ser.attribute(null, "provider", provider);
			}
			ser.attribute(null, "tag", "ANDROID");
			ser.attribute(null, "lang", "2052");
			ser.endTag(null, "request");
			ser.endDocument();
			ser.flush();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return writer.toString();
	}
	@SuppressWarnings("rawtypes")
	public static String buildLoginXml(int command,List<Map<String,String>> loginUIParams){
		StringWriter writer = new StringWriter();
		try {
			XmlPullParserFactory fac = XmlPullParserFactory.newInstance();
			fac.setNamespaceAware(true);
			XmlSerializer ser = fac.newSerializer();
			ser.setOutput(writer);
			ser.startDocument("UTF-8", true);
			ser.startTag(null, "request");
			ser.attribute(null, "command", command + "");
			// The provider is read from the second map, so the list needs at least two entries.
			ser.attribute(null, "provider", loginUIParams.get(1).get("provider"));
			ser.attribute(null, "tag", "ANDROID");
			ser.attribute(null, "lang", "2052");
			
			// Each map is one node, marked by which key it holds. inputData and inputs stay open,
			// input is opened and closed at once, and an addCodeInputs map first closes the open
			// inputs. For example, inputData, inputs, input, addCodeInputs, input gives
			// inputData>inputs>input, then addCodeInputs>input.
			for(int i=0;i<loginUIParams.size();i++){
				Map<String,String> data = loginUIParams.get(i);
				if(data.get("response")==null){//跳过response
					if(data.get("addCodeInputs")!=null)
						ser.endTag(null, "inputs");
					if(data.get("inputData")!=null){//当前节点为inputData
						ser.startTag(null, "inputData");
					}else if(data.get("inputs")!=null){//当前节点为inputs
						ser.startTag(null, "inputs");
					}else if(data.get("input")!=null){//当前节点为input
						ser.startTag(null, "input");
					}else if(data.get("addCodeInputs")!=null){
						ser.startTag(null, "addCodeInputs");
					}
					
					// All keys other than the marker keys become attributes. Attributes may only
					// follow a start tag, so an unmarked map after child content makes the
					// serializer throw.
					Iterator iter = data.keySet().iterator();
					while(iter.hasNext()){
						String key = (String) iter.next();
						String value = data.get(key);
						if(!"inputData".equals(key)&&!"inputs".equals(key)&&!"input".equals(key)&&!"addCodeInputs".equals(key))
							ser.attribute(null, key, value);
					}
					
					if(data.get("input")!=null){
						ser.endTag(null, "input");
					}
				}
				
			}
			// These closing tags are written after the loop, so the list must have opened
			// addCodeInputs and inputData.
			ser.endTag(null, "addCodeInputs");
			ser.endTag(null, "inputData");
			ser.endTag(null, "request");
			ser.endDocument();
			ser.flush();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return writer.toString();
	}
	
	/**
	 * 校验字符串,并替换指定字符串
	 * @param pattern 正则表达式
	 * @param matcherStr 匹配字符串
	 * @param str 替换字符串
	 * @return
	 */
	public static String getRegexpString(String pattern, String matcherStr, String str) {
		Pattern matcherPattern = Pattern.compile(pattern); 
		Matcher matcher = matcherPattern.matcher(matcherStr);
		// replaceAll treats $ and \ in the replacement as group syntax, so a literal one must be
		// escaped.
		String result = matcher.replaceAll(str);
		return result;
	}
	/**
	 * 取出第i个有效GUID
	 * @param matcherStr 匹配字符串
	 * @param i 匹配第i个
	 * @return
	 */
	public static String getTempGuid(String matcherStr,int i){
		// The non-greedy group keeps neighbouring markers separate. The whole match, markers
		// included, is returned: for "[p]a[/p][p]b[/p]" and i 1, the result is "[p]b[/p]". i is
		// zero-based, and null means fewer matches.
		String pattern = "\\[p\\](.+?)\\[/p\\]";
		Pattern matcherPattern = Pattern.compile(pattern); 
		Matcher matcher = matcherPattern.matcher(matcherStr);
		int k=0;
		while(matcher.find()){
			if(k==i)
				return matcher.group();
			k++;
		}
		return null;
	}
	/**
	 * 设置layoutparam参数
	 * @param context
	 * @param view
	 * @param valueType
	 * @param n 工作区高度差
	 * @param m 界面空间额外高度
	 */
	public static void setLayoutParam(Activity context,View view,String valueType,int n,int m) {
		DisplayMetrics m1 = new DisplayMetrics();
		context.getWindowManager().getDefaultDisplay().getMetrics(m1);
		Integer width = m1.widthPixels;
		Integer height = m1.heightPixels;
		// Exact resolutions pick a base height, and a non-zero n grows by 7 everywhere except at
		// 320x480. Heights above 1280 instead force n to -80 and m to 180. Smaller unlisted sizes
		// leave the view unchanged.
		if ((height == 480) && (width == 320)) {
			setWidthAndHeight(view,LinearLayout.LayoutParams.WRAP_CONTENT, 160, valueType,n,m);
		} else if ((height == 800) && (width == 480)) {
			n = n == 0?n:(n + 7);
			setWidthAndHeight(view,LinearLayout.LayoutParams.WRAP_CONTENT, 286, valueType,n,m);
		} else if ((height == 854) && (width == 480)) {
			n = n == 0?n:(n + 7);
			setWidthAndHeight(view,LinearLayout.LayoutParams.WRAP_CONTENT, 286, valueType,n,m);
		} else if ((height == 960) && (width == 640)) {
			n = n == 0?n:(n + 7);
			setWidthAndHeight(view,LinearLayout.LayoutParams.WRAP_CONTENT, 335, valueType,n,m);
		} else if ((height == 960) && (width == 540)) {
			n = n == 0?n:(n + 7);
			setWidthAndHeight(view,LinearLayout.LayoutParams.WRAP_CONTENT, 334, valueType,n,m);
		}else {
			if (height > 960&&height<=1280) {
				n = n == 0?n:(n + 7);
				setWidthAndHeight(view,LinearLayout.LayoutParams.WRAP_CONTENT, 335, valueType,n,m);
			}else if(height > 1280){
				n = -80;
				m = 180;
				setWidthAndHeight(view,LinearLayout.LayoutParams.WRAP_CONTENT, 335, valueType,n,m);
			}
		}
	}
	/**
	 * 设置宽高
	 * @param view
	 * @param width
	 * @param height
	 * @param valueType
	 * @param n 工作区高度差
	 * @param m 界面空间额外高度
	 */
	private static void setWidthAndHeight(View view,int width,int height,String valueType,int n,int m){
		// At 480x800 with n 5, n becomes 12 and the base height is 286, so "image" gives a 68x68
		// square and "software" a height of 346.
		if(valueType.equals("software")){
			if(286==height){
				view.setLayoutParams(new LinearLayout.LayoutParams(width, height+60));
			}else if(335==height){
				view.setLayoutParams(new LinearLayout.LayoutParams(width, height+45));
			}else{
				view.setLayoutParams(new LinearLayout.LayoutParams(width, height+30));
			}
		}else if(valueType.equals("other")){
			if(286==height){
				// A base height of 160 is not above 160 and gets 100; 286 gives 193 and 335 gives
				// 197.
				view.setLayoutParams(new LinearLayout.LayoutParams(width, height > 160?(height/2+50):100));
			}else{
				view.setLayoutParams(new LinearLayout.LayoutParams(width, height > 160?(height/2+30):100));
			}
		}else if(valueType.equals("image")){
			view.setLayoutParams(new LinearLayout.LayoutParams(
					height > 160?80 - n:height-120-n, height > 160?80 - n:height-120-n));
		}else if(valueType.equals("image_layout")){
			// Above 1280, m is 180 and the base height is 335, giving 270 wide and 290 high. Any
			// other valueType sets nothing.
			if(335==height){
				view.setLayoutParams(new LinearLayout.LayoutParams(
						height > 160?90 + m:height-130+m, height > 160?110 + m:height-130+m));
			}else{
				view.setLayoutParams(new LinearLayout.LayoutParams(
						height > 160?90 + m:height-130+m, height > 160?90 + m:height-130+m));					
			}
		}
	}
}
