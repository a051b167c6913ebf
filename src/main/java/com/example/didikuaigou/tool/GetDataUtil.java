/*
 * Builds a form body "k=v&k=v" from a map, with the pairs in the map's iteration order.
 */
package com.example.didikuaigou.tool;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

/**
 * @ClassName GetDataUtil
 * @Description 拼接POST表单参数
 */
public class GetDataUtil {

	/**
	 * k=v&k=v，值按给定编码做URL编码
	 */
	public static StringBuffer getRequestData(Map<String, String> params,
			String encode) {
		StringBuffer buffer = new StringBuffer();
		try {
			for (Map.Entry<String, String> entry : params.entrySet()) {
				if (buffer.length() > 0)
					buffer.append("&");
				// Only values are URL-encoded, and keys go in as given: value "x y" in UTF-8 gives
				// a=x+y. An unsupported encoding returns the pairs built so far.
				buffer.append(entry.getKey()).append("=")
						.append(URLEncoder.encode(entry.getValue(), encode));
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return buffer;
	}
}
