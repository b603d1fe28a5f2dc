package com.drarano.connection.session;

import com.drarano.live.player.PlayerCache;

/**
 * The per-camera PlayerController cache, PlayerCache, under the name the quad view uses.
 */
public class ConnectionManager {
	public static PlayerCache getInstance() {
		return PlayerCache.getInstance();
	}
}
