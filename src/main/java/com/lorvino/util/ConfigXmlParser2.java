/*
 * Reads an Android XML resource once, in the constructor, into a key-to-value map that getValue
 * then serves. Each param element gives its key and value attributes. A value starting with "@" is
 * read as a string resource id and replaced by that string. Any parse error becomes a
 * ConfigRuntimeException.
 */
package com.lorvino.util;

import android.content.res.XmlResourceParser;

import com.lorvino.mportal.BaseApplication;

import org.xmlpull.v1.XmlPullParser;

import java.util.HashMap;

public class ConfigXmlParser2 implements ConfigSource{

	private final HashMap<String,String> entries = new HashMap<String, String>();
	private final XmlResourceParser parser;
	
	public ConfigXmlParser2(XmlResourceParser parser){
		this.parser = parser;
		load();
	}
	
	private void load(){
		try {
			DebugLog.info("ConfigImpl", "Loading xml : ", parser.getName()," in thread :",Thread.currentThread().getName());
			while (parser.getEventType() != XmlPullParser.END_DOCUMENT) {
				String TAG = null;
				String KEY = null;
				String VALUE = null;
				// Event 2 is START_TAG; end tags (3) and END_DOCUMENT (1) are skipped.
				if (parser.getEventType() == 2) {
					if (parser.getName().equalsIgnoreCase("param")) {
						KEY = parser.getAttributeValue(null, "key");
						VALUE = parser.getAttributeValue(null, "value");
						
						TAG = parser.getName();
						DebugLog.info("ConfigImpl", "TAG : ", TAG," ,KEY : ", KEY, " ,VALUE: ", VALUE);
					
						// A value starting with "@" refers to a string resource id
						if (VALUE != null
								&& VALUE.startsWith("@")) {
							try {
								// Example: "@123" becomes id 123; replace strips every "@", not
								// just the first.
								entries.put(KEY, BaseApplication.getInstance().getString(
								        Integer.valueOf(VALUE.replace("@", "")))); 	
							} catch (Exception e) {
								// A non-numeric id such as "@abc" throws, so the literal "@abc" is
								// stored.
								entries.put(KEY, VALUE);
							}
						} else {
							// A repeated key overwrites the earlier entry.
							entries.put(KEY, VALUE);
						}
						
					}
				} else if (parser.getEventType() == 3) {
					// Nothing to handle.
				} else if (parser.getEventType() == 1) {
					// Nothing to handle.
				}
				// Advancing on every pass is what lets the loop reach END_DOCUMENT.
				parser.next();
			}
		} catch (Exception e) {
			throw new ConfigRuntimeException("Error while parser mportal.xml.", e);
		}
	}
	
	@Override
	public String getValue(String key) {
		// Returns null for a key no param declared.
		return entries.get(key);
	}
	
}
