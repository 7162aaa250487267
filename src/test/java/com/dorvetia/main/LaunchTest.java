package com.dorvetia.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import org.junit.Test;
import org.robolectric.shadows.ShadowWebView;

public class LaunchTest extends AppTestBase {
	@Test
	public void launcherShowsMainScreenWithSite() {
		launch();
		assertNotNull(MainFragment.webView);
		ShadowWebView web = shadowOf(MainFragment.webView);
		assertEquals(AppLinks.getBaseUrl(), web.getLastLoadedUrl());
		assertTrue(web.getLastAdditionalHttpHeaders().containsKey("sm-app"));
		assertTrue(activity.findViewById(R.id.toolbar_actionbar_layout).isShown());
		assertFalse(activity.findViewById(R.id.appsFabButton).isShown());
	}
}
