/*
 * Same trim player as TrimPlayerFragment, built from the tablet layout instead.
 */
package com.drarano.mydlink.recording.trimmode;


import com.drarano.mydlinkbaby.R;
public class TabletTrimPlayerFragment extends TrimPlayerFragment
{
	
	@Override
	protected int getLayoutId()
	{
		return R.layout.fragment_player_tablet;
	}
}
