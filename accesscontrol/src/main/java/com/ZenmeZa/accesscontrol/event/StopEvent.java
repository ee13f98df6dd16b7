package com.ZenmeZa.accesscontrol.event;

//************************************************
//*   Class: StopEvent
//*
//*   Description:
//*       Used to shutdown the server.
//*
//****

public class StopEvent implements java.io.Serializable {

	public String className = "StopEvent";
}
