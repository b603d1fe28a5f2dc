package com.drarano.connection;

import com.drarano.framework.camera.CommandFacade;

import java.util.HashMap;
import java.util.Map;

/**
 * The per-camera CommandFacade registry. The live view builds one facade a camera and registers
 * it under the camera's MAC address; the stream opener, the camera panels and the setting screens
 * look it up by the key they were given, and the live view releases it when it closes. The
 * registry also answers under the names connection.api.ApiClientFactory and ApiConnection.
 */
public class ApiFactory {
	private static ApiFactory instance;
	private final Map<String, CommandFacade> facades = new HashMap<String, CommandFacade>();

	public static synchronized ApiFactory getInstance() {
		if (instance == null) {
			instance = new ApiFactory();
		}
		return instance;
	}

	public static ApiFactory getClientFactory() {
		return getInstance();
	}

	/**
	 * The registry as the camera panels name it.
	 */
	public static class ApiClientFactory {
		public static ApiFactory getInstance() {
			return ApiFactory.getInstance();
		}
	}

	private static String keyOf(Object key) {
		return String.valueOf(key);
	}

	public synchronized CommandFacade get(Object key) {
		return facades.get(keyOf(key));
	}

	public synchronized void put(Object key, CommandFacade facade) {
		facades.put(keyOf(key), facade);
	}

	public CommandFacade getClient(Object key) {
		return get(key);
	}

	public void putClient(Object key, CommandFacade facade) {
		put(key, facade);
	}

	public synchronized CommandFacade removeClient(Object key) {
		return facades.remove(keyOf(key));
	}

	public CommandFacade getCommandFacade(Object key) {
		return get(key);
	}

	public CommandFacade createCommandFacade(Object key) {
		return get(key);
	}

	public CommandFacade getApi(Object key) {
		return get(key);
	}

	public CommandFacade getCameraControl(String mac) {
		return get(mac);
	}

	/**
	 * Stops the requests the camera's facade has running; the facade stays registered.
	 */
	public void cancelRequest(String mac) {
		CommandFacade facade = get(mac);
		if (facade != null) {
			facade.stopTasks();
		}
	}

	/**
	 * Stops the camera's facade and drops it from the registry.
	 */
	public void releaseClient(String mac) {
		CommandFacade facade = removeClient(mac);
		if (facade != null) {
			facade.stopTasks();
		}
	}
}
