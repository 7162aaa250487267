/*
 * Robolectric tests for Google and Facebook sign-in, sign-out, push messages, the in-app update
 * flow, the install referrer broadcast and the app's own event broadcast. Sign-in results are
 * simulated by answering the activity started for a result with the intent its screen would
 * return. Results with codes that none of these screens started go straight to onActivityResult.
 * Static login and update state lives beyond one activity, so resetStatics() clears it after each
 * test.
 */
package com.dorvetia.main;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import androidx.test.core.app.ApplicationProvider;

import com.facebook.AccessToken;
import com.facebook.login.LoginClient;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes;
import com.google.android.gms.auth.api.signin.internal.zbn;
import com.google.android.gms.common.api.Status;
import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import unnamed.InAppUpdateManager;

public class SignInPushTest extends AppTestBase {
	private final Context app = ApplicationProvider.getApplicationContext();

	@After
	public void resetStatics() {
		// Clears the fake update manager, the Facebook token and the app's login fields so no
		// later test starts signed in or with a fake updater.
		InAppUpdateManager.INSTANCE.setAppUpdateManager(null);
		AccessToken.setCurrentAccessToken(null);
		DorvetiaApp.isLoggedIn = false;
		DorvetiaApp.loggedInApp = null;
	}

	private String lastUrl() {
		return shadowOf(MainFragment.webView).getLastLoadedUrl();
	}

	private Intent google(Status status) throws Exception {
		// Success carries an account built from JSON with server auth code CODE; a failed status
		// carries a null account.
		return new Intent().putExtra("googleSignInStatus", status).putExtra("googleSignInAccount", status.isSuccess() ? GoogleSignInAccount.zab(
			"{\"serverAuthCode\":\"CODE\",\"expirationTime\":9999999999,\"obfuscatedIdentifier\":\"o\",\"grantedScopes\":[\"email\"]}") : null);
	}

	@Test
	public void googleSignInSendsCodeAndLoadsTokenScript() throws Exception {
		launch();
		bridge().signInWithGooglePlus();
		IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		// Google sign-in is started with request code 0, which the cancel case below reuses.
		assertEquals(0, started.requestCode);
		assertTrue(started.intent.getComponent().getClassName().endsWith("SignInHubActivity"));
		shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, google(Status.RESULT_SUCCESS));
		// The auth code is sent to the server once, and the page then loads a script carrying a
		// utok value starting with g-.
		assertTrue(await(() -> lastUrl().startsWith("javascript:") && lastUrl().contains("utok=g-")));
		assertEquals(1, requests("login/google?auth_code=CODE"));
		assertEquals(DorvetiaApp.LoginApp.GOOGLE_LOGIN, DorvetiaApp.loggedInApp);
	}

	@Test
	public void googleCancelHidesProgressOtherCodeReportsStatus() throws Exception {
		launch();
		bridge().showProgressDialog("Signing in", "...");
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		// A cancelled result on code 0 closes the progress dialog the page opened.
		activity.onActivityResult(0, Activity.RESULT_CANCELED, null);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		// Any other failed status is logged with its status text and numeric code, and no login
		// request is made.
		activity.onActivityResult(0, Activity.RESULT_FIRST_USER, google(new Status(12500)));
		String text = GoogleSignInStatusCodes.getStatusCodeString(12500) + " status code: 12500";
		assertTrue(ShadowLog.getLogsForTag("Dorvetia").stream().anyMatch(l -> l.msg.contains(text)));
		assertEquals(0, requests("login/google"));
	}

	@Test
	public void facebookSignInSendsTokenAndLoadsTokenScript() {
		launch();
		bridge().signInWithFacebook();
		IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		// Facebook login uses request code 0xface; the token is built from the request's own app
		// id and permissions so the result matches it.
		assertEquals(0xface, started.requestCode);
		LoginClient.Request request = started.intent.getBundleExtra("com.facebook.LoginFragment:Request").getParcelable("request");
		AccessToken token = new AccessToken("FBTOKEN", request.getApplicationId(), "u1", request.getPermissions(), null, null, null, null, null, null);
		shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK,
			new Intent().putExtra("com.facebook.LoginFragment:Result", LoginClient.Result.createTokenResult(request, token)));
		assertTrue(await(() -> lastUrl().contains("utok=fb-")));
		// The token goes to the server as JSON, and the page loads a script carrying a utok value
		// starting with fb-.
		assertEquals(1, requests("login/facebook {\"access_token\":\"FBTOKEN\"}"));
		// A cancelled result on this code shows the failure toast.
		activity.onActivityResult(9002, Activity.RESULT_CANCELED, null);
		assertEquals("Login Failed", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void signOutClearsLoginAndProviders() throws Exception {
		launch();
		bridge().signInWithGooglePlus();
		IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		Intent result = google(Status.RESULT_SUCCESS);
		// the sign-in screen keeps the account where the library looks for it, then answers
		zbn.zbc(app).zbe(GoogleSignInOptions.DEFAULT_SIGN_IN, result.getParcelableExtra("googleSignInAccount"));
		shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, result);
		assertTrue(await(() -> DorvetiaApp.isLoggedIn));
		assertNotNull(GoogleSignIn.getLastSignedInAccount(app));
		// A Facebook token is also set, so sign-out must clear both providers at once.
		AccessToken.setCurrentAccessToken(new AccessToken("T", "1234567890", "u", null, null, null, null, null, null, null));
		bridge().signOut();
		idle();
		// Sign-out clears the app's login flag and provider, the Facebook token and the last
		// Google account.
		assertFalse(DorvetiaApp.isLoggedIn);
		assertNull(DorvetiaApp.loggedInApp);
		assertNull(AccessToken.getCurrentAccessToken());
		assertNull(GoogleSignIn.getLastSignedInAccount(app));
	}

	@Test
	public void pushMessageReachesAppAndNotifies() throws Exception {
		launch();
		// Play services delivers to the receiver the manifest declares, which hands on to the messaging service
		PackageManager packageManager = app.getPackageManager();
		// Exactly one receiver in the app takes the RECEIVE action.
		List<ResolveInfo> receivers = packageManager.queryBroadcastReceivers(
			new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName()), 0);
		assertEquals(1, receivers.size());
		ResolveInfo messaging = packageManager.resolveService(new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.getPackageName()), 0);
		// Builds the service class the manifest declares for the messaging action, so the test
		// runs the app's real handler.
		FirebaseMessagingService service = Robolectric.buildService(
			Class.forName(messaging.serviceInfo.name).asSubclass(FirebaseMessagingService.class)).create().get();
		NotificationManager notifications = app.getSystemService(NotificationManager.class);
		// Data with no message field posts no notification.
		service.onMessageReceived(new RemoteMessage.Builder("x").addData("title", "no message").build());
		assertEquals(0, shadowOf(notifications).size());
		String url = AppLinks.getBaseUrl() + "/deals";
		// The message field holds JSON whose title and message fill the notification and whose url
		// is opened when it is tapped.
		service.onMessageReceived(new RemoteMessage.Builder("x")
			.addData("message", "{\"title\":\"Sale\",\"message\":\"Prices fell\",\"url\":\"" + url + "\"}").build());
		Notification notification = shadowOf(notifications).getAllNotifications().get(0);
		assertEquals("Sale", notification.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Prices fell", notification.extras.getString(Notification.EXTRA_TEXT));
		// Delivers the intent saved in the notification's pending intent, as a tap would, and the
		// page loads that url.
		controller.newIntent(shadowOf(notification.contentIntent).getSavedIntent());
		idle();
		assertEquals(url, lastUrl());
	}

	@Test
	public void updateStartsOnlyWhenAvailableAndForcedDeclineRestarts() {
		FakeAppUpdateManager fake = new FakeAppUpdateManager(app);
		InAppUpdateManager.INSTANCE.setAppUpdateManager(fake);
		launch();
		// With no update available, nothing is shown.
		bridge().updateLatestApp(false, false);
		idle();
		assertFalse(fake.isImmediateFlowVisible());
		fake.setUpdateAvailable(2);
		bridge().updateLatestApp(false, false);
		idle();
		// Once an update is available, the call with both arguments false opens the immediate
		// flow.
		assertTrue(fake.isImmediateFlowVisible());
		fake.userRejectsUpdate();
		activity.onActivityResult(2000, Activity.RESULT_CANCELED, null);
		idle();
		// Declining the immediate flow, result code 2000 cancelled, brings the flow up again.
		assertTrue(fake.isImmediateFlowVisible());
	}

	@Test
	public void unforcedDeclineStaysDeclinedResumeInstallsDownload() {
		FakeAppUpdateManager fake = new FakeAppUpdateManager(app);
		fake.setUpdateAvailable(2);
		InAppUpdateManager.INSTANCE.setAppUpdateManager(fake);
		launch();
		bridge().updateLatestApp(true, true);
		idle();
		// With both arguments true the confirmation dialog is shown instead; declining it closes
		// it and it stays closed.
		assertTrue(fake.isConfirmationDialogVisible());
		fake.userRejectsUpdate();
		activity.onActivityResult(2000, Activity.RESULT_CANCELED, null);
		idle();
		assertFalse(fake.isConfirmationDialogVisible());
		bridge().updateLatestApp(true, true);
		idle();
		fake.userAcceptsUpdate();
		fake.downloadStarts();
		fake.downloadCompletes();
		// Pausing and resuming after the download completes is what brings up the install screen.
		controller.pause().resume();
		idle();
		assertTrue(fake.isInstallSplashScreenVisible());
	}

	@Test
	public void referrerBroadcastIsStoredAndSentWithInstallData() {
		// Sent before launch: the referrer string is stored whole, the account parameter is stored
		// on its own, and the first-launch flag is set.
		app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "utm_source=ads&account=acme"));
		idle();
		assertEquals("utm_source=ads&account=acme", DorvetiaApp.getSetting(EventTracker.REFERRER));
		assertEquals("acme", DorvetiaApp.getSetting(EventTracker.ACCOUNT));
		assertTrue(DorvetiaApp.getBooleanPref(EventTracker.FIRST_LAUNCH, false));
		launch();
		// The install request carries the referrer URL-encoded, with = as %3D and & as %26.
		assertTrue(await(() -> requests("install?install_id=") > 0 && requests("referrer=utm_source%3Dads%26account%3Dacme") > 0));
	}

	@Test
	public void eventBroadcastHandlesKnownTypeIgnoresOthers() {
		launch();
		String link = AppLinks.getBaseUrl() + "/deals";
		// An unknown type, malformed JSON and missing data are each ignored without loading the
		// link.
		event("NOPE", "{\"link\":\"" + link + "\"}");
		event("LINK", "{bad");
		event("LINK", null);
		assertNotEquals(link, lastUrl());
		event("LINK", "{\"link\":\"" + link + "\"}");
		assertEquals(link, lastUrl());
	}

	private void event(String type, String data) {
		// A broadcast with the type and JSON data as extras; idling runs the work its receiver
		// posts.
		app.sendBroadcast(new Intent("com.dorvetia.main.EVENT").putExtra("EVENT_TYPE", type).putExtra("EVENT_DATA", data));
		idle();
	}
}
