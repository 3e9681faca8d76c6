/*
 * Seeds balance_record rows for three merchants and checks that the balance record list endpoint
 * filters by caller and query, and reports a count with in and out totals. The agent is created
 * with 1 as the first argument of merchant, the shop with 2 and the agent as parent, and the
 * stranger with 2 and no parent. With the admin token every matching type-2 row is visible. The
 * agent sees only rows of merchants under it (or its own, with merchantType 1). The shop sees only
 * its own rows.
 */
package com.pelmevex.pay.controller;

import com.alibaba.fastjson.JSONObject;
import com.pelmevex.pay.BaseTest;

import java.math.BigDecimal;
import java.util.Date;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class BalanceRecordControllerTest extends BaseTest {

    /**
     * Only merchant, type, difference and order id vary between rows; before and after are fixed
     * at zero because the list totals are built from difference alone.
     */
    private void record(int merchantId, int type, String difference, String orderId) {
        insert("balance_record", "merchant_id", merchantId, "type", type, "difference", new BigDecimal(difference),
                "before", BigDecimal.ZERO, "after", BigDecimal.ZERO, "reason", "test", "relevant_order_id", orderId,
                "create_time", new Date());
    }

    @Test
    void listFiltersAndSumsInAndOutPerCaller() throws Exception {
        int agent = merchant(1, null, "0");
        int shop = merchant(2, agent, "0");
        int stranger = merchant(2, null, "0");
        String order = unique("order");
        record(shop, 1, "-1.50", order);
        record(shop, 2, "20.00", order);
        // Uses "--" as the order id so this row drops out of the relevantOrderId filter but still
        // counts when no order filter is given.
        record(shop, 4, "3.00", "--");
        record(stranger, 2, "7.00", order);
        record(agent, 1, "0.40", order);

        // The admin query matches the shop's -1.50 and 20.00 rows and the stranger's 7.00. The
        // agent's 0.40 fails merchantType 2, and the "--" row fails the order filter. That gives
        // count 3, in 20.00 + 7.00 = 27.00 and out -1.50.
        JSONObject bySystem = get("/balance/record/list/get", "access_token", login(ADMIN, ADMIN_PASSWORD),
                "merchantType", "2", "relevantOrderId", order, "dateBegin", "2000-01-01 00:00:00",
                "dateEnd", "2999-01-01 00:00:00").getJSONObject("data");
        assertEquals(3, bySystem.getIntValue("count"));
        assertEquals(0, new BigDecimal("27.00").compareTo(bySystem.getBigDecimal("in")));
        assertEquals(0, new BigDecimal("-1.50").compareTo(bySystem.getBigDecimal("out")));

        // With no order or date filter, the agent sees the shop's three rows, including the "--"
        // one. The stranger's row is excluded because the stranger has no parent, so it is not
        // under the agent.
        JSONObject byAgent = get("/balance/record/list/get", "access_token", token(agent), "merchantType", "2")
                .getJSONObject("data");
        assertEquals(3, byAgent.getIntValue("count"));
        assertEquals(1, get("/balance/record/list/get", "access_token", token(agent), "merchantType", "1")
                .getJSONObject("data").getIntValue("count"));

        // The type filter leaves only the shop's single 20.00 row, so in equals that amount.
        JSONObject byShop = get("/balance/record/list/get", "access_token", token(shop), "merchantType", "2",
                "type", "2", "page", "1", "limit", "10").getJSONObject("data");
        assertEquals(1, byShop.getIntValue("count"));
        assertEquals(0, new BigDecimal("20.00").compareTo(byShop.getBigDecimal("in")));
    }
}
