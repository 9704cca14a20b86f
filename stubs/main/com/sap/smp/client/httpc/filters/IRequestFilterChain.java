/*
 * Stand-in for the HTTP conversation library, which is not available: a small replacement on
 * HttpURLConnection with only the members the project calls.
 */
package com.sap.smp.client.httpc.filters;

/**
 * The rest of the request filters, then the send itself.
 */
public interface IRequestFilterChain {

	Object filter();
}
