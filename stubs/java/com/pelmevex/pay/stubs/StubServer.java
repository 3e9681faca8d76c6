package com.pelmevex.pay.stubs;

import com.alibaba.fastjson.JSONObject;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.client.j2se.MatrixToImageWriter;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.math.BigInteger;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.TrustManagerFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Local stand-in for the Alipay gateway, the WeChat Pay API, WeChat OAuth and the QR code API, for tests and
 * local runs. It is not the real services: it plays them on 127.0.0.1, port 443 (TLS, with a self-signed
 * certificate for openapi.alipay.com, api.mch.weixin.qq.com and api.weixin.qq.com) and port 80 (apis.juhe.cn).
 * The app keeps its URLs; its JVM resolves those names through stubs/hosts ({@code -Djdk.net.hosts.file}) and
 * trusts stubs/truststore.p12 ({@code -Djavax.net.ssl.trustStore}).
 * <p>
 * Each request's signature is checked with the keys in stubs/stubs.properties and each answer is signed; every
 * answer is computed from the request and from what was sent before.
 */
public class StubServer {

    private static final Logger log = LoggerFactory.getLogger(StubServer.class);

    /**
     * The folder of the keys and stubs.properties, relative to the working directory (the project root).
     */
    static final Path DIR = Paths.get(System.getProperty("stubs.dir", "stubs"));

    private static boolean started;

    private final Properties props;

    private final AlipayStub alipay;

    private final WxStub wx;

    private StubServer(Properties props) throws Exception {
        this.props = props;
        this.alipay = new AlipayStub(props);
        this.wx = new WxStub(props);
    }

    public static void main(String[] args) throws Exception {
        start();
    }

    /**
     * Starts the stand-in once per JVM. A port that is already taken, as by a stand-in started by hand, is left
     * to whatever holds it.
     */
    public static synchronized void start() throws Exception {
        if (started) {
            return;
        }
        started = true;
        System.setProperty("java.awt.headless", "true");
        Properties props = new Properties();
        try (Reader in = Files.newBufferedReader(DIR.resolve("stubs.properties"), StandardCharsets.UTF_8)) {
            props.load(in);
        }
        StubServer stub = new StubServer(props);
        InetAddress loopback = InetAddress.getByAddress(new byte[]{127, 0, 0, 1});
        try {
            HttpsServer https = HttpsServer.create(new InetSocketAddress(loopback, 443), 0);
            SSLContext ssl = stub.sslContext();
            https.setHttpsConfigurator(new HttpsConfigurator(ssl) {
                @Override
                public void configure(HttpsParameters params) {
                    // The WeChat Pay calls "with cert" present the merchant's client certificate.
                    SSLParameters parameters = ssl.getDefaultSSLParameters();
                    parameters.setWantClientAuth(true);
                    params.setSSLParameters(parameters);
                }
            });
            https.createContext("/", stub::serveHttps);
            https.setExecutor(Executors.newCachedThreadPool());
            https.start();
            log.info("stand-in listens on 127.0.0.1:443");
        } catch (BindException e) {
            log.info("127.0.0.1:443 is taken already; the stand-in there is used");
        }
        try {
            HttpServer http = HttpServer.create(new InetSocketAddress(loopback, 80), 0);
            http.createContext("/", stub::serveHttp);
            http.setExecutor(Executors.newCachedThreadPool());
            http.start();
            log.info("stand-in listens on 127.0.0.1:80");
        } catch (BindException e) {
            log.info("127.0.0.1:80 is taken already; the stand-in there is used");
        }
    }

    /**
     * Serves its own certificate from tls.p12 and trusts the merchant's client certificate.
     */
    private SSLContext sslContext() throws Exception {
        char[] password = props.getProperty("tls.password").toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(DIR.resolve("tls.p12"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        KeyStore clients = KeyStore.getInstance(KeyStore.getDefaultType());
        clients.load(null, null);
        clients.setCertificateEntry("merchant", certificate("wx_client_cert.pem"));
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(clients);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), trust.getTrustManagers(), null);
        return ssl;
    }

    private void serveHttps(HttpExchange exchange) {
        serve(exchange, () -> {
            String host = host(exchange);
            String path = exchange.getRequestURI().getPath();
            if ("openapi.alipay.com".equals(host) && "/gateway.do".equals(path)) {
                Map<String, String> params = query(exchange);
                params.putAll(form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
                return reply(exchange, 200, "application/json;charset=utf-8", alipay.handle(params));
            }
            if ("api.weixin.qq.com".equals(host) && "/sns/oauth2/access_token".equals(path)) {
                return reply(exchange, 200, "application/json;charset=utf-8", wx.oauth(query(exchange)));
            }
            if ("api.mch.weixin.qq.com".equals(host) && WxStub.PATHS.contains(path)) {
                Certificate[] peer = null;
                try {
                    peer = ((HttpsExchange) exchange).getSSLSession().getPeerCertificates();
                } catch (SSLPeerUnverifiedException ignored) {
                    // no client certificate
                }
                String answer = wx.handle(path, exchange.getRequestHeaders().getFirst("Content-Type"),
                        exchange.getRequestBody().readAllBytes(), peer);
                return reply(exchange, 200, "text/plain;charset=utf-8", answer);
            }
            // Only the paths above are played; any other path on these hosts gets a 404 here,
            // though the real services serve many more.
            return reply(exchange, 404, "text/plain;charset=utf-8", "no such path on " + host + ": " + path);
        });
    }

    private void serveHttp(HttpExchange exchange) {
        serve(exchange, () -> {
            if ("apis.juhe.cn".equals(host(exchange)) && "/qrcode/api".equals(exchange.getRequestURI().getPath())) {
                return reply(exchange, 200, "application/json;charset=utf-8", qrcode(query(exchange)));
            }
            return reply(exchange, 404, "text/plain;charset=utf-8", "no such path: " + exchange.getRequestURI());
        });
    }

    /**
     * The QR code API: a PNG of text, {@code w} pixels wide, base64 in result.base64_image.
     */
    private String qrcode(Map<String, String> query) throws Exception {
        JSONObject answer = new JSONObject(true);
        String text = query.get("text");
        int width = query.get("w") == null || !query.get("w").matches("\\d{1,4}") ? 0 : Integer.parseInt(query.get("w"));
        if (!props.getProperty("juhe.key").equals(query.get("key"))) {
            answer.put("reason", "错误的请求KEY");
            answer.put("result", null);
            answer.put("error_code", 10001);
            return answer.toJSONString();
        }
        if (text == null || text.isEmpty() || width < 50 || width > 2000) {
            answer.put("reason", "参数错误：text或w");
            answer.put("result", null);
            answer.put("error_code", 230701);
            return answer.toJSONString();
        }
        Map<EncodeHintType, Object> hints = new HashMap<>();
        hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
        hints.put(EncodeHintType.MARGIN, 1);
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, width, width, hints);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        MatrixToImageWriter.writeToStream(matrix, "PNG", png);
        JSONObject result = new JSONObject();
        result.put("base64_image", Base64.getEncoder().encodeToString(png.toByteArray()));
        answer.put("reason", "success");
        answer.put("result", result);
        answer.put("error_code", 0);
        return answer.toJSONString();
    }

    private interface Action {
        Void run() throws Exception;
    }

    private static void serve(HttpExchange exchange, Action action) {
        try {
            action.run();
        } catch (Exception e) {
            log.error("stand-in failed on " + exchange.getRequestURI(), e);
            try {
                reply(exchange, 500, "text/plain;charset=utf-8", String.valueOf(e));
            } catch (Exception ignored) {
                // the answer had been started
            }
        } finally {
            exchange.close();
        }
    }

    private static Void reply(HttpExchange exchange, int status, String contentType, String body) throws Exception {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
        return null;
    }

    private static String host(HttpExchange exchange) {
        String host = exchange.getRequestHeaders().getFirst("Host");
        return host == null ? "" : host.replaceFirst(":\\d+$", "");
    }

    private static Map<String, String> query(HttpExchange exchange) {
        return form(exchange.getRequestURI().getRawQuery());
    }

    /**
     * Decodes an urlencoded query or form body; a repeated name keeps its last value.
     */
    static Map<String, String> form(String encoded) {
        Map<String, String> params = new HashMap<>();
        if (encoded == null || encoded.isEmpty()) {
            return params;
        }
        for (String pair : encoded.split("&")) {
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return params;
    }

    static X509Certificate certificate(String file) throws Exception {
        try (InputStream in = new ByteArrayInputStream(Files.readAllBytes(DIR.resolve(file)))) {
            return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
        }
    }

    /**
     * The base64 body of a PEM file, without its header, footer and line breaks.
     */
    static String pemBody(String file) throws Exception {
        return Files.readString(DIR.resolve(file)).replaceAll("-----[A-Z ]+-----", "").replaceAll("\\s", "");
    }

    static PrivateKey privateKey(String file) throws Exception {
        return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(pemBody(file))));
    }

    static byte[] sha256(String text) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * n decimal digits drawn from the SHA-256 of seed.
     */
    static String digits(String seed, int n) {
        return String.format("%0" + n + "d", new BigInteger(1, sha256(seed)).mod(BigInteger.TEN.pow(n)));
    }

    /**
     * Lowercase hex of the SHA-256 of seed, cut to n characters.
     */
    static String hex(String seed, int n) {
        return String.format("%064x", new BigInteger(1, sha256(seed))).substring(0, n);
    }
}
