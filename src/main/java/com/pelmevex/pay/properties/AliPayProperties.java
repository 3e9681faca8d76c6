/*
 * Holds the Alipay settings that Spring Boot binds from the application.alipay prefix. Lombok
 * generates the accessors for the pid, the app id and the three keys.
 */
package com.pelmevex.pay.properties;

import lombok.Data;
import lombok.ToString;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

@Component
@ConfigurationProperties(prefix = "application.alipay")
@Data
@ToString
public class AliPayProperties {

    private String pid;
    private String appId;
    private String alipayPublicKey;
    private String merchantPublicKey;
    private String merchantPrivateKey;
}
