package com.norsavia.batterymanager.util;

import android.content.Context;

public class Util {
	/**
	 * 把字节数格式化为按照PrettyString方式。 
	 * @param b 字节数，有可能是负值 
	 */
	public static String formatBytes(Context c, double b) {
		// Example: 1,234,567 → (int)1234.567 = 1234 → 1.234 → "1.23 MB". 2048 → (int)204.8 = 204 →
		// 2.04 → "2.04 KB". Negatives and values up to 1024 use the bytes branch. The decimal
		// separator follows the default locale.
		if(b>1000000)
			// truncate to 2 decimal places
			return String.format("%.2f MB", ((int)(b/1000))/1000f);
		else if(b>1024){
			// truncate to 2 decimal places
			return String.format("%.2f KB", ((int)(b/10))/100f);
		}else
			return String.format("%d bytes", (int)b);
	}
	
	/**
	 * 将耗时（毫秒）转换为字符串。 
	 * @param time 毫秒为单位的时间
	 */
	public static String formatElapsedTime(Context c, double time) {
		// Example: 1500 → "1500.0".
		return String.valueOf(time);
	}
	
	public static boolean isWifiOnly(Context c) {
		return false;
	}
}
