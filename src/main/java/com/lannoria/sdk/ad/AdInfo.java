/*
 * Holds, in one lazily created shared instance, the parsed ad entry list that AdHelper writes
 * after the download and reads to pick ads.
 */
package com.lannoria.sdk.ad;

import java.util.List;

public class AdInfo {

	private static AdInfo sInstance;
	private List<AdXmlParser.Entry> list=null;
	
	public static synchronized AdInfo getInstance() {
		if (sInstance == null) {
			sInstance = new AdInfo();
		}

		return sInstance;
	}
	
	public List<AdXmlParser.Entry> getList() {
		return list;
	}

	public void setList(List<AdXmlParser.Entry> list) {
		this.list = list;
	}
}
