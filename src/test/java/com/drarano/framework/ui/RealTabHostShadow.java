// Test shadow: lets Android's own TabHost and TabSpec run (Robolectric's ShadowTabHost keeps the tab indicators out of the TabWidget and gives them no click).
package com.drarano.framework.ui;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

@Implements(TabHost.class)
public class RealTabHostShadow extends ShadowViewGroup {

	@Implements(TabHost.TabSpec.class)
	public static class Spec {
	}
}
