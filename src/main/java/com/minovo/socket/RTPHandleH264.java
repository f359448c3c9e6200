/*
 * Turns H.264 RTP payloads into Annex-B frames, decodes them through the native TwoLibs library
 * and shows each picture on the VideoPlayer. Each payload goes through analyzeH264Data, which
 * checks the RTP sequence number, stores SPS and PPS units between start codes, decodes a whole
 * IDR or other NAL unit at once, and gathers fragmented units (type 28) in frameBuf until the end
 * fragment arrives. When a decode reports a nonzero size, the RGB output gets a BMP header from
 * createBmpHead, may be written to the snap folder, and is posted to the player's image handler as
 * a Bitmap. Instance fields carry the state between calls: SPS and then PPS must arrive before any
 * frame is accepted, and non-IDR frames only after an IDR frame completes following the last SPS,
 * PPS or IDR start.
 */
package com.minovo.socket;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Message;
import android.util.Log;

import com.example.twolibs.TwoLibs;
import com.minovo.ui.VideoPlayer;
import com.minovo.util.Consts;
import com.minovo.util.FileManage;

import java.util.Arrays;

public class RTPHandleH264 {
    /*H264 RTP 头key*/
	private static final int SPS=0x67;
	private static final int PPS=0x68;
	private static final int IHEADER=0x65;
	
	/*H264 RTP 头key*/
	private static final int SLICE_FLAG=0x1C;
	/**
	 * Values of the top three FU header bits after masking with 0xE0: start bit set, end bit set,
	 * or neither (a middle fragment).
	 */
	private static final int SLICE_BEGIN=0x80;
	private static final int SLICE_END=0x40;
	private static final int SLICE_MIDDLE=0x00;
	private static final String TAG="TAG";
	private static final String ITAG="TAG";
	private static final String PTAG="TAG";
	private static final String SEQ="TAG";
	/**
	 * Length of SPLIT_H264, the four-byte start code written before and after each stored unit.
	 */
	private static final int SPLIT_LEN=4;
	private static final int BITCOUNT=24;
	private static final byte[] SPLIT_H264={0x00,0x00,0x00,0x01};
	/**
	 * 51200 bytes; every assembled frame, including its start codes, must fit here or the packet
	 * is dropped.
	 */
	private static final int BUF_SIZE=50*1024;
	private static final int BUF_UNIT=1024;
	private static final int RGBSIZE=1920*1088*3; //24-bit pictures up to 1920x1088
	/**
	 * Holds the start code, the unit and a trailing start code, so an SPS or PPS NAL may be at
	 * most 192 bytes.
	 */
	private static final int SPSPPSSIZE=200;
	/**
	 * Static, so every instance writes into the same header; createBmpHead overwrites the size
	 * fields per frame and only the first 54 of its 56 bytes are copied into each image.
	 */
	private static byte[] bmp_header={
		0x42,0x4D,	//		WORD    bfType; 
		0x36,0x29,0x01,0x00,//	DWORD   bfSize;
		0x00,0x00,//	WORD    bfReserved1; 
		0x00,0x00,//	WORD    bfReserved2; 
		0x36,0x00,0x00,0x00,	//	DWORD   bfOffbits;
		0x28,0x00,0x00,0x00,	//	DWORD	biSize
		(byte) 0xB0,0x00,0x00,0x00,		//	LONG    biWidth; 
		(byte) 0x90,0x00,0x00,0x00,	//	LONG    biHeight; 
		0x01,0x00, 		// WORD	biPlanes
		0x18,0x00,		//	 WORD	biBitCount;
		0x00,0x00,0x00,0x00,	// DWORD	biCompression
		0x00,0x29,0x01,0x00,	// DWORD	biSizeImage;
		0x00,0x00,0x00,0x00,	// LONG	biXPelsPerMeter;  
		0x00,0x00,0x00,0x00,	// LONG    biYPelsPerMeter; 
		0x00,0x00,0x00,0x00,	// DWORD   biClrUsed; 
		0x00,0x00,0x00,0x00,	// DWORD   biClrImportant; 
		0x00,0x00,
	};
	private byte[] frameBuf=new byte[BUF_SIZE];
	private byte[] SPSBuf=new byte[SPSPPSSIZE];
	private byte[] PPSBuf=new byte[SPSPPSSIZE];
	private int SPSSize=0; //开始分片时，存储sps或pps的buf的偏移地址
	private int PPSSize=0; //开始分片时，存储sps或pps的buf的偏移地址
	private int curFrameBufPos=0; //开始分片时，存储当前帧的buf的偏移地址
	/**
	 * hasSPShead is set by an SPS and cleared by a rejected PPS; a PPS is accepted only while it
	 * is true.
	 */
	private boolean hasSPShead=false;
	private boolean hasPPShead=false;
	/**
	 * hadSPS and hadPPS are set once and never cleared in this class.
	 */
	private boolean hadSPS=false;
	private boolean hadPPS=false;	
	/**
	 * isIframe tells whether the fragmented frame being gathered is an IDR; hasIFrame gates
	 * non-IDR frames.
	 */
	private boolean isIframe=false;
	private boolean hasIFrame=false;
	/**
	 * The first packet seeds lastSeqNum so it is never counted as a loss; composing stays true
	 * from a start fragment until an end fragment or an error.
	 */
	private boolean firstRTP=true;
	private boolean composing=false;
	private TwoLibs lib=new TwoLibs();
	private int lastSeqNum=0;
	private String snapPath="/sdcard/snap";
	private String recordPath="/sdcard/record";
	private byte rgbBuf[]=new byte[RGBSIZE];
	private VideoPlayer vp=null;
	/**
	 * One-element arrays used as output parameters, so the decoder can report the picture size.
	 */
	int outWidth[]=new int[1];
	int outHeight[]=new int[1];
	public RTPHandleH264(VideoPlayer vp)
	{
		this.vp=vp;
		// The snap folder comes from the saved UI state, replacing the default; vp must be
		// non-null here.
		SharedPreferences sp=this.vp.getSharedPreferences(Consts.UISTATEFILENAME,Context.MODE_PRIVATE);
		snapPath=sp.getString(Consts.FILEEXPLORER,Consts.DEFAULTFILEEXPLORER);
	}
	
	/**
	 * Widens the signed byte to 0..255 before formatting, e.g. -1 becomes 255 and "FF"; no zero
	 * padding, so 5 gives "5".
	 */
	protected String toHex(byte buf)
	{
		int i= buf;
		if (i < 0)
			i+=256;
		return Integer.toHexString(i).toUpperCase();
	}
	
	/**
	 * Returns -1 when the packet is dropped, 1 for any fragment packet that is kept, and 0 for a
	 * single SPS, PPS or frame unit.
	 */
	public int analyzeH264Data(byte[] data,int seqNum)
	{
		int len=0;
		boolean bLost=false;
		len=data.length;
		Log.w(TAG, "seqNum="+seqNum+","+toHex(data[0])+","+toHex(data[1]));
		if(this.firstRTP==true)
		{
			this.lastSeqNum=seqNum;
			this.firstRTP=false;
		}
		// Sequence numbers are 16 bits and wrap from 65535 to 0, so they are compared by their
		// difference modulo 65536: below 0x8000 is newer, from 0x8000 on is older.
		int seqDiff=(seqNum-this.lastSeqNum)&0xFFFF;
		// Example: last 65535, new 2 gives (2-65535)&0xFFFF = 3, so 2 packets are logged lost; the
		// loss only aborts middle and end fragments, while start fragments and whole units are
		// still handled.
		if(seqDiff>1&&seqDiff<0x8000)
		{
			Log.e(TAG, "current RTP seqNum is:"+seqNum+",last RTP seqNum is:"+this.lastSeqNum+",lost RTP number is:"+(seqDiff-1));				
			bLost=true;
		}	
		// Example: last 10, new 9 gives 65535, so the late packet is dropped and lastSeqNum stays
		// 10; a duplicate gives 0 and is handled again.
		if(seqDiff>=0x8000)
		{
			return -1;
		}
		else
			this.lastSeqNum=seqNum;
		int buf[]=new int[1];
		int nalu=0;
		int sliceFlag=0;
		// nal is the whole first byte and nalu its low five bits, the NAL type; type 28 is a
		// fragmentation unit.
		int nal=data[0]&0xFF;
		nalu=nal&0x1F;
		if(SLICE_FLAG==nalu)
		{
			sliceFlag=data[1]&0xFF;
			// Keeps the start, end and reserved bits of the FU header, the second byte.
			sliceFlag=sliceFlag&0xE0;
			if(SLICE_BEGIN==sliceFlag)
			{
				// A start fragment needs 4 start-code bytes, 1 rebuilt header byte and the payload
				// after the two FU bytes; e.g. len 1400 needs 1403.
				if(SPLIT_LEN+1+(len-2)>frameBuf.length)
				{
					Log.e(TAG, "slice begin too large for frame buffer,abandom,seqNum="+seqNum);
					this.composing=false;
					return -1;
				}
				this.composing=true;
				// The low five bits of the FU header carry the fragmented unit's own type; 5 is an
				// IDR slice.
				sliceFlag=data[1]&0xFF;
				sliceFlag=sliceFlag&0x1F;
				byte[] IPFLAG=new byte[1];
				if(5==sliceFlag)//IDR slice
				{
					// Clearing hasIFrame here refuses non-IDR frames until this IDR is completed
					// by its end fragment.
					this.resetI();
					this.isIframe=true;
					 //必须已收到sps,pps才开始组帧
					if(this.hadSPS==true&&this.hadPPS==true)
					{
					    Log.w(TAG, "I frame begin,seqNum="+seqNum);
						IPFLAG[0]=(byte)IHEADER;
						curFrameBufPos=0;
						// The whole buffer is zeroed on each new frame before the start code and
						// header are written.
						Arrays.fill(frameBuf, 0,frameBuf.length, (byte)(0x00));
						//添加分隔符					
						System.arraycopy(SPLIT_H264,0, frameBuf, curFrameBufPos, SPLIT_LEN);
						curFrameBufPos+=SPLIT_LEN;
						//添加帧头					
						System.arraycopy(IPFLAG,0, frameBuf, curFrameBufPos, 1);
						curFrameBufPos+=1;
						System.arraycopy(data,2, frameBuf, curFrameBufPos, len-2);
						curFrameBufPos+=(len-2);
					}
					else
					{
					    Log.e(TAG, "I frame begin but not has sps or pps,anandom,seqNum="+seqNum);
					    this.composing=false;
						return -1;
					}
				}
				else
				{
					isIframe=false;
					if(this.hadSPS==true&&this.hadPPS==true)
					{
						if(this.hasIFrame==true)
						{
						    Log.w(TAG, "P frame begin,seqNum="+seqNum);
							// Non-IDR fragments get a fixed header byte of 0x41 in place of the FU
							// indicator.
							IPFLAG[0]=(byte)0x41;
							curFrameBufPos=0;
							Arrays.fill(frameBuf, 0, frameBuf.length, (byte)(0x00));
							//添加分隔符
							System.arraycopy(SPLIT_H264,0, frameBuf, curFrameBufPos, SPLIT_LEN);
							curFrameBufPos+=SPLIT_LEN;
							//添加帧头
							System.arraycopy(IPFLAG,0, frameBuf, curFrameBufPos, 1);
							curFrameBufPos+=1;
							System.arraycopy(data,2, frameBuf, curFrameBufPos, len-2);
							curFrameBufPos+=(len-2);
						}
						else
						{
						   Log.e(TAG, "p frame begin but not has I frame,anandom,seqNum="+seqNum);
						   this.composing=false;
							return -1;
						}
					}
					else
					{
						Log.e(TAG, "p frame begin but not has sps or pps,anandom,seqNum="+seqNum);
						this.composing=false;
						return -1;
					}
				}
			}
			else if(SLICE_END==sliceFlag)//分片结束
			{
				// A gap before this end fragment discards the frame being gathered.
				if(bLost==true)
				{
					this.composing=false;
					return -1;
				}
				// An end fragment with no frame in progress means its start was lost or refused.
				if(this.composing==false)
				{
					if(this.isIframe==true)
						Log.e(TAG, "I frame composed end but lost packet,anandom,seqNum="+seqNum);
					else
					    Log.e(TAG, "P frame composed end but lost packet,anandom,seqNum="+seqNum);
					return -1;
				}			
				// Unlike the middle check, this one reserves room for the trailing start code
				// appended below.
				if(curFrameBufPos+(len-2)+SPLIT_LEN>frameBuf.length)
				{
					Log.e(TAG, "frame too large for frame buffer,abandom,seqNum="+seqNum);
					this.composing=false;
					return -1;
				}
				// For an IDR, the stored SPS and PPS are fed to the decoder before the frame
				// itself, every time.
				if(isIframe&&this.hadSPS==true&&this.hadPPS==true)
				{
					hasIFrame=true;
					//先解码sps,pps
					lib.decodeFrame(SPSBuf,this.SPSSize, rgbBuf,this.outWidth,this.outHeight,true);					
					lib.decodeFrame(PPSBuf,this.PPSSize,rgbBuf,this.outWidth,this.outHeight,true);
					Log.w(TAG, "I frame compose success,seqNum="+seqNum);
				}
				else
				{
					Log.w(TAG, "P frame compose success,seqNum="+seqNum);
				}
				this.composing=false;
				// The last payload and a closing start code are appended before the whole frame is
				// decoded.
				System.arraycopy(data,2, frameBuf, curFrameBufPos, (len-2));
				curFrameBufPos+=(len-2);
				System.arraycopy(SPLIT_H264, 0, frameBuf, curFrameBufPos, SPLIT_LEN);
				curFrameBufPos+=SPLIT_LEN;
				lib.decodeFrame(frameBuf,curFrameBufPos,rgbBuf,this.outWidth,this.outHeight,true);
				if(this.outWidth[0]>0&&this.outHeight[0]>0)
				{
					try{
						// Example: a 176x144 picture needs 176*144*3 = 76032 pixel bytes plus 54
						// header bytes, 76086 in all.
						byte[] capBufs=new byte[outWidth[0]*outHeight[0]*3+54];
						this.createBmpHead(outWidth[0], outHeight[0], BITCOUNT);
						System.arraycopy(bmp_header, 0, capBufs, 0, 54);
						// A picture larger than rgbBuf makes this copy throw; the catch below
						// drops that frame without saving or showing it.
						System.arraycopy(rgbBuf,0,capBufs, 54, outWidth[0]*outHeight[0]*3);		
						// Writes the BMP only when the player has asked for a snap, naming it by
						// the current time in milliseconds.
						this.snapAndSendMessageToUI(snapPath, String.valueOf(System.currentTimeMillis())+".bmp", capBufs, false, Consts.STORAGESTATE_SNAP_ERROR);
						Bitmap show_bimap = BitmapFactory.decodeByteArray(capBufs, 0,capBufs.length); 
						this.sendMessageToUI(show_bimap, Consts.UPDATE_VIDEO_NON_SPSPPS);	
					}
					catch(Exception ex)
					{
						ex.printStackTrace();
					}
				}
			}
			else if(sliceFlag==SLICE_MIDDLE)//分片中间
			{
				// A gap before a middle fragment abandons the frame, so later fragments of it are
				// refused too.
				if(bLost==true)
				{
					this.composing=false;
					return -1;
				}
				if(this.composing==false)
				{
					if(this.isIframe==true)
						Log.e(TAG, "I frame middle but lost packet,anandom,seqNum="+seqNum);
					else
						Log.e(TAG, "P frame middle but lost packet,anandom,seqNum="+seqNum);
					return -1;
				}
				if(this.isIframe==true)
					Log.w(TAG, "I frame compose middle,seqNum="+seqNum);
				else
					Log.w(TAG, "P frame compose middle,seqNum="+seqNum);
				if(curFrameBufPos+(len-2)>frameBuf.length)
				{
					Log.e(TAG, "frame too large for frame buffer,abandom,seqNum="+seqNum);
					this.composing=false;
					return -1;
				}
			    System.arraycopy(data,2, frameBuf, curFrameBufPos,len-2);
			    curFrameBufPos+=(len-2);
			}
			else
			{
			    // Reached when both start and end bits or the reserved bit are set; the packet is
			    // ignored but still returns 1.
			    Log.w(TAG, "sliceType not begin,middle or end,seqNum="+seqNum);
			}
			return 1;
		}
		else if(SPS==nal)
		{
			// The whole first byte is compared, so only 0x67 counts as an SPS; it must fit with
			// both start codes in 200 bytes.
			if(SPLIT_LEN+len+SPLIT_LEN>SPSBuf.length)
			{
				Log.e(TAG, "SPS too large, abandom,seq="+seqNum);
				return -1;
			}
			// A new SPS clears hasIFrame, so non-IDR frames wait for the next IDR.
			this.resetSPS();
			this.hasSPShead=true;
			this.hadSPS=true;

			SPSSize=0;
			System.arraycopy(SPLIT_H264, 0, SPSBuf, SPSSize, SPLIT_LEN);
			SPSSize+=SPLIT_LEN;
			System.arraycopy(data, 0, SPSBuf, SPSSize, len);
			SPSSize+=len;
			System.arraycopy(SPLIT_H264, 0, SPSBuf, SPSSize, SPLIT_LEN);
			SPSSize+=SPLIT_LEN;
			// Tells the player a new SPS arrived; the message carries no object, and buf[0] is
			// still 0 in the log below.
			Message msg=new Message();
			msg.what=Consts.UPDATE_VIDEO_SPSPPS;
			this.vp.getImageHandler().sendMessage(msg);					
		
			Log.w(TAG, "SPS begin,seq="+seqNum+"and stored"+",cousumed byte is"+buf[0]);
		}
		else if(PPS==nal)
		{	
			// A PPS with no preceding SPS is refused and also clears the SPS flag, so later PPS
			// units are refused until an SPS arrives.
			if(this.hasSPShead==false)
			{
			    this.resetSPS();
			    Log.e(TAG, "PPS begin but not have SPS, abandom,seq="+seqNum);
				return -1;
			}
			else
			{
			    if(SPLIT_LEN+len+SPLIT_LEN>PPSBuf.length)
			    {
			        Log.e(TAG, "PPS too large, abandom,seq="+seqNum);
			        return -1;
			    }
			    // Like an SPS, a new PPS clears hasIFrame.
			    this.resetPPS();
			    this.hadPPS=true;
			    PPSSize=0;
				System.arraycopy(SPLIT_H264, 0, PPSBuf, PPSSize, SPLIT_LEN);
				PPSSize+=SPLIT_LEN;
				System.arraycopy(data, 0, PPSBuf, PPSSize, len);
				PPSSize+=len;
				System.arraycopy(SPLIT_H264, 0, PPSBuf, PPSSize, SPLIT_LEN);
				PPSSize+=SPLIT_LEN;				
				Message msg=new Message();
				msg.what=Consts.UPDATE_VIDEO_SPSPPS;
				this.vp.getImageHandler().sendMessage(msg);
				Log.w(TAG, "PPS begin,seq="+seqNum+"and stored"+",cousumed byte is"+buf[0]);
			}
		}
		else if(IHEADER==nal)//I帧完整包
		{	
		   // A whole IDR unit (first byte 0x65) is stored with its own header between two start
		   // codes.
		   if(this.hadPPS==false||this.hadSPS==false)
		   {
		       Log.e(TAG, "The whole I begin but not have SPS or PPS, abandom,seq="+seqNum);
			   return -1;
		   }
		   if(SPLIT_LEN+len+SPLIT_LEN>frameBuf.length)
		   {
		       Log.e(TAG, "The whole I too large for frame buffer, abandom,seq="+seqNum);
			   return -1;
		   }
		   // Set before decoding, so non-IDR frames are accepted after this even if the decode
		   // yields no picture.
		   hasIFrame=true;
		   Arrays.fill(frameBuf, 0, frameBuf.length, (byte)(0x00));
		   //存储分割符号
		   this.curFrameBufPos=0;
		   System.arraycopy(SPLIT_H264, 0, frameBuf, this.curFrameBufPos, SPLIT_LEN);
		   curFrameBufPos+=SPLIT_LEN;
		   System.arraycopy(data, 0, frameBuf, this.curFrameBufPos, len);
		   curFrameBufPos+=len;
		   System.arraycopy(SPLIT_H264, 0, frameBuf, this.curFrameBufPos, SPLIT_LEN);
		   curFrameBufPos+=SPLIT_LEN;
		   lib.decodeFrame(SPSBuf,this.SPSSize, rgbBuf,this.outWidth,this.outHeight, true);
		   lib.decodeFrame(PPSBuf,this.PPSSize,rgbBuf,this.outWidth,this.outHeight,true);
		   buf[0]=lib.decodeFrame(frameBuf,curFrameBufPos,rgbBuf,this.outWidth,this.outHeight,true);
		   if(this.outWidth[0]>0&&this.outHeight[0]>0)
			{
				try{
					byte[] capBufs=new byte[this.outWidth[0]*this.outHeight[0]*3+54];
					this.createBmpHead(this.outWidth[0], this.outHeight[0], BITCOUNT);
					System.arraycopy(bmp_header, 0, capBufs, 0, 54);
					System.arraycopy(rgbBuf,0,capBufs, 54, this.outWidth[0]*this.outHeight[0]*3);		
					this.snapAndSendMessageToUI(snapPath, String.valueOf(System.currentTimeMillis())+".bmp", capBufs, false, Consts.STORAGESTATE_SNAP_ERROR);
					Bitmap show_bimap = BitmapFactory.decodeByteArray(capBufs, 0,capBufs.length); 
					this.sendMessageToUI(show_bimap, Consts.UPDATE_VIDEO_NON_SPSPPS);
				}
				catch(Exception ex)
				{
					ex.printStackTrace();
				}
			}
						
			Log.w(TAG, "The whole I frame begin,seq="+seqNum+",cousumed byte is"+buf[0]);
		}
		else //P帧
		{
			// Any other first byte, such as 0x41, is treated as a whole non-IDR unit and decoded
			// alone.
			if(this.hadPPS==false||this.hadSPS==false)
			{
				Log.e(TAG, "The whole p begin but not have SPS or pps, abandom,seq="+seqNum);
				return -1;
			}
			if(this.hasIFrame==false)
			{
				Log.e(TAG, "The whole p begin but not have I frame, abandom,seq="+seqNum);
			    return -1;
			}
			if(SPLIT_LEN+len+SPLIT_LEN>frameBuf.length)
			{
				Log.e(TAG, "The whole p too large for frame buffer, abandom,seq="+seqNum);
				return -1;
			}
			Arrays.fill(frameBuf, 0, frameBuf.length, (byte)(0x00));
			   //存储分割符号
			this.curFrameBufPos=0;
			System.arraycopy(SPLIT_H264, 0, frameBuf, this.curFrameBufPos, SPLIT_LEN);
			curFrameBufPos+=SPLIT_LEN;
			System.arraycopy(data, 0, frameBuf, this.curFrameBufPos, len);
			curFrameBufPos+=len;
			System.arraycopy(SPLIT_H264, 0, frameBuf, this.curFrameBufPos, SPLIT_LEN);
			curFrameBufPos+=SPLIT_LEN;
			
			buf[0]=lib.decodeFrame(frameBuf,curFrameBufPos,rgbBuf, this.outWidth,this.outHeight,true);
			
			if(this.outWidth[0]>0&&this.outHeight[0]>0)
			{
				try{
					byte[] capBufs=new byte[outWidth[0]*outHeight[0]*3+54];
					this.createBmpHead(outWidth[0], outHeight[0], BITCOUNT);
					System.arraycopy(bmp_header, 0, capBufs, 0, 54);
					System.arraycopy(rgbBuf,0,capBufs, 54, outWidth[0]*outHeight[0]*3);	
					this.snapAndSendMessageToUI(snapPath, String.valueOf(System.currentTimeMillis())+".bmp", capBufs, false, Consts.STORAGESTATE_SNAP_ERROR);
					Bitmap show_bimap = BitmapFactory.decodeByteArray(capBufs, 0,capBufs.length);
					this.sendMessageToUI(show_bimap, Consts.UPDATE_VIDEO_NON_SPSPPS);
				}
				catch(Exception ex)
				{
					ex.printStackTrace();
				}
			}
			
			Log.w(TAG, "The whole PHEADER begin,seq="+seqNum+",cousumed byte is"+buf[0]);
		}
		// Reached only by the whole-unit branches; fragment packets return 1 above.
		return 0;

	}
	
	/**
	 * Marks that no SPS, PPS or IDR frame is in effect.
	 */
	private void resetSPS()
	{
        this.hasSPShead=false;
        this.hasPPShead=false;
        this.hasIFrame=false;
	}
	/**
	 * Marks a PPS as present and clears hasIFrame.
	 */
	private void resetPPS()
	{
		this.hasPPShead=true;
		this.hasIFrame=false;
	}
	private void resetI()
	{
		this.hasIFrame=false;
	}
	
	/**
	 * Posts the decoded Bitmap as the message object to the player's image handler.
	 */
	private void sendMessageToUI(Bitmap bitmap,int msgID)
	{
		Message msg=new Message();
		msg.what=msgID;
		msg.obj=bitmap;
		this.vp.getImageHandler().sendMessage(msg);
	}	
	
	/**
	 * Takes one snap per request: the player's snap flag is cleared after the write, and the
	 * result goes to the handler as FileManage's error or STORAGESTATE_SNAP_SUCCESS.
	 */
	private void snapAndSendMessageToUI(String spath,String fileName,byte[] data,boolean append,int msgID)
	{
		boolean ret=false;
		if(vp.isBeginToSnap())
		{
		   ret=FileManage.write(spath,fileName,data,false);
		   vp.setBeginToSnap(false);
		   Message msg=new Message();
		   msg.what=msgID;
		   if(ret==false)
			   msg.obj=FileManage.getError();
		   else
			   msg.obj=Consts.STORAGESTATE_SNAP_SUCCESS;
		   vp.getImageHandler().sendMessage(msg);
		}
	}

	/**
	 * Writes little-endian values into the shared header: file size at 2..5, width at 18..21,
	 * height at 22..25, bit count at 28, image size at 34..37; e.g. 176x144 gives file size 76086,
	 * bytes 0x36 0x29 0x01 0x00.
	 */
	private void createBmpHead(int width,int height,int bitCount)
	{
		int temp=0;
		temp=(width*height*3+54);
		bmp_header[2]=(byte) (0x000000FF&temp);
		temp>>>=8;
		bmp_header[3]=(byte) (0x000000FF&temp);
		temp>>>=8;
		bmp_header[4]=(byte) (0x000000FF&temp);
		temp>>>=8;
		bmp_header[5]=(byte) (0x000000FF&temp);
		temp=width;
		bmp_header[18]=(byte) (0x000000FF&temp);
		temp>>>=8;
		bmp_header[19]=(byte) (0x000000FF&temp);
		temp>>>=8;
		bmp_header[20]=(byte) (0x000000FF&temp);
		temp>>>=8;
		bmp_header[21]=(byte) (0x000000FF&temp);
		temp=height;
		bmp_header[22]=(byte) (0x000000FF&temp);
		temp>>>=8;
		bmp_header[23]=(byte) (0x000000FF&temp);
		temp>>>=8;
		bmp_header[24]=(byte) (0x000000FF&temp);
		temp>>>=8;
		bmp_header[25]=(byte)(0x000000FF&temp);
		// Only the low byte is written; byte 29 keeps its template value.
		bmp_header[28]=(byte)bitCount;
		temp=(width*height*3);
		bmp_header[34]=(byte) (0x000000FF&temp);
		temp>>>=8;
		bmp_header[35]=(byte) (0x000000FF&temp);
		temp>>>=8;
		bmp_header[36]=(byte) (0x000000FF&temp);
		temp>>>=8;
		bmp_header[37]=(byte) (0x000000FF&temp);
	}
}
