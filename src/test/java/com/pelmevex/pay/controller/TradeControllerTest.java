/*
 * Checks the trade order endpoints against rows written straight into trade_order. The order
 * helper fixes the fees as shares of the amount, so every expected sum and balance difference can
 * be worked out from the amounts. Each test builds its own merchants and accounts. It then checks
 * three things: what each role may see or change, what the endpoints answer, and what they write
 * to trade_order, account and balance_record.
 */
package com.pelmevex.pay.controller;

import com.alibaba.fastjson.JSONObject;
import com.pelmevex.pay.BaseTest;
import com.pelmevex.pay.MerchantNotifyServer;
import com.pelmevex.pay.utils.DateUtil;
import com.pelmevex.pay.utils.EncryptUtil;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

class TradeControllerTest extends BaseTest {

    /**
     * A trade order of amount yuan whose fees are 1% charge, 0.3% agent share and 0.2% cost.
     */
    private String order(int merchantId, int accountId, String amount, int payStatus, int notifyStatus, int chargeStatus,
                         Date createTime, String notifyUrl) {
        // The platform order id is unique per call, and the merchant order id is that id plus "m".
        // The merchant notify server files callbacks under the merchant order id.
        String id = unique("P");
        BigDecimal value = new BigDecimal(amount);
        insert("trade_order", "platform_order_id", id, "merchant_order_id", id + "m", "merchant_id", merchantId,
                "account_id", accountId, "amount", value, "create_time", createTime, "pay_status", payStatus,
                "notify_status", notifyStatus, "charge_status", chargeStatus, "notify_url", notifyUrl, "body", "goods",
                "rate", 100, "charge", value.multiply(new BigDecimal("0.01")), "agent_charge", value.multiply(new BigDecimal("0.003")),
                "cost_charge", value.multiply(new BigDecimal("0.002")), "platform_charge", value.multiply(new BigDecimal("0.005")));
        return id;
    }

    private String order(int merchantId, int accountId, String amount, int payStatus) {
        // Defaults to not notified and not charged, created now, with a notify URL whose callback
        // succeeds.
        return order(merchantId, accountId, amount, payStatus, 0, 0, new Date(), MerchantNotifyServer.url("/ok"));
    }

    private int status(String platformOrderId, String column) {
        // column is put into the SQL text as it stands, so it must be one of the status column
        // names, such as pay_status.
        return jdbc.queryForObject("select " + column + " from trade_order where platform_order_id = ?", Integer.class, platformOrderId);
    }

    private List<Map<String, Object>> records(String platformOrderId) {
        // Ordered by id, so the first record is the one booked first for the order.
        return jdbc.queryForList("select merchant_id, difference from balance_record where relevant_order_id = ? order by id", platformOrderId);
    }

    @Test
    void listFiltersScopesAndSums() throws Exception {
        int agent = merchant(1, null, "0");
        int shop = merchant(2, agent, "100");
        int account = account(shop, "wx_qr", "0", "0", "0", 20);
        String paid = order(shop, account, "30.00", 1, 2, 1, new Date(), "x");
        order(shop, account, "10.00", 1, 1, 1, new Date(), "x");
        order(shop, account, "5.00", 0);
        // The order belongs to a different merchant, so none of the filtered or scoped counts
        // below may include it.
        order(merchant(2, null, "0"), account(merchant(2, null, "0"), "wx_qr", "0", "0", "0", 20), "7.00", 1);

        // Two of the shop's orders are paid (30.00 and 10.00), so count is 2 even though limit is
        // 1. Sorting by amount descending puts the 30.00 order first. The sums cover every match,
        // not just the page: 40.00, and a charge of 0.30 + 0.10 = 0.40.
        JSONObject bySystem = get("/trade/order/list/get", "access_token", login(ADMIN, ADMIN_PASSWORD), "merchantId", shop + "",
                "payStatus", "1", "page", "1", "limit", "1", "sortfield", "amount", "sorttype", "desc").getJSONObject("data");
        assertEquals(2, bySystem.getIntValue("count"));
        assertEquals(paid, bySystem.getJSONArray("list").getJSONObject(0).getString("platformOrderId"));
        assertEquals(0, new BigDecimal("40.00").compareTo(bySystem.getJSONObject("sum").getBigDecimal("amount")));
        assertEquals(0, new BigDecimal("0.40").compareTo(bySystem.getJSONObject("sum").getBigDecimal("charge")));

        // With the agent's token, unNotifyStatus 1 drops the paid order whose notify_status is 1.
        // That leaves only the 30.00 order, whose notify_status is 2.
        JSONObject unNotified = get("/trade/order/list/get", "access_token", token(agent), "payStatus", "1",
                "unNotifyStatus", "1").getJSONObject("data");
        assertEquals(1, unNotified.getIntValue("count"));
        assertEquals(paid, unNotified.getJSONArray("list").getJSONObject(0).getString("platformOrderId"));
        // The shop sees all three of its own orders on the wx_qr channel. The 7.00 order belongs
        // to another merchant and is left out.
        assertEquals(3, get("/trade/order/list/get", "access_token", token(shop), "channelKey", "wx_qr")
                .getJSONObject("data").getIntValue("count"));
    }

    @Test
    void unpaidOrdersCloseAndPaidOnesOnlyForTheSystem() throws Exception {
        int shop = merchant(2, null, "100");
        int account = account(shop, "wx_qr", "0", "0", "0", 20);
        String unpaid = order(shop, account, "10.00", 0);
        String paid = order(shop, account, "10.00", 1);

        // A merchant may close its unpaid order but gets ORDER_004 for a paid one. Closing sets
        // pay_status to 2.
        assertEquals("0", post("/trade/order/close", "access_token", token(shop), "platformOrderId", unpaid).getString("code"));
        assertEquals("ORDER_004", post("/trade/order/close", "access_token", token(shop), "platformOrderId", paid).getString("code"));
        assertEquals(2, status(unpaid, "pay_status"));
        assertEquals(1, status(paid, "pay_status"));
        // The admin may close an order that is already paid.
        assertEquals("0", post("/trade/order/close", "access_token", login(ADMIN, ADMIN_PASSWORD), "platformOrderId", paid).getString("code"));
        assertEquals(2, status(paid, "pay_status"));
    }

    @Test
    void completeBooksTheFeesOnceAndRefusesClosedOrders() throws Exception {
        String admin = login(ADMIN, ADMIN_PASSWORD);
        int agent = merchant(1, null, "0");
        int shop = merchant(2, agent, "100");
        int account = account(shop, "wx_qr", "0", "0", "0", 20);
        String order = order(shop, account, "50.00", 0);
        String closed = order(shop, account, "50.00", 2);

        assertEquals("0", post("/trade/order/complete", "access_token", admin, "platformOrderId", order).getString("code"));
        // A second complete on the same order still answers 0. The two balance records below show
        // that the fees were booked only by the first call.
        assertEquals("0", post("/trade/order/complete", "access_token", admin, "platformOrderId", order).getString("code"));

        List<Map<String, Object>> records = records(order);
        assertEquals(2, records.size());
        // The shop's record comes first: minus the 1% charge, 50.00 × 0.01 = 0.50. The agent's
        // record adds the 0.3% share, 50.00 × 0.003 = 0.15.
        assertEquals(0, new BigDecimal("-0.50").compareTo((BigDecimal) records.get(0).get("difference")));
        assertEquals(agent, records.get(1).get("merchant_id"));
        assertEquals(0, new BigDecimal("0.15").compareTo((BigDecimal) records.get(1).get("difference")));
        // The statuses are 0, 1 or 2, so the product is 1 only when pay, notify and charge status
        // are all 1.
        assertEquals(1, status(order, "pay_status") * status(order, "notify_status") * status(order, "charge_status"));
        // The admin gets ORDER_005 for a closed order. The merchant is refused earlier, with
        // SYS_001, before the order is looked at.
        assertEquals("ORDER_005", post("/trade/order/complete", "access_token", admin, "platformOrderId", closed).getString("code"));
        assertEquals("SYS_001", post("/trade/order/complete", "access_token", token(shop), "platformOrderId", closed).getString("code"));
    }

    @Test
    void payMarksThePaidOrderAndCallsTheMerchantBackSigned() throws Exception {
        int agent = merchant(1, null, "0");
        int shop = merchant(2, agent, "100");
        int account = account(shop, "wx_qr", "0", "0", "0", 20);
        String order = order(shop, account, "20.00", 0);

        assertEquals("0", post("/trade/order/pay", "access_token", login(ADMIN, ADMIN_PASSWORD), "platformOrderId", order).getString("code"));

        assertEquals(1, status(order, "pay_status"));
        assertEquals(1, status(order, "notify_status"));
        // The paid amount is added to the account's day_statistic.
        assertEquals(0, new BigDecimal("20.00").compareTo(jdbc.queryForObject("select day_statistic from account where id = ?", BigDecimal.class, account)));
        // The first record is 0.8% of 20.00, which is 0.16. That is not the 1% charge that
        // complete books.
        assertEquals(0, new BigDecimal("-0.16").compareTo((BigDecimal) records(order).get(0).get("difference")));
        Map<String, String> callback = MerchantNotifyServer.last(order + "m");
        assertNotNull(callback);
        // The callback gives the amount in fen: 20.00 yuan × 100 = 2000.
        assertEquals("2000", callback.get("amount"));
        String key = jdbc.queryForObject("select `key` from merchant where id = ?", String.class, shop);
        // The callback is signed with the MD5 of its fields, sorted by name and joined as
        // name=value with &, followed directly by the merchant's key and upper-cased.
        assertEquals(EncryptUtil.encodeMD5("amount=2000&body=goods&mOrderId=" + order + "m&merchantId=" + shop
                + "&payType=wx_qr&signType=MD5&version=1.0" + key).toUpperCase(), callback.get("sign"));
        assertEquals("SYS_001", post("/trade/order/pay", "access_token", token(shop), "platformOrderId", order).getString("code"));
    }

    @Test
    void aFailedCallbackGivesOrder008() throws Exception {
        int shop = merchant(2, null, "100");
        int account = account(shop, "wx_qr", "0", "0", "0", 20);
        String order = order(shop, account, "20.00", 1, 0, 1, new Date(), MerchantNotifyServer.url("/fail"));

        // The /fail URL makes the callback fail. The endpoint answers ORDER_008 and records
        // notify_status 2.
        assertEquals("ORDER_008", post("/trade/order/callback", "access_token", token(shop), "platformOrderId", order).getString("code"));
        assertEquals(2, status(order, "notify_status"));
        // Once notify_url points at a URL that succeeds, a retry answers 0 and notify_status goes
        // to 1.
        jdbc.update("update trade_order set notify_url = ? where platform_order_id = ?", MerchantNotifyServer.url("/ok"), order);
        assertEquals("0", post("/trade/order/callback", "access_token", token(shop), "platformOrderId", order).getString("code"));
        assertEquals(1, status(order, "notify_status"));
    }

    @Test
    void dashboardCountsTodayYesterdayAndTheWeekForTheCaller() throws Exception {
        int shop = merchant(2, null, "100");
        int account = account(shop, "wx_qr", "0", "0", "0", 20);
        long day = 24L * 3600 * 1000;
        Date today = new Date();
        // Half a day before today's start, which is midday yesterday. It stays inside yesterday
        // whatever time the test runs.
        Date yesterday = new Date(DateUtil.getTodayStartTime().getTime() - day / 2);
        order(shop, account, "30.00", 1, 1, 1, today, "x");
        order(shop, account, "10.00", 0, 0, 0, today, "x");
        order(shop, account, "20.00", 1, 0, 1, yesterday, "x");
        order(shop, account, "50.00", 1, 1, 1, new Date(today.getTime() - 10 * day), "x");

        JSONObject stats = get("/index/statistical/get", "access_token", token(shop)).getJSONObject("data");
        // Only paid orders count toward amount and count: the unpaid 10.00 order made today is
        // left out.
        assertEquals(0, new BigDecimal("30.00").compareTo(stats.getBigDecimal("todayAmount")));
        assertEquals(1, stats.getIntValue("todayCount"));
        // The rates are paid orders as a percentage of all orders that day: today 1 of 2 gives 50,
        // yesterday 1 of 1 gives 100.
        assertEquals(0, new BigDecimal("50").compareTo(stats.getBigDecimal("todayRate")));
        assertEquals(0, new BigDecimal("20.00").compareTo(stats.getBigDecimal("yesterdayAmount")));
        assertEquals(0, new BigDecimal("100").compareTo(stats.getBigDecimal("yesterdayRate")));
        // 30.00 + 20.00 = 50.00. The 50.00 order from ten days ago falls outside the seven days.
        assertEquals(0, new BigDecimal("50.00").compareTo(stats.getBigDecimal("sevenDaysAmount")));

        JSONObject todo = get("/index/todo/get", "access_token", token(shop)).getJSONObject("data");
        // The order from yesterday is the only one that is paid but not notified.
        assertEquals(1, todo.getIntValue("lossCount"));
        // The withdrawal count is compared with every pending withdrawal in the table, not only
        // the shop's own.
        assertEquals(jdbc.queryForObject("select count(*) from withdraw_order where status = 0", Integer.class),
                todo.getIntValue("withdrawCount"));
    }

    @Test
    void statisticsTotalPaidNotifiedChargedOrdersPerMerchantAndAccount() throws Exception {
        int agent = merchant(1, null, "0");
        int shop = merchant(2, agent, "100");
        int first = account(shop, "wx_qr", "0", "0", "0", 20);
        int second = account(shop, "wx_h5", "0", "0", "0", 20);
        order(shop, first, "30.00", 1, 1, 1, new Date(), "x");
        order(shop, first, "20.00", 1, 1, 1, new Date(), "x");
        order(shop, second, "5.00", 1, 1, 1, new Date(), "x");
        order(shop, second, "9.00", 1, 2, 1, new Date(), "x");

        // The agent's list holds just its one shop. The 9.00 order has notify_status 2 and is left
        // out, so the count is 3 and the amount is 30 + 20 + 5 = 55.00. The dateBegin is early
        // enough to include every order.
        JSONObject merchants = get("/statistical/merchant/list/get", "access_token", token(agent),
                "dateBegin", "2000-01-01 00:00:00", "page", "1", "limit", "10").getJSONObject("data");
        assertEquals(1, merchants.getIntValue("count"));
        assertEquals(3, merchants.getJSONArray("list").getJSONObject(0).getIntValue("count"));
        assertEquals(0, new BigDecimal("55.00").compareTo(merchants.getJSONObject("sum").getBigDecimal("amount")));

        JSONObject accounts = get("/statistical/account/list/get", "access_token", token(shop)).getJSONObject("data");
        assertEquals(2, accounts.getIntValue("count"));
        // The first account comes first, with 30.00 + 20.00 = 50.00. The second account has only
        // the 5.00 order counted.
        assertEquals(first, accounts.getJSONArray("list").getJSONObject(0).getIntValue("accountId"));
        assertEquals(0, new BigDecimal("50.00").compareTo(accounts.getJSONArray("list").getJSONObject(0).getBigDecimal("amount")));
        // A merchant of type 2 may not read the per-merchant statistics.
        assertEquals("SYS_001", get("/statistical/merchant/list/get", "access_token", token(shop)).getString("code"));
    }
}
