/*
 * Plays the WeChat Pay XML API and WeChat OAuth in memory. handle parses an XML or multipart
 * request, checks the mch id, the client certificate's CN on certificate paths and the MD5 or
 * HMAC-SHA256 sign, then dispatches by path and signs its XML answer with the request's sign type
 * and the mch key. OAuth remembers each openid it derives, so that a JSAPI unifiedorder can check
 * that the openid belongs to the app. A submit creates an applyment, getstate moves it on and
 * issues a sub mch id, and the modify and withdraw calls act only on sub mch ids issued that way.
 * All of this state lives in the instance's maps and is gone when the JVM ends.
 */
package com.pelmevex.pay.stubs;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.github.binarywang.wxpay.util.SignUtils;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The WeChat Pay API (XML over HTTPS, signed with the mch key by MD5 or HMAC-SHA256 per sign_type) and WeChat
 * OAuth. The small-merchant calls need the merchant's client certificate, whose CN is the mch id.
 */
class WxStub {

    static final Set<String> CERT_PATHS = Set.of("/applyment/micro/submit", "/applyment/micro/getstate",
            "/applyment/micro/modifycontactinfo", "/applyment/micro/modifyarchives", "/secapi/mch/uploadmedia",
            "/fund/reautowithdrawbydate");

    static final Set<String> PATHS = Set.of("/pay/unifiedorder", "/risk/getcertficates", "/applyment/micro/submit",
            "/applyment/micro/getstate", "/applyment/micro/modifycontactinfo", "/applyment/micro/modifyarchives",
            "/secapi/mch/uploadmedia", "/fund/reautowithdrawbydate");

    /**
     * Fields of a submission that come RSA-encrypted with the platform certificate.
     */
    private static final String[] ENCRYPTED = {"id_card_name", "id_card_number", "account_name", "account_number",
            "contact", "contact_phone"};

    private static final String[] SUBMIT_REQUIRED = {"business_code", "id_card_copy", "id_card_national",
            "id_card_name", "id_card_number", "id_card_valid_time", "account_name", "account_bank", "bank_address_code",
            "account_number", "store_name", "store_address_code", "store_street", "store_entrance_pic", "indoor_pic",
            "merchant_shortname", "service_phone", "product_desc", "rate", "contact", "contact_phone"};

    private static final String OTHER_BANK = "其他银行";

    private final Properties props;

    private final String platformPem;

    private final PrivateKey platformKey;

    private final X509Certificate platformCert;

    private final String serialNo;

    private final SecureRandom random = new SecureRandom();

    /**
     * openids issued by OAuth, to the app they were issued to
     */
    private final Map<String, String> openIds = new ConcurrentHashMap<>();

    private final Set<String> usedCodes = ConcurrentHashMap.newKeySet();

    /**
     * mch, sub mch and out_trade_no to the order's terms and its prepay_id
     */
    private final Map<String, String[]> orders = new ConcurrentHashMap<>();

    private final Map<String, Applyment> applyments = new ConcurrentHashMap<>();

    private final Map<String, Applyment> subMchs = new ConcurrentHashMap<>();

    private static class Applyment {
        final String id;
        final String mchId;
        final Map<String, String> form;
        String state;
        String subMchId;

        Applyment(String id, String mchId, Map<String, String> form) {
            this.id = id;
            this.mchId = mchId;
            this.form = form;
        }
    }

    WxStub(Properties props) throws Exception {
        this.props = props;
        this.platformPem = new String(Files.readAllBytes(StubServer.DIR.resolve("wx_platform_cert.pem")),
                StandardCharsets.UTF_8);
        this.platformKey = StubServer.privateKey("wx_platform_key.pem");
        this.platformCert = StubServer.certificate("wx_platform_cert.pem");
        this.serialNo = platformCert.getSerialNumber().toString(16).toUpperCase();
    }

    /**
     * {@code GET /sns/oauth2/access_token}: an openid derived from the code, for a known app id and secret.
     */
    String oauth(Map<String, String> query) {
        String appId = query.get("appid");
        String secret = appId == null ? null : props.getProperty("wx.app." + appId);
        String code = query.get("code");
        if (secret == null) {
            return oauthError(40013, "invalid appid");
        }
        if (!secret.equals(query.get("secret"))) {
            return oauthError(40125, "invalid appsecret");
        }
        if (!"authorization_code".equals(query.get("grant_type"))) {
            return oauthError(40002, "invalid grant_type");
        }
        if (code == null || code.isEmpty()) {
            return oauthError(41008, "missing code");
        }
        // Any non-empty code is accepted the first time it is seen, unlike WeChat OAuth, which
        // only exchanges a code it issued when the user authorized and lets an unused one expire;
        // here a used code is remembered until the JVM ends.
        if (!usedCodes.add(appId + "|" + code)) {
            return oauthError(40163, "code been used");
        }
        String seed = appId + "|" + code;
        String openId = "o" + Base64.getUrlEncoder().withoutPadding().encodeToString(StubServer.sha256("openid|" + seed))
                .substring(0, 27);
        openIds.put(openId, appId);
        JSONObject answer = new JSONObject(true);
        answer.put("access_token", StubServer.hex("access|" + seed, 64));
        answer.put("expires_in", 7200);
        answer.put("refresh_token", StubServer.hex("refresh|" + seed, 64));
        answer.put("openid", openId);
        answer.put("scope", "snsapi_base");
        return answer.toJSONString();
    }

    private static String oauthError(int code, String message) {
        JSONObject answer = new JSONObject(true);
        answer.put("errcode", code);
        answer.put("errmsg", message);
        return answer.toJSONString();
    }

    /**
     * One WeChat Pay call: checks the client certificate where one is needed, the mch id and the sign, then
     * answers in XML signed the way the request was.
     */
    String handle(String path, String contentType, byte[] body, Certificate[] peer) throws Exception {
        Map<String, String> request = new HashMap<>();
        byte[] media = null;
        try {
            if ("/secapi/mch/uploadmedia".equals(path)) {
                Map<String, byte[]> parts = multipart(contentType, body);
                media = parts.remove("media");
                parts.forEach((name, value) -> request.put(name, new String(value, StandardCharsets.UTF_8)));
            } else {
                request.putAll(parseXml(body));
            }
        } catch (Exception e) {
            return fail("请求格式错误");
        }
        String mchId = request.get("mch_id");
        String key = mchId == null ? null : props.getProperty("wx.mch." + mchId);
        if (key == null) {
            return fail("mch_id参数错误");
        }
        if (CERT_PATHS.contains(path)) {
            if (peer == null || peer.length == 0) {
                return fail("请使用商户API证书");
            }
            if (!mchId.equals(commonName((X509Certificate) peer[0]))) {
                return fail("商户API证书与mch_id不符");
            }
        }
        String signType = request.get("sign_type") == null ? "MD5" : request.get("sign_type");
        if (!"MD5".equals(signType) && !"HMAC-SHA256".equals(signType)) {
            return fail("sign_type参数错误");
        }
        // A request without nonce_str passes here as long as its sign matches, whereas WeChat Pay
        // requires nonce_str on these calls.
        if (!SignUtils.createSign(request, signType, key, null).equals(request.get("sign"))) {
            return fail("签名错误");
        }
        Map<String, String> result;
        switch (path) {
            case "/pay/unifiedorder":
                result = unifiedOrder(mchId, request);
                break;
            case "/risk/getcertficates":
                result = certificates(key);
                break;
            case "/applyment/micro/submit":
                result = submit(mchId, request);
                break;
            case "/applyment/micro/getstate":
                result = state(mchId, request);
                break;
            case "/applyment/micro/modifycontactinfo":
                result = modifyContact(mchId, request);
                break;
            case "/applyment/micro/modifyarchives":
                result = modifyArchives(mchId, request);
                break;
            case "/secapi/mch/uploadmedia":
                result = uploadMedia(mchId, request, media);
                break;
            default:
                result = reWithdraw(mchId, request);
        }
        Map<String, String> answer = new LinkedHashMap<>();
        answer.put("return_code", "SUCCESS");
        answer.put("return_msg", "OK");
        answer.put("mch_id", mchId);
        answer.put("nonce_str", nonce(32));
        answer.put("result_code", "SUCCESS");
        answer.putAll(result);
        answer.put("sign", SignUtils.createSign(answer, signType, key, null));
        return toXml(answer);
    }

    private Map<String, String> unifiedOrder(String mchId, Map<String, String> request) {
        String appId = request.get("appid");
        if (appId == null || props.getProperty("wx.app." + appId) == null) {
            return error("APPID_NOT_EXIST", "appid不存在");
        }
        for (String name : new String[]{"body", "out_trade_no", "total_fee", "spbill_create_ip", "notify_url", "trade_type"}) {
            if (isEmpty(request.get(name))) {
                return error("PARAM_ERROR", "缺少参数：" + name);
            }
        }
        if (!request.get("total_fee").matches("[1-9]\\d{0,9}")) {
            return error("PARAM_ERROR", "total_fee参数错误");
        }
        String tradeType = request.get("trade_type");
        if ("JSAPI".equals(tradeType)) {
            if (!appId.equals(openIds.get(String.valueOf(request.get("openid"))))) {
                return error("PARAM_ERROR", "appid和openid不匹配");
            }
        } else if ("NATIVE".equals(tradeType)) {
            if (isEmpty(request.get("product_id"))) {
                return error("PARAM_ERROR", "缺少参数：product_id");
            }
        } else if (!"MWEB".equals(tradeType)) {
            return error("PARAM_ERROR", "trade_type参数错误");
        }
        // A payer who authorizes again comes back with another openid, so the openid is not part of the terms
        // that a repeated out_trade_no must match.
        String orderKey = mchId + "|" + request.get("sub_mch_id") + "|" + request.get("out_trade_no");
        String terms = appId + "|" + request.get("total_fee") + "|" + tradeType + "|" + request.get("body") + "|"
                + request.get("product_id");
        // A repeated out_trade_no with the same terms gets the first prepay_id back for as long as
        // the JVM runs, whereas a WeChat Pay prepay_id expires after two hours.
        String[] order = orders.computeIfAbsent(orderKey, k -> new String[]{terms,
                "wx" + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + StubServer.hex(k + "|" + terms, 20)});
        if (!order[0].equals(terms)) {
            return error("INVALID_REQUEST", "201 商户订单号重复");
        }
        String prepayId = order[1];
        Map<String, String> result = new LinkedHashMap<>();
        result.put("appid", appId);
        if (request.get("sub_mch_id") != null) {
            result.put("sub_mch_id", request.get("sub_mch_id"));
        }
        result.put("trade_type", tradeType);
        result.put("prepay_id", prepayId);
        // The code_url and mweb_url are built from hashes of the prepay_id and lead to no payment
        // page, unlike the ones WeChat Pay returns.
        if ("NATIVE".equals(tradeType)) {
            result.put("code_url", "weixin://wxpay/bizpayurl?pr=" + Base64.getUrlEncoder().withoutPadding()
                    .encodeToString(StubServer.sha256(prepayId)).substring(0, 7));
        } else if ("MWEB".equals(tradeType)) {
            result.put("mweb_url", "https://wx.tenpay.com/cgi-bin/mmpayweb-bin/checkmweb?prepay_id=" + prepayId
                    + "&package=" + StubServer.digits(prepayId, 10));
        }
        return result;
    }

    /**
     * The platform certificate, encrypted with AES-256-GCM under the mch key.
     */
    private Map<String, String> certificates(String key) throws Exception {
        String nonce = nonce(12);
        String associatedData = "certificate";
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"),
                new GCMParameterSpec(128, nonce.getBytes(StandardCharsets.UTF_8)));
        cipher.updateAAD(associatedData.getBytes(StandardCharsets.UTF_8));
        byte[] cipherText = cipher.doFinal(platformPem.getBytes(StandardCharsets.UTF_8));
        JSONObject encrypted = new JSONObject(true);
        encrypted.put("algorithm", "AEAD_AES_256_GCM");
        encrypted.put("nonce", nonce);
        encrypted.put("associated_data", associatedData);
        encrypted.put("ciphertext", Base64.getEncoder().encodeToString(cipherText));
        SimpleDateFormat time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        JSONObject certificate = new JSONObject(true);
        certificate.put("serial_no", serialNo);
        certificate.put("effective_time", time.format(platformCert.getNotBefore()));
        certificate.put("expire_time", time.format(platformCert.getNotAfter()));
        certificate.put("encrypt_certificate", encrypted);
        JSONArray data = new JSONArray();
        data.add(certificate);
        JSONObject certificates = new JSONObject();
        certificates.put("data", data);
        Map<String, String> result = new LinkedHashMap<>();
        result.put("certificates", certificates.toJSONString());
        return result;
    }

    private Map<String, String> submit(String mchId, Map<String, String> request) {
        if (!serialNo.equals(request.get("cert_sn"))) {
            return error("PARAM_ERROR", "cert_sn与平台证书序列号不符");
        }
        for (String name : SUBMIT_REQUIRED) {
            if (isEmpty(request.get(name))) {
                return error("PARAM_ERROR", "缺少参数：" + name);
            }
        }
        if (OTHER_BANK.equals(request.get("account_bank")) && isEmpty(request.get("bank_name"))) {
            return error("PARAM_ERROR", "缺少参数：bank_name");
        }
        Map<String, String> form = new ConcurrentHashMap<>(request);
        for (String name : ENCRYPTED) {
            String plain = decrypt(request.get(name));
            if (plain == null) {
                return error("PARAM_ERROR", name + "解密失败，请用平台证书加密");
            }
            form.put(name, plain);
        }
        // One business_code is one applyment: submitting it again answers the same applyment_id.
        String id = "2000002" + StubServer.digits(mchId + "|" + request.get("business_code"), 9);
        applyments.computeIfAbsent(id, k -> new Applyment(k, mchId, form));
        Map<String, String> result = new LinkedHashMap<>();
        result.put("applyment_id", id);
        return result;
    }

    /**
     * A submission with a bad id card number, or an account name other than the id card name, is rejected;
     * otherwise each query moves it on: AUDITING, TO_BE_SIGNED (the sub mch id is issued), FINISH.
     */
    private Map<String, String> state(String mchId, Map<String, String> request) {
        Applyment applyment = applyments.get(String.valueOf(request.get("applyment_id")));
        if (applyment == null || !applyment.mchId.equals(mchId)) {
            return error("PARAM_ERROR", "申请单不存在");
        }
        Map<String, String> result = new LinkedHashMap<>();
        result.put("applyment_id", applyment.id);
        JSONArray details = new JSONArray();
        // The only grounds for rejection here are a failed id card check digit and an account name
        // that differs from the id card name.
        if (!idCardNumber(applyment.form.get("id_card_number"))) {
            details.add(detail("id_card_number", "身份证号码校验不通过"));
        }
        if (!applyment.form.get("account_name").equals(applyment.form.get("id_card_name"))) {
            details.add(detail("account_name", "开户名称与身份证姓名不一致"));
        }
        if (!details.isEmpty()) {
            JSONObject audit = new JSONObject();
            audit.put("audit_detail", details);
            result.put("applyment_state", "REJECTED");
            result.put("applyment_state_desc", "已驳回");
            result.put("audit_detail", audit.toJSONString());
            return result;
        }
        // Each getstate query moves an applyment that passes both checks one state on, so the
        // third query reaches FINISH; WeChat Pay moves an applyment through its own review, and
        // querying it changes nothing.
        synchronized (applyment) {
            if (applyment.state == null) {
                applyment.state = "AUDITING";
            } else if ("AUDITING".equals(applyment.state)) {
                applyment.state = "TO_BE_SIGNED";
                applyment.subMchId = "16" + StubServer.digits("sub_mch_id|" + applyment.id, 8);
                subMchs.put(applyment.subMchId, applyment);
            } else {
                applyment.state = "FINISH";
            }
        }
        result.put("applyment_state", applyment.state);
        if ("AUDITING".equals(applyment.state)) {
            result.put("applyment_state_desc", "审核中");
        } else if ("TO_BE_SIGNED".equals(applyment.state)) {
            result.put("applyment_state_desc", "待签约");
            result.put("sub_mch_id", applyment.subMchId);
            result.put("sign_url", "https://pay.weixin.qq.com/public/apply4ec_sign/s?applymentId=" + applyment.id
                    + "&sign=" + StubServer.hex("sign_url|" + applyment.id, 32));
        } else {
            result.put("applyment_state_desc", "完成");
            result.put("sub_mch_id", applyment.subMchId);
        }
        return result;
    }

    private Map<String, String> modifyContact(String mchId, Map<String, String> request) {
        Applyment applyment = subMch(mchId, request);
        if (applyment == null) {
            return error("PARAM_ERROR", "cert_sn或sub_mch_id错误");
        }
        String phone = request.get("mobile_phone");
        String name = request.get("merchant_name");
        if (isEmpty(phone) && isEmpty(name)) {
            return error("PARAM_ERROR", "缺少参数：mobile_phone或merchant_name");
        }
        if (!isEmpty(phone)) {
            phone = decrypt(phone);
            if (phone == null || !phone.matches("1\\d{10}")) {
                return error("PARAM_ERROR", "mobile_phone解密失败或格式错误");
            }
            applyment.form.put("contact_phone", phone);
        }
        if (!isEmpty(name)) {
            applyment.form.put("merchant_shortname", name);
        }
        Map<String, String> result = new LinkedHashMap<>();
        result.put("sub_mch_id", applyment.subMchId);
        return result;
    }

    private Map<String, String> modifyArchives(String mchId, Map<String, String> request) {
        Applyment applyment = subMch(mchId, request);
        if (applyment == null) {
            return error("PARAM_ERROR", "cert_sn或sub_mch_id错误");
        }
        for (String name : new String[]{"account_number", "account_bank", "bank_address_code"}) {
            if (isEmpty(request.get(name))) {
                return error("PARAM_ERROR", "缺少参数：" + name);
            }
        }
        if (OTHER_BANK.equals(request.get("account_bank")) && isEmpty(request.get("bank_name"))) {
            return error("PARAM_ERROR", "缺少参数：bank_name");
        }
        String accountNumber = decrypt(request.get("account_number"));
        if (accountNumber == null) {
            return error("PARAM_ERROR", "account_number解密失败，请用平台证书加密");
        }
        applyment.form.put("account_number", accountNumber);
        applyment.form.put("account_bank", request.get("account_bank"));
        applyment.form.put("bank_address_code", request.get("bank_address_code"));
        if (request.get("bank_name") != null) {
            applyment.form.put("bank_name", request.get("bank_name"));
        }
        Map<String, String> result = new LinkedHashMap<>();
        result.put("sub_mch_id", applyment.subMchId);
        return result;
    }

    /**
     * The applyment of a sub mch id that this stand-in issued to mchId, if the request names the platform
     * certificate's serial number.
     */
    private Applyment subMch(String mchId, Map<String, String> request) {
        Applyment applyment = subMchs.get(String.valueOf(request.get("sub_mch_id")));
        if (!serialNo.equals(request.get("cert_sn")) || applyment == null || !applyment.mchId.equals(mchId)) {
            return null;
        }
        return applyment;
    }

    private Map<String, String> uploadMedia(String mchId, Map<String, String> request, byte[] media) throws Exception {
        if (media == null || media.length == 0) {
            return error("PARAM_ERROR", "缺少参数：media");
        }
        String hash = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(media)));
        if (!hash.equals(request.get("media_hash"))) {
            return error("PARAM_ERROR", "media_hash与图片内容不符");
        }
        Map<String, String> result = new LinkedHashMap<>();
        result.put("media_id", Base64.getUrlEncoder().withoutPadding()
                .encodeToString(StubServer.sha256("media|" + mchId + "|" + hash)));
        return result;
    }

    /**
     * Withdraws again a past day's takings of a signed sub merchant; the same day answers the same withdraw_id.
     */
    private Map<String, String> reWithdraw(String mchId, Map<String, String> request) {
        Applyment applyment = subMchs.get(String.valueOf(request.get("sub_mch_id")));
        if (applyment == null || !applyment.mchId.equals(mchId)) {
            return error("PARAM_ERROR", "sub_mch_id不存在");
        }
        if (!"FINISH".equals(applyment.state)) {
            return error("PARAM_ERROR", "子商户未完成签约");
        }
        String date = request.get("date");
        LocalDate day;
        try {
            day = LocalDate.parse(String.valueOf(date), DateTimeFormatter.BASIC_ISO_DATE);
        } catch (RuntimeException e) {
            return error("PARAM_ERROR", "date参数错误");
        }
        if (!day.isBefore(LocalDate.now())) {
            return error("PARAM_ERROR", "date须早于今天");
        }
        Map<String, String> result = new LinkedHashMap<>();
        result.put("sub_mch_id", applyment.subMchId);
        result.put("date", date);
        result.put("withdraw_id", date + StubServer.digits("withdraw|" + applyment.subMchId + "|" + date, 12));
        return result;
    }

    private String decrypt(String cipherText) {
        try {
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.DECRYPT_MODE, platformKey);
            return new String(cipher.doFinal(Base64.getDecoder().decode(cipherText)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * 18 characters, the last a check digit over the first 17.
     */
    private static boolean idCardNumber(String number) {
        if (number == null || !number.matches("\\d{17}[\\dXx]")) {
            return false;
        }
        int[] weights = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};
        int sum = 0;
        for (int i = 0; i < 17; i++) {
            sum += (number.charAt(i) - '0') * weights[i];
        }
        return "10X98765432".charAt(sum % 11) == Character.toUpperCase(number.charAt(17));
    }

    private static JSONObject detail(String param, String reason) {
        JSONObject detail = new JSONObject(true);
        detail.put("param_name", param);
        detail.put("reject_reason", reason);
        return detail;
    }

    private static String commonName(X509Certificate certificate) throws Exception {
        for (Rdn rdn : new LdapName(certificate.getSubjectX500Principal().getName()).getRdns()) {
            if ("CN".equalsIgnoreCase(rdn.getType())) {
                return String.valueOf(rdn.getValue());
            }
        }
        return null;
    }

    private String nonce(int length) {
        String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
        StringBuilder nonce = new StringBuilder();
        for (int i = 0; i < length; i++) {
            nonce.append(chars.charAt(random.nextInt(chars.length())));
        }
        return nonce.toString();
    }

    private static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }

    private static Map<String, String> error(String code, String description) {
        Map<String, String> result = new LinkedHashMap<>();
        result.put("result_code", "FAIL");
        result.put("err_code", code);
        result.put("err_code_des", description);
        return result;
    }

    private static String fail(String message) {
        Map<String, String> answer = new LinkedHashMap<>();
        answer.put("return_code", "FAIL");
        answer.put("return_msg", message);
        return toXml(answer);
    }

    private static Map<String, String> parseXml(byte[] body) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        NodeList nodes = factory.newDocumentBuilder().parse(new ByteArrayInputStream(body)).getDocumentElement().getChildNodes();
        Map<String, String> fields = new HashMap<>();
        for (int i = 0; i < nodes.getLength(); i++) {
            Node node = nodes.item(i);
            if (node.getNodeType() == Node.ELEMENT_NODE) {
                fields.put(node.getNodeName(), node.getTextContent());
            }
        }
        return fields;
    }

    private static String toXml(Map<String, String> fields) {
        StringBuilder xml = new StringBuilder("<xml>");
        fields.forEach((name, value) -> xml.append('<').append(name).append("><![CDATA[").append(value)
                .append("]]></").append(name).append('>'));
        return xml.append("</xml>").toString();
    }

    /**
     * The parts of a multipart/form-data body by name.
     */
    private static Map<String, byte[]> multipart(String contentType, byte[] body) {
        Matcher boundary = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(String.valueOf(contentType));
        if (!boundary.find()) {
            throw new IllegalArgumentException("no multipart boundary");
        }
        // ISO-8859-1 maps each byte to one char and back, so binary parts survive the split.
        String text = new String(body, StandardCharsets.ISO_8859_1);
        Map<String, byte[]> parts = new HashMap<>();
        Pattern name = Pattern.compile(";\\s*name=\"([^\"]*)\"");
        for (String part : text.split(Pattern.quote("--" + boundary.group(1)))) {
            int head = part.indexOf("\r\n\r\n");
            if (head < 0 || !part.endsWith("\r\n")) {
                continue;
            }
            Matcher matcher = name.matcher(part.substring(0, head));
            if (matcher.find()) {
                parts.put(matcher.group(1), part.substring(head + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1));
            }
        }
        return parts;
    }
}
