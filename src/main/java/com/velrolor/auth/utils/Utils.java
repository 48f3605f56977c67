/*
 * Static Android helpers for screen size and dp conversion, long toasts, clock-style time text,
 * reading the Config.txt asset, device description strings and an 11-digit mobile number check. It
 * also checks the SHA-256 digests of three native libraries in the app's lib directory against
 * values built in code. The only state is the last update-check time, which isCanCheckUpdate reads
 * and rewrites through SpTools on every call. The private constructor keeps the class from being
 * instantiated.
 */
package com.velrolor.auth.utils;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;
import android.widget.Toast;

import java.io.File;
import java.io.InputStream;

import org.apache.http.util.EncodingUtils;

/**
 * 
* @ClassName: Utils
* @Description: 工具类
 */
public class Utils {
	private Utils(){}
	
	/**
	 * Returns the default display's size in pixels, filled in by Display.getSize.
	 */
	public static android.graphics.Point getDisplaySize(Context context){
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Display defaultDisplay = wm.getDefaultDisplay();
		android.graphics.Point size=new android.graphics.Point();
		defaultDisplay.getSize(size);
		return size;
	}
	
	public static void showToast(Context context,String message){
		Toast.makeText(context, message, Toast.LENGTH_LONG).show();
	}
	
	public static void showToast(Context context,int messageId){
		Toast.makeText(context, context.getString(messageId), Toast.LENGTH_LONG).show();
	}
	
	/**
	 * Multiplies by the display density and rounds to the nearest pixel, e.g. dp=3 at density 1.5
	 * gives 4.5, which rounds to 5.
	 */
	public static int convertDpToPixel(Context mContext,int dp) {
	    DisplayMetrics metrics = mContext.getResources().getDisplayMetrics();
	    float pixels = dp * metrics.density;
	    return Math.round(pixels);
	}
	
	/**
	 * Splits the milliseconds into hours, minutes and seconds with division and remainders, e.g.
	 * 3723000 gives 1, 2, 3 and the result "1:02:03".
	 */
	public static String formatMillis(int millis){
		int hour=millis/(60*60*1000),//顺便将毫秒数转换为小时
				minute=(millis%(60*60*1000))/(60*1000),
				second=(millis%(60*60*1000)%(60*1000))/1000;
		String currentStr="";
		// The hour part appears only when nonzero, so 59000 gives "00:59".
		if (hour>0) {
			currentStr+=hour+":";
		}
		if (minute>=0) {
			// Minutes and seconds are padded to two digits with a leading zero.
			if (minute>9) {
				currentStr+=minute+":";
			}
			else {
				currentStr+="0"+minute+":";
			}
		}
		
		if (second>9) {
			currentStr+=second;
		}
		else {
			currentStr+="0"+second;
		}
		return currentStr;
	}
	
	/**
	 * Reads the whole Config.txt asset as UTF-8 text; if opening or reading fails, the stack trace
	 * is printed and an empty string is returned.
	 */
	public static String getConfigJsonString(Context context){
		String json="";
		try {
			InputStream is=context.getAssets().open("Config.txt");
			// The buffer is sized from available() and filled by a single read call.
			byte[] buffer=new byte[is.available()];
			is.read(buffer);
			is.close();
			json = EncodingUtils.getString(buffer,"UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return json;
	}
	
	/**
	 * Returns false unless all three library files exist as regular files and each SHA-256 string
	 * from MDC exactly equals its expected value. Errors raised while hashing are thrown to the
	 * caller.
	 */
	public static boolean VerifySoSha256(Context context) throws Exception {
		// The lib directory is taken to be a sibling of the files directory, under the app's data
		// directory.
		String filePaths=context.getFilesDir().getParent();

		File libeyibcFile=new File(filePaths+"/lib/libeyibc.so");
		File libSecurityEngine4jFile=new File(filePaths+"/lib/libSecurityEngine4j.so");
		File libSecurityEngineNTLSFile=new File(filePaths+"/lib/libSecurityEngineNTLS.so");

		if (!libeyibcFile.isFile() || !libSecurityEngine4jFile.isFile() || !libSecurityEngineNTLSFile.isFile())
			return false;

		String eyibcLibSha256=MDC.getFileSha256(filePaths+"/lib/libeyibc.so");
		String SecurityEngine4jLibSha256=MDC.getFileSha256(filePaths+"/lib/libSecurityEngine4j.so");
		String SecurityEngineNTLSLibSha256=MDC.getFileSha256(filePaths+"/lib/libSecurityEngineNTLS.so");

		// Each expected value starts as a char array, and a fixed offset is then subtracted from
		// each position. The adjusted chars become the string that is compared with String.equals,
		// so case and length must match the MDC output exactly.
		char[] CodeA=new char[]{'G','B','=','8','E','D','@','H','3','?','@','K','J','>','R','=','<','P','E',
				'F','=',':','@','C','N','P','K','>','E','@',';','N','7','D','E','C','Y','J','5',
				'D','9','=','C','J','7','I','H','W','?','=','L','?',';','Q','B','D','9','H','>',
				'@','K','O','B','3'};
		CodeA[16]-=12;
		CodeA[12]-=9;
		CodeA[32]--;
		CodeA[15]-=5;
		CodeA[2]-=13;
		CodeA[43]-=18;
		CodeA[54]-=13;
		CodeA[47]-=19;
		CodeA[49]-=4;
		CodeA[22]-=15;
		CodeA[21]-=7;
		CodeA[53]-=13;
		CodeA[29]-=13;
		CodeA[62]-=14;
		CodeA[19]-=16;
		CodeA[18]-=18;
		CodeA[14]-=17;
		CodeA[61]-=12;
		CodeA[57]-=4;
		CodeA[63]-=3;
		CodeA[17]-=12;
		CodeA[56]--;
		CodeA[11]-=5;
		CodeA[31]-=10;
		CodeA[45]-=18;
		CodeA[13]-=5;
		CodeA[7]-=17;
		CodeA[9]-=11;
		CodeA[55]-=14;
		CodeA[6]-=10;
		CodeA[27]-=10;
		CodeA[46]-=6;
		CodeA[40]-=9;
		CodeA[34]-=12;
		CodeA[25]-=12;
		CodeA[33]-=11;
		CodeA[8]-=2;
		CodeA[52]-=10;
		CodeA[48]-=12;
		CodeA[59]-=13;
		CodeA[42]-=2;
		CodeA[3]-=3;
		CodeA[20]-=10;
		CodeA[44]-=7;
		CodeA[39]+=0;
		CodeA[23]-=19;
		CodeA[41]-=10;
		CodeA[60]-=10;
		CodeA[30]-=6;
		CodeA[36]-=19;
		CodeA[58]-=7;
		CodeA[24]-=9;
		CodeA[38]-=5;
		CodeA[37]-=18;
		CodeA[10]-=14;
		CodeA[28]-=2;
		CodeA[50]-=19;
		CodeA[35]-=10;
		CodeA[26]-=5;
		CodeA[4]-=17;
		CodeA[51]-=9;
		CodeA[5]-=18;
		CodeA[1]--;
		CodeA[0]-=19;

		String CA=String.valueOf(CodeA);

		// The second expected value is built the same way and is compared with the
		// libSecurityEngine4j digest.
		char[] CodeB=new char[]{'2','9','6','R','G','=','G','A','7','E','P','A','9','R','E',';','L','Q',':',
				'=','E','I','A',';','A','Q','E','H','H','W','B','A','>',';','7','D','4','6','T',
				'@','<','J','?','9','V','N','O','D','K','T','L','>','L','@','C','>','?','9',';',
				'=','E','E','1','@'};
		CodeB[47]-=16;
		CodeB[20]-=19;
		CodeB[37]--;
		CodeB[36]-=2;
		CodeB[29]-=17;
		CodeB[38]-=16;
		CodeB[13]-=15;
		CodeB[28]-=17;
		CodeB[15]-=10;
		CodeB[59]-=10;
		CodeB[57]-=3;
		CodeB[27]-=19;
		CodeB[42]-=8;
		CodeB[56]-=8;
		CodeB[45]-=9;
		CodeB[39]-=8;
		CodeB[8]+=0;
		CodeB[46]-=11;
		CodeB[32]-=14;
		CodeB[23]-=4;
		CodeB[6]-=19;
		CodeB[30]-=12;
		CodeB[5]-=4;
		CodeB[26]-=3;
		CodeB[11]-=15;
		CodeB[2]--;
		CodeB[18]-=10;
		CodeB[25]-=13;
		CodeB[60]-=14;
		CodeB[33]-=5;
		CodeB[34]-=6;
		CodeB[61]-=12;
		CodeB[49]-=17;
		CodeB[53]-=16;
		CodeB[40]-=8;
		CodeB[44]-=19;
		CodeB[58]-=9;
		CodeB[62]--;
		CodeB[51]-=6;
		CodeB[21]-=6;
		CodeB[16]-=9;
		CodeB[9]-=16;
		CodeB[63]-=13;
		CodeB[31]-=13;
		CodeB[19]-=4;
		CodeB[35]-=17;
		CodeB[55]-=13;
		CodeB[4]-=16;
		CodeB[10]-=15;
		CodeB[50]-=9;
		CodeB[48]-=10;
		CodeB[52]-=8;
		CodeB[41]-=7;
		CodeB[17]-=16;
		CodeB[43]-=2;
		CodeB[7]+=0;
		CodeB[14]-=14;
		CodeB[12]-=5;
		CodeB[3]-=16;
		CodeB[22]-=14;
		CodeB[54]-=10;
		CodeB[24]-=8;
		CodeB[1]-=2;
		CodeB[0]-=2;

		String CB=String.valueOf(CodeB);

		// The third expected value is built the same way and is compared with the
		// libSecurityEngineNTLS digest.
		char[] CodeC=new char[]{'H','D','T','=','H','F','=','I','=','A','B','E','>','G','C',':','=','D','7',
				'R','?','@',':','@','9','7','A','J','6','F','Q','>',':',':','M','N','V','E','7',
				'D','I','?','S','B','3','P','A','H','=','D','G',';','H','E','J','U',';','H','E',
				'5','<','A','1','F'};
		CodeC[47]-=19;
		CodeC[61]-=10;
		CodeC[34]-=9;
		CodeC[46]-=13;
		CodeC[50]--;
		CodeC[5]-=5;
		CodeC[38]-=6;
		CodeC[30]-=15;
		CodeC[37]-=16;
		CodeC[18]-=6;
		CodeC[21]-=12;
		CodeC[60]-=7;
		CodeC[11]--;
		CodeC[2]-=18;
		CodeC[22]-=3;
		CodeC[16]-=13;
		CodeC[35]-=11;
		CodeC[59]-=3;
		CodeC[56]-=10;
		CodeC[14]-=10;
		CodeC[6]-=7;
		CodeC[42]-=13;
		CodeC[15]-=5;
		CodeC[54]-=4;
		CodeC[7]-=18;
		CodeC[26]-=14;
		CodeC[23]-=11;
		CodeC[48]-=13;
		CodeC[55]-=15;
		CodeC[43]-=11;
		CodeC[20]-=14;
		CodeC[63]-=3;
		CodeC[45]-=15;
		CodeC[51]-=4;
		CodeC[58]+=0;
		CodeC[33]-=4;
		CodeC[10]-=11;
		CodeC[9]-=12;
		CodeC[39]-=3;
		CodeC[27]-=4;
		CodeC[52]-=18;
		CodeC[4]-=17;
		CodeC[8]-=5;
		CodeC[41]-=6;
		CodeC[19]-=12;
		CodeC[17]-=14;
		CodeC[44]--;
		CodeC[31]-=11;
		CodeC[12]-=5;
		CodeC[36]-=19;
		CodeC[29]-=15;
		CodeC[49]-=2;
		CodeC[25]-=6;
		CodeC[62]--;
		CodeC[57]-=3;
		CodeC[3]-=12;
		CodeC[40]-=5;
		CodeC[32]--;
		CodeC[24]-=6;
		CodeC[13]-=18;
		CodeC[53]--;
		CodeC[28]-=6;
		CodeC[1]--;
		CodeC[0]-=19;

		String CC=String.valueOf(CodeC);

		if (CA.equals(eyibcLibSha256) && CB.equals(SecurityEngine4jLibSha256) && CC.equals(SecurityEngineNTLSLibSha256))
			return true;

		return false;
	}
	
	/**
	 * Builds the string from a byte literal, decoded with the platform default charset.
	 */
	public static String getXauthKey(){
		byte[] key=new byte[]{'Y','O','U','R','_','X','A','U','T','H','_','K','E','Y','_','!'};
		return new String(key);
	}
	
	
	public static String getSystemVersion(){
	    return Build.VERSION.RELEASE;
	}
	
	
	public static String getSystemModel(){
	    return Build.MODEL;
	}
	
	public static String getDeviceBrand() {
		return Build.BRAND;
	}
	
	/**
	 * Combines brand, model and OS release, e.g. "Brand(Model os:Release)".
	 */
	public static String getDeviceInfo(){
		return getDeviceBrand()+"("+getSystemModel()+" os:"+getSystemVersion()+")";
	}
	
	/**
	 * Returns true on the first call ever, or when at least one whole day has passed since the
	 * previous call. The current time is stored before the comparison, so every call resets the
	 * reference point, including calls that return false. A stored value that is not a number
	 * makes Long.valueOf throw.
	 */
	public static boolean isCanCheckUpdate(Context context){
		boolean flag=false;
		String last_Check_UpdateTime_String = SpTools.getString(context,"Last_Check_UpdateTime_String",null);
		long now_time=System.currentTimeMillis();
		SpTools.putString(context, "Last_Check_UpdateTime_String", String.valueOf(now_time));
		if (last_Check_UpdateTime_String!=null) {
			// Integer division by a day's milliseconds truncates, so 23 hours gives 0 and the
			// method returns false.
			Long differen=(now_time - Long.valueOf(last_Check_UpdateTime_String))/(1000*60*60*24);
			if(differen >= 1){
				flag=true;
			}
		}
		else {
			flag=true;
		}
		return flag;
	}
	
	/**
	 * A null or empty input returns false. Otherwise the whole string must match, so "13812345678"
	 * passes, while "+8613812345678" and 10-digit strings fail.
	 */
	public static boolean isMobileNO(String mobileNums) {
		if (TextUtils.isEmpty(mobileNums)) {
			return false;
		}
		// 以1开头的11位数字
	    String telRegex = "[1]\\d{10}";
	    return mobileNums.matches(telRegex);
	}
	
	
}
