package com.drarano.mydlink.recording.trimmode;

import com.drarano.common.res.LayoutIds;

/**
 * Same player with the tablet layout. All behaviour is inherited.
 */
public class TabletTrimPlayerFragment extends TrimPlayerFragment
{
	
	@Override
	protected int getLayoutId()
	{
		return LayoutIds.fragment_player_tablet;
	}
}
