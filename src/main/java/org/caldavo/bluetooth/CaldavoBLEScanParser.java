/*
 * Splits raw BLE advertising bytes into length/type elements and reads the local name and TX power
 * from them. Device names are sorted into three families; Caldavo names have the form
 * "ddd-ddd…>XY". From such a name it derives a six-digit ID from the digits around the first '-',
 * and an interface ID as 1024 plus the value of the first character after '>'. The second
 * character holds flag bits. A matching ID is built from a MAC address so the two can be checked
 * against each other. The singleton holds no state.
 */
package org.caldavo.bluetooth;

import android.util.Log;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;

import org.caldavo.android.BufferUtils;

public class CaldavoBLEScanParser {

	private static final String TAG = "CaldavoBLEScanParser";
	
	/**
	 * BLE advertising data element types.
	 */
	private final static int BLEType_TxPowerLevel = 0x0a;
	private final static int BLEType_ShortLocalName = 0x08;
	private final static int BLEType_CompleteLocalName = 0x09;

	private final static int CaldavoUSBVendorID = 0x0945;
	/**
	 * Equals 1029, the interface ID 1024 + 5, i.e. the character '5' after '>'.
	 */
	private final static int CaldavoBLESmartCart = 0x0405;
	/**
	 * Return values of GetIfaceSubType; 0 means not a smart cart.
	 */
	private static final int RED_SMART_CART = 1;
	private static final int BLUE_SMART_CART = 2;

	/**
	 * Both prefixes are matched anywhere in the name.
	 */
	public final static String OHAUS_NAME = "OHBT_";
	public final static String POLAR_NAME = "Polar";

	public final class SRElement{

		public SRElement(int length, int type, byte[] dataArray){
			this.mLength = length;
			this.mBLEDataType = type;
			// mLength counts the data bytes only, without the type byte.
			this.mData = Arrays.copyOfRange(dataArray, 0,length);
		}
		int mLength;
		int mBLEDataType;
		byte[] mData;

	}
	
	public static  CaldavoBLEScanParser sInstance; //Singleton
	
	public static CaldavoBLEScanParser GetInstance() {
		if (CaldavoBLEScanParser.sInstance == null) {
			CaldavoBLEScanParser.sInstance = new CaldavoBLEScanParser();
		}
		return CaldavoBLEScanParser.sInstance;
	}
	
	/**
	 * Splits a raw scan record into its advertising data elements.
	 */
	public ArrayList<SRElement> ParseScanRecords(byte[] scanRecord) {

		ArrayList<SRElement> list = new ArrayList<SRElement>();
		int len = scanRecord.length;
		int idx = 0;
		// Each element needs at least its length and type bytes. For example, 02 01 06 03 09 41 42
		// gives type 0x01 with the single data byte 06, then type 0x09 with two bytes.
		while(idx < len-2) {

			   // first byte is this element's length
			int elemLen = scanRecord[idx] & 0xff;
			// A zero length byte marks the end of the used data; the rest is padding.
			if(elemLen == 0) {break;}
			int tmpLen = elemLen - 1;
		
			   // next byte is the element type
			int tmpType = scanRecord[idx+1] & 0xff;
			// Type 0 elements are skipped, but idx still moves past them.
			if(tmpType != 0)  {
				// An element that runs past the end of the record is padded with zeros by
				// copyOfRange rather than rejected.
				SRElement srElement = new SRElement(tmpLen, tmpType, Arrays.copyOfRange(scanRecord, idx + 2, idx + 2 + tmpLen ));

				list.add(srElement);
			}
			
			idx += 1 + elemLen;
			if(idx >= len || scanRecord[idx] == 0) {break;}
		}
		return list;
	}
	
	public void DumpList(String devAddress, ArrayList<SRElement> list){
		Log.v(TAG, " ");
		Log.v(TAG, "----- BLE Scan Record Contents  for "+ devAddress+ "-------------------------------------");
		int i = 0;
		for(SRElement srElement : list){
			String out = String.format("[%02d]: Type=0x%02x Length=0x%02x : %s",i++,srElement.mBLEDataType,srElement.mLength,BufferUtils.getHexString(srElement.mData));
			Log.v(TAG, out);
		}
		Log.v(TAG, "    ");
	}

	/**
	 * The complete name is preferred over the short one. An empty string, never null, is returned
	 * when neither is present.
	 */
	public String ParseListForName(ArrayList<SRElement> array) {
		for(SRElement srElement : array){
			if (srElement.mBLEDataType == BLEType_CompleteLocalName){
				return new String(srElement.mData,0,srElement.mLength,Charset.forName("Utf-8"));
			}
		}
		for(SRElement srElement : array){
			if (srElement.mBLEDataType == BLEType_ShortLocalName){
				return new String(srElement.mData,0,srElement.mLength,Charset.forName("Utf-8"));
			}
		}

		return new String();
	}

	/**
	 * -1 is returned when no power element exists, the same value as a real -1 dBm.
	 */
	public int ParseListForTxPower(ArrayList<SRElement> array){
		for(SRElement srElement : array) {
			if (srElement.mBLEDataType == BLEType_TxPowerLevel && srElement.mLength > 0) {
				// TX power is a signed dBm value, e.g. 0xC5 is -59.
				return srElement.mData[0];
			}
		}
		return -1;
	}

	public int ExtractUniqueIDFromMacAddr(String addr){
		//transform MAC address to unique ID

		int id = 0;
		int scale = 0;
		// Reads up to six hex digits from the right and skips separators; the first character is
		// never read because the loop stops at pos 0.
		for(int pos = addr.length()-1; scale < 6 && pos > 0; pos--){

			int cp = addr.codePointAt(pos);

			if(cp >= '0' && cp <= '9')
			{
				cp -= '0';
			}
			else
			if (cp >= 'A' && cp <= 'F')
			{
				cp -= 'A';
				cp +=10;
			}
			else
			if (cp >= 'a' && cp <= 'f')
			{
				cp -= 'a';
				cp +=10;
			}
			else {cp = -1;}

			if(cp >= 0){
				// Each digit fills the next four bits. "…:44:55" builds 0x334455 = 3359829, which
				// the modulo reduces to 359829.
				id |= cp << (scale<<2);
				scale++;
			}
		}
		id = id % 1000000;
		return id;
	}

	/**
	 * Reads the three digits on each side of the first '-' as one number, so "123-456>5A" gives
	 * 123456. Any non-digit, or a '>' fewer than three places after the '-', gives -1.
	 */
	public int ExtractUniqueIDFromDevName(String name){

		if(IsCaldavoName(name)){
			int index1 = name.indexOf('-');
			int index2 = name.indexOf('>');

			if(index1 >= 3 && index2 >= index1+3){
				int id = 0;
				for(int loc=index1-3,lim=index1+3;loc<=lim;loc++){
					if(loc == index1){continue;}
					int cp = name.codePointAt(loc);
					if(cp < '0' || cp > '9'){return -1;}
					cp -= '0';
					id = id*10 + cp;
				}
				return id;
			}
		}
		return -1;
	}

	public boolean IsCaldavoName(String name){
		int index1 = name.indexOf("-");
		int index2 = name.indexOf(">");
		// Needs three characters before the first '-', three after it, and a '>' followed by at
		// least one character.
		if (index1 < 3 || index2 == -1 || name.length() < index1 + 4 || name.length() < index2 + 2) {
			return false;
		}

		String devID = name.substring(index1 - 3, index1 + 4);
		if(!devID.matches("\\d\\d\\d-\\d\\d\\d")){return false;}

		return true;
	}

	public boolean IsOhausName(String name){
		return name.contains(OHAUS_NAME);
	}

	public boolean IsPolarName(String name){
		return name.contains(POLAR_NAME);
	}

	/**
	 * Callers run this only after IsCaldavoName, which guarantees a '>' exists.
	 */
	public String GetCaldavoName(String name) {

		String retName;
		int index2 = name.indexOf(">");
		retName = name.substring(0, index2);

		return retName;

	}
	
	public boolean GetHasLoggedData(String name){
		
		int index = name.indexOf(">");
		String ifaceRemainder = name.substring(index + 1, name.length());
		
		// Only a suffix of exactly two characters after '>' carries flags; anything else reads as
		// false.
		if(ifaceRemainder.length() != 2){
			return false;
		}
		
		int cp1 = ifaceRemainder.codePointAt(1);
		int val1 = Decode64( cp1 );
		// True when bit 0 is set and bit 3 is clear: '1' gives true and '9' gives false. An
		// unrecognised character decodes to -1, which has every bit set, so it gives false.
		boolean b1 = !((val1 & 0x1) == 0x0);
		boolean b2 = ((val1 & 0x8) == 0x8);

		return b1 && !b2;
		
	}
	
	public boolean GetIsLogging(String name) {
		int index = name.indexOf(">");
		String ifaceRemainder = name.substring(index + 1, name.length());

		if (ifaceRemainder.length() != 2) {
			return false;
		}

		int cp1 = ifaceRemainder.codePointAt(1);
		int val1 = Decode64(cp1);
		// Bit 1 of the second suffix character; '2' gives true.
		boolean logging = ((val1 & 0x2) != 0);
		return logging;
	}

	public int GetIfaceSubType(String name){
		int index = name.indexOf(">");
		String ifaceRemainder = name.substring(index + 1, name.length());
		int cp = ifaceRemainder.codePointAt(0);
		int val = Decode64( cp );

		int state = val+1024;

		// Without a second suffix character the cart counts as blue: ">5" gives 2, ">50" gives 1
		// and ">54" gives 2.
		boolean isRed = false;
		if (ifaceRemainder.length() == 2) {
			int cp1 = ifaceRemainder.codePointAt(1);
			int val1 = Decode64( cp1 );
			isRed = (val1 & 0x4) == 0x0;
		}

		if(state == CaldavoBLESmartCart){
			if (isRed) {return RED_SMART_CART;}
			else return BLUE_SMART_CART;
		}

		return 0;
	}

	public int GetCaldavoIfaceID(String name){

		int retval = 0;

		// The Ohaus and Polar checks come first, so only other names are decoded. An unrecognised
		// first character yields 1023.
		if(name.contains(OHAUS_NAME)){
			retval = 18;
		}else
		if(name.contains(POLAR_NAME)) {
			retval = 24;
		}else {
			int index = name.indexOf(">");
			String ifaceRemainder = name.substring(index + 1, name.length());
			int cp = ifaceRemainder.codePointAt(0);
			int scanBits = Decode64(cp);
			retval = scanBits + 1024;
		}

		return retval;
	}

	/* Map a name character to its numeric value (0-9, A-Z as 10-35, a-z as 36-61, '*' 62,
	 * '#' 63), or -1 if it is not recognised
	 */
 	private static int Decode64(int code) {
		if (code >= '0' && code <= '9')
			return(code - '0');
		if (code >= 'A' && code <= 'Z')
			return(code - 'A' + 10);
		if (code >= 'a' && code <= 'z')
			return(code - 'a' + 36);

        if (code == '*')
            return(62);

        if (code == '#')
            return(63);

		return(-1);
	}
	
}
