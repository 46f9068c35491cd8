/*
 * Parses an XML string with a namespace-aware SAX parser, pushing events into the caller's
 * DefaultHandler, which keeps the results.
 */
package com.gardevik.im.service;

import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

import java.io.StringReader;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

/**
 * sax解析xml字符串
 * 
 */
public class SaxParse {

	private SAXParserFactory mFactory;

	private SaxParse() {
		mFactory = SAXParserFactory.newInstance();
		// 开启命名空间，处理类才能拿到localName
		mFactory.setNamespaceAware(true);
	}

	public static SaxParse newInstance() {
		return new SaxParse();
	}

	/**
	 * 解析xml字符串，结果由处理类保存
	 * 
	 * @param xml
	 *            xml字符串
	 * @param handler
	 *            处理类
	 * @throws Exception
	 */
	public void parse(String xml, DefaultHandler handler) throws Exception {
		// The factory is reused, but each call gets its own parser, so repeated parses share no
		// parser state.
		SAXParser parser = mFactory.newSAXParser();
		parser.parse(new InputSource(new StringReader(xml)), handler);
	}
}
