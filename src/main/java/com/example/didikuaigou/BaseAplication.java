/*
 * Holds app-wide state on the one Application object Android creates per process, and sets up
 * third-party SDKs when the process starts. Instance fields carry login status, profile data,
 * address details, search, recharge and WeChat authorization values, each behind a plain getter
 * and setter with no checks. onCreate builds the static WeChat API handle, registers the app id
 * with it, then initializes the SMS verification SDK, so wxAPI is null until that has run.
 */
package com.example.didikuaigou;

import android.app.Application;

import cn.smssdk.SMSSDK;

import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

/**
 * Android uses this class only if the manifest names it as the application class; other code
 * reaches its state by casting getApplication() or getApplicationContext() to this type.
 */
public class BaseAplication extends Application {
	/**
	 * Primitive flags without an initializer, such as this one, IsToCar and isPay, start as false.
	 */
	private boolean isLogin;// 全局登录态
	private boolean IsToCar;// 跳向购物车栏的标记
	/**
	 * Unlike the other String fields, which start as an empty string, myPhone starts as null, so
	 * getMyPhone returns null until setMyPhone is called.
	 */
	private String myPhone;// 登录账号
	// 充值
	private boolean isChongZhi = false;
	private String money = "";// 充值金额
	// 绑定
	private String redIdString = "";// 红包ID
	// 微信
	private boolean isWxLogin = false;
	private int num = 0;// 微信授权结果
	/**
	 * Flags sit beside the values they describe, such as isSetAdress with maddid and madress,
	 * isuodateTel with uptelString, and isupdateNike with nikeString, but nothing here links them,
	 * so resetting a flag leaves its value in place.
	 */
	private boolean isSetAdress = false;// 是否设置新的默认地址
	private String maddid = "";// 默认地址ID
	private String madress = "";// 默认地址
	private String mName = "";// 联系人
	private String mTelPhone = "";// 默认电话
	private int headerHeight = 0;// 头部高度
	private boolean isuodateTel = false;// 是否更新手机号
	private String uptelString = "";// 更新的手机号
	private boolean isupdateNike = false;// 是否更新昵称
	private String nikeString = "";// 昵称
	private boolean isAddAdress = false;// 是否添加新地址
	private String adressString = "";// 选中的地址
	private String usernameString = "";// 获取的联系人
	private String telString = "";// 获取的电话
	private String idString = "";// 获取地址的id
	private String uid = "";// 返回的uid
	private String user_name = "";// 返回的user
	private String user_image = "";// 返回的用户头像
	private String user_balance = "";// 用户余额
	private boolean isPay;// 是否支付
	private boolean isSearch = false;// 是否搜索
	private String searchString = "";// 搜索id
	private String searchkey="";//搜索关键字
	/**
	 * Static, so it belongs to the class rather than the instance, and it stays null until
	 * onCreate assigns it.
	 */
	public static IWXAPI wxAPI;// 微信全局api

	/**
	 * registerApp is called on the object that createWXAPI returns, so those two WeChat calls must
	 * stay in this order; the SMS setup does not depend on them.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		// 创建一个api
		wxAPI = WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID", true);
		// 将应用的appid注册到微信
		wxAPI.registerApp("YOUR_WX_APP_ID");
		// 初始化手机验证码
		SMSSDK.initSDK(this, "YOUR_SMSSDK_APP_KEY", "YOUR_SMSSDK_APP_SECRET");
	}

	public boolean isLogin() {
		return isLogin;
	}

	public void setLogin(boolean isLogin) {
		this.isLogin = isLogin;
	}

	public boolean isIsToCar() {
		return IsToCar;
	}

	public void setIsToCar(boolean isToCar) {
		IsToCar = isToCar;
	}

	public String getMyPhone() {
		return myPhone;
	}

	public void setMyPhone(String myPhone) {
		this.myPhone = myPhone;
	}

	public String getUid() {
		return uid;
	}

	/**
	 * Setters store the argument as given with no null or format check, so passing null replaces
	 * the empty-string default and the matching getter then returns null.
	 */
	public void setUid(String uid) {
		this.uid = uid;
	}

	public String getUser_name() {
		return user_name;
	}

	public void setUser_name(String user_name) {
		this.user_name = user_name;
	}

	public String getUser_image() {
		return user_image;
	}

	public void setUser_image(String user_image) {
		this.user_image = user_image;
	}

	public boolean isSearch() {
		return isSearch;
	}

	public void setSearch(boolean isSearch) {
		this.isSearch = isSearch;
	}

	public String getSearchString() {
		return searchString;
	}

	public void setSearchString(String searchString) {
		this.searchString = searchString;
	}
	public String getSearchkey() {
		return searchkey;
	}

	public void setSearchkey(String searchkey) {
		this.searchkey = searchkey;
	}

	public boolean isAddAdress() {
		return isAddAdress;
	}

	public void setAddAdress(boolean isAddAdress) {
		this.isAddAdress = isAddAdress;
	}

	public String getAdressString() {
		return adressString;
	}

	public void setAdressString(String adressString) {
		this.adressString = adressString;
	}

	public String getUsernameString() {
		return usernameString;
	}

	public void setUsernameString(String usernameString) {
		this.usernameString = usernameString;
	}

	public String getTelString() {
		return telString;
	}

	public void setTelString(String telString) {
		this.telString = telString;
	}

	public String getIdString() {
		return idString;
	}

	public void setIdString(String idString) {
		this.idString = idString;
	}

	public boolean isIsupdateNike() {
		return isupdateNike;
	}

	public void setIsupdateNike(boolean isupdateNike) {
		this.isupdateNike = isupdateNike;
	}

	public String getNikeString() {
		return nikeString;
	}

	public void setNikeString(String nikeString) {
		this.nikeString = nikeString;
	}

	public boolean isIsuodateTel() {
		return isuodateTel;
	}

	public void setIsuodateTel(boolean isuodateTel) {
		this.isuodateTel = isuodateTel;
	}

	public String getUptelString() {
		return uptelString;
	}

	public void setUptelString(String uptelString) {
		this.uptelString = uptelString;
	}

	public String getUser_balance() {
		return user_balance;
	}

	public void setUser_balance(String user_balance) {
		this.user_balance = user_balance;
	}

	public boolean isPay() {
		return isPay;
	}

	public void setPay(boolean isPay) {
		this.isPay = isPay;
	}

	public int getHeaderHeight() {
		return headerHeight;
	}

	/**
	 * The height stays 0 until a caller stores one, so 0 can mean either not yet set or a real
	 * zero height.
	 */
	public void setHeaderHeight(int headerHeight) {
		this.headerHeight = headerHeight;
	}

	public boolean isSetAdress() {
		return isSetAdress;
	}

	public void setSetAdress(boolean isSetAdress) {
		this.isSetAdress = isSetAdress;
	}

	public String getMaddid() {
		return maddid;
	}

	public void setMaddid(String maddid) {
		this.maddid = maddid;
	}

	public String getMadress() {
		return madress;
	}

	public void setMadress(String madress) {
		this.madress = madress;
	}

	public String getmName() {
		return mName;
	}

	public void setmName(String mName) {
		this.mName = mName;
	}

	public String getmTelPhone() {
		return mTelPhone;
	}

	public void setmTelPhone(String mTelPhone) {
		this.mTelPhone = mTelPhone;
	}

	public String getRedIdString() {
		return redIdString;
	}

	public void setRedIdString(String redIdString) {
		this.redIdString = redIdString;
	}

	public boolean isChongZhi() {
		return isChongZhi;
	}

	public void setChongZhi(boolean isChongZhi) {
		this.isChongZhi = isChongZhi;
	}

	public String getMoney() {
		return money;
	}

	/**
	 * The amount is kept as text, not a number, so any parsing or range check is left to the code
	 * that reads it back.
	 */
	public void setMoney(String money) {
		this.money = money;
	}

	public int getNum() {
		return num;
	}

	public void setNum(int num) {
		this.num = num;
	}

	public boolean isWxLogin() {
		return isWxLogin;
	}

	public void setWxLogin(boolean isWxLogin) {
		this.isWxLogin = isWxLogin;
	}
}
