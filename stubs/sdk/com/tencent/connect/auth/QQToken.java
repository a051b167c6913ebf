/*
 * Stand-in for the QQ Open SDK's session token (QQ sign-in is not rebuilt): the access token
 * and openid of a signed-in QQ user.
 */
package com.tencent.connect.auth;

public class QQToken {
	String accessToken, openId;
	long expiresAt;

	public void setAccessToken(String token, String expiresIn) {
		accessToken = token;
		expiresAt = System.currentTimeMillis() + Long.parseLong(expiresIn) * 1000;
	}

	public void setOpenId(String openId) {
		this.openId = openId;
	}

	public String getOpenId() {
		return openId;
	}

	public boolean isSessionValid() {
		return accessToken != null && openId != null && System.currentTimeMillis() < expiresAt;
	}
}
