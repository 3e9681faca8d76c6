package com.pelmevex.pay.stubs;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alipay.api.AlipayApiException;
import com.alipay.api.internal.util.AlipaySignature;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The Alipay gateway's {@code POST /gateway.do}: alipay.trade.create and alipay.system.oauth.token. A request is
 * checked with the public key of its app; an answer is signed with the stand-in's own Alipay private key over
 * the raw JSON of its {@code <method>_response} node.
 */
class AlipayStub {

    private final String privateKey;

    /**
     * app id to the app's public key
     */
    private final Map<String, String> appKeys = new HashMap<>();

    /**
     * user ids issued by oauth.token, to the app they were issued to
     */
    private final Map<String, String> userIds = new ConcurrentHashMap<>();

    /**
     * Used codes and trades are kept only in this object's memory. After a restart the stub
     * accepts an old authorization code again and has forgotten every trade, unlike Alipay.
     */
    private final Set<String> usedCodes = ConcurrentHashMap.newKeySet();

    /**
     * app, app_auth_token and out_trade_no to the trade's terms and its trade_no
     */
    private final Map<String, String[]> trades = new ConcurrentHashMap<>();

    private final AtomicLong sequence = new AtomicLong();

    AlipayStub(Properties props) throws Exception {
        this.privateKey = StubServer.pemBody("alipay_private_key.pem");
        for (String name : props.stringPropertyNames()) {
            if (name.startsWith("alipay.app.")) {
                appKeys.put(name.substring("alipay.app.".length()), StubServer.pemBody(props.getProperty(name)));
            }
        }
    }

    /**
     * Answers the merged query and form parameters of one gateway call.
     */
    String handle(Map<String, String> params) throws AlipayApiException {
        String method = params.get("method");
        String root = method == null ? "error_response" : method.replace('.', '_') + "_response";
        String appId = params.get("app_id");
        String appKey = appKeys.get(appId);
        if (appKey == null) {
            return answer(root, error("40002", "Invalid Arguments", "isv.invalid-app-id", "无效的AppID参数"));
        }
        // Only RSA2 is accepted here, while Alipay also still accepts the older RSA sign type.
        if (!"RSA2".equals(params.get("sign_type"))) {
            return answer(root, error("40002", "Invalid Arguments", "isv.invalid-signature-type", "无效的签名类型"));
        }
        if (!signedBy(params, appKey)) {
            return answer(root, error("40002", "Invalid Arguments", "isv.invalid-signature",
                    "验签出错，请确认请求签名与应用公钥是否匹配"));
        }
        if ("alipay.trade.create".equals(method)) {
            return answer(root, tradeCreate(appId, params));
        }
        if ("alipay.system.oauth.token".equals(method)) {
            return answer(root, oauthToken(appId, params));
        }
        return answer("error_response", error("40002", "Invalid Arguments", "isv.invalid-method", "不存在的方法名"));
    }

    /**
     * The app signs every parameter but sign, sorted by name.
     */
    private static boolean signedBy(Map<String, String> params, String appKey) {
        String sign = params.get("sign");
        if (sign == null || sign.isEmpty()) {
            return false;
        }
        String charset = params.get("charset") == null ? "utf-8" : params.get("charset");
        try {
            String content = AlipaySignature.getSignCheckContentV2(new HashMap<>(params));
            return AlipaySignature.rsaCheck(content, sign, appKey, charset, "RSA2");
        } catch (AlipayApiException | RuntimeException e) {
            return false;
        }
    }

    private Map<String, Object> tradeCreate(String appId, Map<String, String> params) {
        JSONObject biz = params.get("biz_content") == null ? new JSONObject() : JSON.parseObject(params.get("biz_content"));
        for (String name : new String[]{"out_trade_no", "total_amount", "subject"}) {
            if (biz.getString(name) == null || biz.getString(name).isEmpty()) {
                return error("40002", "Invalid Arguments", "isv.missing-required-arg", "缺少必选参数：" + name);
            }
        }
        String outTradeNo = biz.getString("out_trade_no");
        BigDecimal amount;
        try {
            amount = new BigDecimal(biz.getString("total_amount"));
        } catch (NumberFormatException e) {
            amount = BigDecimal.ZERO;
        }
        if (amount.scale() > 2 || amount.compareTo(new BigDecimal("0.01")) < 0 || amount.compareTo(new BigDecimal("100000000")) > 0) {
            return error("40004", "Business Failed", "ACQ.INVALID_PARAMETER", "参数无效：total_amount");
        }
        String buyerId = biz.getString("buyer_id");
        if (buyerId != null && !appId.equals(userIds.get(buyerId))) {
            return error("40004", "Business Failed", "ACQ.INVALID_PARAMETER", "买家不存在：buyer_id");
        }
        // A buyer who authorizes again comes back with another code, and so another user id: the buyer is not
        // part of the terms that a repeated out_trade_no must match.
        String key = appId + "|" + params.get("app_auth_token") + "|" + outTradeNo;
        String terms = amount.setScale(2).toPlainString() + "|" + biz.getString("subject");
        String[] trade = trades.computeIfAbsent(key, k -> new String[]{terms,
                new SimpleDateFormat("yyyyMMdd").format(new Date()) + "22" + StubServer.digits(k, 10)
                        + String.format("%08d", sequence.incrementAndGet())});
        if (!trade[0].equals(terms)) {
            return error("40004", "Business Failed", "ACQ.CONTEXT_INCONSISTENT", "交易信息被篡改");
        }
        Map<String, Object> node = success();
        node.put("out_trade_no", outTradeNo);
        node.put("trade_no", trade[1]);
        return node;
    }

    private Map<String, Object> oauthToken(String appId, Map<String, String> params) {
        String code = params.get("code");
        if (!"authorization_code".equals(params.get("grant_type"))) {
            return error("40002", "Invalid Arguments", "isv.invalid-parameter", "参数无效：grant_type");
        }
        if (code == null || code.isEmpty() || !usedCodes.add(appId + "|" + code)) {
            return error("40002", "Invalid Arguments", "isv.code-invalid", "授权码code无效");
        }
        String seed = appId + "|" + code;
        String userId = "2088" + StubServer.digits(seed, 12);
        userIds.put(userId, appId);
        Map<String, Object> node = new LinkedHashMap<>();
        node.put("access_token", "authusrB" + StubServer.hex("access|" + seed, 32));
        node.put("auth_start", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
        node.put("expires_in", 31536000);
        node.put("re_expires_in", 31536000);
        node.put("refresh_token", "authusrB" + StubServer.hex("refresh|" + seed, 32));
        node.put("user_id", userId);
        return node;
    }

    private static Map<String, Object> success() {
        Map<String, Object> node = new LinkedHashMap<>();
        node.put("code", "10000");
        node.put("msg", "Success");
        return node;
    }

    private static Map<String, Object> error(String code, String msg, String subCode, String subMsg) {
        Map<String, Object> node = new LinkedHashMap<>();
        node.put("code", code);
        node.put("msg", msg);
        node.put("sub_code", subCode);
        node.put("sub_msg", subMsg);
        return node;
    }

    /**
     * Compact JSON {@code {"<root>":{...},"sign":"..."}}, signed over the node's text exactly as it is sent.
     */
    private String answer(String root, Map<String, Object> node) throws AlipayApiException {
        String content = JSON.toJSONString(node);
        String sign = AlipaySignature.rsaSign(content, privateKey, "utf-8", "RSA2");
        return "{\"" + root + "\":" + content + ",\"sign\":\"" + sign + "\"}";
    }
}
