/*
 * Drives the system parameter endpoints over HTTP. It checks that an admin can read every
 * parameter or just one key, and that a merchant token cannot change them. It also checks that the
 * withdrawal rate an admin sets is what the next withdrawal is charged. The old rates go back in a
 * finally block, so the shared table is left as it was even when an assertion fails.
 */
package com.pelmevex.pay.controller;

import com.alibaba.fastjson.JSONObject;
import com.pelmevex.pay.BaseTest;

import java.math.BigDecimal;
import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SystemParametersControllerTest extends BaseTest {

    @Test
    void getReadsAllOrOneAndAnUpdateIsWhatTheNextWithdrawalUses() throws Exception {
        String admin = login(ADMIN, ADMIN_PASSWORD);
        JSONObject all = get("/system/params/get", "access_token", admin).getJSONObject("data");
        assertTrue(all.keySet().containsAll(List.of("domain", "oAuth2Domain", "cmsDomain", "manager_id")));
        // Both rates are read before anything changes so the finally block can write them back.
        String oldMerchantRate = all.getJSONObject("merchant_withdraw_rate").getString("value");
        String oldAgentRate = all.getJSONObject("agent_withdraw_rate").getString("value");
        int shop = merchant(2, null, "100");
        String token = token(shop);
        try {
            // A withdrawal made at the old rate. The one made after the update is picked out later
            // by taking the newest row.
            withdraw(token);
            assertEquals("SYS_001", post("/system/params/update", "access_token", token,
                    "merchant_withdraw_rate", "0", "agent_withdraw_rate", "0").getString("code"));
            // The refused update must leave the stored rate untouched, not just answer with an
            // error code.
            assertEquals(oldMerchantRate, jdbc.queryForObject("select value from system_parameters where `key` = 'merchant_withdraw_rate'", String.class));
            assertEquals("0", post("/system/params/update", "access_token", admin,
                    "merchant_withdraw_rate", "3", "agent_withdraw_rate", "2").getString("code"));

            JSONObject one = get("/system/params/get", "access_token", admin, "key", "merchant_withdraw_rate").getJSONObject("data");
            assertEquals(1, one.size());
            assertEquals("3", one.getJSONObject("merchant_withdraw_rate").getString("value"));
            withdraw(token);
            // The rate is a percentage: a withdrawal of 10 at rate 3 is charged 10 × 3 / 100 =
            // 0.30. compareTo ignores scale, so 0.3 and 0.30 both match.
            assertEquals(0, new BigDecimal("0.30").compareTo(jdbc.queryForObject(
                    "select charge from withdraw_order where merchant_id = ? order by id desc limit 1", BigDecimal.class, shop)));
        } finally {
            // Runs even after a failed assertion, so the other test classes that read these rates
            // still see their old values.
            post("/system/params/update", "access_token", admin,
                    "merchant_withdraw_rate", oldMerchantRate, "agent_withdraw_rate", oldAgentRate);
        }
    }

    /**
     * Asserts code 0 here, so a withdrawal that is refused fails the test at that point.
     */
    private void withdraw(String token) throws Exception {
        assertEquals("0", post("/withdraw/order/insert", "access_token", token, "amount", "10", "cardHolder", "Zhang",
                "cardNumber", "6222000011112222", "cardBankName", "ICBC", "cardTelephone", "13800000002").getString("code"));
    }
}
