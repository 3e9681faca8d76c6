/*
 * Tests the recharge flow: listing payment accounts, creating orders, and paying them. Creating an
 * order returns a cashier link, QR image or redirect that depends on the account's channel,
 * enforces the account's per-order minimum and maximum and its daily limit, and queues a message
 * that a delayed close later consumes. An order is paid either by the admin or by a payment
 * notification from Alipay or WeChat Pay; both raise the merchant balance, write a record and add
 * to the account's day_statistic. The AMQP beans send and count queue messages, and the two
 * properties beans supply the credentials for building notifications.
 */
package com.pelmevex.pay.controller;

import com.alibaba.fastjson.JSONObject;
import com.pelmevex.pay.BaseTest;
import com.pelmevex.pay.properties.AliPayProperties;
import com.pelmevex.pay.properties.WxPayProperties;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;

import org.junit.jupiter.api.Test;
import org.springframework.amqp.core.AmqpAdmin;
import org.springframework.amqp.core.AmqpTemplate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.request.MockMvcRequestBuilders;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class RechargeControllerTest extends BaseTest {

    @Autowired
    private AmqpTemplate amqpTemplate;

    @Autowired
    private AmqpAdmin amqpAdmin;

    @Autowired
    private AliPayProperties aliPayProperties;

    @Autowired
    private WxPayProperties wxPayProperties;

    /**
     * The newest order is taken by id, because the endpoint's reply does not carry the order id.
     */
    private String lastOrder(int merchantId) {
        return jdbc.queryForObject("select order_id from recharge_order where merchant_id = ? order by id desc limit 1", String.class, merchantId);
    }

    private int status(String orderId) {
        return jdbc.queryForObject("select status from recharge_order where order_id = ?", Integer.class, orderId);
    }

    /**
     * Counts messages waiting in the delay queue; each successful insert adds one.
     */
    private int delayedCloses() {
        return amqpAdmin.getQueueInfo("delay_recharge_close_queue").getMessageCount();
    }

    @Test
    void accountListShowsTheManagersUsableAccountsWithinTheirDayLimit() throws Exception {
        // account(...) takes an owner id, a channel key, three amounts and then setting pairs. The
        // tests below bear out the amounts as daily limit 100, per-order maximum 50 and per-order
        // minimum 1.
        int usable = account(1, "alipay_h5", "100", "50", "1", 20, "super_app_auth_token", "t");
        int full = account(1, "alipay_h5", "100", "50", "1", 20, "super_app_auth_token", "t");
        // A day_statistic of 100.01 is above the daily limit of 100, so this account must be left
        // out.
        jdbc.update("update account set day_statistic = 100.01 where id = ?", full);
        account(merchant(2, null, "0"), "alipay_h5", "100", "50", "1", 20, "super_app_auth_token", "t");

        // Flattens the list into "id:merchantId," pairs so that a single regex can check every
        // entry.
        String ids = get("/recharge/account/list/get", "access_token", token(merchant(2, null, "0"))).getJSONArray("data")
                .stream().map(a -> ((JSONObject) a).getString("id") + ":" + ((JSONObject) a).getIntValue("merchantId") + ",")
                .reduce("", String::concat);
        assertTrue(ids.contains(usable + ":1,"));
        assertTrue(!ids.contains(full + ":"));
        // Every listed entry has merchantId 1, so the account owned by another merchant is not
        // returned.
        assertTrue(ids.matches("(\\d+:1,)+"));
    }

    @Test
    void insertAnswersTheCashierLinkPerChannelWithinTheAccountsLimits() throws Exception {
        int shop = merchant(2, null, "0");
        String token = token(shop);
        int alipay = account(1, "alipay_h5", "100", "50", "1", 20, "super_app_auth_token", "t");
        int wechat = account(1, "wx_js", "0", "0", "0", 20, "super_sub_mch_id", "sub");
        int queued = delayedCloses();

        JSONObject f2f = post("/recharge/order/insert", "access_token", token, "accountId", alipay + "", "amount", "20").getJSONObject("data");
        String orderId = lastOrder(shop);
        // An alipay_h5 account answers with the f2f checkstand link, carrying the order id and a
        // URL-encoded authorize link.
        assertTrue(f2f.getString("result").startsWith("http://127.0.0.1:8080/checkstand/alipay/f2f?type=recharge&orderId=" + orderId));
        assertTrue(f2f.getString("result").contains("authorize%3ForderId%3D" + orderId + "%26type%3Drecharge"));
        // Each accepted order queues exactly one delayed close message.
        assertEquals(queued + 1, delayedCloses());

        // A wx_js account, whose limits are all 0, still accepts 20 and answers with the WeChat
        // authorize link that redirects to pay/init.
        String authorize = post("/recharge/order/insert", "access_token", token, "accountId", wechat + "", "amount", "20")
                .getJSONObject("data").getString("result");
        assertEquals("http://127.0.0.1:8080/checkstand/wx/authorize?orderId=" + lastOrder(shop)
                + "&redirectUrl=http%3A%2F%2F127.0.0.1%3A8080%2Fcheckstand%2Fwx%2Fpay%2Finit&type=recharge", authorize);

        // 0.99 is below the minimum of 1 and 50.01 is above the maximum of 50; both give CUS_999.
        assertEquals("CUS_999", post("/recharge/order/insert", "access_token", token, "accountId", alipay + "", "amount", "0.99").getString("code"));
        assertEquals("CUS_999", post("/recharge/order/insert", "access_token", token, "accountId", alipay + "", "amount", "50.01").getString("code"));
        jdbc.update("update account set day_statistic = 90 where id = ?", alipay);
        // 90 already used plus 10.01 makes 100.01, over the daily limit of 100, so ACC_04 is
        // returned.
        assertEquals("ACC_04", post("/recharge/order/insert", "access_token", token, "accountId", alipay + "", "amount", "10.01").getString("code"));
        // Only the two accepted orders exist, so refused requests write no order row.
        assertEquals(2, jdbc.queryForObject("select count(*) from recharge_order where merchant_id = ?", Integer.class, shop));
    }

    @Test
    void anAccountOnAnUnknownChannelGivesChannel002AndKeepsNoOrder() throws Exception {
        // insert ignore keeps this safe to run when the row already exists; the channel has status
        // 0.
        jdbc.update("insert ignore into channel (`key`, ori_name, show_name, type, status) values ('bank_card', '银行卡', '银行卡', 3, 0)");
        int shop = merchant(2, null, "0");
        int account = account(1, "bank_card", "0", "0", "0", 20);

        // The account is refused with CHANNEL_002 before any order row is written.
        assertEquals("CHANNEL_002", post("/recharge/order/insert", "access_token", token(shop), "accountId", account + "",
                "amount", "5").getString("code"));
        assertEquals(0, jdbc.queryForObject("select count(*) from recharge_order where merchant_id = ?", Integer.class, shop));
    }

    @Test
    void systemMarksAnOrderPaidOnceAndTheBalanceRises() throws Exception {
        int shop = merchant(2, null, "5");
        int account = account(1, "alipay_h5", "0", "0", "0", 20, "super_app_auth_token", "t");
        post("/recharge/order/insert", "access_token", token(shop), "accountId", account + "", "amount", "12.50");
        String orderId = lastOrder(shop);

        assertEquals("SYS_001", post("/recharge/order/success", "access_token", token(shop), "orderId", orderId).getString("code"));
        // Only the admin token can mark the order paid. A second call gives ORDER_002, so the
        // balance rises only once: 5 plus 12.50 is 17.50.
        assertEquals("0", post("/recharge/order/success", "access_token", login(ADMIN, ADMIN_PASSWORD), "orderId", orderId).getString("code"));
        assertEquals("ORDER_002", post("/recharge/order/success", "access_token", login(ADMIN, ADMIN_PASSWORD), "orderId", orderId).getString("code"));

        assertEquals(1, status(orderId));
        assertEquals(0, new BigDecimal("17.50").compareTo(jdbc.queryForObject("select balance from merchant where id = ?", BigDecimal.class, shop)));
        assertEquals(2, jdbc.queryForObject("select type from balance_record where relevant_order_id = ?", Integer.class, orderId));
        // day_statistic, starting from 0, rises by the paid amount.
        assertEquals(0, new BigDecimal("12.50").compareTo(jdbc.queryForObject("select day_statistic from account where id = ?", BigDecimal.class, account)));
    }

    @Test
    void aDeadLetteredOrderIdClosesThePendingOrder() throws Exception {
        int shop = merchant(2, null, "0");
        int account = account(1, "alipay_h5", "0", "0", "0", 20, "super_app_auth_token", "t");
        post("/recharge/order/insert", "access_token", token(shop), "accountId", account + "", "amount", "3");
        String orderId = lastOrder(shop);

        // Sending the order id straight to the immediate close routing key stands in for the delay
        // running out, so the test does not wait for the real delay.
        amqpTemplate.convertAndSend("immediate_exchange", "immediate_recharge_close_routing_key", orderId);

        // Polls for up to 50 × 100 ms, about five seconds, while the order is still pending
        // (status 0), since the consumer runs asynchronously.
        for (int i = 0; i < 50 && status(orderId) == 0; i++) {
            Thread.sleep(100);
        }
        assertEquals(2, status(orderId));
    }

    @Test
    void listIsScopedWithItsAmountAndQueryNeedsNoToken() throws Exception {
        int shop = merchant(2, null, "0");
        int account = account(1, "alipay_h5", "0", "0", "0", 20, "super_app_auth_token", "t");
        post("/recharge/order/insert", "access_token", token(shop), "accountId", account + "", "amount", "3");
        post("/recharge/order/insert", "access_token", token(shop), "accountId", account + "", "amount", "4");
        merchant(2, null, "0");

        // With the filter status 0 and page size 1, count is 2, the list holds one row, and amount
        // is 7, the total of 3 and 4 across every matching order and not just the page.
        JSONObject own = get("/recharge/order/list/get", "access_token", token(shop), "status", "0", "page", "1", "limit", "1")
                .getJSONObject("data");
        assertEquals(2, own.getIntValue("count"));
        assertEquals(1, own.getJSONArray("list").size());
        assertEquals(0, new BigDecimal("7").compareTo(own.getBigDecimal("amount")));
        // The query endpoint needs no token; payStatus 0 means unpaid, and an unknown id gives
        // ORDER_001.
        assertEquals(0, post("/recharge/order/query", "orderId", lastOrder(shop)).getJSONObject("data").getIntValue("payStatus"));
        assertEquals("ORDER_001", post("/recharge/order/query", "orderId", "no-such-order").getString("code"));
    }

    @Test
    void gatewayChannelsAnswerQrImagesFormsAndRedirects() throws Exception {
        String token = token(merchant(2, null, "0"));
        int alipayQr = account(1, "alipay_qr", "0", "0", "0", 20, "super_app_auth_token", "t");
        // This account is set up with the application's own Alipay app id and keys, and the public
        // key comes from a BaseTest helper.
        int h5Native = account(1, "alipay_h5_native", "0", "0", "0", 20, "super_app_id", aliPayProperties.getAppId(),
                "super_public_key", alipayPublicKey(), "super_merchant_private_key", aliPayProperties.getMerchantPrivateKey());
        int wxQr = account(1, "wx_qr", "0", "0", "0", 20, "super_sub_mch_id", "sub");
        int wxH5 = account(1, "wx_h5", "0", "0", "0", 20, "super_app_id", ApiControllerTest.OWN_APP,
                "super_mch_id", ApiControllerTest.OWN_MCH, "super_public_key", ApiControllerTest.OWN_MCH_KEY);

        JSONObject qr = post("/recharge/order/insert", "access_token", token, "accountId", alipayQr + "", "amount", "5").getJSONObject("data");
        // An alipay_qr account answers with a QR image whose decoded text is the authorize link;
        // with useCodePage=1 it answers with the f2f page link instead.
        assertTrue(decodeQr(qr.getString("result")).matches("http://127\\.0\\.0\\.1:8080/checkstand/alipay/authorize\\?orderId=\\d+&type=recharge"));
        assertTrue(post("/recharge/order/insert", "access_token", token, "accountId", alipayQr + "", "amount", "5", "useCodePage", "1")
                .getJSONObject("data").getString("result").startsWith("http://127.0.0.1:8080/checkstand/alipay/f2f?type=recharge&orderId="));
        assertTrue(post("/recharge/order/insert", "access_token", token, "accountId", h5Native + "", "amount", "5")
                .getJSONObject("data").getString("result").startsWith("http://127.0.0.1:8080/checkstand/alipay/h5?orderId="));
        // wx_qr answers with a QR image of a weixin bizpayurl link, and wx_h5 with a checkstand
        // redirect that wraps an https URL.
        assertTrue(decodeQr(post("/recharge/order/insert", "access_token", token, "accountId", wxQr + "", "amount", "5")
                .getJSONObject("data").getString("result")).startsWith("weixin://wxpay/bizpayurl"));
        assertTrue(post("/recharge/order/insert", "access_token", token, "accountId", wxH5 + "", "amount", "5")
                .getJSONObject("data").getString("result").startsWith("http://127.0.0.1:8080/checkstand/redirect?url=https%3A%2F%2F"));
    }

    /**
     * Writes a pending order straight into the table for a new merchant with balance 1, without
     * going through the insert endpoint.
     */
    private String pendingOrder(int accountId, String amount) {
        String orderId = unique("R");
        insert("recharge_order", "order_id", orderId, "merchant_id", merchant(2, null, "1"), "account_id", accountId,
                "amount", new BigDecimal(amount), "create_time", new Date(), "status", 0);
        return orderId;
    }

    private BigDecimal balanceOf(String orderId) {
        return jdbc.queryForObject("select m.balance from merchant m join recharge_order r on r.merchant_id = m.id where r.order_id = ?",
                BigDecimal.class, orderId);
    }

    @Test
    void signedAlipayNotificationPaysTheRechargeAndABadOneChangesNothing() throws Exception {
        int account = account(1, "alipay_qr", "0", "0", "0", 20, "super_app_auth_token", "t");
        String orderId = pendingOrder(account, "6.60");
        String[] forged = alipayNotification(orderId, "6.60", "TRADE_SUCCESS");
        // Changes one field of an otherwise valid notification after it was built.
        forged[Arrays.asList(forged).indexOf("trade_status") + 1] = "TRADE_FINISHED";

        // The altered notification gets "error" and the order stays pending; the unaltered one
        // gets "success".
        assertEquals("error", text(MockMvcRequestBuilders.post("/recharge/notify/alipay"), forged));
        assertEquals(0, status(orderId));
        assertEquals("success", text(MockMvcRequestBuilders.post("/recharge/notify/alipay"), alipayNotification(orderId, "6.60", "TRADE_SUCCESS")));

        assertEquals(1, status(orderId));
        // The balance is 1 plus 6.60, which is 7.60, and day_statistic takes the 6.60.
        assertEquals(0, new BigDecimal("7.60").compareTo(balanceOf(orderId)));
        assertEquals(2, jdbc.queryForObject("select type from balance_record where relevant_order_id = ?", Integer.class, orderId));
        assertEquals(0, new BigDecimal("6.60").compareTo(jdbc.queryForObject("select day_statistic from account where id = ?", BigDecimal.class, account)));
    }

    private String wxNotify(String xml) throws Exception {
        return text(MockMvcRequestBuilders.post("/recharge/notify/wx").contentType(MediaType.TEXT_XML).characterEncoding("UTF-8").content(xml));
    }

    @Test
    void signedWechatNotificationOfTheRightAmountPaysTheRecharge() throws Exception {
        int account = account(1, "wx_qr", "0", "0", "0", 20, "super_sub_mch_id", "sub");
        String orderId = pendingOrder(account, "6.60");
        String appId = wxPayProperties.getAppId();
        String mchId = wxPayProperties.getMchId();

        // The amount here is in fen, so 660 means 6.60. A wrong key fails, and so does a correct
        // key with an amount of 1 that does not match the order; neither changes the order or the
        // balance.
        assertTrue(wxNotify(wxNotification(appId, mchId, orderId, 660, "wrong-key")).contains("FAIL"));
        assertTrue(wxNotify(wxNotification(appId, mchId, orderId, 1, wxPayProperties.getMchKey())).contains("FAIL"));
        assertEquals(0, status(orderId));
        assertEquals(0, new BigDecimal("1").compareTo(balanceOf(orderId)));

        // The right key and amount pay the order: the balance goes from 1 to 7.60.
        assertTrue(wxNotify(wxNotification(appId, mchId, orderId, 660, wxPayProperties.getMchKey())).contains("SUCCESS"));
        assertEquals(1, status(orderId));
        assertEquals(0, new BigDecimal("7.60").compareTo(balanceOf(orderId)));
    }
}
