/*
 * Cryptographic helpers for WeChat payment calls. rsaEncrypt applies RSA with PKCS#1 padding using
 * the public key taken from X.509 certificate text. The md5HashCode overloads give MD5 hex digests
 * of streams or byte arrays. getWXCert performs AES-GCM decryption of a certificate, and
 * getHMACSHA256 gives uppercase hex HMAC-SHA256 signatures. getWXCert reads the first entry's
 * encrypt_certificate and passes its nonce, associated data and ciphertext to aesgcmDecrypt, whose
 * key is the merchant key from WxPayProperties. Spring injects those properties into a static
 * field through an instance setter, so decryption works only after the bean exists.
 */
package com.pelmevex.pay.utils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.pelmevex.pay.properties.WxPayProperties;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Hex;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class WxEncryptUtil {

    private static final Logger log = LoggerFactory.getLogger(WxEncryptUtil.class);

    private final static String CIPHER_PROVIDER = "SunJCE";
    private final static String TRANSFORMATION_PKCS1PADDIING = "RSA/ECB/PKCS1Padding";
    /**
     * With a 128-bit tag, the last 16 bytes of the decoded ciphertext are treated as the GCM
     * authentication tag.
     */
    private final static int TAG_LENGTH_BIT = 128;
    private final static String ALGORITHM = "AES/GCM/NoPadding";
    private final static String CHAR_ENCODING = "UTF-8";
    /**
     * Static so the static helpers can reach the merchant key; it is filled by the setter below.
     */
    private static WxPayProperties wxPayProperties;

    @Autowired
    public void setWxPayProperties(WxPayProperties wxPayProperties) {
        WxEncryptUtil.wxPayProperties = wxPayProperties;
    }

    /**
     * 使用 Base64 编码
     *
     * @param bytes 原始字节
     * @return 编码结果
     */
    private static String encodeBase64(byte[] bytes) {
        return Base64.getEncoder().encodeToString(bytes);
    }


    /**
     * RSA 算法加密
     *
     * @param publicKey 公钥
     * @param data      明文
     * @throws Exception 异常
     */
    private static byte[] encryptPkcs1padding(PublicKey publicKey, byte[] data)
            throws Exception {
        // Asks the SunJCE provider specifically for RSA with PKCS#1 v1.5 padding; getInstance
        // throws if that provider is not installed.
        Cipher ci = Cipher.getInstance(TRANSFORMATION_PKCS1PADDIING, CIPHER_PROVIDER);
        ci.init(Cipher.ENCRYPT_MODE, publicKey);
        return ci.doFinal(data);
    }


    /**
     * RSA 算法加密
     *
     * @param content 明文
     * @param cert    证书
     */
    public static String rsaEncrypt(String content, String cert) {
        byte[] publicKeyBytes = cert.getBytes();
        X509Certificate certificate = null;
        try {
            // Parses the certificate text into an X.509 certificate whose public key performs the
            // encryption.
            certificate = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(publicKeyBytes));
        } catch (CertificateException e) {
            e.printStackTrace();
        }
        assert certificate != null;
        PublicKey publicKey = certificate.getPublicKey();
        try {
            // The content is encoded as UTF-8, encrypted, and then Base64-encoded; any failure
            // here yields an empty string.
            return encodeBase64(encryptPkcs1padding(publicKey, content.getBytes(CHAR_ENCODING)));
        } catch (Exception e) {
            return "";
        }
    }


    /**
     * MD5 摘要
     *
     * @param fis 流
     * @return 摘要
     */
    public static String md5HashCode(InputStream fis) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            // Reads the stream in 8 KB chunks, so a large stream is never held in memory whole;
            // the stream is left open for the caller to close.
            byte[] buffer = new byte[8192];
            int length;
            while ((length = fis.read(buffer)) != -1) {
                md.update(buffer, 0, length);
            }
            // Hex.encodeHex gives lowercase digits, so the 16-byte digest becomes a 32-character
            // string.
            return new String(Hex.encodeHex(md.digest()));
        } catch (Exception e) {
            return "";
        }
    }


    /**
     * MD5 摘要
     *
     * @param fis 源字节
     * @return 摘要
     */
    public static String md5HashCode(byte[] fis) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(fis, 0, fis.length);
            return new String(Hex.encodeHex(md.digest()));
        } catch (Exception e) {
            return "";
        }
    }


    /***
     * 验证微信返回数据 AES-GCM 算法解密
     *
     * @param aad        关联数据
     * @param iv         向量
     * @param cipherText 密文
     * @return 明文字符串
     */
    private static String aesgcmDecrypt(String aad, String iv, String cipherText) {

        try {
            Cipher cipher = Cipher.getInstance(ALGORITHM, CIPHER_PROVIDER);
            /* Create SecretKeySpec */
            SecretKeySpec key = new SecretKeySpec(wxPayProperties.getMchKey().getBytes(), "AES");
            /* Create GCMParameterSpec */
            GCMParameterSpec spec = new GCMParameterSpec(TAG_LENGTH_BIT, iv.getBytes());
            /* Initialize Cipher for DECRYPT_MODE */
            cipher.init(Cipher.DECRYPT_MODE, key, spec);
            /* Decrypt the encrypted data */
            cipher.updateAAD(aad.getBytes());
            return new String(cipher.doFinal(Base64.getDecoder().decode(cipherText)));
        } catch (Exception e) {
            return "fail";
        }
    }


    /**
     * 获得到微信证书
     */
    public static String getWXCert(JSONArray data) {
        // Only the first array element is used; it is converted to a JSON string and parsed again,
        // so its fields can be read whatever JSON type it holds.
        String encryptCertificate = JSONObject.parseObject(JSONObject.toJSONString(data.get(0))).getString("encrypt_certificate");
        // encrypt_certificate is read as a string and parsed once for each field: nonce becomes
        // the IV, associated_data the AAD, and ciphertext the Base64 input.
        String nonce = JSONObject.parseObject(encryptCertificate).getString("nonce");
        String associatedData = JSONObject.parseObject(encryptCertificate).getString("associated_data");
        String cipherText = JSONObject.parseObject(encryptCertificate).getString("ciphertext");
        String wechatpayCert = "";
        try {
            wechatpayCert = aesgcmDecrypt(associatedData, nonce, cipherText); // 证书
            return wechatpayCert;
        } catch (Exception ignored) {
        }
        return wechatpayCert;
    }


    /**
     * 签名
     */
    public static String getHMACSHA256(String data, String key) {
        byte[] array = null;
        try {
            Mac sha256_HMAC = Mac.getInstance("HmacSHA256");
            // The key string's UTF-8 bytes are the HMAC key.
            SecretKeySpec secret_key = new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256");
            sha256_HMAC.init(secret_key);
            array = sha256_HMAC.doFinal(data.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (byte item : array) {
            // OR-ing with 0x100 forces three hex digits, and appending characters 1 to 3 keeps the
            // last two. For example, byte 0x0A gives "10a" and then "0a", so every byte yields
            // exactly two digits.
            sb.append(Integer.toHexString((item & 0xFF) | 0x100), 1, 3);
        }
        // The 32-byte MAC therefore becomes a 64-character uppercase hex string.
        return sb.toString().toUpperCase();
    }


}
