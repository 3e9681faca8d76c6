/*
 * Defines the fixed catalogue of API error codes, each constant pairing a string code with a
 * Chinese message for the client. Codes share a prefix per area (SYS_, DS_, MER_, ACC_, ORDER_ and
 * so on), while SUCCESS uses the plain code "0". BusinessException carries one of these constants,
 * and ApplicationExceptionHandler turns it into the response code alongside the exception's
 * message.
 */
package com.pelmevex.pay.enums;

/**
 * API返回错误信息，用错误码返回
 *
 */
public enum  ErrorInfo {

	/**
	 * The only constant whose code has no letter prefix; its message reports a successful
	 * operation rather than an error.
	 */
	SUCCESS("0", "操作成功"),

	LOGIN_INVALID("1001", "登录信息失效"),

	/**
	 * BusinessException(String) answers with CUSTOM's code and its own message, so the text here
	 * is only a default.
	 */
	CUSTOM("CUS_999", "自定义错误"),

	PERMISSION_DENIED("SYS_001", "权限不足"),
	VALIDATION_FAIL("SYS_002", "校验失败"),
	NUMBERFORMAT_ERROR("SYS_003", "参数必须为数字"),
	METHODARGUMENTTYPEMISMATCH("SYS_004", "参数类型错误"),
	/**
	 * BusinessException falls back to this constant when it is built with no arguments or with
	 * only a cause.
	 */
	UNKNOWN("SYS_999", "发生错误"),

	DATASOURCE_INSERT_ERROR("DS_001", "数据写入失败"),
	DATASOURCE_UPDATE_ERROR("DS_002", "数据更新失败"),
	DATASOURCE_DELETE_ERROR("DS_003", "数据删除失败"),
	DATASOURCE_SELECT_EMPTY("DS_004", "未查询到记录"),

	MERCHANT_BALANCE_LIMIT("MER_001", "商户余额不足"),
	MERCHANT_UNEXIST("MER_002", "商户不存在"),
	MERCHANT_BANNED("MER_003", "商户被冻结"),
	MERCHANT_ACCOUNT_EXIST("MER_004", "该邮箱已注册"),
	MERCHANT_ACCOUNT_FORMAT_ERROR("MER_005", "请输入正确的邮箱账号"),
	MERCHANT_PASSWORD_FORMAT_ERROR("MER_006", "请输入至少包含大小写字母、数字和特殊字符其中两种的6-16位密码"),
	MERCHANT_RATE_FORMAT_ERROR("MER_007", "接口费率错误，请输入0-10000的整数"),
	MERCHANT_LOGIN_ERROR("MER_008", "账号或密码错误"),

	AGENT_UNEXIST("AGENT_001", "代理商不存在"),
	AGENT_BANNED("AGENT_002", "代理商被冻结"),

	ACCOUNT_BANNED("ACC_01", "收款账号被禁用"),
	ACCOUNT_UNEXIST("ACC_02", "收款账号不存在"),
	ACCOUNT_UNUSABLE("ACC_03", "无可用收款账号"),
	ACCOUNT_DAY_LIMIT("ACC_04", "交易额度受限"),

	/**
	 * Codes are not in declaration order here (ACC_11 sits before ACC_06), so an ordinal or
	 * compareTo gives no code order; look a constant up by its code, not by its position.
	 */
	ACCOUNT_SUPER_APPID_REQUIRED("ACC_05", "AppID不能为空"),
	ACCOUNT_SUPER_MCHID_REQUIRED("ACC_11", "商户号不能为空"),
	ACCOUNT_SUPER_PUBLIC_KEY_REQUIRED("ACC_06", "上游公钥不能为空"),
	ACCOUNT_SUPER_MERCHANT_PUBLIC_KEY_REQUIRED("ACC_07", "上游商户公钥不能为空"),
	ACCOUNT_SUPER_MERCHANT_PRIVATE_KEY_REQUIRED("ACC_08", "上游商户私钥不能为空"),
	ACCOUNT_TOKEN_REQUIRED("ACC_09", "授权token不能为空"),
	ACCOUNT_SUPER_SUB_MCHID_REQUIRED("ACC_10", "子商户号不能为空"),

	CHANNEL_UNMATCH("CHANNEL_001", "无匹配支付通道"),
	CHANNEL_UNSUPPORT("CHANNEL_002", "不支持的支付通道"),

	RATE_AGENT_UNOPEN("RATE_001", "代理商暂未开通此通道权限"),
	RATE_AGENT_LIMIT("RATE_002", "费率低于代理商权限"),
	RATE_MERCHANT_UNOPEN("RATE_003", "商户暂未开通此通道权限"),

	ORDER_UNEXIST("ORDER_001", "订单不存在"),
	ORDER_PROCESSED("ORDER_002", "订单已处理"),
	ORDER_ORDERID_EXIST("ORDER_003", "订单号重复"),
	ORDER_PAID_CLOSE_LIMIT("ORDER_004", "订单已支付成功，不允许关闭"),
	ORDER_CLOSED("ORDER_005", "订单已关闭"),
	ORDER_UNPAID("ORDER_006", "订单未支付"),
	ORDER_SIGN_ERROR("ORDER_007", "验签失败"),
	ORDER_NOTIFY_ERROR("ORDER_008", "回调失败"),

	SYSPNOT_FIND("SYSP_001", "未找到系统参数"),

	API_JUHE_QRCODE_UNKNOWN("API_JUHE_QRCODE_001", "生成二维码失败"),
	API_ALIPAY_UNKNOWN("API_ALIPAY_001", "调用支付宝接口失败"),

	API_WX_GETCERTFICATES_ERROR("API_WX_001","获取平台证书失败"),
	API_WX_UPLOADMEDIA_ERROR("API_WX_002", "调用图片上传API失败"),
	API_WX_MICRO_APPLY_ERROR("API_WX_003", "小微商户申请入驻出错"),
	API_WX_PAY_ERROR("API_WX_004", "微信支付请求失败"),
	;

	/**
	 * 错误码
	 */
	private String code;
	
	/**
	 * 错误信息
	 */
	private String msg;
	
	/**
	 * 构造函数
	 * 
	 * @param code
	 * @param msg
	 */
	ErrorInfo(String code, String msg) {
		this.code = code;
		this.msg = msg;
	}

	public String getCode() {
		return code;
	}

	/**
	 * Each constant is one shared instance, so changing code or msg here alters it for every later
	 * caller, including messages copied into new BusinessException objects.
	 */
	public void setCode(String code) {
		this.code = code;
	}

	public String getMsg() {
		return msg;
	}

	public void setMsg(String msg) {
		this.msg = msg;
	}

	@Override
	public String toString(){
		// For UNKNOWN this yields code='SYS_999, msg='发生错误, the text that
		// BusinessException.toString wraps in BusinessException[...].
		return "code='" + code +
				", msg='" + msg;
	}
}
