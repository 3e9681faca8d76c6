/*
 * Drives the order API end to end: placing and querying orders, channel-specific cashier results,
 * queue-driven closing and callback retries, the startup sweep, and payment notifications from
 * both gateways. Orders either go through init, which signs them with the merchant's key as a real
 * merchant would, or are inserted straight into trade_order by order and notifyOrder to skip the
 * placing step. Callbacks land on MerchantNotifyServer. Work done by queue consumers is awaited by
 * polling the row.
 */
package com.pelmevex.pay.controller;

import com.alibaba.fastjson.JSONObject;
import com.pelmevex.pay.BaseTest;
import com.pelmevex.pay.MerchantNotifyServer;
import com.pelmevex.pay.properties.AliPayProperties;
import com.pelmevex.pay.properties.WxPayProperties;
import com.pelmevex.pay.runner.MyApplicationRunner;
import com.pelmevex.pay.utils.EncryptUtil;
import com.pelmevex.pay.utils.RedisUtil;

import me.chanjar.weixin.common.util.http.URIUtil;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.jupiter.api.Test;
import org.springframework.amqp.core.AmqpAdmin;
import org.springframework.amqp.core.AmqpTemplate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.request.MockMvcRequestBuilders;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ApiControllerTest extends BaseTest {

    /**
     * The template injects messages straight into the order-close exchange, and the admin reads
     * queue depths.
     */
    @Autowired
    private AmqpTemplate amqpTemplate;

    @Autowired
    private AmqpAdmin amqpAdmin;

    @Autowired
    private MyApplicationRunner runner;

    @Autowired
    private AliPayProperties aliPayProperties;

    @Autowired
    private WxPayProperties wxPayProperties;

    /**
     * OWN_APP, OWN_MCH and OWN_MCH_KEY are the credentials of a shop's own WeChat account (wx_h5).
     * The wx tests also sign notifications for that account with OWN_MCH_KEY.
     */
    static final String OWN_APP = "wx3b04aaea27c1107b";
    static final String OWN_MCH = "1609990002";
    static final String OWN_MCH_KEY = "AC6VzkAkgrll3MSuqfSeXy0RYbTQ65cz";

    /**
     * Posts a signed order as a merchant does; extra holds further parameters such as ip.
     */
    protected JSONObject init(int merchantId, String payType, String amount, String mOrderId, String... extra) throws Exception {
        // The key comes from the merchant row written by BaseTest.merchant.
        String key = jdbc.queryForObject("select `key` from merchant where id = ?", String.class, merchantId);
        String notifyUrl = MerchantNotifyServer.url("/ok");
        // The signed text lists the fields in alphabetical order as name=value pairs joined by &,
        // with the key appended directly and no separator, then MD5-hashed and upper-cased.
        // signType=MD5 and version=1.0 are part of the signed text but are not sent as parameters,
        // while returnUrl and anything in extra are sent but not signed.
        String sign = EncryptUtil.encodeMD5("amount=" + amount + "&body=goods&mOrderId=" + mOrderId + "&merchantId=" + merchantId
                + "&notifyUrl=" + notifyUrl + "&payType=" + payType + "&signType=MD5&version=1.0" + key).toUpperCase();
        String[] params = {"merchantId", merchantId + "", "mOrderId", mOrderId, "amount", amount, "body", "goods",
                "payType", payType, "notifyUrl", notifyUrl, "returnUrl", "http://shop/return", "sign", sign};
        // The extra name/value pairs are appended after the base ones.
        String[] all = Arrays.copyOf(params, params.length + extra.length);
        System.arraycopy(extra, 0, all, params.length, extra.length);
        return post("/api/order/init", all);
    }

    private Map<String, Object> row(String mOrderId) {
        return jdbc.queryForMap("select * from trade_order where merchant_order_id = ?", mOrderId);
    }

    @Test
    void initStoresTheOrderWithItsFeesAndAnswersTheCashierLink() throws Exception {
        int agent = merchant(1, null, "0");
        int shop = merchant(2, agent, "10");
        rate(agent, "alipay_h5", 40);
        rate(shop, "alipay_h5", 60);
        int account = account(shop, "alipay_h5", "1000", "500", "1", 20, "super_app_auth_token", "t");
        String mOrderId = unique("M");
        // The depth is read beforehand so the later check counts only the one message this order
        // adds.
        int queued = amqpAdmin.getQueueInfo("delay_trade_close_queue").getMessageCount();

        // The amount is in fen, so "10000" is stored as 100.00 yuan.
        JSONObject data = init(shop, "alipay_h5", "10000", mOrderId, "ip", "10.1.2.3").getJSONObject("data");

        Map<String, Object> order = row(mOrderId);
        assertEquals(0, new BigDecimal("100.00").compareTo((BigDecimal) order.get("amount")));
        // The shop's rate of 60 ten-thousandths gives a charge of 100.00 × 60 / 10000 = 0.60. The
        // three 0.20 shares match the rate gaps: shop 60 against agent 40, the account's own 20,
        // and agent 40 against account 20.
        assertEquals(0, new BigDecimal("0.60").compareTo((BigDecimal) order.get("charge")));
        assertEquals(0, new BigDecimal("0.20").compareTo((BigDecimal) order.get("agent_charge")));
        assertEquals(0, new BigDecimal("0.20").compareTo((BigDecimal) order.get("cost_charge")));
        assertEquals(0, new BigDecimal("0.20").compareTo((BigDecimal) order.get("platform_charge")));
        assertEquals("10.1.2.3", order.get("ip"));
        assertEquals(account, order.get("account_id"));
        String platformOrderId = (String) order.get("platform_order_id");
        assertEquals(platformOrderId, data.getString("pOrderId"));
        // The link opens the f2f cashier. It carries the URL-encoded returnUrl and a targetUrl
        // pointing at the authorize page for this platform order id.
        assertEquals("http://127.0.0.1:8080/checkstand/alipay/f2f?type=trade&orderId=" + mOrderId
                + "&returnUrl=http%3A%2F%2Fshop%2Freturn&targetUrl=http%3A%2F%2F127.0.0.1%3A8080%2Fcheckstand%2Falipay%2Fauthorize%3ForderId%3D"
                + platformOrderId + "%26type%3Dtrade", data.getString("result"));
        // Each init queues exactly one delayed close message.
        assertEquals(queued + 1, amqpAdmin.getQueueInfo("delay_trade_close_queue").getMessageCount());
    }

    @Test
    void wechatJsapiAndAlipayCodePageAnswerTheirCashierLinks() throws Exception {
        int shop = merchant(2, null, "10");
        rate(shop, "wx_js", 60);
        rate(shop, "alipay_qr", 60);
        account(shop, "wx_js", "1000", "500", "1", 20, "super_sub_mch_id", "sub");
        account(shop, "alipay_qr", "1000", "500", "1", 20, "super_app_auth_token", "t");

        String js = init(shop, "wx_js", "100", unique("M")).getJSONObject("data").getString("result");
        // useCodePage=1 makes alipay_qr return a link to the cashier page; without it, the gateway
        // test below gets a QR image for the same channel.
        String qr = init(shop, "alipay_qr", "100", unique("M"), "useCodePage", "1").getJSONObject("data").getString("result");

        assertTrue(js.matches("http://127\\.0\\.0\\.1:8080/checkstand/wx/authorize\\?orderId=\\d+&redirectUrl="
                + "http%3A%2F%2F127\\.0\\.0\\.1%3A8080%2Fcheckstand%2Fwx%2Fpay%2Finit&type=trade"), js);
        assertTrue(qr.startsWith("http://127.0.0.1:8080/checkstand/alipay/f2f?type=trade&orderId="), qr);
    }

    @Test
    void initRefusesWhatTheRulesForbid() throws Exception {
        int agent = merchant(1, null, "0");
        int shop = merchant(2, agent, "0.10");
        rate(shop, "alipay_h5", 60);
        account(shop, "alipay_h5", "1000", "500", "1", 20, "super_app_auth_token", "t");
        String key = jdbc.queryForObject("select `key` from merchant where id = ?", String.class, shop);

        // The raw key sent as the sign fails verification, giving ORDER_007.
        assertEquals("ORDER_007", post("/api/order/init", "merchantId", shop + "", "mOrderId", "x", "amount", "100",
                "body", "goods", "payType", "alipay_h5", "notifyUrl", "http://n", "sign", key).getString("code"));
        // No merchant has id 999999, so the request fails with MER_002.
        assertEquals("MER_002", post("/api/order/init", "merchantId", "999999", "mOrderId", "x", "amount", "100",
                "body", "goods", "payType", "alipay_h5", "notifyUrl", "http://n", "sign", "x").getString("code"));
        // The shop has a rate but its agent has none, which is refused until the agent's rate is
        // added on the next line.
        assertEquals("RATE_001", init(shop, "alipay_h5", "100", unique("M")).getString("code"));
        rate(agent, "alipay_h5", 60);
        // The balance is 0.10. A 500.00 order would cost 500 × 60 / 10000 = 3.00, so it is refused
        // with MER_001, while 1.00 orders (fee 0.006) are later accepted.
        assertEquals("MER_001", init(shop, "alipay_h5", "50000", unique("M")).getString("code"));
        // 500.01 is above the account's per-order maximum of 500, and no wx_qr account exists yet,
        // so both calls fail with ACC_03.
        assertEquals("ACC_03", init(shop, "alipay_h5", "50001", unique("M")).getString("code"));
        assertEquals("ACC_03", init(shop, "wx_qr", "100", unique("M")).getString("code"));
        account(shop, "wx_qr", "1000", "500", "1", 20, "super_sub_mch_id", "sub");
        // With a wx_qr account in place but no wx_qr rate for the shop, the refusal moves from
        // ACC_03 to RATE_003.
        assertEquals("RATE_003", init(shop, "wx_qr", "100", unique("M")).getString("code"));
        // wx_h5 has neither an account nor a rate and answers CUS_999.
        assertEquals("CUS_999", init(shop, "wx_h5", "100", unique("M")).getString("code"));

        String mOrderId = unique("M");
        assertEquals("0", init(shop, "alipay_h5", "100", mOrderId).getString("code"));
        // Reusing a merchant order id is refused with ORDER_003.
        assertEquals("ORDER_003", init(shop, "alipay_h5", "100", mOrderId).getString("code"));
        // In each of ten rounds, four threads submit the same new merchant order id at once, and
        // exactly one row must result.
        for (int i = 0; i < 10; i++) {
            String together = unique("M");
            parallel(4, () -> init(shop, "alipay_h5", "100", together));
            assertEquals(1, jdbc.queryForObject("select count(*) from trade_order where merchant_order_id = ?", Integer.class, together));
        }
        // Status 1 bans the merchant, so even a valid order is then refused.
        jdbc.update("update merchant set status = 1 where id = ?", shop);
        assertEquals("MER_003", init(shop, "alipay_h5", "100", unique("M")).getString("code"));
    }

    @Test
    void withSeveralAccountsTheBusiestAndThenTheLastUsedArePassedOver() throws Exception {
        int shop = merchant(2, null, "10");
        rate(shop, "alipay_h5", 60);
        int quiet = account(shop, "alipay_h5", "1000", "500", "1", 20, "super_app_auth_token", "t");
        int busy = account(shop, "alipay_h5", "1000", "500", "1", 20, "super_app_auth_token", "t");
        int full = account(shop, "alipay_h5", "1000", "500", "1", 20, "super_app_auth_token", "t");
        // full has 999.50 of its 1000 daily limit used, so a further 1.00 would exceed the limit
        // and that account cannot be picked.
        jdbc.update("update account set day_statistic = 5 where id = ?", busy);
        jdbc.update("update account set day_statistic = 999.50 where id = ?", full);

        // The first order goes to quiet, which has the lower day_statistic (0 against 5). The
        // second goes to busy, because quiet was the one used last.
        assertEquals(quiet, init(shop, "alipay_h5", "100", unique("M")).getJSONObject("data").getIntValue("accountId"));
        assertEquals(busy, init(shop, "alipay_h5", "100", unique("M")).getJSONObject("data").getIntValue("accountId"));
    }

    @Test
    void queryAnswersTheStatusByMerchantOrderId() throws Exception {
        int shop = merchant(2, null, "10");
        rate(shop, "alipay_h5", 60);
        account(shop, "alipay_h5", "1000", "500", "1", 20, "super_app_auth_token", "t");
        String mOrderId = unique("M");
        init(shop, "alipay_h5", "1234", mOrderId);

        // The amount comes back as sent, 1234 in fen, and payStatus 0 marks the order unpaid.
        JSONObject data = query(shop, mOrderId, null).getJSONObject("data");
        assertEquals(1234, data.getIntValue("amount"));
        assertEquals(0, data.getIntValue("payStatus"));
        assertEquals(row(mOrderId).get("platform_order_id"), data.getString("pOrderId"));
        assertEquals("ORDER_001", query(shop, "no-such-order", null).getString("code"));
        // Querying another merchant's order gives the same ORDER_001 as a missing order.
        assertEquals("ORDER_001", query(merchant(2, null, "0"), mOrderId, null).getString("code"));
        // A wrong sign is refused with ORDER_007 even though the order exists.
        assertEquals("ORDER_007", query(shop, mOrderId, "x").getString("code"));
    }

    /**
     * Queries as the merchant does, signed with its key unless a sign is given.
     */
    private JSONObject query(int merchantId, String orderId, String sign) throws Exception {
        String key = jdbc.queryForObject("select `key` from merchant where id = ?", String.class, merchantId);
        // Only merchantId and orderId are signed, followed by the key with no separator.
        return post("/api/order/query", "merchantId", merchantId + "", "orderId", orderId, "sign",
                sign != null ? sign : EncryptUtil.encodeMD5("merchantId=" + merchantId + "&orderId=" + orderId + key).toUpperCase());
    }

    /**
     * Writes the row directly, skipping init. merchant_order_id equals the platform id, so
     * MerchantNotifyServer.last(platformOrderId) finds this order's callback.
     */
    private int order(int shop, int account, int payStatus, int notifyStatus, Date createTime, String notifyUrl) {
        String id = unique("P");
        insert("trade_order", "platform_order_id", id, "merchant_order_id", id, "merchant_id", shop, "account_id", account,
                "amount", new BigDecimal("10"), "create_time", createTime, "pay_status", payStatus, "notify_status", notifyStatus,
                "charge_status", 1, "notify_url", notifyUrl, "body", "goods");
        return jdbc.queryForObject("select id from trade_order where platform_order_id = ?", Integer.class, id);
    }

    private int column(int id, String column, String table) {
        return jdbc.queryForObject("select " + column + " from " + table + " where id = ?", Integer.class, id);
    }

    /**
     * Polls every 100 ms until the column holds the expected value or the time runs out; the final
     * assert then reports whatever value is there.
     */
    private void await(int id, String column, int expected, long millis) throws InterruptedException {
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end
                && column(id, column, "trade_order") != expected; ) {
            Thread.sleep(100);
        }
        assertEquals(expected, column(id, column, "trade_order"));
    }

    private String platformOrderId(int id) {
        return jdbc.queryForObject("select platform_order_id from trade_order where id = ?", String.class, id);
    }

    @Test
    void aDeadLetteredOrderIdClosesTheOrderOnlyWhileUnpaid() throws Exception {
        int shop = merchant(2, null, "10");
        int account = account(shop, "alipay_h5", "1000", "500", "1", 20);
        int unpaid = order(shop, account, 0, 0, new Date(), "x");
        int paid = order(shop, account, 1, 1, new Date(), "x");

        // An id arriving on the immediate close route is handled like an expired order. The paid
        // order's message is sent too, to show that a paid order is left alone.
        amqpTemplate.convertAndSend("immediate_exchange", "immediate_trade_close_routing_key", platformOrderId(paid));
        amqpTemplate.convertAndSend("immediate_exchange", "immediate_trade_close_routing_key", platformOrderId(unpaid));

        // pay_status 2 marks the order closed; the unpaid order is given up to 5 s to reach it.
        await(unpaid, "pay_status", 2, 5000);
        assertEquals(1, column(paid, "pay_status", "trade_order"));
    }

    @Test
    void aFailedCallbackIsRetriedThroughTheDelayQueue() throws Exception {
        int shop = merchant(2, null, "10");
        int account = account(shop, "alipay_h5", "1000", "500", "1", 20);
        // The order is paid, its callback is still pending (notify_status 0), and /fail makes the
        // first callback attempt fail.
        int order = order(shop, account, 1, 0, new Date(), MerchantNotifyServer.url("/fail"));

        // The manual callback runs once before returning: notify_status 2 records the failure and
        // notify_count 1 the attempt.
        post("/trade/order/callback", "access_token", login(ADMIN, ADMIN_PASSWORD), "platformOrderId", platformOrderId(order));
        assertEquals(2, column(order, "notify_status", "trade_order"));
        assertEquals(1, column(order, "notify_count", "trade_order"));
        // Switching the URL to /ok lets the queued retry succeed.
        jdbc.update("update trade_order set notify_url = ? where id = ?", MerchantNotifyServer.url("/ok"), order);

        // The retry arrives through the delay queue and is given up to 15 s. A notify_count of 2
        // means exactly one retry was made.
        await(order, "notify_status", 1, 15000);
        assertEquals(2, column(order, "notify_count", "trade_order"));
    }

    @Test
    void aSlowMerchantCallbackHoldsUpNoOtherOrder() throws Exception {
        int shop = merchant(2, null, "10");
        int account = account(shop, "alipay_h5", "1000", "500", "1", 20);
        int slow = order(shop, account, 0, 0, new Date(), MerchantNotifyServer.url("/slow"));
        int other = order(shop, account, 0, 0, new Date(), "x");
        String admin = login(ADMIN, ADMIN_PASSWORD);

        // This runs on its own thread because paying the slow order waits about 3 s for its
        // merchant callback.
        Future<JSONObject> paying = Executors.newSingleThreadExecutor().submit(
                () -> post("/trade/order/pay", "access_token", admin, "platformOrderId", platformOrderId(slow)));
        // Waits up to 100 × 50 ms = 5 s for the server to record the callback, which happens
        // before it starts its 3 s delay.
        for (int i = 0; i < 100 && MerchantNotifyServer.last(platformOrderId(slow)) == null; i++) {
            Thread.sleep(50);
        }
        // Closing another order succeeds while that callback is still held, and the pay call has
        // not yet returned.
        assertEquals("0", post("/trade/order/close", "access_token", admin, "platformOrderId", platformOrderId(other)).getString("code"));
        assertFalse(paying.isDone());
        assertEquals("0", paying.get().getString("code"));
        assertEquals(1, column(slow, "notify_status", "trade_order"));
    }

    @Test
    void startupSweepCallsBackPaidOrdersAndClosesStaleUnpaidOnes() throws Exception {
        int shop = merchant(2, null, "10");
        int account = account(shop, "alipay_h5", "1000", "500", "1", 20);
        // Three hours before now.
        Date stale = new Date(System.currentTimeMillis() - 3 * 3600 * 1000L);
        int paid = order(shop, account, 1, 0, new Date(), MerchantNotifyServer.url("/ok"));
        int staleOrder = order(shop, account, 0, 0, stale, "x");
        int freshOrder = order(shop, account, 0, 0, new Date(), "x");
        int staleRecharge = insert("recharge_order", "order_id", unique("R"), "merchant_id", shop, "account_id", account,
                "amount", BigDecimal.ONE, "create_time", stale, "status", 0);

        // run is called with null arguments to trigger the startup sweep directly.
        runner.run(null);

        // The paid order's pending callback is delivered. Only the stale unpaid order and the
        // stale recharge are closed (status 2); the fresh order is untouched.
        assertEquals(1, column(paid, "notify_status", "trade_order"));
        assertEquals(2, column(staleOrder, "pay_status", "trade_order"));
        assertEquals(0, column(freshOrder, "pay_status", "trade_order"));
        assertEquals(2, column(staleRecharge, "status", "recharge_order"));
        // Also checks that the Alipay auth redirect endpoint answers its fixed text.
        assertEquals("授权成功", get("/api/alipay/auth/redirect").getString("data"));
    }

    @Test
    void gatewayChannelsAnswerQrImagesFormsAndRedirects() throws Exception {
        int shop = merchant(2, null, "10");
        for (String channel : new String[]{"alipay_qr", "alipay_h5_native", "wx_qr", "wx_h5", "wx_jsqr"}) {
            rate(shop, channel, 60);
        }
        account(shop, "alipay_qr", "1000", "500", "1", 20, "super_app_auth_token", "t");
        // The account uses the configured app id and merchant private key together with the stub
        // server's Alipay public key, so the page the gateway signs can be built and checked.
        account(shop, "alipay_h5_native", "1000", "500", "1", 20, "super_app_id", aliPayProperties.getAppId(),
                "super_public_key", alipayPublicKey(), "super_merchant_private_key", aliPayProperties.getMerchantPrivateKey());
        account(shop, "wx_qr", "1000", "500", "1", 20, "super_sub_mch_id", "sub");
        account(shop, "wx_h5", "1000", "500", "1", 20, "super_app_id", OWN_APP, "super_mch_id", OWN_MCH, "super_public_key", OWN_MCH_KEY);
        account(shop, "wx_jsqr", "1000", "500", "1", 20, "super_sub_mch_id", "sub");

        JSONObject alipayQr = init(shop, "alipay_qr", "100", unique("M")).getJSONObject("data");
        // alipay_qr without useCodePage returns a QR image whose content is the authorize link.
        assertEquals("qrcode", alipayQr.getString("resultType"));
        assertEquals("http://127.0.0.1:8080/checkstand/alipay/authorize?orderId=" + alipayQr.getString("pOrderId") + "&type=trade",
                decodeQr(alipayQr.getString("result")));

        JSONObject h5 = init(shop, "alipay_h5_native", "100", unique("M")).getJSONObject("data");
        assertEquals("http://127.0.0.1:8080/checkstand/alipay/h5?orderId=" + h5.getString("pOrderId"), h5.getString("result"));
        // The prepared wap-pay form is kept in Redis under alipay_h5_form_ plus the platform order
        // id, and the h5 page serves it from there.
        assertTrue(((String) RedisUtil.get("alipay_h5_form_" + h5.getString("pOrderId"))).contains("alipay.trade.wap.pay"));

        assertTrue(decodeQr(init(shop, "wx_qr", "100", unique("M")).getJSONObject("data").getString("result"))
                .startsWith("weixin://wxpay/bizpayurl"));

        // The client ip is passed along for wx_h5, and the result redirects through the cashier to
        // an encoded https URL.
        String mweb = init(shop, "wx_h5", "100", unique("M"), "ip", "10.0.0.8").getJSONObject("data").getString("result");
        assertTrue(mweb.startsWith("http://127.0.0.1:8080/checkstand/redirect?url=" + URIUtil.encodeURIComponent("https://")), mweb);

        // wx_jsqr returns a QR code by default and a jsapi page link when useCodePage=1.
        JSONObject jsqr = init(shop, "wx_jsqr", "100", unique("M")).getJSONObject("data");
        assertTrue(decodeQr(jsqr.getString("result")).startsWith("http://127.0.0.1:8080/checkstand/wx/authorize?orderId="
                + jsqr.getString("pOrderId")));
        assertTrue(init(shop, "wx_jsqr", "100", unique("M"), "useCodePage", "1").getJSONObject("data").getString("result")
                .startsWith("http://127.0.0.1:8080/checkstand/wx/jsapi?type=trade&orderId="));
    }

    /**
     * Inserts an order that carries fees (charge 0.06, cost 0.02) with its callback on /ok, and
     * returns its platform order id. The test below shows such an order starts with pay_status 0.
     */
    private String notifyOrder(int shop, int account) {
        String id = unique("P");
        insert("trade_order", "platform_order_id", id, "merchant_order_id", id, "merchant_id", shop, "account_id", account,
                "amount", new BigDecimal("10"), "create_time", new Date(), "notify_url", MerchantNotifyServer.url("/ok"),
                "body", "goods", "charge", new BigDecimal("0.06"), "cost_charge", new BigDecimal("0.02"));
        return id;
    }

    private Map<String, Object> trade(String platformOrderId) {
        return jdbc.queryForMap("select * from trade_order where platform_order_id = ?", platformOrderId);
    }

    @Test
    void alipayNotificationMarksTheOrderPaidOnlyWhenSigned() throws Exception {
        int shop = merchant(2, null, "10");
        int account = account(shop, "alipay_qr", "1000", "500", "1", 20, "super_app_auth_token", "t");
        String order = notifyOrder(shop, account);

        String[] forged = alipayNotification(order, "10.00", "TRADE_SUCCESS");
        // total_amount is changed after signing, so the signature no longer matches and the
        // notification is answered "error".
        forged[Arrays.asList(forged).indexOf("total_amount") + 1] = "0.01";
        assertEquals("error", text(MockMvcRequestBuilders.post("/api/notify/alipay/trade"), forged));
        assertEquals(0, trade(order).get("pay_status"));
        // A correctly signed notice for 0.01 is acknowledged, but it leaves a 10.00 order unpaid.
        assertEquals("success", text(MockMvcRequestBuilders.post("/api/notify/alipay/trade"),
                alipayNotification(order, "0.01", "TRADE_SUCCESS")));
        assertEquals(0, trade(order).get("pay_status"));

        assertEquals("success", text(MockMvcRequestBuilders.post("/api/notify/alipay/trade"),
                alipayNotification(order, "10.00", "TRADE_SUCCESS")));
        Map<String, Object> paid = trade(order);
        assertEquals(1, paid.get("pay_status"));
        assertEquals(1, paid.get("notify_status"));
        assertEquals("buyer@test.com", paid.get("buyer_logon_id"));
        // The account's day_statistic grows by the order amount, 10.
        assertEquals(0, BigDecimal.TEN.compareTo(jdbc.queryForObject("select day_statistic from account where id = ?", BigDecimal.class, account)));
    }

    private String wxNotify(String xml) throws Exception {
        return text(MockMvcRequestBuilders.post("/api/notify/wxpay/trade").contentType(MediaType.TEXT_XML).characterEncoding("UTF-8").content(xml));
    }

    @Test
    void wechatNotificationMarksTheOrderPaidOnlyWhenSignedWithItsMerchantsKey() throws Exception {
        int shop = merchant(2, null, "10");
        rate(shop, "wx_qr", 60);
        int platform = account(shop, "wx_qr", "1000", "500", "1", 20, "super_sub_mch_id", "sub");
        int own = account(shop, "wx_h5", "1000", "500", "1", 20, "super_app_id", OWN_APP, "super_mch_id", OWN_MCH, "super_public_key", OWN_MCH_KEY);
        String order = notifyOrder(shop, platform);
        String ownOrder = notifyOrder(shop, own);

        // The platform's app id and mch id signed with the own account's key fail verification,
        // and the reply contains FAIL.
        assertTrue(wxNotify(wxNotification(wxPayProperties.getAppId(), wxPayProperties.getMchId(), order, 1000, OWN_MCH_KEY)).contains("FAIL"));
        assertEquals(0, trade(order).get("pay_status"));
        // A valid notice with result_code FAIL is acknowledged with SUCCESS, but it does not mark
        // the order paid.
        assertTrue(wxNotify(wxNotification(wxPayProperties.getAppId(), wxPayProperties.getMchId(), order, 1000, wxPayProperties.getMchKey(),
                "result_code", "FAIL")).contains("SUCCESS"));
        // total_fee 1 fen does not match the order's 10.00 (1000 fen), so the order stays unpaid.
        assertTrue(wxNotify(wxNotification(wxPayProperties.getAppId(), wxPayProperties.getMchId(), order, 1, wxPayProperties.getMchKey())).contains("SUCCESS"));
        assertEquals(0, trade(order).get("pay_status"));
        assertTrue(wxNotify(wxNotification(wxPayProperties.getAppId(), wxPayProperties.getMchId(), order, 1000, wxPayProperties.getMchKey())).contains("SUCCESS"));
        assertEquals(1, trade(order).get("pay_status"));
        assertEquals(1, trade(order).get("notify_status"));

        // An order on the own wx_h5 account is verified with that account's key, not the platform
        // key.
        assertTrue(wxNotify(wxNotification(OWN_APP, OWN_MCH, ownOrder, 1000, OWN_MCH_KEY)).contains("SUCCESS"));
        assertEquals(1, trade(ownOrder).get("pay_status"));
        // After all this, the platform wx_qr account still takes a new order.
        assertEquals("0", init(shop, "wx_qr", "100", unique("M")).getString("code"));
    }
}
