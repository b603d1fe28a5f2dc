package com.drarano.connection.api;

import com.drarano.live.player.PlayerCache;

/**
 * The per-camera PlayerController cache, PlayerCache, under the name the live view uses to
 * release a camera's stream connection.
 */
public class ConnectionFactory {
	public static PlayerCache getInstance() {
		return PlayerCache.getInstance();
	}
}
