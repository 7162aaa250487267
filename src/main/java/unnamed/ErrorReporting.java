/*
 * Drives sign-in for MainActivity and reports errors by logging them. Google sign-in builds its
 * client lazily and starts the sign-in activity; the activity result goes to handleSignInResult,
 * which passes the server auth code to DorvetiaApi. Facebook sign-in registers a callback through
 * this object's CallbackManager, so the activity must pass its results to getCallbackManager(); on
 * success, the access token goes to DorvetiaApi. Failures and cancels hide the progress dialog,
 * and signOut leaves both providers and resets the app's login state.
 */
package unnamed;

import android.content.Intent;

import com.dorvetia.main.AppLinks;
import com.dorvetia.main.DorvetiaApp;
import com.dorvetia.main.MainActivity;
import com.dorvetia.main.R;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

/** The sign-in client (Google, Facebook) of MainActivity, and the app's error reporting. */
public class ErrorReporting {
	private final MainActivity activity;
	/**
	 * Facebook login results reach the registered callback only through this manager.
	 */
	private final CallbackManager callbackManager = CallbackManager.Factory.create();
	private GoogleSignInClient googleClient;

	public ErrorReporting(MainActivity activity) {
		this.activity = activity;
	}

	public static void report(Throwable t) {
		Logger.e(t);
	}

	private GoogleSignInClient getGoogleClient() {
		// Built on first use and reused by sign-in and signOut.
		if (googleClient == null) {
			GoogleSignInOptions options = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
				.requestEmail()
				.requestServerAuthCode(activity.getString(R.string.server_client_id))
				.build();
			googleClient = GoogleSignIn.getClient(activity, options);
		}
		return googleClient;
	}

	public Intent getSignInIntent() {
		return getGoogleClient().getSignInIntent();
	}

	public CallbackManager getCallbackManager() {
		return callbackManager;
	}

	public void handleSignInResult(Task<GoogleSignInAccount> task) {
		try {
			// getResult throws ApiException when sign-in failed or was cancelled, which sends
			// control to the catch.
			GoogleSignInAccount account = task.getResult(ApiException.class);
			DorvetiaApi.INSTANCE.loginWithGoogle(account.getServerAuthCode());
			onLoginSucceeded();
		} catch (ApiException e) {
			report(e);
			onLoginFailed();
			// The progress dialog is hidden only on failure here.
			DorvetiaApp.hideProgress();
		}
	}

	public void onLoginSucceeded() {
		Logger.info("Provider login succeeded");
	}

	public void onLoginFailed() {
		Logger.warning("Provider login failed");
	}

	public void loginWithGoogle() {
		// Request code 0; the result comes back through the activity's onActivityResult.
		activity.startActivityForResult(getSignInIntent(), 0);
	}

	public void loginWithFacebook() {
		LoginManager loginManager = LoginManager.getInstance();
		// The callback is registered each time a Facebook login starts.
		loginManager.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
			@Override
			public void onSuccess(LoginResult loginResult) {
				onLoginSucceeded();
				DorvetiaApi.INSTANCE.loginWithFacebook(loginResult.getAccessToken().getToken());
			}

			@Override
			public void onCancel() {
				DorvetiaApp.hideProgress();
			}

			@Override
			public void onError(FacebookException error) {
				report(error);
				onLoginFailed();
				DorvetiaApp.hideProgress();
			}
		});
		// Starts the login with the read permissions listed by AppLinks; the outcome arrives
		// through callbackManager.
		loginManager.logInWithReadPermissions(activity, AppLinks.getLoginPermissions());
	}

	public void signOut() {
		// Signs out of both providers whichever one was used, then resets the login flags and
		// stores an empty provider name.
		getGoogleClient().signOut();
		LoginManager.getInstance().logOut();
		DorvetiaApp.isLoggedIn = false;
		DorvetiaApp.loggedInApp = null;
		DorvetiaApp.putStringPref("current_logged_in_app", "");
	}
}
