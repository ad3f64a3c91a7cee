/*
 * Holds one tab's page and tab ids, title and endpoint, a loaded flag that starts false, and
 * request parameters that stay null until setParams is called.
 */
package com.example.vhall2;

import java.util.Map;

class Tab{
	int tabId;
	int pageId;
	String tabName;
	String api;
	boolean loaded;
	private Map<String, String> params;
	
	public Tab(int pageId, int tabId, String tabName, String api){
		this.tabId=tabId;
		this.pageId=pageId;
		this.tabName=tabName;
		this.api=api;
		this.loaded=false;
	}
	
	Map<String, String> getParams() {
		return params;
	}
	void setParams(Map<String, String> params) {
		this.params = params;
	}
}
