/*
 * Carries one client command over the object stream: an integer request type, normally one of the
 * three constants below, plus a table of named parameters such as "guid", "userInfo" and
 * "hostName".
 */
package com.ZenmeZa.accesscontrol.event;

public class AccessRequest implements java.io.Serializable {

	public static final int GET_AUTH = 1;
	public static final int RELEASE_AUTH = 2;
	public static final int CREATE_AUTH = 3;

	private int requestType = 0;
	private java.util.Hashtable params = null;
	
	public AccessRequest(int requestType) {

		this.requestType = requestType;
		this.params = new java.util.Hashtable();
	}
	
	public void setParam(String key, Object value) {
		params.put(key, value);
	}
	
	public Object getParam(String key) {
		return params.get(key);
	}
	
	public int getRequestType() {
		return this.requestType;
	}
}
