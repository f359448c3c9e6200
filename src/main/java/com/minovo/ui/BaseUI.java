/*
 * Contract for screens: logo, focus, title, saving and restoring UI state, and going back.
 */
package com.minovo.ui;

import android.graphics.Bitmap;

public interface BaseUI {
    public Bitmap getLogo();
    public boolean getFocus();
    public String getUITitle();
    public void saveUIState();
    public void showUIState();    
    public void back();
}
