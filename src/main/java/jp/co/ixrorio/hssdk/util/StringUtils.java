package jp.co.ixrorio.hssdk.util;

import java.util.Locale;

/**
 * 文字列の判定と置き換え。どれも null を受け付ける。
 */
public class StringUtils {

	/** null か長さ 0 なら true */
	public static boolean isEmpty(String str) {
		return str == null || str.length() == 0;
	}

	public static boolean isNotEmpty(String str) {
		return !isEmpty(str);
	}

	/** 空白以外の文字を含むなら true */
	public static boolean isNotBlank(String str) {
		return str != null && str.trim().length() > 0;
	}

	/** text 中の searchString を全て replacement に置き換える。どれかが null か空なら text のまま */
	public static String replace(String text, String searchString, String replacement) {
		if (isEmpty(text) || isEmpty(searchString) || replacement == null) {
			return text;
		}
		return text.replace(searchString, replacement);
	}

	/** null なら null */
	public static String lowerCase(String str) {
		return str == null ? null : str.toLowerCase(Locale.ROOT);
	}
}
