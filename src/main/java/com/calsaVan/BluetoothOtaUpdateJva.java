/*
 * Updates a Bluetooth LE device's firmware from an Android app hosted in a Qt activity.
 * nativeUpdateFirmware reads and checks a file, then hands its bytes to updateFirmware, which
 * connects, sends control writes, uploads blocks and reconnects. All connection state lives in
 * static fields. connectToDevice blocks until the shared gattCallback reports discovered services
 * or a drop, and the write helpers then block on volatile flags that the callback sets. The file
 * holds a stack image and an application image, each led by a 16-byte header, then a last header;
 * each image is sent in 20-byte writes, bracketed by one-byte control writes of 0 and 3.
 */
package com.calsaVan;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.OpenableColumns;
import android.util.Log;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.UUID;

import org.qtproject.qt5.android.bindings.QtActivity;

public class BluetoothOtaUpdateJva extends QtActivity
 {

	/**
	 * Set by the constructor and passed as the Context to connectGatt, so an instance must exist
	 * before any update runs.
	 */
	private static BluetoothOtaUpdateJva m_instance;
	/**
	 * Replaced on each nativeUpdateFirmware call with the activity the caller passes.
	 */
	private static QtActivity m_activity;
	
	/**
	 * Taken from the BluetoothManager on each nativeUpdateFirmware call and used to turn the
	 * device address into a BluetoothDevice.
	 */
	private static BluetoothAdapter mBluetoothAdapter;
    private static int REQUEST_ENABLE_BT = 1;
    /**
     * Looked up in onServicesDiscovered: control bytes go to the first characteristic as writes
     * with response, and image data goes to the second without one.
     */
    private static String serviceUUID = "1d14d6ee-fd63-4fa1-bfa4-8f47b42119f0";
    private static String writeCharacteristicUUID ="f7bf3564-fb6d-4e53-88a4-5e37e0326063";
    private static String writeCharacteristicNoResponseUUID ="984227f3-34fc-4045-a5d0-2c581f81a153";
	/**
	 * Filled in on service discovery and cleared by connectToDevice before each new connection.
	 */
	private static BluetoothGattCharacteristic mCharacteristicResp = null;	
	private static BluetoothGattCharacteristic mCharacteristicNoResp = null;
	/**
	 * The current connection. connectToDevice only connects while this is null, and disconnect
	 * events from any other BluetoothGatt object are ignored.
	 */
	private static BluetoothGatt mGatt = null;
	/**
	 * These flags are written on the Bluetooth callback thread and polled by the updating thread,
	 * hence volatile. mServiceDiscovered and mDisconnected end the connect wait; mCharWriteDone,
	 * mCharWriteFailed and mDisconnected end the write waits.
	 */
	private static volatile boolean mConnected = false;
	private static volatile boolean mDisconnected = false;
	private static volatile boolean mServiceDiscovered = false;
	private static volatile boolean mCharWriteDone = false;
	private static volatile boolean mCharWriteFailed = false;
	private static Uri mFirmwareUri;
	
	private static final int BG_DFU_TYPE_RESET_NEEDED = 1;
	private static final int BG_DFU_TYPE_APP = 2;
	private static final int BG_DFU_TYPE_GATT = 6;

	private static final int BG_DFU_TYPE_PS_SET = 8;
	private static final int BG_DFU_TYPE_PS_REMOVE = 10;
	private static final int BG_DFU_TYPE_STACK = 1;
	private static final int BG_DFU_TYPE_END = 13;
	private static final int BG_DFU_TYPE_DEVELOPMENT = 128;
	
	/**
	 * Largest payload of one image write; each image is split into full blocks of this size plus
	 * one shorter remainder.
	 */
	private static final int MAXBLOCKSIZE = 20;
	
	/**
	 * Blocks the calling thread, polling every 3 ms, until services are found or the link drops;
	 * callers tell the two apart by reading mDisconnected afterwards. When mGatt is not null it
	 * returns at once without waiting, which is why each reconnect in updateFirmware first closes
	 * mGatt and sets it to null.
	 */
	public static void connectToDevice(BluetoothDevice device) 
	{
		if (mGatt == null) {
			mConnected = false;
			mDisconnected = false;
			mServiceDiscovered = false;
			mCharacteristicResp = null;
			mCharacteristicNoResp = null;
			boolean waitConnected = false;
			do {
				// Connect to partner device
				if(!waitConnected) {
					waitConnected = true;
					mGatt = device.connectGatt(m_instance, false, gattCallback);
				}
				SystemClock.sleep(3);
			}
			while (!mServiceDiscovered && !mDisconnected);
		}
	}
	
/**
 * Callers set mGatt to null themselves afterwards so the next connectToDevice opens a new
 * connection.
 */
public static void disconnect() {
	mGatt.disconnect();
	mGatt.close();
}
  	  	
	public BluetoothOtaUpdateJva() {
		m_instance = this;
	}

	/**
	 * Shared by every connection; it only sets the static flags and fields that the polling
	 * methods read.
	 */
	private static final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			Log.i("onConnectionStateChange", "Status: " + status);
			switch (newState) {
			case BluetoothProfile.STATE_CONNECTED:
				Log.i("gattCallback", "STATE_CONNECTED");
				mConnected = true;
				// Discovery starts right away; its completion, not this connect event, is what
				// releases connectToDevice.
				gatt.discoverServices();
				break;
			case BluetoothProfile.STATE_DISCONNECTED:
				Log.e("gattCallback", "STATE_DISCONNECTED");
				// A late disconnect from an earlier, already closed connection must not set
				// mDisconnected for the current one.
				if (gatt == mGatt) {
					mConnected = false;
					mDisconnected = true;
					gatt.close();
				}
				break;
			default:
				Log.e("gattCallback", "STATE_OTHER");}
			}
		

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			BluetoothGattService service = gatt.getService(UUID.fromString(serviceUUID));
			// Without the service the link is of no use: dropping it ends connectToDevice's wait.
			if (service == null) { gatt.disconnect(); return; }
			mCharacteristicResp = service.getCharacteristic(UUID.fromString(writeCharacteristicUUID));
			mCharacteristicNoResp = service.getCharacteristic(UUID.fromString(writeCharacteristicNoResponseUUID));
			gatt.setCharacteristicNotification(mCharacteristicResp, true);
			gatt.setCharacteristicNotification(mCharacteristicNoResp, true);
			mServiceDiscovered = true;
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
			Log.i("onCharacteristicChanged", characteristic.toString());
		}

		@Override
		public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			Log.i("onCharacteristicRead", characteristic.toString());
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status)
		{
			// Done is set on every completion, success or not, so waiters stop either way; a
			// failed status also raises mCharWriteFailed, which makes the upload loops resend the
			// same block.
			mCharWriteDone = true;
			if (status != BluetoothGatt.GATT_SUCCESS)
			{
				Log.e("onCharacteristicWrite", "write characteristic error " + characteristic.getValue());
				mCharWriteFailed = true;
			}
		}
	};

/**
 * Reads a content URI into an array sized by the provider's reported OpenableColumns.SIZE, copying
 * 1 KB chunks in order; if fewer bytes arrive than reported, the tail of the array stays zero.
 */
private static byte[] readFileContent(Uri UriFilePath,Context context)
{

	
    InputStream ins = null;
	try {
		ins = context.getContentResolver().openInputStream(UriFilePath);
		
	} catch (FileNotFoundException e) {
		
		e.printStackTrace();
	}
 	Cursor returnCursor = context.getContentResolver().query(UriFilePath, null, null, null, null);
	    
	    returnCursor.moveToFirst();
	    long size = returnCursor.getLong(returnCursor.getColumnIndex(OpenableColumns.SIZE)); //get the file size

	    returnCursor.close();
	byte[] firmwareBytes = new byte[(int) size];
	  int firmwareSize = 0;
	  int read = 0;
	  int nbIter = 0;
	  int i = 0;
	  byte[] data = new byte[1024];
		try {
			while ((read = ins.read(data)) > 0) {
			  firmwareSize += read;
			  nbIter++;
				if(read > 0) {
					for(int j = 0;j <read; j++)
						firmwareBytes[i++] = data[j];
				}
			  }
			ins.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

	return firmwareBytes;
}

/**
 * Only issues the write and returns whether the stack accepted it, without waiting; callers follow
 * it with wait and waitCharWriteDone. Clearing both flags first keeps an earlier write's result
 * from ending that wait.
 */
private static boolean writeCharacteristicNoResp(byte[] array, BluetoothGattCharacteristic characteristic)
{
	mCharWriteDone = false;
	mCharWriteFailed = false;
	characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
	characteristic.setValue(array);
	return mGatt.writeCharacteristic(characteristic);
}


/**
 * Sets the write type and value, then polls every 3 ms until onCharacteristicWrite sets
 * mCharWriteDone or the link drops. A write that is not accepted is issued again.
 */
private static boolean writeCharacteristicResp(byte[] array, BluetoothGattCharacteristic characteristic)
{
	boolean resp = false;
	boolean waitResp = false;
	mCharWriteDone = false;
	mCharWriteFailed = false;
	Log.d("writeCharacteristicResp", "array " + array.toString());
	do {
		// Write the value and wait for the write callback
		if(!waitResp) {
			characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
			characteristic.setValue(array);
			resp = mGatt.writeCharacteristic(characteristic);
			waitResp = resp;
			if(characteristic.getWriteType() == BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE) return resp;
		}
		SystemClock.sleep(3);
	}
	while (!mCharWriteDone && !mDisconnected);
	// Returns whether the last issue attempt was accepted, not the callback status; a failed
	// status is left in mCharWriteFailed.
	return resp;	
}



/**
 * Polls every millisecond; returns 0 once the link drops or a write has failed, and -1 when
 * timeout ms pass first. With 10000 and no event, it returns -1 after about ten seconds.
 */
private static int waitDisconnection(int timeout)
{
	long start = System.currentTimeMillis();
	do {
		SystemClock.sleep(1);
		long elapsedTime = System.currentTimeMillis() - start;
		if(elapsedTime >= timeout)
			return -1;
	}
	while (!mDisconnected && !mCharWriteFailed);
	return 0;
}

/**
 * Waits with no time limit for the current write to complete; returns -1 if the link drops first,
 * otherwise the milliseconds waited.
 */
private static int waitCharWriteDone()
{
	long start = System.currentTimeMillis();
	do {
		SystemClock.sleep(1);
		if(mDisconnected) return -1;
	}
	while (!mCharWriteDone);
	return (int) (System.currentTimeMillis() - start);	
}

/**
 * Looks up the response characteristic afresh through mGatt and issues a one-byte write with
 * response. It returns true once the write is issued, whatever writeCharacteristic reports, and
 * false only when the service or characteristic is missing; it does not wait for completion.
 */
private static boolean writeOtaControl(byte ctrl)
{ 
	Log.d("writeOtaControl", "ctrl " + ctrl);
	mCharWriteDone = false;
	mCharWriteFailed = false;
	if(mGatt.getService(UUID.fromString(serviceUUID)) != null) {
		BluetoothGattCharacteristic charac = mGatt.getService(UUID.fromString(serviceUUID)).getCharacteristic(UUID.fromString(writeCharacteristicUUID));
	    if (charac != null) {
	        
	        Log.d("Instance ID" , "" + charac.getInstanceId());
			charac.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
	        Log.d("charac_properties" , "" + charac.getProperties());
	        byte[] control = {ctrl};
	        charac.setValue(control) ;
	        mGatt.writeCharacteristic(charac);
	        
	        return true;
	    } else {
	    	Log.d("characteristic", "null");
	    }
  	} else {
		Log.d("service", "null");
	}
	return false;
	}
	
	/**
	 * Sleeps 1 ms per count; the do-while always runs once, so wait(0) or a negative value still
	 * pauses about 1 ms.
	 */
	private static void wait(int msec)
{
	int i = msec;
	do {
		SystemClock.sleep(1);
		i -= 1;
	}
	while (i > 0);	
}
	
/**
 * Returns -1 for an empty file, a file whose first byte is 0 or that is shorter than its headers
 * claim, or a read error. It returns -3 if a connection cannot be made, -2 if the link is lost
 * during a block upload, and 0 when all steps complete.
 */
public static int nativeUpdateFirmware(String deviceAddress, String filePath, int writeSpeed, QtActivity activity)
{
	m_activity = activity;
	final BluetoothManager bluetoothManager = (BluetoothManager)activity.getSystemService(Context.BLUETOOTH_SERVICE);
	mBluetoothAdapter = bluetoothManager.getAdapter();
	File f = new File(filePath);
	  byte[] fileData = null;
	  DataInputStream dis = null;
	  int ret;
	  try {
		  // The array is sized from the file length; readFully then fills it completely or throws,
		  // which leads to the -1 return below.
		  fileData = new byte[(int) f.length()];
		 if(fileData.length == 0) return -1;
		  dis = new DataInputStream(new FileInputStream(f));
		  dis.readFully(fileData);
		  dis.close();
		  // Index 0 is the low byte of the first header field that updateFirmware reads.
		  if (fileData[0]==0) return -1;
		  ret = updateFirmware(deviceAddress, fileData, writeSpeed);
		    // mGatt is closed and cleared so the next update call opens a fresh connection in
		    // connectToDevice.
		    if(mGatt != null) { disconnect(); mGatt = null; }
		  return ret;
	  } catch (FileNotFoundException e) {
		  e.printStackTrace();
	  } catch (IOException e) {
		  e.printStackTrace(); 
		  try { if (dis != null) dis.close(); } catch (IOException ignored) { }
	  }
	 
	
    return -1;
}

 
/**
 * Renders each byte as two upper-case hex digits, high nibble first, for logging. Masking with
 * 0xFF stops sign extension, so byte -91 gives v = 165 and the text A5.
 */
public static String bytesToHex(byte[] bytes) {
    char[] hexChars = new char[bytes.length * 2];
    for ( int j = 0; j < bytes.length; j++ ) {
        int v = bytes[j] & 0xFF;
        hexChars[j * 2] = hexArray[v >>> 4];
        hexChars[j * 2 + 1] = hexArray[v & 0x0F];
    }
    return new String(hexChars);
}
private static final char[] hexArray = "0123456789ABCDEF".toCharArray();

/**
 * Runs the whole update as one blocking sequence and returns at the first lost link or failed
 * connect. Stack phase: connect, control 0, upload header plus stack image, control 3, then wait
 * for the link to drop. Application phase: reconnect, control 0, upload header plus image, control
 * 3, control 0, send the last header alone, then control 3.
 */
private static int updateFirmware(String deviceAddress, byte[] firmwareBytes, int writeSpeed)
{
	int i = 0;
	int ret = -1;
	// Times are in milliseconds: 10 s for the waits after control 3 and 30 s for the first
	// disconnect check; writeSpeed is the pause after each write.
	int delayForDisconnect = 10000;
	int delayForReboot = delayForDisconnect;
	int longDelayForDisconnect = delayForDisconnect * 3;
	int delayForWrite = writeSpeed;
	int HEADER_SIZE = 16;

	// OTA control commands
	byte[] ctrl3 ={3} ;
	byte[] ctrl0 ={0} ;
	
	Log.d("OTA", "write speed: " + writeSpeed);
	
	// The file must hold all that the length fields claim: header, stack image, header, application
	// image and last header. A shorter file returns -1 before anything is sent.
	ByteBuffer sizes = ByteBuffer.wrap(firmwareBytes).order(ByteOrder.LITTLE_ENDIAN);
	// For example, a stack length of 100 and an application length of 200 give end = 32 + 100 =
	// 132. The second length is read at offset 124, and end becomes 132 + 16 + 200 = 348, so the
	// file needs at least 348 bytes. A file under 16 bytes gets Long.MAX_VALUE and fails at once.
	long end = firmwareBytes.length < HEADER_SIZE ? Long.MAX_VALUE : 2L * HEADER_SIZE + sizes.getInt(8);
	// The range test keeps the second getInt inside the array: end - 8 is at least 8, and end - 4
	// is below the file length.
	if (end >= HEADER_SIZE && end <= firmwareBytes.length) end += HEADER_SIZE + (long) sizes.getInt((int) end - 8);
	if (end > firmwareBytes.length) return -1;

	int nbwrite = 0;
	
	// Read the image header
	byte[] value = new byte[8];
	int idxFirmwareByte = 0;
	value[0] = firmwareBytes[idxFirmwareByte++];
	value[1] = firmwareBytes[idxFirmwareByte++];
	value[2] = firmwareBytes[idxFirmwareByte++];
	value[3] = firmwareBytes[idxFirmwareByte++];
	int nbblock =  ByteBuffer.wrap(value).order(ByteOrder.LITTLE_ENDIAN).getInt();
	value[0] = firmwareBytes[idxFirmwareByte++];
	value[1] = firmwareBytes[idxFirmwareByte++];
	value[2] = firmwareBytes[idxFirmwareByte++];
	value[3] = firmwareBytes[idxFirmwareByte++];
	int blockSize =  ByteBuffer.wrap(value).order(ByteOrder.LITTLE_ENDIAN).getInt();
	value[0] = firmwareBytes[idxFirmwareByte++];
	value[1] = firmwareBytes[idxFirmwareByte++];
	value[2] = firmwareBytes[idxFirmwareByte++];
	value[3] = firmwareBytes[idxFirmwareByte++];
	// The header is four little-endian ints; length is the field that decides how many bytes are
	// uploaded.
	int length =  ByteBuffer.wrap(value).order(ByteOrder.LITTLE_ENDIAN).getInt();
	value[0] = firmwareBytes[idxFirmwareByte++];
	value[1] = firmwareBytes[idxFirmwareByte++];
	value[2] = firmwareBytes[idxFirmwareByte++];
	value[3] = firmwareBytes[idxFirmwareByte++];
	int crc =  ByteBuffer.wrap(value).order(ByteOrder.LITTLE_ENDIAN).getInt();

	// Stack application
	Log.d("Stack", "FirstConnect to device");
	CppNativeCallsForOtaUpdate.cbUpdate("Connect to device for firmware update", 0);
	BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(deviceAddress);
	connectToDevice(device);
	Log.d("Stack", "Control 0");
	// connectToDevice only ends on discovery or a drop, so a set mDisconnected here means no
	// usable link.
	if(mDisconnected)
	{
		Log.d("Stack", "cannot connect to device");
		CppNativeCallsForOtaUpdate.cbUpdate("cannot connect to device", 100);
				return -3;
	}
	writeCharacteristicResp(ctrl0, mCharacteristicResp);
	CppNativeCallsForOtaUpdate.cbUpdate("Connect to device in Firmware Update Mode", 0);
	wait(delayForWrite);
	ret = waitCharWriteDone();
	// If the link drops or a write fails within 30 s, the old connection is closed and a new one
	// is made before control 0 is sent again; if the link stays up, the upload goes on over it.
	ret = waitDisconnection(longDelayForDisconnect);
	
	if(mDisconnected || mCharWriteFailed) {
	disconnect();
	mGatt = null;
	Log.d("Stack", "second connect to device");
	CppNativeCallsForOtaUpdate.cbUpdate("Reconnect to device in Dfu mode", 0);
	connectToDevice(device);
	if(mDisconnected)
		{
			Log.d("Stack", "cannot reconnect to device in dfu");
			CppNativeCallsForOtaUpdate.cbUpdate("Cannot reconnect to device in dfu", 100);
						return -3;
		}
	Log.d("Stack", "control 0");
	mCharWriteFailed = false;
	writeCharacteristicResp(ctrl0, mCharacteristicResp);
	wait(delayForWrite);
	ret = waitCharWriteDone();
	} else CppNativeCallsForOtaUpdate.cbUpdate("Already connected to device in Dfu mode", 0);

	byte[] headerBlob = new byte[HEADER_SIZE];
	// Data is sent in blocks of at most 20 bytes
	byte[] blob = new byte[MAXBLOCKSIZE];
	// The stack image is sent together with its header
	idxFirmwareByte = 0;
	i =0;
    int lock = 0;
    // The header is counted as well, since the stack image is sent from index 0 together with its
    // header. Length 100 becomes 116: five full 20-byte blocks in the loop, then a 16-byte last
    // block.
    length += HEADER_SIZE;
	for (i = 0; i < (length)/(MAXBLOCKSIZE); i++) {
		getSubArray(blob, firmwareBytes, idxFirmwareByte, MAXBLOCKSIZE);
		if(i==0) Log.d("Stack", "first Stack block " + i +"nb write " + nbwrite + " blob: " + bytesToHex(blob));
		// A block whose write completes with a failed status is sent again; only a dropped link
		// ends the retries, returning -2.
		do {
			writeCharacteristicNoResp(blob, mCharacteristicNoResp);
			wait(delayForWrite);
			ret = waitCharWriteDone();
			if(mDisconnected) { // lost connection
				Log.d("Stack", "lost connection");
				CppNativeCallsForOtaUpdate.cbUpdate("Lost device connection", 100);
				return -2;
				}
			} while (mCharWriteFailed);
		nbwrite += blob.length;
		idxFirmwareByte += MAXBLOCKSIZE;
		// lock first reaches 60 at block index 60 and then restarts from 1, so progress is
		// reported every 60 blocks, or 1200 bytes.
		if(lock % 12 == 0)
			if(lock > 50) {
				lock = 0;  
				Log.d("Stack", "Update Stack " + nbwrite + "/" + length);
        		CppNativeCallsForOtaUpdate.cbUpdate("Update Stack " + nbwrite + "/" + length, 0);
			}
		lock++;
	}
	// Bytes left after the full blocks, 0 to 19; zero means no short write is sent.
	int lastBlockLength = length - (i * MAXBLOCKSIZE);
	if(lastBlockLength > 0) {
		byte[] lastBlock = new byte[lastBlockLength];
		getSubArray(lastBlock, firmwareBytes, idxFirmwareByte, lastBlockLength);
		Log.d("Firmware", "last block stack " + i + " blob : " + bytesToHex(lastBlock));
		do {
			writeCharacteristicNoResp(lastBlock, mCharacteristicNoResp);
			wait(delayForWrite);
			ret = waitCharWriteDone();
			if(mDisconnected) {
			// lost connection
				Log.d("Stack", "lost connection");
				CppNativeCallsForOtaUpdate.cbUpdate("Lost device connection", 100);
				return -2;
			}
		} while (mCharWriteFailed);
		nbwrite += lastBlock.length;
		idxFirmwareByte += lastBlockLength;
		CppNativeCallsForOtaUpdate.cbUpdate("Update last block stack " + nbwrite + "/" + length, 0);
	}
	//Control update dfu 
    Log.d("Stack", "control 3");
    CppNativeCallsForOtaUpdate.cbUpdate("Disconnect from device for firmware block upload", 0);
	writeCharacteristicResp(ctrl3, mCharacteristicResp);
	wait(delayForReboot);
	ret = waitCharWriteDone();
	// Repeats the 10 s wait until the link drops or a write fails, so this blocks with no overall
	// limit until the device ends the connection.
	do {
	ret = waitDisconnection(delayForDisconnect);
	} while (ret == -1);
	// Closed and cleared so connectToDevice makes a new connection instead of returning at once.
	disconnect();
	mGatt = null;
	Log.d("Stack", "third connect");
	connectToDevice(device);
	if(mDisconnected)
	{
		Log.d("firmware", "cannot reconnect to device");
		CppNativeCallsForOtaUpdate.cbUpdate("Cannot connect to device for firmware upload", 100);
					return -3;
	}
	// Firmware application	
    Log.d("Firmware", "control 0");
    // Control 0 is resent until its completion reports success.
    do {
	mCharWriteFailed = false;
    writeCharacteristicResp(ctrl0, mCharacteristicResp);
	wait(delayForWrite);
	ret = waitCharWriteDone();
	} while (mCharWriteFailed);

	// Read the image header
	value[0] = firmwareBytes[idxFirmwareByte++];
	value[1] = firmwareBytes[idxFirmwareByte++];
	value[2] = firmwareBytes[idxFirmwareByte++];
	value[3] = firmwareBytes[idxFirmwareByte++];
	nbblock =  ByteBuffer.wrap(value).order(ByteOrder.LITTLE_ENDIAN).getInt();
	value[0] = firmwareBytes[idxFirmwareByte++];
	value[1] = firmwareBytes[idxFirmwareByte++];
	value[2] = firmwareBytes[idxFirmwareByte++];
	value[3] = firmwareBytes[idxFirmwareByte++];
	blockSize =  ByteBuffer.wrap(value).order(ByteOrder.LITTLE_ENDIAN).getInt();
	value[0] = firmwareBytes[idxFirmwareByte++];
	value[1] = firmwareBytes[idxFirmwareByte++];
	value[2] = firmwareBytes[idxFirmwareByte++];
	value[3] = firmwareBytes[idxFirmwareByte++];
	length =  ByteBuffer.wrap(value).order(ByteOrder.LITTLE_ENDIAN).getInt();
	value[0] = firmwareBytes[idxFirmwareByte++];
	value[1] = firmwareBytes[idxFirmwareByte++];
	value[2] = firmwareBytes[idxFirmwareByte++];
	value[3] = firmwareBytes[idxFirmwareByte++];
	crc =  ByteBuffer.wrap(value).order(ByteOrder.LITTLE_ENDIAN).getInt();
	// The firmware image is sent together with its header
	idxFirmwareByte -= HEADER_SIZE;

	// nbBytesWritten counts only this image for the progress text, while nbwrite keeps a running
	// total over both images.
	int nbBytesWritten = 0; 
    lock = 0;
    length += HEADER_SIZE;
	for (i = 0; i < (length)/(MAXBLOCKSIZE); i++) {
		getSubArray(blob, firmwareBytes, idxFirmwareByte, MAXBLOCKSIZE);
		if(i==0) Log.d("Firmware", "first block firmware " + i + " blob : " + bytesToHex(blob));
		do {
		mCharWriteFailed = false;
		writeCharacteristicNoResp(blob, mCharacteristicNoResp);
		wait(delayForWrite);
		ret = waitCharWriteDone();
		if(mDisconnected) { // lost connection
			Log.d("Firmware", "lost connection");
			CppNativeCallsForOtaUpdate.cbUpdate("Lost device connection", 100);
			return -2;
			}
		} while (mCharWriteFailed);
		nbwrite += blob.length;
		idxFirmwareByte += blob.length;
		nbBytesWritten += blob.length;
		if(lock % 12 == 0)
			if(lock > 50) {
				lock = 0;  
				Log.d("Firmware", "Update Firmware " + nbwrite + "/" + length);
        		CppNativeCallsForOtaUpdate.cbUpdate("Update Firmware " + nbBytesWritten + "/" + length, 0);
			}
		lock++;
	}
	// Taken from the bytes sent rather than the block index, but it equals length mod 20, as in
	// the stack phase.
	lastBlockLength = length - nbBytesWritten;
	if(lastBlockLength > 0) {
		byte[] lastBlock = new byte[lastBlockLength];
		getSubArray(lastBlock, firmwareBytes, idxFirmwareByte, lastBlockLength);
		Log.d("Firmware", "last block firmware " + i + " blob : " + bytesToHex(lastBlock));
		do {
			mCharWriteFailed = false;
			writeCharacteristicNoResp(lastBlock, mCharacteristicNoResp);
			wait(delayForWrite);
			ret = waitCharWriteDone();
			if(mDisconnected) {
			// lost connection
				Log.d("Firmware", "lost connection");
				CppNativeCallsForOtaUpdate.cbUpdate("Lost device connection", 100);
				return -2;
			}
		} while (mCharWriteFailed);
		nbwrite += lastBlockLength;
		idxFirmwareByte += lastBlockLength;
		nbBytesWritten += lastBlockLength;
       	CppNativeCallsForOtaUpdate.cbUpdate("Update last block firmware " + nbBytesWritten + "/" + length, 0);
	}
	//Control update dfu 
    Log.d("Firmware", "control 3");
	// Control 3 closes the image upload; control 0 then opens the step in which the last header
	// goes out alone in one 16-byte write.
	writeCharacteristicResp(ctrl3, mCharacteristicResp);
	wait(delayForWrite);
	ret = waitCharWriteDone();
//firmware header
    Log.d("Firmware", "control 0");
    do {
    	mCharWriteFailed = false;
    writeCharacteristicResp(ctrl0, mCharacteristicResp);
	wait(delayForWrite);
	ret = waitCharWriteDone();
    } while (mCharWriteFailed);
    // Read the last header
		value[0] = firmwareBytes[idxFirmwareByte++];
		value[1] = firmwareBytes[idxFirmwareByte++];
		value[2] = firmwareBytes[idxFirmwareByte++];
		value[3] = firmwareBytes[idxFirmwareByte++];
		nbblock =  ByteBuffer.wrap(value).order(ByteOrder.LITTLE_ENDIAN).getInt();
		value[0] = firmwareBytes[idxFirmwareByte++];
		value[1] = firmwareBytes[idxFirmwareByte++];
		value[2] = firmwareBytes[idxFirmwareByte++];
		value[3] = firmwareBytes[idxFirmwareByte++];
		blockSize =  ByteBuffer.wrap(value).order(ByteOrder.LITTLE_ENDIAN).getInt();
		value[0] = firmwareBytes[idxFirmwareByte++];
		value[1] = firmwareBytes[idxFirmwareByte++];
		value[2] = firmwareBytes[idxFirmwareByte++];
		value[3] = firmwareBytes[idxFirmwareByte++];
		length =  ByteBuffer.wrap(value).order(ByteOrder.LITTLE_ENDIAN).getInt();
		value[0] = firmwareBytes[idxFirmwareByte++];
		value[1] = firmwareBytes[idxFirmwareByte++];
		value[2] = firmwareBytes[idxFirmwareByte++];
		value[3] = firmwareBytes[idxFirmwareByte++];
		crc =  ByteBuffer.wrap(value).order(ByteOrder.LITTLE_ENDIAN).getInt();
		// Steps back over the fields just parsed so getHeader copies those same 16 bytes.
		idxFirmwareByte -= HEADER_SIZE;
	getHeader(headerBlob, firmwareBytes, idxFirmwareByte, HEADER_SIZE);
	Log.d("Firmware", "block firmware " + i + " blob : " + bytesToHex(headerBlob));
	do {
		mCharWriteFailed = false;
		writeCharacteristicNoResp(headerBlob, mCharacteristicNoResp);
		wait(delayForWrite);
		ret = waitCharWriteDone();
		if(mDisconnected) {
			// lost connection
			Log.d("Firmware", "lost connection");
			CppNativeCallsForOtaUpdate.cbUpdate("Lost device connection", 100);
			return -2;
		}
	} while (mCharWriteFailed);
	nbwrite += headerBlob.length;
	idxFirmwareByte += HEADER_SIZE;
	// firmware header
	Log.d("last header", "control 3 ");
	mCharWriteFailed = false;
	writeCharacteristicResp(ctrl3, mCharacteristicResp);
	wait(delayForWrite);
	ret = waitCharWriteDone();
	Log.d("last header", "final disconnect ");
	CppNativeCallsForOtaUpdate.cbUpdate("Firmware update done", 100);
	// A fixed 3 s pause before returning; nativeUpdateFirmware then closes the link.
	wait(3000);
	return 0;
}

/**
 * Copies up to length bytes from source starting at idxSource, stopping early at the end of
 * source; entries of sub that are not reached keep their earlier contents.
 */
private static void getHeader(byte[] sub, byte[] source, int idxSource, int length)
{
	for(int idx = 0; ((idx<length)&&((idxSource + idx) < source.length)); idx++)
		sub[idx] = source[idxSource + idx];
}

/**
 * Same copy as getHeader; blob is reused across blocks, and the length check in updateFirmware
 * keeps each image block inside the array.
 */
private static void getSubArray(byte[] sub, byte[] source, int idxSource, int length)
{
	for(int idx = 0; ((idx<length)&&((idxSource + idx) < source.length)); idx++)
		sub[idx] = source[idxSource + idx];
}

}
