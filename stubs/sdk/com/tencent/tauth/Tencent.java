/*
 * Stand-in for the QQ Open SDK (QQ sign-in is not rebuilt). This device has no QQ account, so
 * login reports onCancel; only a test's own call to setTestAccount gives it one. Then login
 * answers onComplete with access_token, expires_in and openid, and UserInfo.getUserInfo answers
 * that account's nickname and avatar (figureurl_qq_1).
 */
package com.tencent.tauth;

import org.json.JSONException;
import org.json.JSONObject;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.tencent.connect.auth.QQToken;

public class Tencent {
	private static String accountOpenid, accountNickname, accountAvatar;
	private final QQToken token;

	private Tencent() {
		token = new QQToken();
	}

	/** The QQ account on this device (openid null: none). Called by tests only. */
	public static synchronized void setTestAccount(String openid, String nickname, String avatarUrl) {
		accountOpenid = openid;
		accountNickname = nickname;
		accountAvatar = avatarUrl;
	}

	/** The account's profile, or null when the token is not its signed-in session. */
	public static synchronized JSONObject profileFor(QQToken token) {
		if (accountOpenid == null || !token.isSessionValid() || !accountOpenid.equals(token.getOpenId()))
			return null;
		try {
			return new JSONObject().put("ret", 0).put("nickname", accountNickname)
					.put("figureurl_qq_1", accountAvatar);
		} catch (JSONException e) {
			return null;
		}
	}

	public static Tencent createInstance(String appId, Context context) {
		return new Tencent();
	}

	public int login(Activity activity, String scope, IUiListener listener) {
		String openid;
		synchronized (Tencent.class) {
			openid = accountOpenid;
		}
		if (openid == null) {
			listener.onCancel();
			return 0;
		}
		try {
			listener.onComplete(new JSONObject().put("ret", 0)
					.put("access_token", Long.toHexString(Double.doubleToLongBits(Math.random())))
					.put("expires_in", 7776000).put("openid", openid));
		} catch (JSONException e) {
			listener.onError(new UiError());
		}
		return 0;
	}

	/** login answers at once (no QQ screen is started), so there is no result to take. */
	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}

	public static boolean handleResultData(Intent data, IUiListener listener) {
		return false;
	}

	public void setAccessToken(String accessToken, String expiresIn) {
		token.setAccessToken(accessToken, expiresIn);
	}

	public void setOpenId(String openId) {
		token.setOpenId(openId);
	}

	public boolean isSessionValid() {
		return token.isSessionValid();
	}

	public QQToken getQQToken() {
		return token;
	}
}
