/*
 * Stand-in for the QQ Open SDK's profile request (QQ sign-in is not rebuilt): answers the
 * nickname and avatar (figureurl_qq_1) of the signed-in account of the Tencent stand-in.
 */
package com.tencent.connect;

import org.json.JSONObject;

import android.content.Context;

import com.tencent.connect.auth.QQToken;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

public class UserInfo {
	private final QQToken token;

	public UserInfo(Context context, QQToken token) {
		this.token = token;
	}

	public void getUserInfo(IUiListener listener) {
		JSONObject profile = Tencent.profileFor(token);
		if (profile == null)
			listener.onError(new UiError());
		else
			listener.onComplete(profile);
	}
}
