/*
 * Checks withdrawals over the HTTP API and then reads the results back from the database. A
 * withdrawal takes the amount off the balance straight away and is charged the rate for the
 * caller's merchant type. An admin review then pays the order out, or rejects it and puts the
 * amount back; either can happen only once. The tests also cover how the list is paged, filtered,
 * summed and limited to what each caller may see.
 */
package com.pelmevex.pay.controller;

import com.alibaba.fastjson.JSONObject;
import com.pelmevex.pay.BaseTest;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class WithdrawControllerTest extends BaseTest {

    /**
     * Returns the response without checking it, so tests can assert codes for refusals as well as
     * successes.
     */
    private JSONObject withdraw(String token, String amount) throws Exception {
        return post("/withdraw/order/insert", "access_token", token, "amount", amount, "cardHolder", "Zhang",
                "cardNumber", "6222000011112222", "cardBankName", "ICBC", "cardTelephone", "13800000002");
    }

    private BigDecimal balance(int id) {
        return jdbc.queryForObject("select balance from merchant where id = ?", BigDecimal.class, id);
    }

    private String lastOrder(int merchantId) {
        // The highest id is the withdrawal made most recently by that merchant.
        return jdbc.queryForObject("select order_id from withdraw_order where merchant_id = ? order by id desc limit 1", String.class, merchantId);
    }

    @Test
    void aWithdrawalTakesTheAmountAtOnceWithTheRateOfTheCallersType() throws Exception {
        int agent = merchant(1, null, "100");
        int shop = merchant(2, agent, "100");
        // The rates are read from the table and not hard-coded, so the expected charge stays right
        // whatever they are set to.
        String merchantRate = jdbc.queryForObject("select `value` from system_parameters where `key` = 'merchant_withdraw_rate'", String.class);
        String agentRate = jdbc.queryForObject("select `value` from system_parameters where `key` = 'agent_withdraw_rate'", String.class);

        assertEquals("0", withdraw(token(shop), "40").getString("code"));
        assertEquals("0", withdraw(token(agent), "40").getString("code"));

        // 100 − 40 = 60. The charge is not taken from the balance at this point.
        assertEquals(0, new BigDecimal("60").compareTo(balance(shop)));
        // The charge is amount × rate / 100. At a rate of 3, for example, 40 gives 1.20.
        assertEquals(0, new BigDecimal("40").multiply(new BigDecimal(merchantRate)).movePointLeft(2).compareTo(
                jdbc.queryForObject("select charge from withdraw_order where merchant_id = ?", BigDecimal.class, shop)));
        assertEquals(0, new BigDecimal("40").multiply(new BigDecimal(agentRate)).movePointLeft(2).compareTo(
                jdbc.queryForObject("select charge from withdraw_order where merchant_id = ?", BigDecimal.class, agent)));
        // The balance is 60 after the first withdrawal, so 60.01 is refused with MER_001 and no
        // second order row is written.
        assertEquals("MER_001", withdraw(token(shop), "60.01").getString("code"));
        assertEquals(1, jdbc.queryForObject("select count(*) from withdraw_order where merchant_id = ?", Integer.class, shop));
        // An admin token cannot make a withdrawal.
        assertEquals("SYS_001", withdraw(login(ADMIN, ADMIN_PASSWORD), "1").getString("code"));
    }

    @Test
    void reviewPaysOutOrRejectsWithTheAmountBackAndOnlyOnce() throws Exception {
        String admin = login(ADMIN, ADMIN_PASSWORD);
        int shop = merchant(2, null, "100");
        // The two withdrawals leave 100 − 30 − 20 = 50, which the reviews below then change.
        withdraw(token(shop), "30");
        String paid = lastOrder(shop);
        withdraw(token(shop), "20");
        String rejected = lastOrder(shop);

        assertEquals("SYS_001", post("/withdraw/review", "access_token", token(shop), "orderId", paid, "result", "1").getString("code"));
        assertEquals("0", post("/withdraw/review", "access_token", admin, "orderId", paid, "result", "1").getString("code"));
        assertEquals("0", post("/withdraw/review", "access_token", admin, "orderId", rejected, "result", "2", "reason", "bad card").getString("code"));
        // A second review of either order gives CUS_999, whatever the result, so a reviewed order
        // cannot be decided again.
        assertEquals("CUS_999", post("/withdraw/review", "access_token", admin, "orderId", paid, "result", "2", "reason", "again").getString("code"));
        assertEquals("CUS_999", post("/withdraw/review", "access_token", admin, "orderId", rejected, "result", "1").getString("code"));

        assertEquals(1, jdbc.queryForObject("select status from withdraw_order where order_id = ?", Integer.class, paid));
        assertEquals(2, jdbc.queryForObject("select status from withdraw_order where order_id = ?", Integer.class, rejected));
        // The paid-out 30 stays gone and the rejected 20 comes back: 50 + 20 = 70.
        assertEquals(0, new BigDecimal("70").compareTo(balance(shop)));
        // The refund record is the one with a positive difference. Its reason is a fixed text
        // followed by the reason given at review.
        assertEquals("提现失败，金额原路返回。原因：bad card", jdbc.queryForObject(
                "select reason from balance_record where relevant_order_id = ? and difference > 0", String.class, rejected));
    }

    @Test
    void listIsPagedFilteredSummedAndScoped() throws Exception {
        int shop = merchant(2, null, "100");
        int other = merchant(2, null, "100");
        withdraw(token(shop), "10");
        withdraw(token(shop), "15");
        withdraw(token(other), "5");

        JSONObject own = get("/withdraw/order/list/get", "access_token", token(shop), "page", "1", "limit", "1",
                "status", "0").getJSONObject("data");
        // count and the amount sum (10 + 15 = 25) cover every matching row, even though the page
        // holds only one.
        assertEquals(2, own.getIntValue("count"));
        assertEquals(1, own.getJSONArray("list").size());
        assertEquals(0, new BigDecimal("25").compareTo(own.getJSONObject("sum").getBigDecimal("amount")));
        // A merchant asking for another merchant's withdrawals gets none: its own scope wins over
        // the merchantId filter.
        assertEquals(0, get("/withdraw/order/list/get", "access_token", token(shop), "merchantId", other + "")
                .getJSONObject("data").getIntValue("count"));
        assertEquals(1, get("/withdraw/order/list/get", "access_token", login(ADMIN, ADMIN_PASSWORD), "merchantId", other + "")
                .getJSONObject("data").getIntValue("count"));
    }
}
