/*
 * Starts and resumes Play in-app updates through one shared AppUpdateManager, built from the app
 * context on first use unless setAppUpdateManager supplied one. update records whether the update
 * is forced and chooses immediate or flexible. startUpdate stores that type and asks Play for
 * update info. startFlow then launches the flow on the current activity with request code 2000.
 * resumeUpdate completes an update already downloaded, or restarts a flow still in progress only
 * when the last stored type was immediate.
 */
package unnamed;

import android.app.Activity;
import android.content.IntentSender;

import com.dorvetia.main.DorvetiaApp;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.InstallStatus;
import com.google.android.play.core.install.model.UpdateAvailability;

/**
 * The Play in-app update (request 2000). Also what the page's updateLatestApp runs:
 * silent = the user may decline it for good (else "FORCE UPDATE"), silentUpdate = a flexible (background) update.
 */
public final class InAppUpdateManager {
	public static final InAppUpdateManager INSTANCE = new InAppUpdateManager();
	private AppUpdateManager appUpdateManager;

	private InAppUpdateManager() {
	}

	/**
	 * Replaces the lazily created manager; every later call uses the one given here.
	 */
	public void setAppUpdateManager(AppUpdateManager manager) {
		appUpdateManager = manager;
	}

	private AppUpdateManager getAppUpdateManager() {
		if (appUpdateManager == null) {
			appUpdateManager = AppUpdateManagerFactory.create(DorvetiaApp.getAppContext());
		}
		return appUpdateManager;
	}

	public void update(boolean silent, boolean silentUpdate) {
		// Stores the inverse of silent, so a silent update is not forced. silentUpdate true leads
		// to a flexible flow, false to an immediate one.
		DorvetiaApp.putBooleanPref("FORCE UPDATE", !silent);
		startUpdate(!silentUpdate);
	}

	public void startUpdate(boolean immediate) {
		// Saved so resumeUpdate can tell whether an interrupted flow was immediate.
		DorvetiaApp.putBooleanPref("LAST IN APP UPDATE TYPE", immediate);
		int type = immediate ? AppUpdateType.IMMEDIATE : AppUpdateType.FLEXIBLE;
		getAppUpdateManager().getAppUpdateInfo().addOnSuccessListener(info -> {
			// The flow starts only when Play reports an update and allows this type; otherwise it
			// only logs. Only a success listener is attached, so a failed info request does
			// nothing here.
			if (info.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE && info.isUpdateTypeAllowed(type)) {
				startFlow(info, type);
			} else {
				Logger.debug("No in-app update available");
			}
		});
	}

	public void resumeUpdate() {
		AppUpdateManager manager = getAppUpdateManager();
		manager.getAppUpdateInfo().addOnSuccessListener(info -> {
			if (info.installStatus() == InstallStatus.DOWNLOADED) {
				manager.completeUpdate();
			} else if (info.updateAvailability() == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS
					&& DorvetiaApp.getBooleanPref("LAST IN APP UPDATE TYPE", true)) {
				// Reached only when the stored type is immediate, or when none was ever stored,
				// since the default read is true.
				startFlow(info, AppUpdateType.IMMEDIATE);
			}
		});
	}

	private void startFlow(AppUpdateInfo info, int type) {
		Activity activity = DorvetiaApp.getCurrentActivity();
		// With no current activity the flow is skipped without any report.
		if (activity == null) return;
		try {
			getAppUpdateManager().startUpdateFlowForResult(info, type, activity, 2000);
		} catch (IntentSender.SendIntentException e) {
			ErrorReporting.report(e);
		}
	}
}
