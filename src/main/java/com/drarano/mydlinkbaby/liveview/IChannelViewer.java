/*
 * Callback that receives the channel whose frame has just been updated.
 */
package com.drarano.mydlinkbaby.liveview;

import com.drarano.mydlinkbaby.model.Channel;

public interface IChannelViewer {
	void onFrameUpdate(Channel channel);
}
