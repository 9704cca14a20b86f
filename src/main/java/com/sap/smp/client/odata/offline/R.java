package com.sap.smp.client.odata.offline;

/**
 * 
 * Automatically generated file. DO NOT MODIFY
 */
public final class R {
	private R() {
		/* prevent instantiation */
	}
}
