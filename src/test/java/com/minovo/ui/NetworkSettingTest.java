/*
 * Checks NetworkSetting, the screen that edits the "uiState" preferences that Login and the
 * players read: server address, platform, snap folder, auto login, UDP or TCP, and the PTZ step.
 * Tests open it by action, as Login's settings button does. They then check how stored values are
 * shown, what Save writes, the empty-address error, that Back stores nothing, and how a folder
 * picked in FileExplorer reaches the snap folder field.
 */
package com.minovo.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;

import com.minovo.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class NetworkSettingTest {
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * The same preferences file the screen reads and writes, so tests can seed and inspect it.
	 */
	private final SharedPreferences prefs = app.getSharedPreferences("uiState", 0);

	/** Starts the screen as Login's settings button does. */
	private NetworkSetting open() {
		return Robolectric.buildActivity(NetworkSetting.class, new Intent("com.minovo.ui.NetworkSetting")).setup().get();
	}

	private String text(NetworkSetting screen, int id) {
		return ((EditText) screen.findViewById(id)).getText().toString();
	}

	private Intent started() {
		// Runs queued main-looper work before reading the next started activity; null means none
		// was started.
		ShadowLooper.idleMainLooper();
		return shadowOf(app).getNextStartedActivity();
	}

	@Test
	public void showsStoredSettingsAndSaveStoresThemAndReturnsToLogin() {
		// Network Con Type false is shown as the TCP button; the save below stores true for UDP.
		prefs.edit().putString("WPUIP", "127.0.0.1:81").putString("platformName", "22")
				.putString("File Explorer", "/data/snaps").putBoolean("Auto Login", true)
				.putBoolean("Network Con Type", false).putInt("CLOUNDSTEPCONTROLPOSITION", 2).commit();
		NetworkSetting screen = open();
		assertEquals("127.0.0.1:81", text(screen, R.id.networkSettingWPUIP));
		assertEquals("22", text(screen, R.id.loginPlatoform));
		assertEquals("/data/snaps", text(screen, R.id.filePath));
		assertTrue(((CheckBox) screen.findViewById(R.id.autoLogin)).isChecked());
		assertTrue(((RadioButton) screen.findViewById(R.id.tcpConnect)).isChecked());
		Spinner step = screen.findViewById(R.id.networkSettingCloundStepControl);
		// The stored step position selects the spinner item directly.
		assertEquals(2, step.getSelectedItemPosition());

		((EditText) screen.findViewById(R.id.networkSettingWPUIP)).setText("127.0.0.1:82");
		((EditText) screen.findViewById(R.id.loginPlatoform)).setText("33");
		((EditText) screen.findViewById(R.id.filePath)).setText("");
		((CheckBox) screen.findViewById(R.id.autoLogin)).setChecked(false);
		((RadioButton) screen.findViewById(R.id.udpConnect)).setChecked(true);
		// Spinner position 6 is stored as the integer 6.
		step.setSelection(6);
		// Save writes every field, putting /sdcard/snap in place of the emptied snap folder, then
		// starts Login and finishes.
		screen.findViewById(R.id.networkSettingSave).performClick();

		assertEquals("127.0.0.1:82", prefs.getString("WPUIP", null));
		assertEquals("33", prefs.getString("platformName", null));
		assertEquals("/sdcard/snap", prefs.getString("File Explorer", null));
		assertFalse(prefs.getBoolean("Auto Login", true));
		assertTrue(prefs.getBoolean("Network Con Type", false));
		assertEquals(6, prefs.getInt("CLOUNDSTEPCONTROLPOSITION", 0));
		Intent login = started();
		assertEquals(Login.class.getName(), app.getPackageManager().resolveActivity(login, 0).activityInfo.name);
		assertTrue(screen.isFinishing());
	}

	@Test
	public void emptyIpStaysAndBackReturnsWithoutStoring() {
		NetworkSetting screen = open();
		EditText ip = screen.findViewById(R.id.networkSettingWPUIP);
		ip.setText("");
		// An empty address sets an error on the field; the screen stays open and starts nothing.
		screen.findViewById(R.id.networkSettingSave).performClick();
		assertEquals(screen.getString(R.string.wpuipCannotBeNull), ip.getError().toString());
		assertNull(started());
		assertFalse(screen.isFinishing());

		ip.setText("127.0.0.1:83");
		// Back leaves by the Login action and drops the address typed since; with nothing saved
		// before, the key is still absent.
		screen.findViewById(R.id.networkSettingBack).performClick();
		assertEquals("com.minovo.ui.Login", started().getAction());
		assertFalse(prefs.contains("WPUIP"));
	}

	@Test
	public void browseBringsThePickedFolderIntoTheSnapFolderField() {
		NetworkSetting screen = open();
		// Browse starts FileExplorer for a result, not as a plain start.
		screen.findViewById(R.id.fileExplorer).performClick();
		ShadowActivity.IntentForResult request = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(FileExplorer.class.getName(),
				app.getPackageManager().resolveActivity(request.intent, 0).activityInfo.name);

		// The explorer is built from the requested intent, so it opens at the root; the first
		// row's title is read before that row is picked.
		FileExplorer explorer = Robolectric.buildActivity(FileExplorer.class, new Intent(request.intent)).setup().get();
		ListView list = explorer.getListView();
		String title = (String) ((android.widget.TextView) list.getAdapter().getView(0, null, list)
				.findViewById(R.id.title)).getText();
		shadowOf(list).performItemClick(0);
		ShadowActivity result = shadowOf(explorer);
		// The explorer's result code and intent are handed back to NetworkSetting as its activity
		// result.
		shadowOf(screen).receiveResult(request.intent, result.getResultCode(), result.getResultIntent());
		// Picking the first row at the root returns "/" plus its title, which fills the snap
		// folder field.
		assertEquals("/" + title, text(screen, R.id.filePath));
	}
}
