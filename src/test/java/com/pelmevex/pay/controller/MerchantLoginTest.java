/*
 * Checks that the seeded admin logs in and that its token loads an account of type 0 through
 * /merchant/get. It also checks the refusals: MER_008 for a wrong password, and 1001 for a missing
 * or unknown token.
 */
package com.pelmevex.pay.controller;

import com.alibaba.fastjson.JSONObject;
import com.pelmevex.pay.BaseTest;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class MerchantLoginTest extends BaseTest {

    @Test
    void seededSystemMerchantLogsInAndTheTokenLoadsIt() throws Exception {
        String token = login(ADMIN, ADMIN_PASSWORD);

        JSONObject me = get("/merchant/get", "access_token", token);

        assertEquals("0", me.getString("code"));
        assertEquals(ADMIN, me.getJSONObject("data").getString("account"));
        assertEquals(0, me.getJSONObject("data").getIntValue("type"));
    }

    @Test
    void wrongPasswordAndMissingTokenAreRefused() throws Exception {
        assertEquals("MER_008", post("/merchant/login", "account", ADMIN, "password", "Wrong@123").getString("code"));
        assertEquals("1001", get("/merchant/get").getString("code"));
        assertEquals("1001", get("/merchant/get", "access_token", "no-such-token").getString("code"));
    }
}
