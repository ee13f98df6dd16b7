package com.ZenmeZa.accesscontrol.event;

//************************************************
//*   Class: AccessResponse
//*
//*   Description:
//*       The server's answer to a request: whether
//*       it succeeded.
//*
//****

public class AccessResponse implements java.io.Serializable {

	private boolean success = false;

	public AccessResponse(boolean success) {
		this.success = success;
	}

	public boolean isSuccess() {
		return this.success;
	}
}
