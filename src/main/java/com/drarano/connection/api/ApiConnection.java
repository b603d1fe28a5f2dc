package com.drarano.connection.api;

import com.drarano.connection.ApiFactory;

/**
 * The per-camera CommandFacade registry, ApiFactory, under the name the live view uses to cancel
 * a camera's requests.
 */
public class ApiConnection {
	public static ApiFactory getInstance() {
		return ApiFactory.getInstance();
	}
}
