/*
 * Placeholder BaseUI whose getters return null or false and whose state and back methods do
 * nothing.
 */
package com.minovo.ui;

import android.graphics.Bitmap;

public class Help implements BaseUI{

	@Override
	public Bitmap getLogo() {

		return null;
	}

	@Override
	public boolean getFocus() {

		return false;
	}

	@Override
	public String getUITitle() {

		return null;
	}

	private void ok(){
		back();
	}
	
	@Override
	public void saveUIState() {

	}

	@Override
	public void showUIState() {

	}

	@Override
	public void back() {

	}
    
}
