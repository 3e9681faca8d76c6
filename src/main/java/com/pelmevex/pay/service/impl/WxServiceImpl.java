/*
 * Submits and maintains WeChat Pay small-merchant applications, uploads their media, triggers
 * re-withdrawal and builds WeChat OAuth links. Every remote call follows one pattern. Request
 * fields go into a key-sorted TreeMap, which is signed with HMAC-SHA256 using the merchant key and
 * posted to a WeChat Pay endpoint. The XML reply is then parsed, and a BusinessException is thrown
 * unless both return_code and result_code are SUCCESS. applyMicro, alterMicro and bindBankCard
 * first call getCertficates to obtain the platform certificate that encrypts personal fields, then
 * write the result through WxMicroApplyService keyed by applyment id. The class-level transaction
 * covers only those local writes, never the WeChat call that already succeeded.
 */
package com.pelmevex.pay.service.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.github.binarywang.wxpay.util.SignUtils;
import com.pelmevex.pay.exception.BusinessException;
import com.pelmevex.pay.model.mybatis.WxMicroApplyWithBLOBs;
import com.pelmevex.pay.model.request.WxMicroAlterRequest;
import com.pelmevex.pay.model.request.WxMicroApplyInsertRequest;
import com.pelmevex.pay.model.request.WxMicroBindRequest;
import com.pelmevex.pay.properties.WxPayProperties;
import com.pelmevex.pay.service.SystemParametersService;
import com.pelmevex.pay.service.WxMicroApplyService;
import com.pelmevex.pay.service.WxService;
import com.pelmevex.pay.utils.RedisUtil;
import com.pelmevex.pay.utils.StringUtil;
import com.pelmevex.pay.utils.UUidUtil;
import com.pelmevex.pay.utils.WxEncryptUtil;
import com.pelmevex.pay.utils.WxHttpUtil;
import com.pelmevex.pay.utils.XmlUtil;

import java.io.IOException;
import java.util.Date;
import java.util.TreeMap;

import me.chanjar.weixin.common.util.http.URIUtil;
import me.chanjar.weixin.mp.api.WxMpInMemoryConfigStorage;
import me.chanjar.weixin.mp.api.WxMpService;
import me.chanjar.weixin.mp.api.impl.WxMpServiceImpl;

import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.multipart.MultipartFile;

/**
 * 微信相关接口类
 */
@Service
@Transactional(rollbackFor = Exception.class)
public class WxServiceImpl implements WxService {

    private static final Logger log = LoggerFactory.getLogger(WxServiceImpl.class);
    /**
     * Supplies the merchant id, the merchant key used for every signature, and the key path passed
     * to the certificate-bearing posts.
     */
    private final WxPayProperties wxPayProperties;
    /**
     * Default MP service used by getOAuth2Url when no per-call appId and secret are given.
     */
    private final WxMpService wxMpService;
    /**
     * Read only for the oAuth2Domain parameter that prefixes the OAuth callback URL.
     */
    private final SystemParametersService systemParametersService;
    /**
     * Local store of micro applications; every update here matches rows by applyment id.
     */
    private final WxMicroApplyService wxMicroApplyService;

    @Autowired
    public WxServiceImpl(WxPayProperties wxPayProperties, WxMpService wxMpService, SystemParametersService systemParametersService, WxMicroApplyService wxMicroApplyService) {
        this.wxPayProperties = wxPayProperties;
        this.wxMpService = wxMpService;
        this.systemParametersService = systemParametersService;
        this.wxMicroApplyService = wxMicroApplyService;
    }

    /**
     * Returns the raw certificates string from WeChat, which callers parse as JSON with a "data"
     * array. A fresh UUID nonce is generated on each call, and this is the only post here made
     * without the key path.
     */
    @Override
    public String getCertficates() throws IOException {
        TreeMap<String, String> dataMap = new TreeMap<>();
        dataMap.put("mch_id", wxPayProperties.getMchId());
        dataMap.put("nonce_str", UUidUtil.getUUid());
        dataMap.put("sign_type", "HMAC-SHA256");
        // The signature is computed before "sign" is added, so it never signs itself; the TreeMap
        // keeps keys in ascending order for the signing step.
        String sign = SignUtils.createSign(dataMap, "HMAC-SHA256",wxPayProperties.getMchKey(), null);
        //////微信api签名结束
        dataMap.put("sign", sign);
        String httpResult = WxHttpUtil.doPostXMLWithoutCert("https://api.mch.weixin.qq.com/risk/getcertficates", dataMap);
        JSONObject result = XmlUtil.parseXMLToMap(httpResult);
        // return_code reports whether the call itself went through and result_code whether the
        // business action did. For example, return SUCCESS with result FAIL passes this check but
        // fails the next, whose message joins result_code and err_code_des.
        if (!"SUCCESS".equals(result.get("return_code"))) {
            log.error(result.toJSONString());
            throw new BusinessException(result.getString("return_msg"));
        }
        if (!"SUCCESS".equals(result.get("result_code"))) {
            log.error(result.toJSONString());
            throw new BusinessException("返回信息:" + result.getString("result_code") + "\r\n错误描述:" + result.getString("err_code_des"));
        }
        return result.getString("certificates");
    }

    @Override
    public void applyMicro(WxMicroApplyInsertRequest wxMicroApplyInsertRequest) throws IOException {
        TreeMap<String, String> dataMap = new TreeMap<>();
        /////调微信获取平台证书
        String certficates = getCertficates();
        //////提取数据
        JSONArray data = JSONArray.parseArray(JSONObject.parseObject(certficates).getString("data"));
        // The serial number comes from the first entry only; the entry is re-serialized and
        // re-parsed so it can be read as a JSONObject whatever type fastjson stored it as.
        String certSn = JSONObject.parseObject(JSONObject.toJSONString(data.get(0))).getString("serial_no");
        // The certificate text derived from the array is the public key for every rsaEncrypt call
        // in this method.
        String cert = WxEncryptUtil.getWXCert(data);
        //////微信api调用
        dataMap.put("version", wxMicroApplyInsertRequest.getVersion());
        dataMap.put("cert_sn", certSn);
        dataMap.put("mch_id", wxPayProperties.getMchId());
        dataMap.put("nonce_str", wxMicroApplyInsertRequest.getNonceStr());
        dataMap.put("sign_type", wxMicroApplyInsertRequest.getSignType());
        dataMap.put("business_code", wxMicroApplyInsertRequest.getBusinessCode());
        dataMap.put("id_card_copy", wxMicroApplyInsertRequest.getIdCardCopy());
        dataMap.put("id_card_national", wxMicroApplyInsertRequest.getIdCardNational());
        // Personal fields are encrypted before signing, so the signature covers the ciphertext;
        // account_name and contact below are also filled from the ID card name.
        dataMap.put("id_card_name", WxEncryptUtil.rsaEncrypt(wxMicroApplyInsertRequest.getIdCardName(), cert));
        dataMap.put("id_card_number", WxEncryptUtil.rsaEncrypt(wxMicroApplyInsertRequest.getIdCardNumber(), cert));
        dataMap.put("id_card_valid_time", wxMicroApplyInsertRequest.getIdCardValidTime());
        dataMap.put("account_name", WxEncryptUtil.rsaEncrypt(wxMicroApplyInsertRequest.getIdCardName(), cert));
        dataMap.put("account_bank", wxMicroApplyInsertRequest.getAccountBank());
        dataMap.put("bank_address_code", wxMicroApplyInsertRequest.getBankAddressCode());
        // bank_name is sent only when the account bank is exactly "其他银行"; otherwise the key is
        // absent and not signed, though the stored record still copies the request's bank name.
        if ("其他银行".equals(wxMicroApplyInsertRequest.getAccountBank())) {
            dataMap.put("bank_name", wxMicroApplyInsertRequest.getBankName());
        }
        dataMap.put("account_number", WxEncryptUtil.rsaEncrypt(wxMicroApplyInsertRequest.getAccountNumber(), cert));
        dataMap.put("store_name", wxMicroApplyInsertRequest.getStoreName());
        dataMap.put("store_address_code", wxMicroApplyInsertRequest.getStoreAddressCode());
        dataMap.put("store_street", wxMicroApplyInsertRequest.getStoreStreet());
        dataMap.put("store_entrance_pic", wxMicroApplyInsertRequest.getStoreEntrancePic());
        dataMap.put("indoor_pic", wxMicroApplyInsertRequest.getIndoorPic());
        dataMap.put("merchant_shortname", wxMicroApplyInsertRequest.getMerchantShortname());
        dataMap.put("service_phone", wxMicroApplyInsertRequest.getServicePhone());
        dataMap.put("product_desc", wxMicroApplyInsertRequest.getProductDesc());
        // Fixed rate; the saved record reads it back from dataMap so the stored rate always
        // matches what was sent.
        dataMap.put("rate", "0.38%");
        dataMap.put("contact", WxEncryptUtil.rsaEncrypt(wxMicroApplyInsertRequest.getIdCardName(), cert));
        dataMap.put("contact_phone", WxEncryptUtil.rsaEncrypt(wxMicroApplyInsertRequest.getContactPhone(), cert));
        String sign = SignUtils.createSign(dataMap, "HMAC-SHA256",wxPayProperties.getMchKey(), null);
        //////微信api签名结束
        dataMap.put("sign", sign);
        // This and the later submission calls post with the merchant key path, unlike the
        // certificate request.
        String httpResult = WxHttpUtil.doPostXMLWithCert("https://api.mch.weixin.qq.com/applyment/micro/submit", dataMap, wxPayProperties.getKeyPath());
        JSONObject result = XmlUtil.parseXMLToMap(httpResult);
        if (!"SUCCESS".equals(result.get("return_code"))) {
            log.error(result.toJSONString());
            throw new BusinessException(result.getString("return_msg"));
        }
        if (!"SUCCESS".equals(result.get("result_code"))) {
            log.error(result.toJSONString());
            throw new BusinessException("返回信息:" + result.getString("result_code") + "\r\n错误描述:" + result.getString("err_code_des"));
        }
        //////入库
        WxMicroApplyWithBLOBs order = WxMicroApplyWithBLOBs.builder()
                .idCardName(wxMicroApplyInsertRequest.getIdCardName())
                .idCardNumber(wxMicroApplyInsertRequest.getIdCardNumber())
                .accountBank(wxMicroApplyInsertRequest.getAccountBank())
                .bankAddressCode(wxMicroApplyInsertRequest.getBankAddressCode())
                .bankName(wxMicroApplyInsertRequest.getBankName())
                .accountNumber(wxMicroApplyInsertRequest.getAccountNumber())
                .storeName(wxMicroApplyInsertRequest.getStoreName())
                .storeStreet(wxMicroApplyInsertRequest.getStoreStreet())
                .storeAddressCode(wxMicroApplyInsertRequest.getStoreAddressCode())
                .merchantShortname(wxMicroApplyInsertRequest.getMerchantShortname())
                .servicePhone(wxMicroApplyInsertRequest.getServicePhone())
                .productDesc(wxMicroApplyInsertRequest.getProductDesc())
                .rate(dataMap.get("rate"))
                .contactPhone(wxMicroApplyInsertRequest.getContactPhone())
                .applymentId(result.getString("applyment_id"))
                .businessCode(wxMicroApplyInsertRequest.getBusinessCode())
                .createTime(new Date())
                .build();
        // Runs only after both result checks pass. The row stores the plaintext request values
        // rather than the encrypted ones, plus the applyment_id from the reply, which later
        // updates use as their key.
        wxMicroApplyService.insertSelective(order);
    }

    /**
     * Changes the merchant name and contact phone of an existing sub-merchant, then mirrors both
     * into the local row.
     */
    @Override
    public void alterMicro(WxMicroAlterRequest wxMicroAlterRequest) throws IOException {
        TreeMap<String, String> dataMap = new TreeMap<>();
        /////调微信获取平台证书
        String certficates = getCertficates();
        //////提取数据
        JSONArray data = JSONArray.parseArray(JSONObject.parseObject(certficates).getString("data"));
        String certSn = JSONObject.parseObject(JSONObject.toJSONString(data.get(0))).getString("serial_no");
        String cert = WxEncryptUtil.getWXCert(data);
        //////微信api调用
        dataMap.put("version", wxMicroAlterRequest.getVersion());
        dataMap.put("cert_sn", certSn);
        dataMap.put("mch_id", wxPayProperties.getMchId());
        dataMap.put("nonce_str", wxMicroAlterRequest.getNonceStr());
        dataMap.put("sign_type", wxMicroAlterRequest.getSignType());
        dataMap.put("sub_mch_id", wxMicroAlterRequest.getSubMchId());
        dataMap.put("merchant_name", wxMicroAlterRequest.getMerchantName());
        // Only the phone is encrypted here; merchant_name goes in plain text.
        dataMap.put("mobile_phone", WxEncryptUtil.rsaEncrypt(wxMicroAlterRequest.getMobilePhone(), cert));
        String sign = SignUtils.createSign(dataMap, "HMAC-SHA256",wxPayProperties.getMchKey(), null);
        //////微信api签名结束
        dataMap.put("sign", sign);
        String httpResult = WxHttpUtil.doPostXMLWithCert("https://api.mch.weixin.qq.com/applyment/micro/modifycontactinfo", dataMap, wxPayProperties.getKeyPath());
        JSONObject result = XmlUtil.parseXMLToMap(httpResult);
        if (!"SUCCESS".equals(result.get("return_code"))) {
            log.error(result.toJSONString());
            throw new BusinessException(result.getString("return_msg"));
        }
        if (!"SUCCESS".equals(result.get("result_code"))) {
            log.error(result.toJSONString());
            throw new BusinessException("返回信息:" + result.getString("result_code") + "\r\n错误描述:" + result.getString("err_code_des"));
        }
        //////入库
        WxMicroApplyWithBLOBs order = WxMicroApplyWithBLOBs.builder()
                .merchantShortname(wxMicroAlterRequest.getMerchantName())
                .contactPhone(wxMicroAlterRequest.getMobilePhone())
                .applymentId(wxMicroAlterRequest.getApplymentId())
                .build();
        // WeChat is addressed by sub_mch_id but the local row by the request's applymentId, so the
        // caller must supply a matching pair; the row receives the plaintext phone.
        wxMicroApplyService.updateByApplymentIdSelective(order);
    }

    /**
     * Replaces the settlement bank account of an existing sub-merchant and copies the new account
     * details into the local row.
     */
    @Override
    public void bindBankCard(WxMicroBindRequest wxMicroBindRequest) throws IOException {
        TreeMap<String, String> dataMap = new TreeMap<>();
        /////调微信获取平台证书
        String certficates = getCertficates();
        //////提取数据
        JSONArray data = JSONArray.parseArray(JSONObject.parseObject(certficates).getString("data"));
        String certSn = JSONObject.parseObject(JSONObject.toJSONString(data.get(0))).getString("serial_no");
        String cert = WxEncryptUtil.getWXCert(data);
        dataMap.put("version", wxMicroBindRequest.getVersion());
        dataMap.put("mch_id", wxPayProperties.getMchId());
        dataMap.put("nonce_str", wxMicroBindRequest.getNonceStr());
        dataMap.put("cert_sn", certSn);
        dataMap.put("sign_type", wxMicroBindRequest.getSignType());
        dataMap.put("sub_mch_id", wxMicroBindRequest.getSubMchId());
        // Only the account number is encrypted; bank_name is sent on every call here, unlike
        // applyMicro, which sends it only for the "other bank" case.
        dataMap.put("account_number", WxEncryptUtil.rsaEncrypt(wxMicroBindRequest.getAccountNumber(), cert));
        dataMap.put("bank_name", wxMicroBindRequest.getBankName());
        dataMap.put("account_bank", wxMicroBindRequest.getAccountBank());
        dataMap.put("bank_address_code", wxMicroBindRequest.getBankAddressCode());
        String sign = SignUtils.createSign(dataMap, "HMAC-SHA256",wxPayProperties.getMchKey(), null);
        //////微信api签名结束
        dataMap.put("sign", sign);
        String httpResult = WxHttpUtil.doPostXMLWithCert("https://api.mch.weixin.qq.com/applyment/micro/modifyarchives", dataMap, wxPayProperties.getKeyPath());
        JSONObject result = XmlUtil.parseXMLToMap(httpResult);
        if (!"SUCCESS".equals(result.get("return_code"))) {
            log.error(result.toJSONString());
            throw new BusinessException(result.getString("return_msg"));
        }
        if (!"SUCCESS".equals(result.get("result_code"))) {
            log.error(result.toJSONString());
            throw new BusinessException("返回信息:" + result.getString("result_code") + "\r\n错误描述:" + result.getString("err_code_des"));
        }
        //////入库
        WxMicroApplyWithBLOBs order = WxMicroApplyWithBLOBs.builder()
                .accountNumber(wxMicroBindRequest.getAccountNumber())
                .bankName(wxMicroBindRequest.getBankName())
                .accountBank(wxMicroBindRequest.getAccountBank())
                .bankAddressCode(wxMicroBindRequest.getBankAddressCode())
                .applymentId(wxMicroBindRequest.getApplymentId())
                .build();
        // Stores the plaintext account number with the bank fields against the applyment id from
        // the request.
        wxMicroApplyService.updateByApplymentIdSelective(order);
    }

    /**
     * Uploads one file and returns the media id WeChat assigns; no nonce is part of this request.
     */
    @Override
    public String uploadMedia(MultipartFile multipartFile) throws IOException {
        TreeMap<String, String> dataMap = new TreeMap<>();
        dataMap.put("mch_id", wxPayProperties.getMchId());
        dataMap.put("sign_type", "HMAC-SHA256");
        // The file content is read twice, once as a stream for the MD5 hash and again as bytes for
        // the upload body.
        dataMap.put("media_hash", WxEncryptUtil.md5HashCode(multipartFile.getInputStream()));
        // Only mch_id, sign_type and media_hash are signed; the file bytes are covered only
        // through their hash.
        String sign = SignUtils.createSign(dataMap, "HMAC-SHA256",wxPayProperties.getMchKey(), null);
        //////微信api签名结束
        dataMap.put("sign", sign);
        // The multipart body repeats the signed text fields, adds the file under "media" with its
        // original filename, and appends the signature.
        MultipartEntityBuilder builder = MultipartEntityBuilder.create();
        /////微信api调用
        builder.addTextBody("mch_id", wxPayProperties.getMchId(), ContentType.MULTIPART_FORM_DATA);
        builder.addBinaryBody("media", multipartFile.getBytes(), ContentType.DEFAULT_BINARY, multipartFile.getOriginalFilename());
        builder.addTextBody("media_hash", dataMap.get("media_hash"), ContentType.MULTIPART_FORM_DATA);
        builder.addTextBody("sign_type", "HMAC-SHA256", ContentType.MULTIPART_FORM_DATA);
        builder.addTextBody("sign", dataMap.get("sign"), ContentType.MULTIPART_FORM_DATA);
        //////微信api调用结束
        String httpResult = WxHttpUtil.doPostFormWithCert("https://api.mch.weixin.qq.com/secapi/mch/uploadmedia", wxPayProperties.getMchId(), wxPayProperties.getKeyPath(), builder);
        // The reply is XML even though the request was a multipart form.
        JSONObject result = XmlUtil.parseXMLToMap(httpResult);
        if (!"SUCCESS".equals(result.get("return_code"))) {
            log.error(result.toJSONString());
            throw new BusinessException(result.getString("return_msg"));
        }
        if (!"SUCCESS".equals(result.get("result_code"))) {
            log.error(result.toJSONString());
            throw new BusinessException("返回信息:" + result.getString("result_code") + "\r\n错误描述:" + result.getString("err_code_des"));
        }
        // The returned id is what WeChat assigns to the uploaded file.
        return result.getString("media_id");
    }

    /**
     * Fetches the current application state from WeChat, writes it into the local row and returns
     * the refreshed row; version is fixed at "1.0" and the nonce is fresh.
     */
    @Override
    public WxMicroApplyWithBLOBs getApplyState(String applymentId) {
        TreeMap<String, String> dataMap = new TreeMap<>();
        dataMap.put("version", "1.0");
        dataMap.put("mch_id", wxPayProperties.getMchId());
        dataMap.put("nonce_str", UUidUtil.getUUid());
        dataMap.put("sign_type", "HMAC-SHA256");
        dataMap.put("applyment_id", applymentId);
        String sign = SignUtils.createSign(dataMap, "HMAC-SHA256",wxPayProperties.getMchKey(), null);
        //////微信api签名结束
        dataMap.put("sign", sign);
        String httpResult = WxHttpUtil.doPostXMLWithCert("https://api.mch.weixin.qq.com/applyment/micro/getstate", dataMap, wxPayProperties.getKeyPath());
        JSONObject result = XmlUtil.parseXMLToMap(httpResult);
        if (!"SUCCESS".equals(result.get("return_code"))) {
            log.error(result.toJSONString());
            throw new BusinessException(result.getString("return_msg"));
        }
        if (!"SUCCESS".equals(result.get("result_code"))) {
            log.error(result.toJSONString());
            throw new BusinessException("返回信息:" + result.getString("result_code") + "\r\n错误描述:" + result.getString("err_code_des"));
        }
        String applymentState = result.getString("applyment_state");
        WxMicroApplyWithBLOBs order = WxMicroApplyWithBLOBs.builder()
                .applymentId(applymentId)
                .applymentState(applymentState)
                .applymentStateDesc(result.getString("applyment_state_desc"))
                .build();
        // Fields are chosen by state: TO_BE_SIGNED or FINISH add the sub-merchant id and signing
        // URL, and REJECTED adds the audit detail. Any other state saves only the state and its
        // description.
        if ("TO_BE_SIGNED".equals(applymentState) || "FINISH".equals(applymentState)) {
            order.setSubMchId(result.getString("sub_mch_id"));
            order.setSignUrl(result.getString("sign_url"));
        }
        if ("REJECTED".equals(applymentState)) {
            order.setAuditDetail(result.getString("audit_detail"));
        }
        // The update is followed by a re-read so the caller gets the full stored row, including
        // fields this call did not touch.
        wxMicroApplyService.updateByApplymentIdSelective(order);
        return wxMicroApplyService.selectByApplymentId(applymentId);
    }

    /**
     * Asks WeChat to retry automatic withdrawal for a sub-merchant on the given date. dateStr is
     * passed through unchanged, nothing is stored, and success is signalled only by returning
     * without an exception.
     */
    @Override
    public void reWithdraw(String subMchId, String dateStr) {
        TreeMap<String, String> dataMap = new TreeMap<>();
        dataMap.put("mch_id", wxPayProperties.getMchId());
        dataMap.put("sub_mch_id", subMchId);
        dataMap.put("sign_type", "HMAC-SHA256");
        dataMap.put("date", dateStr);
        dataMap.put("nonce_str", UUidUtil.getUUid());
        String sign = SignUtils.createSign(dataMap, "HMAC-SHA256",wxPayProperties.getMchKey(), null);
        //////微信api签名结束
        dataMap.put("sign", sign);
        String httpResult = WxHttpUtil.doPostXMLWithCert("https://api.mch.weixin.qq.com/fund/reautowithdrawbydate", dataMap, wxPayProperties.getKeyPath());
        JSONObject result = XmlUtil.parseXMLToMap(httpResult);
        if (!"SUCCESS".equals(result.get("return_code"))) {
            log.error(result.toJSONString());
            throw new BusinessException(result.getString("return_msg"));
        }
        if (!"SUCCESS".equals(result.get("result_code"))) {
            log.error(result.toJSONString());
            throw new BusinessException("返回信息:" + result.getString("result_code") + "\r\n错误描述:" + result.getString("err_code_des"));
        }
    }

    /**
     * Returns a WeChat authorization URL whose callback is the checkout "go" endpoint carrying the
     * order and redirect details.
     */
    @Override
    public String getOAuth2Url(String orderId, String redirectUrl, String type, String appId, String secret) {
        /////切换appId和secret
        WxMpService oauthService = wxMpService;
        // Both appId and secret must be non-empty to switch accounts; if either is missing, the
        // injected service and its configured appId are used.
        if(StringUtil.isNotEmpty(appId)&&StringUtil.isNotEmpty(secret)){
            WxMpInMemoryConfigStorage config = new WxMpInMemoryConfigStorage();
            config.setAppId(appId);
            config.setSecret(secret);
            // A new service with in-memory config is built for this call, so the shared injected
            // service keeps its own credentials.
            oauthService = new WxMpServiceImpl();
            oauthService.setWxMpConfigStorage(config);
            // 密钥不进链接，授权回来后按订单取
            RedisUtil.set("wx_" + orderId + "_secret", secret, 600L);
        }
        // Only redirectUrl is URI-encoded; orderId and type are appended as given. The appId
        // parameter is read from whichever service was chosen, so it reflects the override or the
        // default.
        String url = systemParametersService.selectByKey("oAuth2Domain").getValue() + "/checkstand/wx/pay/go?orderId=" + orderId + "&redirectUrl=" + URIUtil.encodeURIComponent(redirectUrl) + "&type=" + type+"&appId="+oauthService.getWxMpConfigStorage().getAppId();
        // Uses the snsapi_base scope with a null state argument.
        return oauthService.oauth2buildAuthorizationUrl(url, "snsapi_base", null);
    }
}
