/*
 * Wraps the native record3GP library: each public final method forwards its arguments to one
 * native method and returns its result unchanged, keeping no Java-side state or call order.
 */
package com.minovo.record;

/**
 * 采集数据保存为3GP文件
 */
public class Record3GP {
	static {
		// Runs once when the class initializes; if the library is missing, this throws
		// UnsatisfiedLinkError.
		System.loadLibrary("record3GP");
	}

	native int create3GP(int k);

	native int inputStream(byte data[], int len, int label);

	native int start();

	native int stop();

	native int destroy3GP();

	native void setPath(String str);

	native void setName(String str);
	
	public final int create(){
		// Always passes the fixed value 10.
		return create3GP(10);
	}

	public final int writeInput(byte data[], int len, int label){
		return inputStream(data, len, label);
	}
	
	public final void setOutputPath(String path){
		setPath(path);
	}
	
	public final void setFileName(String name){
		setName(name);
	}
	
	public final int startRecording(){
		return start();
	}
	
	public final int stopRecording(){
		return stop();
	}

	public final int destroy(){
		return destroy3GP();
	}
}
