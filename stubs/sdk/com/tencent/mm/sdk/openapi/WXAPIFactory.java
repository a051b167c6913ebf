/*
 * Stand-in for the WeChat SDK's factory (WeChat is not rebuilt): WeChat is not installed on this
 * device, so the API reports that and sends nothing.
 */
package com.tencent.mm.sdk.openapi;

import android.content.Context;

import com.tencent.mm.sdk.modelbase.BaseReq;

public class WXAPIFactory {

	public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
		return new IWXAPI() {
			public boolean registerApp(String id) {
				return true;
			}

			// Fixed false here; the WeChat SDK checks whether WeChat is installed.
			public boolean isWXAppInstalled() {
				return false;
			}

			public boolean isWXAppSupportAPI() {
				return false;
			}

			public boolean sendReq(BaseReq req) {
				return false;
			}
		};
	}
}
