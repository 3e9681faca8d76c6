/*
 * Holds the string keys for payment channels: three Alipay variants (QR, H5, native H5) and four
 * WeChat variants (JS, H5, QR, JSQR).
 */
package com.pelmevex.pay.constant;

public class ChannelKeyConstant {

    /**支付宝*/
    public static final String ALIPAY_QR = "alipay_qr";
    public static final String ALIPAY_H5 = "alipay_h5";
    public static final String ALIPAY_H5_NATIVE = "alipay_h5_native";

    /**微信*/
    public static final String WX_JS = "wx_js";
    public static final String WX_H5 = "wx_h5";
    public static final String WX_QR = "wx_qr";
    public static final String WX_JSQR = "wx_jsqr";
}
