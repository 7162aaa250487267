package com.dorvetia.main;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import androidx.test.core.app.ApplicationProvider;

import com.dorvetia.main.gcm.SmartPushReceiver;
import com.facebook.AccessToken;
import com.facebook.login.LoginClient;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes;
import com.google.android.gms.auth.api.signin.internal.Storage;
import com.google.android.gms.common.api.Status;
import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager;
import com.google.firebase.messaging.RemoteMessage;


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
		InAppUpdateManager.INSTANCE.setAppUpdateManager(null);
		AccessToken.setCurrentAccessToken(null);
		DorvetiaApp.isLoggedIn = false;
		DorvetiaApp.loggedInApp = null;
	}

	private WebAppBridge bridge() {
		return (WebAppBridge) shadowOf(MainFragment.webView).getJavascriptInterface("Android");
	}

	private String lastUrl() {
		return shadowOf(MainFragment.webView).getLastLoadedUrl();
	}

	private boolean got(String part) {
		return backend.received().stream().anyMatch(r -> r.contains(part));
	}

	private Intent google(Status status) throws Exception {
		return new Intent().putExtra("googleSignInStatus", status).putExtra("googleSignInAccount", status.isSuccess() ? GoogleSignInAccount.zab(
			"{\"serverAuthCode\":\"CODE\",\"expirationTime\":9999999999,\"obfuscatedIdentifier\":\"o\",\"grantedScopes\":[\"email\"]}") : null);
	}

	@Test
	public void googleSignInSendsCodeAndLoadsTokenScript() throws Exception {
		launch();
		bridge().signInWithGooglePlus();
		IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(0, started.requestCode);
		assertTrue(started.intent.getComponent().getClassName().endsWith("SignInHubActivity"));
		shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, google(Status.RESULT_SUCCESS));
		assertTrue(await(() -> lastUrl().startsWith("javascript:") && lastUrl().contains("utok=g-")));
		assertTrue(got("login/google?auth_code=CODE"));
		assertEquals(DorvetiaApp.LoginApp.GOOGLE_LOGIN, DorvetiaApp.loggedInApp);
	}

	@Test
	public void googleCancelHidesProgressOtherCodeReportsStatus() throws Exception {
		launch();
		bridge().showProgressDialog("Signing in", "...");
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		activity.onActivityResult(0, Activity.RESULT_CANCELED, null);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		activity.onActivityResult(0, Activity.RESULT_FIRST_USER, google(new Status(12500)));
		String text = GoogleSignInStatusCodes.getStatusCodeString(12500) + " status code: 12500";
		assertTrue(ShadowLog.getLogsForTag("Dorvetia").stream().anyMatch(l -> l.msg.contains(text)));
		assertFalse(got("login/google"));
	}

	@Test
	public void facebookSignInSendsTokenAndLoadsTokenScript() {
		launch();
		bridge().signInWithFacebook();
		IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(0xface, started.requestCode);
		LoginClient.Request request = started.intent.getBundleExtra("com.facebook.LoginFragment:Request").getParcelable("request");
		AccessToken token = new AccessToken("FBTOKEN", request.getApplicationId(), "u1", request.getPermissions(), null, null, null, null, null, null);
		shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK,
			new Intent().putExtra("com.facebook.LoginFragment:Result", LoginClient.Result.createTokenResult(request, token)));
		assertTrue(await(() -> lastUrl().contains("utok=fb-")));
		assertTrue(got("login/facebook {\"access_token\":\"FBTOKEN\"}"));
		activity.onActivityResult(9002, Activity.RESULT_CANCELED, null);
		assertEquals("Login Failed", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void signOutClearsLoginAndProviders() throws Exception {
		launch();
		Storage.getInstance(app).saveDefaultGoogleSignInAccount(google(Status.RESULT_SUCCESS)
			.getParcelableExtra("googleSignInAccount"), GoogleSignInOptions.DEFAULT_SIGN_IN);
		AccessToken.setCurrentAccessToken(new AccessToken("T", "1234567890", "u", null, null, null, null, null, null, null));
		DorvetiaApp.isLoggedIn = true;
		DorvetiaApp.loggedInApp = DorvetiaApp.LoginApp.GOOGLE_LOGIN;
		bridge().signOut();
		idle();
		assertFalse(DorvetiaApp.isLoggedIn);
		assertNull(DorvetiaApp.loggedInApp);
		assertNull(AccessToken.getCurrentAccessToken());
		assertNull(GoogleSignIn.getLastSignedInAccount(app));
	}

	@Test
	public void pushMessageNotifiesAndNewTokenRegisters() {
		launch();
		SmartPushReceiver service = Robolectric.buildService(SmartPushReceiver.class).create().get();
		NotificationManager nm = app.getSystemService(NotificationManager.class);
		service.onMessageReceived(new RemoteMessage.Builder("x").addData("title", "no message").build());
		assertEquals(0, shadowOf(nm).size());
		service.onMessageReceived(new RemoteMessage.Builder("x")
			.addData("message", "{\"title\":\"Sale\",\"message\":\"Prices fell\",\"url\":\"https://www.shopsite.example/deals\"}").build());
		Notification n = shadowOf(nm).getAllNotifications().get(0);
		assertEquals("Sale", n.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Prices fell", n.extras.getString(Notification.EXTRA_TEXT));
		service.onNewToken("tok1");
		assertTrue(await(() -> "tok1".equals(DorvetiaApp.getSetting("GCM_REGISTERED"))));
		assertTrue(got("gcm_token"));
	}

	@Test
	public void updateStartsOnlyWhenAvailableAndForcedDeclineRestarts() {
		FakeAppUpdateManager fake = new FakeAppUpdateManager(app);
		InAppUpdateManager.INSTANCE.setAppUpdateManager(fake);
		launch();
		bridge().updateLatestApp(false, false);
		idle();
		assertFalse(fake.isImmediateFlowVisible());
		fake.setUpdateAvailable(2);
		bridge().updateLatestApp(false, false);
		idle();
		assertTrue(fake.isImmediateFlowVisible());
		fake.userRejectsUpdate();
		activity.onActivityResult(2000, Activity.RESULT_CANCELED, null);
		idle();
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
		controller.pause().resume();
		idle();
		assertTrue(fake.isInstallSplashScreenVisible());
	}

	@Test
	public void referrerBroadcastIsStoredAndSentWithInstallData() {
		app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "utm_source=ads&account=acme"));
		idle();
		assertEquals("utm_source=ads&account=acme", DorvetiaApp.getSetting(EventTracker.REFERRER));
		assertEquals("acme", DorvetiaApp.getSetting(EventTracker.ACCOUNT));
		assertTrue(DorvetiaApp.getBooleanPref(EventTracker.FIRST_LAUNCH, false));
		launch();
		assertTrue(await(() -> got("install?") && got("referrer=utm_source%3Dads%26account%3Dacme")));
	}

	@Test
	public void eventBroadcastHandlesKnownTypeIgnoresOthers() {
		launch();
		String link = AppLinks.getBaseUrl() + "/deals";
		event("NOPE", "{\"link\":\"" + link + "\"}");
		event("LINK", "{bad");
		assertNotEquals(link, lastUrl());
		event("LINK", "{\"link\":\"" + link + "\"}");
		assertEquals(link, lastUrl());
	}

	private void event(String type, String data) {
		app.sendBroadcast(new Intent("com.dorvetia.main.EVENT").putExtra("EVENT_TYPE", type).putExtra("EVENT_DATA", data));
		idle();
	}
}
