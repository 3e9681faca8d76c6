/*
 * Fetches a QR code image for a text from a remote HTTP API and returns it as a base64 data URI.
 * Spring injects the API key into a static field through an instance setter, so the static get
 * method works only after this component has been created.
 */
package com.pelmevex.pay.utils;

import com.alibaba.fastjson.JSONObject;
import com.pelmevex.pay.enums.ErrorInfo;
import com.pelmevex.pay.exception.BusinessException;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class QrCodeUtil {

    private static String key;

    /**
     * Spring calls this setter on the component instance to fill the static key that get reads.
     */
    @Value("${application.juhe.qrcode.key}")
    public void setKey(String key) {
        QrCodeUtil.key = key;
    }

    public static String get(String text) {
        try {
            String url = "http://apis.juhe.cn/qrcode/api?w=300&key={key}&text={text}"
                    .replace("{key}", key)
                    .replace("{text}", URLEncoder.encode(text, StandardCharsets.UTF_8));
            String apiResult = HttpUtil.doGet(url);
            JSONObject resultJson = JSONObject.parseObject(apiResult);
            // A non-zero error_code is turned into a business error; the catch below wraps that
            // error, and any network or parse failure, under the same error code.
            if (resultJson.getInteger("error_code") != 0) {
                throw new BusinessException(ErrorInfo.API_JUHE_QRCODE_UNKNOWN);
            }
            // The base64 image gets a data-URI prefix so callers can use it directly as an image
            // source.
            return "data:;base64," + resultJson.getJSONObject("result").getString("base64_image");
        } catch (Exception e) {
            throw new BusinessException(ErrorInfo.API_JUHE_QRCODE_UNKNOWN, e);
        }
    }


}
