/*
 * Holds the mutable state kept for each guid: the lock flag, the time of last contact, and the
 * owner's userInfo and hostName. The class has no synchronization of its own. Once a record is in
 * a table, AccessControlNode and CacheCleaner read and change it only while holding that table's
 * monitor.
 */
package com.ZenmeZa.accesscontrol.server;

//************************************************
//*   Class: AccessControlRecord
//*
//*   Constant-Value(s):
//*       -
//*
//*   Description:
//*      This is not a Serializable class.
//*
//****

public class AccessControlRecord {
	
	private boolean locked = false;
	/**
	 * The cleaner calls getTime on this value, so both places that create records set it before
	 * adding them to a table.
	 */
	private java.util.Date lastContact = null;
	private String userInfo = null;
	private String hostName = null;

	public String getHostName() {
		return hostName;
	}

	public void setHostName(String hostName) {
		this.hostName = hostName;
	}

	public java.util.Date getLastContact() {
		return lastContact;
	}

	public void setLastContact(java.util.Date lastContact) {
		this.lastContact = lastContact;
	}

	public boolean isLocked() {
		return locked;
	}

	public void setLocked(boolean locked) {
		this.locked = locked;
	}

	public String getUserInfo() {
		return userInfo;
	}

	public void setUserInfo(String userInfo) {
		this.userInfo = userInfo;
	}
}
