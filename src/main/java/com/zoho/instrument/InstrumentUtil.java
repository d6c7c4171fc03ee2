/*
 * Converts dotted IPv4 strings to a packed int and back, and tests whether a name looks like a
 * dotted quad.
 */
package com.zoho.instrument;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class InstrumentUtil {

	private static Pattern ipPattern = Pattern.compile("([0-9]{1,3})\\.([0-9]{1,3})\\.([0-9]{1,3})\\.([0-9]{1,3})");

	public static int getIpAsInteger(String ip) {

		String[] num = ip.split("\\.");
		
		int returnVal = 0;
		int shift = 24;
		for (int i = 0; i < 4; i++) {

			returnVal |= (Integer.valueOf(num[i]) << (shift - i * 8));
		}
		return returnVal;
	}

	public static String getIntIpAsString(int ipNum) {
		
		int shift = 24;
		StringBuilder builder = new StringBuilder();
		
		for(int j = 0; j<4; j++) {
			
			// Masking with 255 drops the sign bits that the arithmetic shift copies in for
			// negative values.
			builder.append((ipNum >> (shift - j * 8))&255);
			
			if(j != 3) {
				builder.append(".");
			}
		}
		
		return builder.toString();
	}
	
	public static boolean checkIsIP(String name) {

		try {

			Matcher matcher = ipPattern.matcher(name);

			return matcher.matches();

		} catch (Exception excp) {

			return false;
		}
	}
}
