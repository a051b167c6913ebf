/*
 * Stand-in for the QQ Open SDK's error report (QQ sign-in is not rebuilt).
 */
package com.tencent.tauth;

public class UiError {
}
