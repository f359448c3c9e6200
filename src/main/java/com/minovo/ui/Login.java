/*
 * Login screen that shows the saved user name, guest flag and a placeholder password from shared
 * preferences. Logging in shows a progress dialog whose creation runs a network check. If the
 * check passes, canLogin saves the form, builds a web login URL from the stored wpuIP and
 * platform, starts the WPU activity with it and finishes. A handler message then removes the
 * dialog. onCreate runs auto-login when the stored flag is set, except when the activity was
 * started with the Login action.
 */
package com.minovo.ui;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import com.minovo.R;
import com.minovo.network.NetworkManage;
import com.minovo.util.Consts;
import com.minovo.util.MD5;

public class Login extends Activity implements BaseUI {

	private String TAG = "UI";
	private static final int NETWORKCHECKDIALOG = 1;
	
	private EditText userNameET = null;//Editing the text content of the user name in the edit box
	private EditText passwordET = null;//In the edit box to edit the text content of the password

	
	private Button login = null;        //A login button
	private Button setting = null;      //Network configuration buttons

	private CheckBox publicAccountCB = null;//Guest login

	
	private String userName = null;    //user name
	private String password = null;     //password
	/**
	 * Holds the md5 result of the password; this, never the plain password, goes into preferences
	 * and the login URL.
	 */
	private String passwordEncode = null;  //The encoded password
	private String wpuIP = null;
	private String platform = null;
	private MD5 md5 = new MD5();
	private boolean isPublicLogin = false;
	private boolean isAutoLogin = false;
	/**
	 * Cleared in onCreate when the launch action is the Login action, so returning to this screen
	 * does not log in again at once.
	 */
	private boolean allowsLogin = true;
	private boolean passwordHasModified = false;

 
    private ProgressDialog dialog = null;
    /**
     * Removing the dialog, rather than dismissing it, makes the next showDialog call
     * onCreateDialog again and rerun the network check.
     */
    private Handler handler = new Handler(){
    	 @Override
         public void handleMessage(Message msg) {
             super.handleMessage(msg);
             switch(msg.what) {
             case NETWORKCHECKDIALOG://Hidden dialog
            	 removeDialog(NETWORKCHECKDIALOG);
            	 break;
             default:
            	 break;
             }
         }
    };   
	
    /** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);	
		
		setTitle(R.string.label_name);
		setContentView(R.layout.login);
		
		userNameET = (EditText)findViewById(R.id.loginUserName);
		passwordET = (EditText)findViewById(R.id.loginPassword);
		login = (Button)findViewById(R.id.loginLogin);
		setting = (Button)findViewById(R.id.loginNetSetting);
		publicAccountCB = (CheckBox)findViewById(R.id.publicLogin);

		/*
		 * Initialize the parameters
		 */

		showUIState();
		
		/*
		 * No auto login when started with the Login action
		 */
		Intent intent = getIntent();
		if (intent != null && "com.minovo.ui.Login".equals(intent.getAction()))
		{
			allowsLogin = false;
		}
		// Auto-login reads the fields showUIState just filled; the password field holds the
		// placeholder, so the stored hash is reused.
		if (isAutoLogin && allowsLogin)
		{
			login();
		}
		

		/*
		 * Clear the default password in the modified box
		 */
		passwordET.setOnKeyListener(new View.OnKeyListener(){

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// DEL clears the whole placeholder instead of one character; returning false lets
				// the key event go on to the field.
				if (KeyEvent.KEYCODE_DEL == keyCode)
				{
					passwordHasModified = true;
					passwordET.setText("");
				}
				return false;
			}
			
		}
		);
		
		
		login.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(!checkUserNameOrPasswordIsNull())
					login();
			}
		});

		setting.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(!checkUserNameOrPasswordIsNull())
					networkSetting();
			}
		});

	}
	
    /**
     * Returns true when either field is empty; only the first empty field, user name before
     * password, gets an error mark.
     */
    private boolean checkUserNameOrPasswordIsNull() {
    	boolean isNull = false;
        if(userNameET.getText().toString().length() == 0) {
            userNameET.setError(getString(R.string.userNameCannotBeNull));
            isNull = true;
        } else if(passwordET.getText().toString().length() == 0) {
            passwordET.setError(getString(R.string.passwordCannotBeNull));
            isNull = true;
        }
        return isNull;
    }

    @Override
	public boolean getFocus() {

		return false;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		
		boolean value = false;
		// Back finishes this activity directly instead of passing the key on.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Log.d(TAG,"keyCode == KeyEvent.KEYCODE_BACK");
			finish();
			value = true;
		} else {
			value = super.onKeyDown(keyCode, event);
		}
		return value;
	}

	@Override
	public Bitmap getLogo() {

		return null;
	}

	@Override
	public String getUITitle() {

		return null;
	}

	@Override
	public void back() {
		finish();
	}

	private void login() {
        showDialog(NETWORKCHECKDIALOG);
	}
	private void canLogin(){
		SharedPreferences uiState = getSharedPreferences(Consts.UISTATEFILENAME, MODE_PRIVATE);
		wpuIP = uiState.getString(Consts.WPUIP, Consts.DEFAULTWPUIP);
		platform = uiState.getString(Consts.PLATFORMNAME, Consts.DEFAULTPLATFORMNAME);
		
		// Must run before the URL is built, since it refreshes userName, passwordEncode and
		// isPublicLogin from the form.
		saveUIState();
		String url;
		// The guest URL ignores the user name and password; the other URL encodes only the user
		// name, so "a b" becomes "a%20b", while the hash and platform are appended as they stand.
		if(isPublicLogin)
			url = "http://" + wpuIP + "/web?C=PCT&isCs=0";
		else	
			url = "http://" + wpuIP + "/webservices/Login?UserName=" + Uri.encode(userName) + "&Pwd=" + passwordEncode
			+ "&domain=" + platform + "&isCs=0";

		Intent intent = new Intent("com.minovo.ui.WPU");
		Bundle bundle = new Bundle();
		bundle.putString("url", url);
		intent.putExtras(bundle);
		startActivity(intent);

		// Finishing keeps this screen out of the back stack once the WPU activity starts.
		finish();	
	}

	private void networkSetting() {
		Intent intent = new Intent("com.minovo.ui.NetworkSetting");
		startActivity(intent);
		finish();
	}


	@Override
	public void saveUIState() {
		SharedPreferences uiState = getSharedPreferences(Consts.UISTATEFILENAME, MODE_PRIVATE);
		SharedPreferences.Editor editor = uiState.edit();
		
		userName = userNameET.getText().toString().trim();
		
		// The field shows a placeholder in place of the stored password; a DEL key or any other
		// change to it gives a new password.
		if (passwordHasModified || !Consts.UIPASSWORD.equals(passwordET.getText().toString()))
		{
			// Skipped when the placeholder is untouched, so passwordEncode keeps the hash loaded
			// by showUIState and is saved back unchanged.
			password = passwordET.getText().toString().trim();
			passwordEncode = md5.getMD5ofStr(password);
		}
		
		isPublicLogin = publicAccountCB.isChecked();

		editor.putString(Consts.USERNAME, userName);
		editor.putString(Consts.PASSWORD, passwordEncode);
		editor.putBoolean(Consts.PUBLICLOGIN, isPublicLogin);
		// commit() writes synchronously, so the values are stored before canLogin starts the next
		// activity.
		editor.commit();
	}
	

	@Override
	public void showUIState() {
		SharedPreferences uiState = getSharedPreferences(Consts.UISTATEFILENAME, MODE_PRIVATE);
		userName = uiState.getString(Consts.USERNAME, "user");
		passwordEncode = uiState.getString(Consts.PASSWORD, Consts.DEFAULTPASSWORD);
		
		isPublicLogin = uiState.getBoolean(Consts.PUBLICLOGIN, Consts.DEFAULTPUBLICLOGIN);
		isAutoLogin = uiState.getBoolean(Consts.AUTOLOGIN, Consts.DEFAULTAUTOLOGIN);
		
		userNameET.setText(userName);
		// The stored hash is never shown; the fixed placeholder stands in, and saveUIState
		// compares against it to detect an edit.
		passwordET.setText(Consts.UIPASSWORD);   
		
		publicAccountCB.setChecked(isPublicLogin);
		
		// Resets the edit flag, so a reload does not treat the placeholder as a new password.
		passwordHasModified = false;
	}

    @Override
    protected Dialog onCreateDialog(int id) {
        switch(id) {
        

        case NETWORKCHECKDIALOG:
            dialog = new ProgressDialog(Login.this);
            dialog.setMessage(getString(R.string.loginWatingState));
            dialog.show();
            // The check and canLogin run on the UI thread inside dialog creation; if the check
            // fails the activity stays open.
            if(NetworkManage.networkChecking(Login.this)) {
				canLogin();
            }
            // The message is handled after the current UI work finishes, so the dialog is removed
            // on both the success and failure paths.
            Message msg = new Message();
            msg.what = NETWORKCHECKDIALOG;
            handler.sendMessage(msg);
            return dialog;
        default:
            return null;
        }

    }
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		
		super.onPrepareDialog(id, dialog);
	}
}
