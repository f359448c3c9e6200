/*
 * Appends text to a log.txt file in the external storage root, but only when that storage is
 * mounted. The private constructor runs once through the synchronized createLog. It picks the file
 * and sets the static flag that writeLog reads, so writeLog returns false until createLog has run
 * with storage mounted. Each write opens the file in append mode, writes the text and closes the
 * file again.
 */
package com.minovo.log;

import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class LogManager {
	
	private static File sdcardDir = null; 
	private static File saveFile = null;
	private static FileOutputStream fos = null;
	private static FileInputStream fis = null;
	private static boolean exitSDCard = false;
	
	private static LogManager logManager = null;
	
	private LogManager(){
		if( Environment.getExternalStorageState().equals( Environment.MEDIA_MOUNTED) ){  
	           //获得存储卡sd的目录  
	           sdcardDir = Environment.getExternalStorageDirectory(); 
	           saveFile = new File( sdcardDir, "log.txt" );
	           exitSDCard = true;
		} else exitSDCard = false;
	}
	
	public static synchronized LogManager createLog(){
		if ( logManager == null ){
			logManager =  new LogManager();
		}
		return logManager;
	}
	
	public static boolean writeLog( String log ){
		boolean success = true;
		if ( exitSDCard == true ){
			try {
				fos = new FileOutputStream( saveFile, true );
				// getBytes uses the platform default charset, and no newline is added, so callers
				// must supply their own separators.
				fos.write( log.getBytes() );
				fos.close();
			} catch (FileNotFoundException e) {
				success = false;
				e.printStackTrace();
			} catch (IOException e) {
				success = false;
				e.printStackTrace();
			}
		} else success = false;
		return success;
	}
	
	public void readLog(){
		
	}
	
}
