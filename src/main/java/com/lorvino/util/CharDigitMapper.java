package com.lorvino.util;

import java.util.HashMap;
import java.util.Map;

/**
 * 將英文字母對雁數字的mapper
 */
public class CharDigitMapper {
	
	private static Map<Character, String> digitByChar;

	static{
		init();
	}

	/**
	 * Replaces the leading character of the string with its numeric value.
	 *
	 * @param targetStr the string to map
	 * @return the mapped string
	 */
	public static String mapLeadingChar(String targetStr){
		// getNumericValue maps 'A'..'Z' to 10..35 and '0'..'9' to 0..9, so "B12" becomes "1112".
		// An empty string throws, and an unmapped leading character becomes "null".
		StringBuffer sb = new StringBuffer();

		char leadingChar = targetStr.toUpperCase().charAt(0);
		String leadingDigit = digitByChar.get(leadingChar);

		String value = targetStr.substring(1);

		return sb.append(leadingDigit)
				.append(value).toString();
	}




	/**
	 * Repeated calls keep the existing table.
	 */
	public static void init(){
		if(CharDigitMapper.digitByChar==null){
			digitByChar = new HashMap<Character,String>();

			for(char c= 'A';c<='Z';c++){
				String digit = String.valueOf(Character.getNumericValue(c));
				digitByChar.put(c, digit);
			}
			for(char c= '0';c<='9';c++){
				String digit = String.valueOf(Character.getNumericValue(c));
				digitByChar.put(c, digit);
			}
		}
	}
}
