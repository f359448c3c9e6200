/*
 * Drives the Login activity under Robolectric. Each test seeds the "uiState" preferences, launches
 * Login as the launcher would, works its views, and then checks the next activity started, which
 * shows up only after the main looper runs. Covered are the stored name and guest flag, the login
 * URL built from the stored server and platform with the hashed password, errors for empty fields,
 * guest and auto login, the no-network dialog and the settings button.
 */
package com.minovo.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.KeyEvent;
import android.widget.CheckBox;
import android.widget.EditText;

import com.minovo.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * Writes one value into the "uiState" preferences that Login reads: a Boolean through
	 * putBoolean, any other value cast to String.
	 */
	private void store(String key, Object value) {
		android.content.SharedPreferences.Editor e = app.getSharedPreferences("uiState", 0).edit();
		if (value instanceof Boolean) e.putBoolean(key, (Boolean) value);
		else e.putString(key, (String) value);
		e.commit();
	}

	/** Starts Login as the launcher does. */
	private Login launch() {
		// Uses the package's launch intent, so Login starts as from the home screen, with the
		// launcher action rather than the Login action.
		Intent intent = app.getPackageManager().getLaunchIntentForPackage("com.minovo");
		return Robolectric.buildActivity(Login.class, intent).setup().get();
	}

	private Intent started() {
		// Runs queued main-looper work first, so a start posted there is seen too; null means
		// nothing was started.
		ShadowLooper.idleMainLooper();
		return shadowOf(app).getNextStartedActivity();
	}

	@Test
	public void opensShowingStoredUserAndGuestFlag() {
		store("userName", "alice");
		store("Public Login", true);
		Login login = launch();
		assertEquals("alice", ((EditText) login.findViewById(R.id.loginUserName)).getText().toString());
		assertTrue(((CheckBox) login.findViewById(R.id.publicLogin)).isChecked());
		// Showing stored values must not trigger a login on its own.
		assertNull(started());
	}

	@Test
	public void loginSendsNamePlatformAndMd5OfNewPassword() {
		store("WPUIP", "127.0.0.1:8080");
		store("platformName", "22");
		Login login = launch();
		((EditText) login.findViewById(R.id.loginUserName)).setText("bob");
		EditText password = login.findViewById(R.id.loginPassword);
		// A DEL press comes before typing the password; the next test types the same text without
		// it and expects the same Pwd value.
		password.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
		password.setText("secret");
		login.findViewById(R.id.loginLogin).performClick();
		Intent wpu = started();
		assertEquals("com.minovo.ui.WPU", wpu.getAction());
		// The URL joins the stored host and port, the user name, the hashed password, the stored
		// platform as domain, and isCs=0.
		assertEquals("http://127.0.0.1:8080/webservices/Login?UserName=bob&Pwd=5ebe2294ecd0e0f08eab7690d2a6ee69"
				+ "&domain=22&isCs=0", wpu.getStringExtra("url"));
		// Resolving the action through the package manager checks that it reaches the WPU
		// activity.
		assertEquals(WPU.class.getName(), app.getPackageManager().resolveActivity(wpu, 0).activityInfo.name);
		assertTrue(login.isFinishing());
	}

	@Test
	public void aPasswordTypedWithoutDelIsSentAsWell() {
		store("WPUIP", "127.0.0.1:8080");
		Login login = launch();
		((EditText) login.findViewById(R.id.loginPassword)).setText("secret");
		login.findViewById(R.id.loginLogin).performClick();
		assertTrue(started().getStringExtra("url").contains("&Pwd=5ebe2294ecd0e0f08eab7690d2a6ee69&"));
	}

	@Test
	public void emptyUserNameOrPasswordShowsItsErrorAndOpensNothing() {
		Login login = launch();
		EditText user = login.findViewById(R.id.loginUserName);
		EditText password = login.findViewById(R.id.loginPassword);
		// The empty name is tried with the password as launched, then the empty password with a
		// name filled in, so each error is seen on its own.
		user.setText("");
		login.findViewById(R.id.loginLogin).performClick();
		assertEquals(login.getString(R.string.userNameCannotBeNull), user.getError().toString());
		user.setText("bob");
		password.setText("");
		login.findViewById(R.id.loginLogin).performClick();
		assertEquals(login.getString(R.string.passwordCannotBeNull), password.getError().toString());
		// Neither attempt starts anything.
		assertNull(started());
	}

	@Test
	public void guestLoginOpensThePublicPage() {
		store("WPUIP", "127.0.0.1:8080");
		Login login = launch();
		((CheckBox) login.findViewById(R.id.publicLogin)).setChecked(true);
		login.findViewById(R.id.loginLogin).performClick();
		// Guest login skips the name and password and opens the public page on the stored server.
		assertEquals("http://127.0.0.1:8080/web?C=PCT&isCs=0", started().getStringExtra("url"));
	}

	@Test
	public void autoLoginOpensWpuUnlessStartedWithTheLoginAction() {
		store("Auto Login", true);
		// With Auto Login stored, a launcher start moves on to WPU by itself.
		launch();
		assertEquals("com.minovo.ui.WPU", started().getAction());
		// The explicit Login action, which NetworkSetting's Back uses to return, must show Login
		// without moving on.
		Intent back = new Intent("com.minovo.ui.Login");
		assertEquals(Login.class.getName(), app.getPackageManager().resolveActivity(back, 0).activityInfo.name);
		Robolectric.buildActivity(Login.class, back).setup();
		assertNull(started());
	}

	@Test
	public void withoutNetworkOpensNothingAndOffersTheWirelessSettings() {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network, the check in NetworkManage fails, so the click opens nothing.
		shadowOf(cm).setActiveNetworkInfo(null);
		Login login = launch();
		login.findViewById(R.id.loginLogin).performClick();
		assertNull(started());
		AlertDialog dialog = null;
		// Login's progress dialog is skipped; the remaining showing AlertDialog is the network
		// prompt.
		for (Dialog shown : ShadowDialog.getShownDialogs()) {
			if (shown.isShowing() && !(shown instanceof ProgressDialog)) dialog = (AlertDialog) shown;
		}
		assertEquals(login.getString(R.string.setNetworkTitle), shadowOf(dialog).getTitle().toString());
		assertEquals(login.getString(R.string.setNetworkMessage), shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The positive button starts the system wireless settings component by class name.
		assertEquals("com.android.settings.WirelessSettings", started().getComponent().getClassName());
	}

	@Test
	public void settingsButtonOpensNetworkSetting() {
		Login login = launch();
		login.findViewById(R.id.loginNetSetting).performClick();
		Intent intent = started();
		// The settings button opens NetworkSetting and finishes Login.
		assertEquals(NetworkSetting.class.getName(), app.getPackageManager().resolveActivity(intent, 0).activityInfo.name);
		assertTrue(login.isFinishing());
	}
}
