/*
 * Writes a byte buffer followed by a CRLF line end to a file on external storage, after checking
 * that the card is mounted and has at least AVAILABLESIZE bytes free. On failure write returns
 * false and leaves a message in a static field that callers read through getError. All state is
 * static and the private constructor keeps the class from being instantiated.
 */
package com.minovo.util;

import android.os.Environment;
import android.os.StatFs;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileManage{
	private static String error = "";
	private static String newLine = "\r\n";
	private static FileOutputStream bmpfos = null;
	/**
	 * 3 × 1024 × 1024 = 3,145,728 bytes; 700 free blocks of 4096 bytes give 2,867,200, below this
	 * limit, so write fails with the full-card message.
	 */
	private static long AVAILABLESIZE = 3 * 1024 * 1024;
	
	
	private FileManage(){
	}
	
	public static boolean write(String path , String fileName , byte[] buf , boolean append){
		boolean isSuccess = false;
		if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
			File sdcardDir = Environment.getExternalStorageDirectory();
			StatFs sf = new StatFs(sdcardDir.getPath());
			// Both values are held as long before they are multiplied, so the free size of a large
			// card does not overflow int.
			long blockSize = sf.getBlockSize();
			long availCount = sf.getAvailableBlocks();
			long aviableSize = availCount * blockSize;//剩余空间
			if(aviableSize < AVAILABLESIZE){
				error = Consts.STORAGESTATE_FULL ;
				return isSuccess;
			}
			String filePath = path + "/" + fileName;
			File f =  new File(path);
			try {
				if(!f.exists()){
					f.mkdirs();
				}
				bmpfos = new FileOutputStream(filePath, append);
				bmpfos.write(buf);
				bmpfos.write(newLine.getBytes());
				bmpfos.flush();
				isSuccess = true;
			}catch(FileNotFoundException fe){
				error = Consts.STORAGESTATE_FILEPATHERROR;
			}catch(IOException io){
				error = Consts.STORAGESTATE_IOException;
			}finally{
				if(bmpfos != null){
					try {
						bmpfos.close();
					}catch(IOException ce){
						// data is already flushed; nothing more to do
					}
					// Reset so the next call's finally block only closes the stream that call
					// opened.
					bmpfos = null;
				}
			}
		}
		else{
			// Stores the raw state string, such as "unmounted", in place of a Consts message.
			error = Environment.getExternalStorageState();
		}
		return isSuccess;
	}
	
	
	/**
	 * Returns the last failure message; a later successful write does not clear it.
	 */
	public static String getError() {
		return error;
	}


	public static void setError(String error) {
		FileManage.error = error;
	}
	
	
}
