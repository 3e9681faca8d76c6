package com.pelmevex.pay;

import com.alibaba.fastjson.JSONObject;
import com.alipay.api.internal.util.AlipaySignature;
import com.github.binarywang.wxpay.util.SignUtils;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.client.j2se.BufferedImageLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.pelmevex.pay.stubs.StubServer;
import com.pelmevex.pay.utils.XmlUtil;

import java.io.ByteArrayInputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.support.GeneratedKeyHolder;
import org.springframework.test.context.ActiveProfiles;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.test.web.servlet.request.MockMvcRequestBuilders;

/**
 * Runs against the whole application on the local MariaDB, Redis and RabbitMQ, with the test
 * database and Redis index of the "test" profile, and against the local stand-in for the outside
 * servers (stubs/) with the credentials of the "stubs" profile.
 */
@SpringBootTest
@AutoConfigureMockMvc
@ActiveProfiles({"stubs", "test"})
public abstract class BaseTest {

    static {
        // Once per test JVM; ports already held by a stand-in started by hand are left to it.
        try {
            StubServer.start();
        } catch (Exception e) {
            throw new IllegalStateException("the stand-in in stubs/ did not start", e);
        }
    }

    protected static final String ADMIN = "admin@pelmevex.com";
    protected static final String ADMIN_PASSWORD = "Admin@123";
    protected static final String PASSWORD = "Test@1234";

    @Autowired
    protected MockMvc mvc;

    @Autowired
    protected JdbcTemplate jdbc;

    protected static String unique(String prefix) {
        return prefix + UUID.randomUUID().toString().replace("-", "").substring(0, 12);
    }

    /**
     * Performs the request and parses the body as JSON.
     */
    protected JSONObject call(MockHttpServletRequestBuilder request, String... params) throws Exception {
        return JSONObject.parseObject(text(request, params));
    }

    /**
     * Performs the request and answers the body as it is.
     */
    protected String text(MockHttpServletRequestBuilder request, String... params) throws Exception {
        for (int i = 0; i < params.length; i += 2) {
            request.param(params[i], params[i + 1]);
        }
        return mvc.perform(request).andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8);
    }

    /**
     * Runs the call on that many threads at once and answers their results.
     */
    protected static <T> List<T> parallel(int threads, Callable<T> call) throws Exception {
        ExecutorService pool = Executors.newFixedThreadPool(threads);
        try {
            List<T> results = new ArrayList<>();
            for (Future<T> result : pool.invokeAll(Collections.nCopies(threads, call))) {
                results.add(result.get());
            }
            return results;
        } finally {
            pool.shutdown();
        }
    }

    protected JSONObject get(String url, String... params) throws Exception {
        return call(MockMvcRequestBuilders.get(url), params);
    }

    protected JSONObject post(String url, String... params) throws Exception {
        return call(MockMvcRequestBuilders.post(url), params);
    }

    protected String login(String account, String password) throws Exception {
        return post("/merchant/login", "account", account, "password", password)
                .getJSONObject("data").getString("access_token");
    }

    /**
     * Inserts one row and returns its generated id; columns are quoted, so reserved words work.
     */
    protected int insert(String table, Object... columnsAndValues) {
        Map<String, Object> row = new LinkedHashMap<>();
        for (int i = 0; i < columnsAndValues.length; i += 2) {
            row.put((String) columnsAndValues[i], columnsAndValues[i + 1]);
        }
        String sql = "insert into " + table + " (`" + String.join("`, `", row.keySet()) + "`) values ("
                + String.join(", ", Collections.nCopies(row.size(), "?")) + ")";
        GeneratedKeyHolder keys = new GeneratedKeyHolder();
        jdbc.update(connection -> {
            PreparedStatement ps = connection.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS);
            int i = 1;
            for (Object value : row.values()) {
                // A java.util.Date would be stored as a date only, without its time of day.
                ps.setObject(i++, value instanceof Date ? new Timestamp(((Date) value).getTime()) : value);
            }
            return ps;
        }, keys);
        return keys.getKey() == null ? 0 : keys.getKey().intValue();
    }

    /**
     * A merchant of the given type (1 agent, 2 merchant) with password PASSWORD and the given balance.
     */
    protected int merchant(int type, Integer agentId, String balance) {
        return insert("merchant", "account", unique("m") + "@test.com", "password", PASSWORD, "name", unique("name"),
                "key", unique("key"), "type", type, "agent_id", agentId, "balance", new BigDecimal(balance), "status", 0);
    }

    protected String token(int merchantId) throws Exception {
        String account = jdbc.queryForObject("select account from merchant where id = ?", String.class, merchantId);
        String password = jdbc.queryForObject("select password from merchant where id = ?", String.class, merchantId);
        return login(account, password);
    }

    protected int channelId(String key) {
        return jdbc.queryForObject("select id from channel where `key` = ?", Integer.class, key);
    }

    /**
     * A usable collection account; dayLimit, perMax and perMin in yuan, rate in ten-thousandths.
     */
    protected int account(int merchantId, String channelKey, String dayLimit, String perMax, String perMin, int rate,
                          Object... credentials) {
        Object[] base = {"name", unique("acc"), "channel_id", channelId(channelKey), "merchant_id", merchantId, "status", 0,
                "day_limit", new BigDecimal(dayLimit), "per_max", new BigDecimal(perMax), "per_min", new BigDecimal(perMin),
                "rate", rate, "create_time", new Date()};
        Object[] all = Arrays.copyOf(base, base.length + credentials.length);
        System.arraycopy(credentials, 0, all, base.length, credentials.length);
        return insert("account", all);
    }

    protected void rate(int merchantId, String channelKey, int rate) {
        insert("rate", "merchant_id", merchantId, "channel_id", channelId(channelKey), "rate", rate, "status", 1);
    }

    /**
     * The stand-in's Alipay private key, which signs what the gateway sends.
     */
    protected static String alipayPrivateKey() throws Exception {
        return new String(Files.readAllBytes(Paths.get("stubs/alipay_private_key.pem")))
                .replaceAll("-----[A-Z ]+-----|\\s", "");
    }

    protected static String alipayPublicKey() throws Exception {
        return new String(Files.readAllBytes(Paths.get("stubs/alipay_public_key.pem")))
                .replaceAll("-----[A-Z ]+-----|\\s", "");
    }

    /**
     * An Alipay notification for the order, signed as the gateway signs it, as request parameters.
     */
    protected static String[] alipayNotification(String outTradeNo, String amount, String status) throws Exception {
        Map<String, String> params = new TreeMap<>(Map.of("out_trade_no", outTradeNo, "trade_no", unique("2026"),
                "trade_status", status, "total_amount", amount, "buyer_logon_id", "buyer@test.com", "notify_id", unique("n")));
        params.put("sign", AlipaySignature.rsaSign(AlipaySignature.getSignCheckContentV1(params), alipayPrivateKey(), "utf-8", "RSA2"));
        params.put("sign_type", "RSA2");
        return params.entrySet().stream().flatMap(e -> Stream.of(e.getKey(), e.getValue())).toArray(String[]::new);
    }

    /**
     * A WeChat Pay result notification for the order, MD5-signed with the mch key; extra holds
     * fields that replace the usual ones, such as result_code.
     */
    protected static String wxNotification(String appId, String mchId, String outTradeNo, int totalFee, String key, String... extra) {
        Map<String, String> fields = new TreeMap<>(Map.of("appid", appId, "mch_id", mchId, "nonce_str", unique("n"),
                "out_trade_no", outTradeNo, "total_fee", totalFee + "", "cash_fee", totalFee + "", "transaction_id", unique("4200"),
                "openid", "o" + unique(""), "trade_type", "NATIVE", "bank_type", "CMC"));
        fields.putAll(Map.of("return_code", "SUCCESS", "result_code", "SUCCESS", "fee_type", "CNY", "time_end", "20261218000000"));
        for (int i = 0; i < extra.length; i += 2) {
            fields.put(extra[i], extra[i + 1]);
        }
        fields.put("sign", SignUtils.createSign(fields, "MD5", key, null));
        return XmlUtil.toXml(fields);
    }

    /**
     * The text a "data:;base64," QR image encodes; read as a whole generated code, which the
     * general detector misses for a few contents.
     */
    protected static String decodeQr(String dataUrl) throws Exception {
        byte[] png = Base64.getDecoder().decode(dataUrl.substring(dataUrl.indexOf(',') + 1));
        return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(new BufferedImageLuminanceSource(
                ImageIO.read(new ByteArrayInputStream(png))))), Map.of(DecodeHintType.PURE_BARCODE, true)).getText();
    }
}
