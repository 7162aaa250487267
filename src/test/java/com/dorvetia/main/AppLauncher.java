/*
 * A single JUnit test that drives one launch and then reports. Choosing the intent gives share
 * precedence over url, and resolution picks the target activity. A detour through
 * IntentHandlerActivity either yields a MainActivity intent or ends the run with a report of what
 * was started instead. Once MainActivity is set up and the looper idled, state is read from
 * MainActivity's accessors, the fragment manager, MainFragment's static web view and Robolectric's
 * shadows. Each of its returns stops the backend stub first.
 */
package com.dorvetia.main;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.test.core.app.ApplicationProvider;

import com.afollestad.materialdialogs.MaterialDialog;
import com.dorvetia.stub.BackendStub;

import unnamed.AppsFragment;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/**
 * The start command (README): runs the app in Robolectric the way Android would. It starts the backend
 * replacement, points the API setting at it, launches IntentHandlerActivity with the launcher intent, or
 * with -Dlaunch.url=LINK (a VIEW intent) or -Dlaunch.share=TEXT (a share to MainActivity), lets it hand
 * over, idles and prints what the screen shows; -Dlaunch.png=FILE saves the window (NATIVE graphics).
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {
	@Test
	public void run() throws Exception {
		BackendStub backend = BackendStub.start();
		// Set before any activity starts, so the app's first requests already go to the stub.
		DorvetiaApp.setSetting(BackendStub.SETTING, backend.baseUrl());
		String url = System.getProperty("launch.url", "");
		String share = System.getProperty("launch.share", "");
		// When both properties are set, the share intent is built and url is ignored. With neither
		// set, the launcher intent is used.
		Intent intent = !share.isEmpty() ? new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, share)
				: url.isEmpty() ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				: new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		// the activity Android resolves the intent to, from the manifest's filters, as startActivity does
		ResolveInfo target = ApplicationProvider.getApplicationContext().getPackageManager()
				.resolveActivity(intent.setPackage("com.dorvetia.main"), intent.hasCategory(Intent.CATEGORY_LAUNCHER) ? 0 : PackageManager.MATCH_DEFAULT_ONLY);
		// No filter in the app matches, so the run reports and stops without starting anything.
		if (target == null) {
			System.out.println("No activity of the app takes " + intent);
			backend.stop();
			return;
		}
		// Pins the intent to the resolved activity, as the system does after resolution.
		intent.setClassName("com.dorvetia.main", target.activityInfo.name);
		if (target.activityInfo.name.equals(IntentHandlerActivity.class.getName())) {
			// setup takes the handler through create, start and resume. Whatever it starts is not
			// launched but recorded, and is read back from its shadow.
			ActivityController<IntentHandlerActivity> handler = Robolectric.buildActivity(IntentHandlerActivity.class, intent).setup();
			intent = shadowOf(handler.get()).getNextStartedActivity();
			// Anything other than an explicit MainActivity intent means the link left the app.
			// When the handler recorded nothing, the application's shadow is checked, since starts
			// made through the application context are recorded there.
			if (intent == null || intent.getComponent() == null || !intent.getComponent().getClassName().equals(MainActivity.class.getName())) {
				Intent out = intent == null ? shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() : intent;
				System.out.println("Link handled outside the app: " + (out == null ? "nothing started" : out.toUri(0)));
				backend.stop();
				return;
			}
		}
		// Reached directly for MainActivity, or after the handler, in which case it carries the
		// intent the handler started.
		Activity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
		// About a second of real time, idling the main looper every 10 ms, so posted work and
		// background callbacks that post back can finish before the screen is read.
		for (int i = 0; i < 100; i++) {
			Thread.sleep(10);
			ShadowLooper.idleMainLooper();
		}
		MainActivity main = (MainActivity) activity;
		System.out.println("== Screen: " + activity.getClass().getSimpleName());
		// Search is checked before apps, so if both report shown the tab prints as SEARCH.
		System.out.println("tab: " + (main.isSearchShown() ? "SEARCH" : main.isAppsShown() ? "APPS" : "HOME"));
		for (Fragment f : main.getSupportFragmentManager().getFragments()) {
			System.out.println("fragment: " + f.getClass().getSimpleName() + (f.isVisible() ? " (visible)" : " (hidden)")
					+ (f instanceof AppsFragment ? " showing " + ((AppsFragment) f).getCurrentUrl() : ""));
		}
		System.out.println("toolbar shown: " + main.findViewById(R.id.toolbar_actionbar_layout).isShown()
				+ ", search text shown: " + main.findViewById(R.id.search_text_view).isShown()
				+ ", drawer open: " + main.isDrawerOpen()
				+ ", apps FAB shown: " + main.findViewById(R.id.appsFabButton).isShown());
		// Skipped while MainFragment's static webView is null.
		if (MainFragment.webView != null) {
			ShadowWebView web = shadowOf(MainFragment.webView);
			System.out.println("web view loads: " + web.getLastLoadedUrl() + " headers " + web.getLastAdditionalHttpHeaders());
			System.out.println("user agent: " + MainFragment.webView.getSettings().getUserAgentString());
		}
		// Only the latest dialog is reported, and only while it is still showing; dialogs other
		// than MaterialDialog print their toString.
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			String text = dialog instanceof MaterialDialog ? ((MaterialDialog) dialog).getContentView().getText().toString() : dialog.toString();
			System.out.println("dialog: " + text);
		}
		if (ShadowToast.getTextOfLatestToast() != null) {
			System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
		}
		// Searched across the whole window, so a snackbar attached anywhere in it is found; the
		// text view id comes from the Material library.
		View snackbar = activity.getWindow().getDecorView().findViewById(com.google.android.material.R.id.snackbar_text);
		if (snackbar != null) {
			System.out.println("snackbar: " + ((TextView) snackbar).getText());
		}
		System.out.println("backend received: " + backend.received());
		String png = System.getProperty("launch.png", "");
		if (!png.isEmpty()) {
			View root = activity.getWindow().getDecorView();
			// Both sizes are clamped to at least 1 because createBitmap rejects zero, which a
			// window that was never laid out would report.
			Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(bitmap));
			try (FileOutputStream out = new FileOutputStream(png)) {
				// The quality value of 100 has no effect for PNG, which is lossless.
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("saved " + png + " (real pixels only with -Drobolectric.graphicsMode=NATIVE, x86)");
		}
		backend.stop();
	}
}
