package unnamed;

import com.dorvetia.main.MainActivity;

// Clears the static state the main task leaves behind when its root activity is destroyed.
public final class TaskCleanup {
	private TaskCleanup() {
	}

	public static void onRootTaskDestroyed(MainActivity activity) {
		AppsFragment.setAppsIconStatic(null);
		AppsFragment.setAppsDomainStatic(null);
		AppsFragment.setAppsUrlStatic(null);
	}
}
