/*
 * Package-private data holder of five string fields, with no methods.
 */
package com.ZenmeZa.pws.PreProcess;

	class MenuSettings {
		/**
		 * Each field starts as null, since no initial values are given.
		 */
		String open, save, print, refresh, access;
	}
