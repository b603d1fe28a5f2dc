package com.drarano.live.player;

import com.drarano.connection.PlayerController;

import java.util.HashMap;
import java.util.Map;

/**
 * The PlayerController of each camera, kept by MAC address, so that the live view and the quad
 * view reuse a camera's player and its connection. Also named connection.session.ConnectionManager
 * (quad view) and connection.api.ConnectionFactory (live view release).
 */
public class PlayerCache {
	private static PlayerCache instance;
	private final Map<String, PlayerController> players = new HashMap<String, PlayerController>();

	public static synchronized PlayerCache getInstance() {
		if (instance == null) {
			instance = new PlayerCache();
		}
		return instance;
	}

	public synchronized PlayerController get(String mac) {
		return players.get(mac);
	}

	public synchronized void put(String mac, PlayerController controller) {
		players.put(mac, controller);
	}

	public PlayerController getController(String mac) {
		return get(mac);
	}

	public void putController(String mac, PlayerController controller) {
		put(mac, controller);
	}

	public synchronized PlayerController removeController(String mac) {
		return players.remove(mac);
	}

	/**
	 * Drops the camera's player; its streams are closed as it is paused.
	 */
	public void releaseConnection(String mac) {
		PlayerController controller = removeController(mac);
		if (controller != null) {
			controller.onPause(true, true);
		}
	}
}
