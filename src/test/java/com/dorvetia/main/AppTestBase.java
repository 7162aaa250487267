package com.dorvetia.main;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import androidx.test.core.app.ApplicationProvider;

import com.dorvetia.stub.BackendStub;
import com.google.firebase.FirebaseApp;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/** Starts the backend replacement and the app from its launcher, as Android would. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	protected BackendStub backend;
	protected ActivityController<MainActivity> controller;
	protected MainActivity activity;

	@Before
	public void startBackend() throws Exception {
		backend = BackendStub.start();
		DorvetiaApp.setSetting(BackendStub.SETTING, backend.baseUrl());
		MainFragment.webView = null;
		// a new process: no install request is under way
		DorvetiaApp.isSendingInstallData = DorvetiaApp.isSendingInstallReferrer = false;
		MainFragment.updateCurrentUrl(null);
	}

	@After
	public void stopAll() {
		if (controller != null) {
			controller.pause().stop().destroy();
		}
		backend.stop();
		FirebaseApp.clearInstancesForTest();
	}

	/** Starts IntentHandlerActivity with the intent and then the activity it hands over to. */
	protected MainActivity launch(Intent intent) {
		ActivityController<IntentHandlerActivity> handler = Robolectric.buildActivity(IntentHandlerActivity.class, intent).setup();
		Intent next = shadowOf(handler.get()).getNextStartedActivity();
		controller = Robolectric.buildActivity(MainActivity.class, next).setup();
		activity = controller.get();
		idle();
		return activity;
	}

	protected MainActivity launch() {
		return launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClass(ApplicationProvider.getApplicationContext(), IntentHandlerActivity.class));
	}

	protected static void idle() {
		ShadowLooper.idleMainLooper();
	}

	/** The page's JavaScript interface "Android". */
	protected static WebAppBridge bridge() {
		return (WebAppBridge) shadowOf(MainFragment.webView).getJavascriptInterface("Android");
	}

	/** How many requests the backend received that contain the text. */
	protected long requests(String part) {
		return backend.received().stream().filter(request -> request.contains(part)).count();
	}

	/** One second of frames: Robolectric never draws, so the drawer's computeScroll is run here. */
	protected void drawerFrames() {
		for (int i = 0; i < 50; i++) {
			ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
			activity.findViewById(R.id.drawer_layout).computeScroll();
		}
	}

	/** The back key; presses within 250 ms (real clock) of the last one are dropped. */
	protected void pressBack() throws InterruptedException {
		Thread.sleep(300);
		activity.onBackPressed();
		drawerFrames();
	}

	/** Lets network answers (posted to the main looper) arrive, up to twenty seconds. */
	protected static boolean await(BooleanSupplier condition) {
		for (int i = 0; i < 2000 && !condition.getAsBoolean(); i++) {
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				return false;
			}
			shadowOf(Looper.getMainLooper()).idle();
		}
		return condition.getAsBoolean();
	}
}
