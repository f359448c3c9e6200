/*
 * Edits the connection settings (WPU IP, platform name, auto-login, cloud step-control choice, UDP
 * or TCP, and file path) and stores them in the SharedPreferences file Consts.UISTATEFILENAME.
 * showUIState copies the stored values into the fields and widgets, and saveUIState reads the
 * widgets back into the fields and commits them. The Save and Back buttons both need a non-empty
 * IP before they return to the Login screen, and only Save writes. The file-explorer button saves
 * before it leaves, so that on return showUIState(true) reloads every stored value but keeps the
 * path the explorer sent back.
 */
package com.minovo.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;

import com.minovo.R;
import com.minovo.util.Consts;

public class NetworkSetting extends Activity implements BaseUI
{
	private LinearLayout dynamicLogoLayout2 = null;
	private EditText WPUIPET = null;
	private Button save = null;
	private Button back = null;
	private Button systemNetworkSetting = null;
	private Button fileExplorerButton = null;
	private EditText platformET = null;
	private EditText filePathET = null;
	private Spinner cloundStepControlSpinner = null;
	private RadioGroup netconnectRG = null;
	private RadioButton udpConnect = null;
	private RadioButton tcpConnect = null;
	private CheckBox autoLoginCB = null;
	private ArrayAdapter<CharSequence> cloundStepControlAdapter = null;
	/**
	 * These fields mirror the stored preferences: showUIState fills them from SharedPreferences,
	 * and saveUIState refills them from the widgets just before writing.
	 */
	private String wpuIP = null;
	/**
	 * Only showUIState sets netType, and saveUIState writes it back unchanged, because no widget
	 * edits it.
	 */
	private String netType = null;
	private String platform = null;
	/**
	 * Holds the explorer's result between onActivityResult and showUIState(true), which then shows
	 * it instead of the stored path.
	 */
	private String filePath = Consts.DEFAULTFILEEXPLORER;
	private boolean autoLogin = false;
	/**
	 * True means the UDP radio button is checked and false means the TCP one; it is stored under
	 * Consts.NetworkConType.
	 */
	private boolean UDPConnect = true;
	private String TAG = "Spinner";
	/**
	 * Index into the cloundStepControl string array shown by the spinner.
	 */
	private int cloundStepControlPosition = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); // 长时间点亮屏幕

		setContentView(R.layout.networksetting);

		dynamicLogoLayout2 = (LinearLayout) findViewById(R.id.dynamicLogoLayout2);
		WPUIPET = (EditText) findViewById(R.id.networkSettingWPUIP);
		platformET = (EditText) findViewById(R.id.loginPlatoform);
		filePathET = (EditText) findViewById(R.id.filePath);
		autoLoginCB = (CheckBox) findViewById(R.id.autoLogin);
		fileExplorerButton = (Button) findViewById(R.id.fileExplorer);
		netconnectRG = (RadioGroup) findViewById(R.id.NetconnectRG);
		udpConnect = (RadioButton) findViewById(R.id.udpConnect);
		tcpConnect = (RadioButton) findViewById(R.id.tcpConnect);
		save = (Button) findViewById(R.id.networkSettingSave);
		back = (Button) findViewById(R.id.networkSettingBack);
		systemNetworkSetting = (Button) findViewById(R.id.systemNetworkSetting);
		cloundStepControlSpinner = (Spinner) findViewById(R.id.networkSettingCloundStepControl);
		cloundStepControlAdapter = ArrayAdapter.createFromResource(this, R.array.cloundStepControl,
				android.R.layout.simple_spinner_item);
		cloundStepControlAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		cloundStepControlSpinner.setAdapter(cloundStepControlAdapter);
		// This runs after the adapter is attached, so the stored position can be selected in the
		// spinner.
		showUIState();

		// 为cloundStepControl绑定监听器
		cloundStepControlSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
			{
				// The listener only records the index; saveUIState reads the spinner's selection
				// again anyway.
				cloundStepControlPosition = position;
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent)
			{
				Log.w(TAG, "nothing selected,parent=" + parent);
			}
		});

		save.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// Nothing is saved while the IP field is empty; the field shows an error and the
				// screen stays open.
				if (!checkWPUIPIsNull())
				{
					saveUIState();
					back();
				}
			}
		});

		back.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// Back has the same IP check but does not save, so edits since the last save are
				// dropped.
				if (!checkWPUIPIsNull())
				{
					back();
				}
			}
		});
		systemNetworkSetting.setOnClickListener(new View.OnClickListener()
		{

			// 到达系统的网络设置界面
			public void onClick(View v)
			{
				Intent intent = new Intent();
				// Opens the system wireless settings screen by explicit package and class name;
				// this screen's fields are not touched.
				intent.setClassName("com.android.settings", "com.android.settings.WirelessSettings");
				startActivity(intent);
			}
		});

		// check连接方式的监听器
		netconnectRG.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
		{

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId)
			{
				// Keeps UDPConnect in step with the checked button; an id matching neither button
				// leaves it unchanged.
				if (checkedId == udpConnect.getId())
					UDPConnect = true;
				else
				{
					if (checkedId == tcpConnect.getId())
						UDPConnect = false;
				}
			}
		});

		// 文件路径的监听事件
		fileExplorerButton.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				Intent intent = new Intent("com.minovo.ui.FileExplorer");
				// Saving first means that the reload in showUIState(true) on return brings back
				// the user's other unsaved edits instead of older stored values.
				saveUIState();
				// The request code is not checked on return; onActivityResult switches on the
				// result code instead.
				NetworkSetting.this.startActivityForResult(intent, Consts.reqFileExplorer);
			}
		});
	}

	/**
	 * Returns true and sets an error on the field when the untrimmed IP text has length zero.
	 */
	private boolean checkWPUIPIsNull()
	{
		boolean isNull = false;
		if (WPUIPET.getText().toString().length() == 0)
		{
			WPUIPET.setError(getString(R.string.wpuipCannotBeNull));
			isNull = true;
		}

		return isNull;
	}

	@Override
	public void back()
	{
		// Opens Login by its action and finishes this activity, so this screen is not left on the
		// back stack.
		Intent it = new Intent("com.minovo.ui.Login");
		startActivity(it);
		finish();
	}

	@Override
	public boolean getFocus()
	{
		return false;
	}

	@Override
	public Bitmap getLogo()
	{
		return null;
	}

	@Override
	public String getUITitle()
	{
		return null;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// The Back key goes to Login like back(), but with no IP check and no save.
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			Intent it = new Intent("com.minovo.ui.Login");
			startActivity(it);
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void saveUIState()
	{
		// Reads every widget, trims the text fields, and writes all seven keys in one editor.
		SharedPreferences settings = getSharedPreferences(Consts.UISTATEFILENAME, MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();

		wpuIP = WPUIPET.getText().toString().trim();
		platform = platformET.getText().toString().trim();
		autoLogin = autoLoginCB.isChecked();
		cloundStepControlPosition = cloundStepControlSpinner.getSelectedItemPosition();
		// Any checked id other than the UDP button, including -1 when nothing is checked, stores
		// false (TCP).
		if (netconnectRG.getCheckedRadioButtonId() == udpConnect.getId())
			UDPConnect = true;
		else
		{
			UDPConnect = false;
		}
		filePath = filePathET.getText().toString().trim();
		// 路径为空时使用默认路径
		if (filePath == null || "".equals(filePath))
		{
			filePath = Consts.DEFAULTFILEEXPLORER;
		}

		// 把一些需要保存的东西加入到 SharedPreferences中
		editor.putString(Consts.WPUIP, wpuIP);
		editor.putString(Consts.NETWORKTYPE, netType);
		editor.putBoolean(Consts.AUTOLOGIN, autoLogin);
		editor.putInt(Consts.CLOUNDSTEPCONTROLPOSITION, cloundStepControlPosition);
		editor.putString(Consts.PLATFORMNAME, platform);
		editor.putBoolean(Consts.NetworkConType, UDPConnect);
		editor.putString(Consts.FILEEXPLORER, filePath);

		// commit writes synchronously, so the values are stored before the explorer or Login
		// activity starts.
		editor.commit();
	}

	private void resetLayoutParam()
	{
		// 动态地设置布局 下面的logo layout高度
		Display display = getWindowManager().getDefaultDisplay();
		int height = display.getHeight();
		// For a display 800 pixels high, for example, the logo layout becomes 80 pixels high and
		// fills the parent's width.
		int dynamicHeight = height / 10;
		dynamicLogoLayout2.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, dynamicHeight));
	}

	@Override
	public void showUIState()
	{
		// Without an explorer result, the path is loaded from preferences like the other values.
		showUIState(false);
	}

	/**
	 * When fileExplorerPath is true, filePath already holds the explorer's result and is kept;
	 * every other value comes from preferences.
	 */
	public void showUIState(boolean fileExplorerPath)
	{
		SharedPreferences settings = getSharedPreferences(Consts.UISTATEFILENAME, MODE_PRIVATE);
		wpuIP = settings.getString(Consts.WPUIP, Consts.DEFAULTWPUIP);
		netType = settings.getString(Consts.NETWORKTYPE, Consts.DEFAULTNETWORKTYPE);
		platform = settings.getString(Consts.PLATFORMNAME, Consts.DEFAULTPLATFORMNAME);
		autoLogin = settings.getBoolean(Consts.AUTOLOGIN, Consts.DEFAULTAUTOLOGIN);
		// The default position is used when nothing is stored and must stay within the length of the
		// cloundStepControl array.
		cloundStepControlPosition = settings.getInt(Consts.CLOUNDSTEPCONTROLPOSITION, Consts.DEFAULTCLOUNDSTEPCONTROLPOSITION);
		UDPConnect = settings.getBoolean(Consts.NetworkConType, Consts.DEFAULTNetworkConType);
		if (!fileExplorerPath)
			filePath = settings.getString(Consts.FILEEXPLORER, Consts.DEFAULTFILEEXPLORER);
		filePathET.setText(filePath);
		autoLoginCB.setChecked(autoLogin);
		// Checking one button in the RadioGroup unchecks the other, so exactly one transport is
		// shown.
		if (UDPConnect)
		{
			udpConnect.setChecked(true);
		} else
		{
			tcpConnect.setChecked(true);
		}
		WPUIPET.setText(wpuIP);
		platformET.setText(platform);
		cloundStepControlSpinner.setSelection(cloundStepControlPosition, true);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// should call this method at first
		super.onActivityResult(requestCode, resultCode, data);

		// The explorer's result is recognised by the result code alone, whatever request code was
		// used.
		switch (resultCode)
		{
		// The explorer's result carries the chosen path under the same key as the stored path.
		case Consts.resultFileExplorer:
		{
			Bundle explorerBundle = data.getExtras();
			if (explorerBundle != null)
			{
				filePath = explorerBundle.getString(Consts.FILEEXPLORER);
				// Reloads the stored values, which saveUIState wrote before the explorer opened,
				// and shows the new path with them.
				showUIState(true);
			}
		}
		default:
		{
		}
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
	}
}
