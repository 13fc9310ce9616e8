/*
 * Caches one parsed config per Android XML resource id in a static map, so each resource is parsed
 * only on its first registration.
 */
package com.lorvino.util;

import android.content.res.XmlResourceParser;
import android.util.SparseArray;

public class ConfigRegistry {

	private final static SparseArray<ConfigSource> configs = new SparseArray<ConfigSource>();
	
	public static ConfigSource register(Integer xmlResId, XmlResourceParser xmlParser){
		// A repeat id keeps the cached source and ignores the new parser.
		if(configs.get(xmlResId)==null){
			configs.put(xmlResId, new ConfigXmlParser2(xmlParser));
		}
		return get(xmlResId);
	}
	
	public static ConfigSource get(Integer xmlResId){
		if(xmlResId==null){
			throw new ConfigRuntimeException("The Android R.xml can not be null!");
		}
		return configs.get(xmlResId);
	}
}
