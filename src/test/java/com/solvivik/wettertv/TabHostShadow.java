/*
 * Wraps TabHost.addTab so that each tab's indicator view ends up as a child of the TabWidget
 * instead of the host.
 */
package com.solvivik.wettertv;

import android.view.View;
import android.widget.TabHost;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowTabHost;

/**
 * Host support, not app code: Robolectric's TabHost puts each tab's indicator on the TabHost itself;
 * Android puts it on the TabWidget, where TabView looks for it. Used with @Config(shadows = TabHostShadow.class).
 */
@Implements(TabHost.class)
public class TabHostShadow extends ShadowTabHost {
	@RealObject
	private TabHost host;

	@Implementation
	@Override
	protected void addTab(TabHost.TabSpec spec) {
		// The superclass's addTab runs first, so the indicator exists and sits on the host before
		// it is moved.
		super.addTab(spec);
		View indicator = ((ShadowTabSpec) Shadow.extract(spec)).getIndicatorAsView();
		// When the spec yields no indicator view, nothing is moved.
		if (indicator != null) {
			// A view can have only one parent, so it must leave the host before addView puts it on
			// the widget.
			host.removeView(indicator);
			host.getTabWidget().addView(indicator);
		}
	}
}
