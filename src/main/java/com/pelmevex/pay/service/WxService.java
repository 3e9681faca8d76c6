package com.pelmevex.pay.service;

import com.pelmevex.pay.model.mybatis.WxMicroApplyWithBLOBs;
import com.pelmevex.pay.model.request.WxMicroAlterRequest;
import com.pelmevex.pay.model.request.WxMicroApplyInsertRequest;
import com.pelmevex.pay.model.request.WxMicroBindRequest;

import java.io.IOException;

import org.springframework.web.multipart.MultipartFile;

public interface WxService {

    String getCertficates() throws IOException;

    void applyMicro(WxMicroApplyInsertRequest request) throws IOException;

    void alterMicro(WxMicroAlterRequest request) throws IOException;

    void bindBankCard(WxMicroBindRequest request) throws IOException;

    String uploadMedia(MultipartFile file) throws IOException;

    /**
     * Returns the apply record for applymentId; it declares IOException like the other remote
     * calls.
     */
    WxMicroApplyWithBLOBs getApplyState(String applymentId) throws IOException;

    /**
     * Unlike the calls above, it declares no IOException.
     */
    void reWithdraw(String subMchId, String dateStr);

    /**
     * Builds the OAuth2 URL that brings the buyer back to this order's redirectUrl, under the
     * account's own appId and secret when both are given, and declares no checked exception.
     */
    String getOAuth2Url(String orderId, String redirectUrl, String type, String appId, String secret);
}
