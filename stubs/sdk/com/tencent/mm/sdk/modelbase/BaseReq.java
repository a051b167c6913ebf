/*
 * Stand-in for the WeChat SDK's request base class (WeChat is not rebuilt).
 */
package com.tencent.mm.sdk.modelbase;

public abstract class BaseReq {
}
