package com.sap.mp.cordova.plugins.authProxy;

import com.sap.smp.client.httpc.events.ISendEvent;
import com.sap.smp.client.httpc.filters.IRequestFilter;
import com.sap.smp.client.httpc.filters.IRequestFilterChain;

/**
 * Filter to set the metering header on outgoing requests.
 */
public class MeteringRequestFilter implements IRequestFilter {

	/**
	 * Get the metering header name to use.
	 */
	public static String getMeteringHeaderName() {
		// The header name and value are static so code outside this filter can send the same
		// metering header.
		return "X-SMP-SDK-VERSION";
	}

	/**
	 * Get the metering header value to use.
	 */
	public static String getMeteringHeaderValue() {
		return "KAPSDKAND-4.6.2";
	}

  @Override
	public Object getDescriptor() {
		// not used
		return null;
	}

	/**
	 * This filter adds the header to every request, then passes control to the next filter and
	 * returns its result.
	 */
	@Override
	public Object filter(ISendEvent request, IRequestFilterChain chain) {
		// set the metering header
    request.getRequestHeaders().put(getMeteringHeaderName(), getMeteringHeaderValue());

		// call the next filter in the chain
		return chain.filter();
	}
}
