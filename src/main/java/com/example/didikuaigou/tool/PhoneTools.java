/*
 * Accepts only eleven-digit strings that start with 13x, with 15x except 154, or with 18x except
 * 184 and 185.
 */
package com.example.didikuaigou.tool;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * @ClassName PhoneTools
 * @Description 手机号校验
 */
public class PhoneTools {

	public static boolean checkphone(String string) { // 验证手机号码
		Pattern p = Pattern
				.compile("^((13[0-9])|(15[^4,\\D])|(18[01236789]))\\d{8}$");
		Matcher matcher = p.matcher(string);
		return matcher.matches();
	}
}
