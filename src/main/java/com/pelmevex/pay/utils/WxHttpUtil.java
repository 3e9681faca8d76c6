/*
 * Sends POST requests to WeChat Pay URLs and returns the response body as UTF-8 text. There are
 * three entry points: XML without a client certificate, XML with one, and a caller-built multipart
 * form with one. Each call builds its own HttpClient and closes it before returning. certClient
 * loads a PKCS12 keystore, using the mch id as the password for both the store and the key. post
 * sends the entity and reads the body whatever the status code. Failures surface differently per
 * entry point: as an IOException, as an IllegalStateException naming the URL, or as an IOException
 * naming the key path.
 */
package com.pelmevex.pay.utils;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Map;

import javax.net.ssl.SSLContext;

import org.apache.http.HttpEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.ssl.SSLContexts;
import org.apache.http.util.EntityUtils;

/**
 * Posts to the WeChat Pay API. The calls "with cert" present the merchant's PKCS12 client
 * certificate at keyPath, whose password is the mch id.
 */
public class WxHttpUtil {

    public static String doPostXMLWithoutCert(String url, Map<String, String> data) throws IOException {
        // createSystem configures the client from JVM system properties (proxy and default SSL
        // settings) and presents no client certificate.
        try (CloseableHttpClient client = HttpClients.createSystem()) {
            // Null-valued entries are left out of the XML by XmlUtil.toXml.
            return post(client, url, new StringEntity(XmlUtil.toXml(data), StandardCharsets.UTF_8));
        }
    }

    /**
     * The mch id, and so the certificate password, is taken from the data's mch_id.
     */
    public static String doPostXMLWithCert(String url, Map<String, String> data, String keyPath) {
        try (CloseableHttpClient client = certClient(data.get("mch_id"), keyPath)) {
            return post(client, url, new StringEntity(XmlUtil.toXml(data), StandardCharsets.UTF_8));
        } catch (Exception e) {
            // Every failure is wrapped here, including keystore and I/O errors, so callers get an
            // unchecked exception that names the URL.
            throw new IllegalStateException("微信接口请求失败：" + url, e);
        }
    }

    public static String doPostFormWithCert(String url, String mchId, String keyPath, MultipartEntityBuilder builder)
            throws IOException {
        try (CloseableHttpClient client = certClient(mchId, keyPath)) {
            return post(client, url, builder.build());
        } catch (IOException e) {
            // I/O errors from the request pass through unchanged, so only the remaining exceptions
            // (keystore, certificate or SSL setup) are reported as a certificate load failure.
            throw e;
        } catch (Exception e) {
            throw new IOException("加载商户证书失败：" + keyPath, e);
        }
    }

    private static CloseableHttpClient certClient(String mchId, String keyPath) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyPath)) {
            // The same mch id characters open the store here and unlock the key below.
            keyStore.load(in, mchId.toCharArray());
        }
        SSLContext sslContext = SSLContexts.custom().loadKeyMaterial(keyStore, mchId.toCharArray()).build();
        return HttpClients.custom().setSSLContext(sslContext).build();
    }

    private static String post(CloseableHttpClient client, String url, HttpEntity entity) throws IOException {
        HttpPost post = new HttpPost(url);
        post.setEntity(entity);
        // The handler reads the body for any status code, so an error page comes back as text
        // rather than as an exception.
        return client.execute(post, response -> EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8));
    }
}
