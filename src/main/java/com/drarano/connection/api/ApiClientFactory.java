package com.drarano.connection.api;

import com.drarano.connection.ApiFactory;

/**
 * The per-camera CommandFacade registry, ApiFactory, under the name the live view's release code
 * uses.
 */
public class ApiClientFactory {
	public static ApiFactory getInstance() {
		return ApiFactory.getInstance();
	}
}
