/*
 * Collects a SAX-parsed XML document into a flat list of string maps, roughly one map per element,
 * holding the element name mapped to itself, its attributes and its text. State carries across
 * callbacks: mNodeName and mNodeMap describe the element being read, and mTextStarted marks
 * whether its text has begun. sb buffers the text of SoftwareIcon and IconFile elements until the
 * next element start, or an end tag whose local name is result, writes it into the map. Remark and
 * Notice elements enter the list only once they carry text.
 */
package com.gardevik.im.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * sax解析处理类
 * 
 */
public class MyDefaultHandler extends DefaultHandler {

	/**
	 * Recreated by startDocument. Maps are appended to it, and the same map object can be appended
	 * more than once.
	 */
	private List<Map<String, String>> mNodeList;
	private Map<String, String> mNodeMap;
	private String mNodeName;
	private StringBuilder sb;
	private boolean mTextStarted;

	public List<Map<String, String>> getNodeList() {
		return mNodeList;
	}


	public void onDestroy(){
		if(mNodeList!=null){
			mNodeList.clear();
			mNodeList = null;
		}
		
		if(mNodeMap!=null){
			mNodeMap.clear();
			mNodeMap = null;
		}
		
		mNodeName = null;
		sb = null;
	}
	
	@Override
	public void startDocument() throws SAXException {
		mNodeList = new ArrayList<Map<String, String>>();
	}
	
	@Override
	public void endDocument() throws SAXException {

	}

	@Override
	public void startElement(String uri, String localName, String nodeName,
			Attributes attributes) throws SAXException {		
		// Starting an icon element opens a fresh buffer. Starting any other element while an icon
		// buffer is open stores the buffered text under the icon's name, appends that map and
		// closes the buffer.
		if("SoftwareIcon".equals(localName) || "SoftwareIcon".equals(nodeName)
				|| "IconFile".equals(localName) || "IconFile".equals(nodeName)){			
			sb = new StringBuilder();
		}else if(sb != null && mNodeMap != null && (!"SoftwareIcon".equals(localName) && "SoftwareIcon".equals(mNodeName)
				|| (!"IconFile".equals(localName) && "IconFile".equals(mNodeName)))){
				mNodeMap.put(mNodeName, sb.toString());
				mNodeList.add(mNodeMap);
				sb = null;
				mNodeName = null;
		}
		// The qualified name is preferred; the local name is used only when the qualified name is
		// blank.
		if (nodeName != null && !nodeName.trim().equals("")) {
			mNodeName = nodeName;
		} else {
			if (localName != null && !localName.trim().equals("")) {
				mNodeName = localName;
			}
		}
		if (mNodeName != null && !mNodeName.trim().equals("")) {
			mNodeMap = new HashMap<String, String>();
			mTextStarted = false;
			if(!"Remark".equals(mNodeName) && !"Notice".equals(mNodeName)){
				mNodeMap.put(mNodeName, mNodeName);
			}
			// 解析节点属性
			for (int i = 0; i < attributes.getLength(); i++) {
				if (attributes.getQName(i) != null
						&& !attributes.getQName(i).trim().equals("")) {
					mNodeMap.put(attributes.getQName(i),
							attributes.getValue(i));
				} else if (attributes.getLocalName(i) != null
						&& !attributes.getLocalName(i).trim().equals("")) {
					mNodeMap.put(attributes.getLocalName(i),
							attributes.getValue(i));
				}
			}
			if(!"Remark".equals(mNodeName) && !"Notice".equals(mNodeName)){
				mNodeList.add(mNodeMap);
			}
		}
	}

	/**
	 * 获取相应的值
	 */
	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		String noteValue = new String(ch, start, length);
				
		// Whitespace-only chunks are skipped, even when they fall between other chunks of the same
		// text.
		if (mNodeMap != null && mNodeName != null && noteValue != null
				&& !noteValue.trim().equals("") && length > 0) {			
			if((!"SoftwareIcon".equals(mNodeName) && !"IconFile".equals(mNodeName))||sb == null){
				// SAX may split one text across several calls. The first chunk stores the value
				// and appends the map, a second time for elements already added in startElement;
				// later chunks are concatenated.
				if(!mTextStarted){
					mNodeMap.put(mNodeName, noteValue);	
					mNodeList.add(mNodeMap);
					mTextStarted = true;
				}else{
					mNodeMap.put(mNodeName, mNodeMap.get(mNodeName) + noteValue);
				}
			}else{				
				sb.append(noteValue);
			}			
		}
	}

	/**
	 * 节点结束时的处理
	 */
	@Override
	public void endElement(String uri, String localName, String nodeName)
			throws SAXException {
      
	  // Icon state is kept after the end tag so the next startElement can flush the buffer. For
	  // other elements the state is cleared, so text between tags is not attached to them.
	  if("SoftwareIcon".equals(mNodeName) || "IconFile".equals(mNodeName)){
		  
		if("IconFile".equals(mNodeName) && "result".equals(localName)){	
			mNodeMap.put(mNodeName, sb.toString());	
			mNodeList.add(mNodeMap);
		}
	  }else{	  
		mNodeMap = null;
		mNodeName = null;
	  }
	}
}
