/*
 * Tests that run the app against the local backend stub and check what it sends and how it reacts
 * to answers: install data and a pending install referrer, a failing install call, text shared
 * into the app, push token registration, a failing search and a login answer lacking redirect_uri.
 * Assertions read the stub's recorded requests, the saved settings and the log lines written under
 * the "Dorvetia" tag. The @Before clears the static login state so each test starts logged out.
 */
package com.dorvetia.main;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.Settings;

import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.VolleyError;
import com.dorvetia.main.gcm.SmartPushReceiver;
import com.dorvetia.stub.BackendStub;

import kotlin.Unit;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import unnamed.AppsFragment;
import unnamed.DorvetiaApi;
import unnamed.DorvetiaResponseHandler;
import unnamed.ResponseParser;

public class BackendTest extends AppTestBase {
	/**
	 * API is the path prefix of every request recorded by the stub; SITE is the web site base the
	 * main web view loads.
	 */
	private static final String API = "/api/app/", SITE = AppLinks.getBaseUrl();

	@Before
	public void reset() {
		DorvetiaApp.isLoggedIn = false;
		DorvetiaApp.loggedInApp = null;
	}

	/**
	 * Matches part of any log message written under the "Dorvetia" tag since the log was last
	 * cleared.
	 */
	private static boolean logged(String text) {
		return ShadowLog.getLogsForTag("Dorvetia").stream().anyMatch(l -> l.msg.contains(text));
	}

	private static String lastUrl() {
		// String.valueOf turns a null last URL into "null", so startsWith checks never throw
		// before a page has loaded.
		return String.valueOf(shadowOf(MainFragment.webView).getLastLoadedUrl());
	}

	@Test
	public void installDataAndPendingReferrerSentOncePerVersion() {
		// Pending referrer set before launch, so the first start sends it as well as the install
		// data.
		DorvetiaApp.setBooleanSetting("INSTALL_REFERRER_PENDING", true);
		launch();
		// Both flags come back from network answers, so the test waits for the looper to deliver
		// them.
		assertTrue(await(() -> DorvetiaApp.getBooleanSetting("INSTALL_DATA_SENT", false)
				&& !DorvetiaApp.getBooleanSetting("INSTALL_REFERRER_PENDING", true)));
		assertTrue(DorvetiaApp.getInstallTime() > 1);
		assertEquals(DorvetiaApp.getVersionName(), DorvetiaApp.getSavedAppVersion());
		// Exactly two install GETs carrying this install id, which the stub recorded during the
		// first start.
		assertEquals(2, requests("GET " + API + "install?install_id=" + ResponseParser.getInstallId()));
		// A second start in the same setup: the logs show that nothing is sent again for the same
		// version.
		controller.pause().stop().destroy();
		ShadowLog.clear();
		launch();
		assertTrue(logged("App is updated and install data is sent"));
		assertTrue(logged("Install referrer pending is false"));
	}

	@Test
	public void installDataFailureLeavesItUnsent() {
		// The saved version equals the current one and the referrer URL points at the bare install
		// path of the stub.
		DorvetiaApp.setSetting("app_version", DorvetiaApp.getVersionName());
		DorvetiaApp.setSetting("INSTALL_REFERRER_URL", backend.baseUrl() + API + "install");
		launch();
		assertTrue(await(() -> !DorvetiaApp.isSendingInstallData));
		// One request only, and its answer leaves the data unsent with install time still zero.
		assertEquals(1, requests("GET " + API + "install"));
		assertFalse(DorvetiaApp.getBooleanSetting("INSTALL_DATA_SENT", false));
		assertEquals(0, DorvetiaApp.getInstallTime());
		assertTrue(logged("sendInstallData response is either null"));
	}

	private void share(String text) {
		// newIntent delivers the share to the running activity, as a second share into an open app
		// would.
		controller.newIntent(new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, text).setType("text/plain"));
	}

	@Test
	public void sharedTextIsComparedByTheBackend() {
		launch();
		share("nothing to compare");
		// Five shares follow, but the final check allows only three compare POSTs in total.
		share("see https://www.pricemate.example/p/1");
		share("Look https://shopmart.example/p/1 now");
		// The shared link comes back URL-encoded as the url parameter of the site's compare page.
		assertTrue(await(() -> lastUrl().startsWith(SITE + "/compare?url=https%3A%2F%2Fshopmart.example")));
		share("https://quickbuy.example/item/9");
		assertTrue(await(activity::hasAppsFragment));
		// The apps fragment is found by the tag held in the apps_fragment_text string resource.
		AppsFragment apps = (AppsFragment) activity.getSupportFragmentManager().findFragmentByTag(activity.getString(R.string.apps_fragment_text));
		assertEquals("https://quickbuy.example/item/9", apps.getCurrentUrl());
		assertEquals("quickbuy.example", AppsFragment.peekAppsDomain());
		share("https://unknown.example/x");
		// A domain the backend does not compare yields a dialog that names the domain.
		assertTrue(await(() -> ShadowDialog.getLatestDialog() instanceof MaterialDialog));
		assertEquals("Sorry, we don't compare prices from unknown.example yet.",
				((MaterialDialog) ShadowDialog.getLatestDialog()).getContentView().getText().toString());
		assertEquals(3, requests("POST " + API + "compare"));
	}

	@Test
	public void newPushTokenIsRegisteredOnce() throws Exception {
		// A previous token is saved so the registration request has to carry it as previousToken.
		DorvetiaApp.setSetting("GCM_REGISTERED", "tok-0");
		launch();
		// Set after launch, this device id appears as device_id in the request body.
		Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "dev-1");
		SmartPushReceiver push = Robolectric.setupService(SmartPushReceiver.class);
		push.onNewToken("tok-1");
		assertTrue(await(() -> "tok-1".equals(DorvetiaApp.getSetting("GCM_REGISTERED"))));
		String req = backend.received().stream().filter(r -> r.startsWith("POST " + API + "gcm_register")).findFirst().get();
		// The recorded request text holds the JSON body after the first brace.
		JSONObject body = new JSONObject(req.substring(req.indexOf('{')));
		assertEquals("tok-0", body.getString("previousToken"));
		assertEquals(ResponseParser.getInstallId(), body.getString("install_id"));
		assertEquals("dev-1", body.getString("device_id"));
		// The same token again is only logged; the POST count stays at one.
		push.onNewToken("tok-1");
		assertTrue(logged("New token same as previous token"));
		assertEquals(1, requests("POST " + API + "gcm_register"));
	}

	@Test
	public void failedSearchGivesNoSuggestions() {
		launch();
		// One-element array so the callback lambda can hand back the error.
		VolleyError[] error = new VolleyError[1];
		// Pointing the backend at a path the stub lacks makes the search fail.
		DorvetiaApp.setSetting(BackendStub.SETTING, backend.baseUrl() + "/gone");
		DorvetiaApi.INSTANCE.searchProducts("x", (response, e) -> {
			error[0] = e;
			return Unit.INSTANCE;
		});
		assertTrue(await(() -> error[0] != null));
		assertFalse(DorvetiaResponseHandler.INSTANCE.isValidSuggestionsResponse(null, error[0]));
	}

	@Test
	public void loginAnswerWithoutRedirectUriLogsNobodyIn() throws Exception {
		launch();
		// Status success with a token but no redirect_uri in data leaves the app logged out and
		// logs the missing field.
		DorvetiaResponseHandler.INSTANCE.handleLoginResponse(new JSONObject("{\"status\":\"success\",\"data\":{\"token\":\"t\"}}"),
				DorvetiaApp.LoginApp.GOOGLE_LOGIN);
		assertFalse(DorvetiaApp.isLoggedIn);
		assertNull(DorvetiaApp.loggedInApp);
		assertTrue(logged("redirect_uri"));
	}
}
