/*
 * Stand-in for the HTTP conversation library, which is not available: a small replacement on
 * HttpURLConnection with only the members the project calls.
 */
package com.sap.smp.client.httpc.filters;

import com.sap.smp.client.httpc.events.ISendEvent;

/**
 * A filter that runs before a request is sent and may change it.
 */
public interface IRequestFilter {

	Object getDescriptor();

	/**
	 * Work on the request, then return chain.filter() to go on with the next filter and the send.
	 */
	Object filter(ISendEvent event, IRequestFilterChain chain);
}
