/*
 * Plain holder of an OpenApiHelper, label, text, timeoutSeconds defaulting to 7, a retry count and
 * an enabled flag.
 */
package com.drarano.mydlink.service;

import com.drarano.framework.openapi.OpenApiHelper;

public class ServiceState
{
	public OpenApiHelper openApiCtrl;

	String label;

	String text = "";

	long timeoutSeconds = 7L;

	int retryCount = 0;

	boolean enabled = false;
}
