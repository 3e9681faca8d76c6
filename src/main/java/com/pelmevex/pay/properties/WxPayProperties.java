package com.pelmevex.pay.properties;

import lombok.Data;
import lombok.ToString;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 * Bound from configuration under application.wxpay. keyPath is the PKCS12 client certificate
 * whose password is the mch id.
 */
@Component
@ConfigurationProperties(prefix = "application.wxpay")
@Data
@ToString
public class WxPayProperties {

    private String appId;
    private String appSecret;
    private String mchId;
    private String mchKey;
    private String keyPath;
}
