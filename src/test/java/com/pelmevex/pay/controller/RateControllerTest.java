/*
 * Tests /rate/get and /rate/set. The first lists the active channels, with the merchant's own rate
 * attached where one exists. The second enforces that a merchant under an agent needs the agent's
 * rate on the same channel and may not go below it, updates one row per merchant and channel, and
 * stays consistent when called concurrently. Access is checked for each role: a caller may read or
 * set only itself or its own merchants.
 */
package com.pelmevex.pay.controller;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.pelmevex.pay.BaseTest;

import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

class RateControllerTest extends BaseTest {

    @Test
    void getListsUsableChannelsWithTheMerchantsRates() throws Exception {
        int shop = merchant(2, null, "0");
        rate(shop, "wx_qr", 60);
        // Disabling a channel in the shared channel table affects every test, so the finally block
        // below always turns it back on.
        jdbc.update("update channel set status = 0 where `key` = 'wx_jsqr'");
        try {
            JSONArray channels = get("/rate/get", "access_token", login(ADMIN, ADMIN_PASSWORD), "merchantId", shop + "")
                    .getJSONObject("data").getJSONArray("data");

            // The reply holds one entry for each channel with status 1, so the disabled channel
            // drops out of the list.
            assertEquals(jdbc.queryForObject("select count(*) from channel where status = 1", Integer.class), channels.size());
            assertEquals(0, channels.stream().filter(c -> "wx_jsqr".equals(((JSONObject) c).getString("key"))).count());
            for (int i = 0; i < channels.size(); i++) {
                JSONObject channel = channels.getJSONObject(i);
                // Only the channel given a rate of 60 has a detail object; every other channel has
                // null.
                if ("wx_qr".equals(channel.getString("key"))) {
                    assertEquals(60, channel.getJSONObject("detail").getIntValue("rate"));
                } else {
                    assertNull(channel.get("detail"));
                }
            }
        } finally {
            jdbc.update("update channel set status = 1 where `key` = 'wx_jsqr'");
        }
    }

    @Test
    void merchantRateNeedsTheAgentsChannelAndNoLowerRate() throws Exception {
        String admin = login(ADMIN, ADMIN_PASSWORD);
        int agent = merchant(1, null, "0");
        int shop = merchant(2, agent, "0");
        String channel = channelId("alipay_qr") + "";

        // The agent has no rate on this channel yet, so the merchant's rate is refused with
        // RATE_001.
        assertEquals("RATE_001", set(admin, shop, channel, "60").getString("code"));
        assertEquals("0", set(admin, agent, channel, "50").getString("code"));
        // 40 is below the agent's 50 and gets RATE_002; 60 is accepted, and 70 then replaces it.
        assertEquals("RATE_002", set(admin, shop, channel, "40").getString("code"));
        assertEquals("0", set(admin, shop, channel, "60").getString("code"));
        assertEquals("0", set(admin, shop, channel, "70").getString("code"));

        assertEquals(70, jdbc.queryForObject("select rate from rate where merchant_id = ?", Integer.class, shop));
        // One row remains after two successful sets, so a second set updates the row and does not
        // add one.
        assertEquals(1, jdbc.queryForObject("select count(*) from rate where merchant_id = ?", Integer.class, shop));

        // For each of ten merchants with no agent, four concurrent first-time sets must all return
        // "0" rather than some failing in the race to insert; only the codes are checked.
        for (int i = 0; i < 10; i++) {
            int fresh = merchant(2, null, "0");
            assertEquals(List.of("0", "0", "0", "0"), parallel(4, () -> set(admin, fresh, channel, "60").getString("code")));
        }
    }

    @Test
    void ratesAreReadAndSetOnlyForOneselfOrOnesOwnMerchants() throws Exception {
        int agent = merchant(1, null, "0");
        int shop = merchant(2, agent, "0");
        int lone = merchant(2, null, "0");
        String agentToken = token(agent);
        String channel = channelId("alipay_qr") + "";
        assertEquals("0", set(login(ADMIN, ADMIN_PASSWORD), agent, channel, "50").getString("code"));

        // A merchant may not read another merchant's rates, and an agent may not read another
        // agent's, but an agent may read its own.
        assertEquals("SYS_001", get("/rate/get", "access_token", token(lone), "merchantId", shop + "").getString("code"));
        assertEquals("SYS_001", get("/rate/get", "access_token", agentToken, "merchantId", merchant(1, null, "0") + "").getString("code"));
        assertEquals("0", get("/rate/get", "access_token", agentToken, "merchantId", agent + "").getString("code"));
        // A merchant cannot set its own rate, and an agent cannot set one for a merchant outside
        // its agency. The agent can set its own merchant to 60, above its own 50, and the lone
        // merchant is left with no rate rows.
        assertEquals("SYS_001", set(token(shop), shop, channel, "90").getString("code"));
        assertEquals("SYS_001", set(agentToken, lone, channel, "90").getString("code"));
        assertEquals("0", set(agentToken, shop, channel, "60").getString("code"));
        assertEquals(60, jdbc.queryForObject("select rate from rate where merchant_id = ?", Integer.class, shop));
        assertEquals(0, jdbc.queryForObject("select count(*) from rate where merchant_id = ?", Integer.class, lone));
    }

    /**
     * Sends /rate/set with status 1; the rate and channel id are passed as strings.
     */
    private JSONObject set(String token, int merchantId, String channelId, String rate) throws Exception {
        return post("/rate/set", "access_token", token, "merchantId", merchantId + "", "channelId", channelId,
                "rate", rate, "status", "1");
    }
}
