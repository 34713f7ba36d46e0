/*
 * Turns raw Bluetooth reads from a wireless sensor into complete frames, decodes those frames into
 * readable strings, and builds the measure command frame sent to the sensor. receiveBufferJoin
 * collects chunks in an 8 KB buffer until the length in the frame header is reached, then returns
 * the whole frame and resets its state through initFrameData. The caller passes each returned
 * frame to analyseMeasureData, which chooses a layout by the frame's total length.
 * ProcessMeasureCommand maps a measure name to an item code and builds a ten-unit command string
 * with an XOR check value.
 */
package com.dramerix;

import android.content.Context;
import android.util.Log;

import java.util.Locale;

public class AnalyseBluetoothData {

	private String TAG = AnalyseBluetoothData.class.getSimpleName();
	
	private final static int MEASURE_ITEM_TEMPERATURE = 0x00;
	private final static int MEASURE_ITEM_DISPLACEMENT = 0x03;
	private final static int MEASURE_ITEM_SPEED = 0x04;
	private final static int MEASURE_ITEM_ACCELERATION = 0x05;
	private final static int MEASURE_ITEM_LOWFREQUENCY_CODE = 0x08;
	private final static int MEASURE_ITEM_HIGHFREQUENCY_CODE = 0x09;
	// 每个无线传感器的ID号，由4个字节组成。注意，每个无线传感器的ID号唯一。
	int[] WIERLESS_SENSOR_ID_Arr = new int[] { 0x12, 0x23, 0x34, 0x45 };

	private static final int SEND_FRAMEHEAD = 0x24;
	private static final int RECEIVE_FRAMEHEAD = 0x25;
	/**
	 * Folded into the command check value in place of the four sensor ID bytes, so it must agree
	 * with WIERLESS_SENSOR_ID_Arr for the check to cover them.
	 */
	public int mSensorIDXor = 0x00;

	// 读取传感器蓝牙通讯协议常数
	private static final int UPLOAD_SENSOR_MEASURE_ID = 0x18;
	/**
	 * Elements 0 and 1 are written as the two length bytes of a command, and element 1 is also the
	 * number of units in the frame.
	 */
	private static final int[] UPLOAD_MEASURE_PACKET_LEN = new int[] { 0, 10 };
	private static final int[] RECEIVE_UPLOAD_MEASURE_PACKET_LEN = new int[] { 0, 15 };
	private static final int FRAMEHEAD_UPLOAD_MEASURE_SUCCESS = 0x69;

	private static final int READ_CHECK_ID = 0x0F;//发送命令读取信息，正确答复ID 

	private Context mContext;
	// 接收数据包长度：量测结果、适配卡ID、带结果码的适配卡ID
	private static final int[] RECEIVED_PACKAGE_LENGTH = new int[] { 16, 10 ,11};
	/**
	 * Reassembly state shared across calls to receiveBufferJoin; initFrameData resets all of it
	 * after a frame completes, overflows or overshoots.
	 */
	private byte mBuf[];
	private int mFrameLengthCnt;
	private int mFrameHead;
	private int mFrameLen;
	private Boolean mNewFrameFlag;

	public AnalyseBluetoothData(Context context) {
		this.mContext = context;
		initFrameData();
		mNewFrameFlag = false;
	}

	/**
	 * 入参：接收到的数据inputBuf，长度bufLen 返回值：完整的一条消息，未收完时为null
	 * 功能描述：分析数据，收集为一条完整的消息
	 */
	public byte[] receiveBufferJoin(byte[] inputBuf, int bufLen) {
		byte[] tempBuf = inputBuf.clone();
		for (int i = 0; i < bufLen; i++) {
			// The head is taken only from the first byte of a chunk that arrives while no frame is
			// open, so later chunks of an open frame do not change it.
			if (i == 0 && mNewFrameFlag == false) {
				mFrameHead = tempBuf[0] & 0x0ff;
			}
		}

		// Chunks whose first byte is neither accepted head are dropped when no frame is open.
		if (mFrameHead == RECEIVE_FRAMEHEAD || mFrameHead == FRAMEHEAD_UPLOAD_MEASURE_SUCCESS) {
			mNewFrameFlag = true;
		}
		// 实现了消息（包头、长度、类型及其数据）的数据接收
		if (mNewFrameFlag) {
			// Rejects a chunk that would run past the 8 KB buffer and discards the partial frame.
			if (bufLen < 0 || bufLen > tempBuf.length
					|| bufLen > mBuf.length - mFrameLengthCnt) {
				Log.i(TAG, "累加的数据长度超过接收缓存区长度");
				initFrameData();
				return null;
			}
			// 数据拷贝-累加效应
			for (int k = 0; k < bufLen; k++) {
				mBuf[k + mFrameLengthCnt] = tempBuf[k];
			}
			mFrameLengthCnt += bufLen;
			// 长度大于3即可知道一条数据的长度
			if (mFrameLengthCnt > 3) {
				if (mFrameHead == RECEIVE_FRAMEHEAD) {
					mFrameLen = mBuf[1] & 0x0ff;
				} else if (mFrameHead == FRAMEHEAD_UPLOAD_MEASURE_SUCCESS) {
					// The 0x69 head carries its length as two bytes combined as tens plus units,
					// e.g. 0x01 and 0x06 give 16; chunks of 8 and 8 bytes then return the frame on
					// the second call.
					mFrameLen = (mBuf[1] & 0x0ff) * 10
							+ (mBuf[2] & 0x0ff);
				}
				if (mFrameLen == mFrameLengthCnt) {
					// 一条消息接收完成
					byte[] analyseBuf = new byte[mFrameLengthCnt];
					System.arraycopy(mBuf, 0, analyseBuf, 0, mFrameLengthCnt);
					initFrameData();
					return analyseBuf;
				} else if (mFrameLengthCnt > mFrameLen) {
					Log.i(TAG, "累加的数据长度超过一条消息长度");
					initFrameData();
				}
			}
		}
		return null;
	}
	
	/**
	 * 功能描述：传感器上传数据接收本地缓存区初始化
	 */
	public void initFrameData() {
		mNewFrameFlag = false;
		// Allocates a fresh buffer, so a returned frame copy is never overwritten by later input.
		mBuf = new byte[1024 * 8];
		mFrameLengthCnt = 0;
		mFrameHead = -1;
		mFrameLen = -1;
	}
	
	/**
	 * 
	 * 功能描述：字节流转换为字符串
	 */
	private String Convert2Hex(byte[] bytes) {
		String strResult = "";
		String value = "";
		int len = bytes.length;
		for (int i = 0; i < len; i++) {
			int ndata = bytes[i] & 0x000000FF;
			try {
				value = Integer.toHexString(ndata).toUpperCase() + " ";
				// Single-digit values such as 0xA become "A ", which is padded to "0A ".
				if (2 == value.length()) {
					value = "0" + value;
				}
			} catch (Exception e) {
				value = "ERROR ";
			}
			strResult = strResult + value;
		}
		return strResult;
	}
	
	/**
	 * 功能描述：量测项值的计算
	 */
	public float measureItemCompute(byte[] byteArr) {
		// Bytes are read as little-endian IEEE 754 bits; in a longer array, bytes after the fourth
		// are ignored.
		int n = Math.min(byteArr.length, 4); // a float has four bytes
		int nResult = 0;
		for (int i = 0; i < n; i++) {
			nResult |= (byteArr[i] & 0x0ff) << (8 * i);
		}
		return Float.intBitsToFloat(nResult);
	}

	/**
	 * 功能描述：量测项类型与字符串映射
	 */
	private String MeasureType2String(int measureType) {
		String typeName = "";
		switch (measureType) {
		case MEASURE_ITEM_TEMPERATURE:
			typeName = "temperature";
			break;
		case MEASURE_ITEM_DISPLACEMENT:
			typeName = "displacement";
			break;
		case MEASURE_ITEM_SPEED:
			typeName = "speed";
			break;
		case MEASURE_ITEM_ACCELERATION:
			typeName = "acceleration";
			break;
		// Unknown codes, including the frequency codes, give an empty name, so the result starts
		// with ":".
		default:
			break;
		}
		return typeName;
	}

	public String analyseMeasureData(byte[] bytes) {
		int headData;
		int messageData;
		int measureType;
		String value = "";
		// A 16-byte frame carries a measure result: item type at index 9 and value bytes from
		// index 10.
		if (bytes.length == RECEIVED_PACKAGE_LENGTH[0]) {
			headData = bytes[0] & 0x0ff;
			messageData = (bytes[3] & 0x0ff);
			measureType = bytes[9] & 0x0ff;
			if (headData == FRAMEHEAD_UPLOAD_MEASURE_SUCCESS
					&& messageData == UPLOAD_SENSOR_MEASURE_ID) {

				byte[] byteData = { bytes[10], bytes[11], bytes[12],
						bytes[13], bytes[14] };
				float fdata = measureItemCompute(byteData);

				String measureValue = "";
				if (measureType == MEASURE_ITEM_SPEED
						|| measureType == MEASURE_ITEM_ACCELERATION) {
					// Speed and acceleration are scaled down by ten, e.g. a decoded 123.0 prints
					// as 12.30.
					fdata = fdata / 10f;
				}
				if (measureType == MEASURE_ITEM_LOWFREQUENCY_CODE
						|| measureType == MEASURE_ITEM_HIGHFREQUENCY_CODE) {
					measureValue = Convert2Hex(byteData).trim();
				} else {
					measureValue = String.format(Locale.getDefault(), "%.2f",
							fdata);
				}
				value = MeasureType2String(measureType) + ":" + measureValue;
			}
		}else if(bytes.length == RECEIVED_PACKAGE_LENGTH[1]){
			headData = bytes[0] & 0x0ff;
			messageData = (bytes[3] & 0x0ff);
			if (headData == RECEIVE_FRAMEHEAD
					&& messageData == UPLOAD_SENSOR_MEASURE_ID) {
				byte[] byteData = { bytes[4], bytes[5], bytes[6],
						bytes[7], bytes[8] };
				String measureValue = Convert2Hex(byteData).trim();
				value = "cardid" + ":" + measureValue;
			}
		}else if(bytes.length == RECEIVED_PACKAGE_LENGTH[2]){
			headData = bytes[0] & 0x0ff;
			messageData = (bytes[3] & 0x0ff);
			if (headData == RECEIVE_FRAMEHEAD
					&& messageData == UPLOAD_SENSOR_MEASURE_ID) { // 长度为4Byte,先解析
				byte[] byteData = {  bytes[5], bytes[6],
						bytes[7], bytes[8] };
				String measureValue = Convert2Hex(byteData).trim();
				value = "cardid" + ":" + measureValue;
				// The byte after the four ID bytes is a result code; any code other than the two
				// checked adds no suffix.
				int nResult = bytes[9] & 0x0ff;
				if(nResult == 0xf0){
					value+= " - failed";
				}else if(nResult == READ_CHECK_ID){
					value+= " - sucess";
				}
			}
		}
		// An empty string means the frame matched no layout.
		return value;
	}

	/**
	 * 功能描述：字符串与命令帧转换
	 */
	public synchronized String ProcessMeasureCommand(String measureType) {
		// An unrecognised name falls back to the temperature code.
		int measureItemCode = MEASURE_ITEM_TEMPERATURE;
		if (measureType.equals("temperature")) {
			measureItemCode = MEASURE_ITEM_TEMPERATURE;
		} else if (measureType.equals("displacement")) {
			measureItemCode = MEASURE_ITEM_DISPLACEMENT;
		} else if (measureType.equals("speed")) {
			measureItemCode = MEASURE_ITEM_SPEED;
		} else if (measureType.equals("acceleration")) {
			measureItemCode = MEASURE_ITEM_ACCELERATION;
		}
		return setUploadSensorMeasureFrame(measureItemCode);
	}

	/**
	 * 组装量测命令帧：包头、长度、信息ID、传感器ID、量测类型、异或校验码
	 */
	private String setUploadSensorMeasureFrame(int measureItemCode) {
		int checkDigit = 0x00;
		int[] Frame = new int[UPLOAD_MEASURE_PACKET_LEN[1]];
		// 计算出校验值
		checkDigit = SEND_FRAMEHEAD ^ UPLOAD_MEASURE_PACKET_LEN[0]
				^ UPLOAD_MEASURE_PACKET_LEN[1] ^ UPLOAD_SENSOR_MEASURE_ID
				^ mSensorIDXor ^ measureItemCode;

		// 组帧
		Frame[0] = SEND_FRAMEHEAD;
		Frame[1] = UPLOAD_MEASURE_PACKET_LEN[0];
		Frame[2] = UPLOAD_MEASURE_PACKET_LEN[1];
		Frame[3] = UPLOAD_SENSOR_MEASURE_ID;
		Frame[4] = WIERLESS_SENSOR_ID_Arr[0];
		Frame[5] = WIERLESS_SENSOR_ID_Arr[1];
		Frame[6] = WIERLESS_SENSOR_ID_Arr[2];
		Frame[7] = WIERLESS_SENSOR_ID_Arr[3];
		Frame[8] = measureItemCode;
		Frame[9] = checkDigit;
		// Each int becomes one code point, so every value below 0x80 becomes a single char.
		return new String(Frame, 0, UPLOAD_MEASURE_PACKET_LEN[1]);
	}

}
