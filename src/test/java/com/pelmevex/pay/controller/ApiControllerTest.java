package com.pelmevex.pay.controller;

import com.alibaba.fastjson.JSONObject;
import com.pelmevex.pay.BaseTest;
import com.pelmevex.pay.MerchantNotifyServer;
import com.pelmevex.pay.runner.MyApplicationRunner;
import com.pelmevex.pay.utils.EncryptUtil;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.amqp.core.AmqpAdmin;
import org.springframework.amqp.core.AmqpTemplate;
import org.springframework.beans.factory.annotation.Autowired;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ApiControllerTest extends BaseTest {

    @Autowired
    private AmqpTemplate amqpTemplate;

    @Autowired
    private AmqpAdmin amqpAdmin;

    @Autowired
    private MyApplicationRunner runner;

    /**
     * Posts a signed order as a merchant does; extra holds further parameters such as ip.
     */
    protected JSONObject init(int merchantId, String payType, String amount, String mOrderId, String... extra) throws Exception {
        String key = jdbc.queryForObject("select `key` from merchant where id = ?", String.class, merchantId);
        String notifyUrl = MerchantNotifyServer.url("/ok");
        String sign = EncryptUtil.encodeMD5("amount=" + amount + "&body=goods&mOrderId=" + mOrderId + "&merchantId=" + merchantId
                + "&notifyUrl=" + notifyUrl + "&payType=" + payType + "&signType=MD5&version=1.0" + key).toUpperCase();
        String[] params = {"merchantId", merchantId + "", "mOrderId", mOrderId, "amount", amount, "body", "goods",
                "payType", payType, "notifyUrl", notifyUrl, "returnUrl", "http://shop/return", "sign", sign};
        String[] all = java.util.Arrays.copyOf(params, params.length + extra.length);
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
        int queued = amqpAdmin.getQueueInfo("delay_trade_close_queue").getMessageCount();

        JSONObject data = init(shop, "alipay_h5", "10000", mOrderId, "ip", "10.1.2.3").getJSONObject("data");

        Map<String, Object> order = row(mOrderId);
        assertEquals(0, new BigDecimal("100.00").compareTo((BigDecimal) order.get("amount")));
        assertEquals(0, new BigDecimal("0.60").compareTo((BigDecimal) order.get("charge")));
        assertEquals(0, new BigDecimal("0.20").compareTo((BigDecimal) order.get("agent_charge")));
        assertEquals(0, new BigDecimal("0.20").compareTo((BigDecimal) order.get("cost_charge")));
        assertEquals(0, new BigDecimal("0.20").compareTo((BigDecimal) order.get("platform_charge")));
        assertEquals("10.1.2.3", order.get("ip"));
        assertEquals(account, order.get("account_id"));
        String platformOrderId = (String) order.get("platform_order_id");
        assertEquals(platformOrderId, data.getString("pOrderId"));
        assertEquals("http://127.0.0.1:8080/checkstand/alipay/f2f?type=trade&orderId=" + mOrderId
                + "&returnUrl=http%3A%2F%2Fshop%2Freturn&targetUrl=http%3A%2F%2F127.0.0.1%3A8080%2Fcheckstand%2Falipay%2Fauthorize%3ForderId%3D"
                + platformOrderId + "%26type%3Dtrade", data.getString("result"));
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

        assertEquals("ORDER_007", post("/api/order/init", "merchantId", shop + "", "mOrderId", "x", "amount", "100",
                "body", "goods", "payType", "alipay_h5", "notifyUrl", "http://n", "sign", key).getString("code"));
        assertEquals("MER_002", post("/api/order/init", "merchantId", "999999", "mOrderId", "x", "amount", "100",
                "body", "goods", "payType", "alipay_h5", "notifyUrl", "http://n", "sign", "x").getString("code"));
        assertEquals("RATE_001", init(shop, "alipay_h5", "100", unique("M")).getString("code"));
        rate(agent, "alipay_h5", 60);
        assertEquals("MER_001", init(shop, "alipay_h5", "50000", unique("M")).getString("code"));
        assertEquals("ACC_03", init(shop, "alipay_h5", "50001", unique("M")).getString("code"));
        assertEquals("ACC_03", init(shop, "wx_qr", "100", unique("M")).getString("code"));
        account(shop, "wx_qr", "1000", "500", "1", 20, "super_sub_mch_id", "sub");
        assertEquals("RATE_003", init(shop, "wx_qr", "100", unique("M")).getString("code"));
        assertEquals("CUS_999", init(shop, "wx_h5", "100", unique("M")).getString("code"));

        String mOrderId = unique("M");
        assertEquals("0", init(shop, "alipay_h5", "100", mOrderId).getString("code"));
        assertEquals("ORDER_003", init(shop, "alipay_h5", "100", mOrderId).getString("code"));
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
        jdbc.update("update account set day_statistic = 5 where id = ?", busy);
        jdbc.update("update account set day_statistic = 999.50 where id = ?", full);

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

        JSONObject data = post("/api/order/query", "orderId", mOrderId).getJSONObject("data");
        assertEquals(1234, data.getIntValue("amount"));
        assertEquals(0, data.getIntValue("payStatus"));
        assertEquals(row(mOrderId).get("platform_order_id"), data.getString("pOrderId"));
        assertEquals("ORDER_001", post("/api/order/query", "orderId", "no-such-order").getString("code"));
    }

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

        amqpTemplate.convertAndSend("immediate_exchange", "immediate_trade_close_routing_key", platformOrderId(paid));
        amqpTemplate.convertAndSend("immediate_exchange", "immediate_trade_close_routing_key", platformOrderId(unpaid));

        await(unpaid, "pay_status", 2, 5000);
        assertEquals(1, column(paid, "pay_status", "trade_order"));
    }

    @Test
    void aFailedCallbackIsRetriedThroughTheDelayQueue() throws Exception {
        int shop = merchant(2, null, "10");
        int account = account(shop, "alipay_h5", "1000", "500", "1", 20);
        int order = order(shop, account, 1, 0, new Date(), MerchantNotifyServer.url("/fail"));

        post("/trade/order/callback", "access_token", login(ADMIN, ADMIN_PASSWORD), "platformOrderId", platformOrderId(order));
        assertEquals(2, column(order, "notify_status", "trade_order"));
        assertEquals(1, column(order, "notify_count", "trade_order"));
        jdbc.update("update trade_order set notify_url = ? where id = ?", MerchantNotifyServer.url("/ok"), order);

        await(order, "notify_status", 1, 15000);
        assertEquals(2, column(order, "notify_count", "trade_order"));
    }

    @Test
    void startupSweepCallsBackPaidOrdersAndClosesStaleUnpaidOnes() throws Exception {
        int shop = merchant(2, null, "10");
        int account = account(shop, "alipay_h5", "1000", "500", "1", 20);
        Date stale = new Date(System.currentTimeMillis() - 3 * 3600 * 1000L);
        int paid = order(shop, account, 1, 0, new Date(), MerchantNotifyServer.url("/ok"));
        int staleOrder = order(shop, account, 0, 0, stale, "x");
        int freshOrder = order(shop, account, 0, 0, new Date(), "x");
        int staleRecharge = insert("recharge_order", "order_id", unique("R"), "merchant_id", shop, "account_id", account,
                "amount", BigDecimal.ONE, "create_time", stale, "status", 0);

        runner.run(null);

        assertEquals(1, column(paid, "notify_status", "trade_order"));
        assertEquals(2, column(staleOrder, "pay_status", "trade_order"));
        assertEquals(0, column(freshOrder, "pay_status", "trade_order"));
        assertEquals(2, column(staleRecharge, "status", "recharge_order"));
        assertEquals("授权成功", get("/api/alipay/auth/redirect").getString("data"));
    }
}
