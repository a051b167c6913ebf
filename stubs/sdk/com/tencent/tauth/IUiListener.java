/*
 * Stand-in for the QQ Open SDK's result listener (QQ sign-in is not rebuilt).
 */
package com.tencent.tauth;

public interface IUiListener {
	void onComplete(Object response);

	void onError(UiError e);

	void onCancel();
}
