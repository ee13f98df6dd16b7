package com.ZenmeZa.accesscontrol.event;

//************************************************
//*   Class: OutputEvent
//*
//*   Description:
//*       Used to dump out the records in the 
//*       database.
//*
//****

public class OutputEvent implements java.io.Serializable {

	public String className = "OutputEvent";
}
