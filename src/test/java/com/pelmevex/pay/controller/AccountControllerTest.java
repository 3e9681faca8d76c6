/*
 * Exercises the account endpoints (register, update, list and the system list) and the daily
 * statistic reset, calling through MockMvc as the admin, agents and merchants. Setup uses BaseTest
 * helpers, and outcomes are checked both from the response code and by reading the account rows
 * back with jdbc.
 */
package com.pelmevex.pay.controller;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.pelmevex.pay.BaseTest;
import com.pelmevex.pay.schedule.ClearDayStatisticTask;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

import static org.junit.jupiter.api.Assertions.assertEquals;

class AccountControllerTest extends BaseTest {

    /**
     * The scheduled job, injected so the test can run it directly without waiting for its
     * schedule.
     */
    @Autowired
    private ClearDayStatisticTask clearDayStatisticTask;

    /**
     * The fixed fields set a 1000 day limit, a 500 per-order maximum, a 1 minimum and rate 30. The
     * credentials are added after them as name/value pairs.
     */
    private JSONObject register(String token, int merchantId, String channelKey, String... credentials) throws Exception {
        List<String> params = new ArrayList<>(Arrays.asList("access_token", token, "name", unique("acc"),
                "channelKey", channelKey, "merchantId", merchantId + "", "status", "0", "dayLimit", "1000",
                "perMax", "500", "perMin", "1", "rate", "30"));
        params.addAll(Arrays.asList(credentials));
        return post("/account/register", params.toArray(new String[0]));
    }

    /**
     * Each channel has its own required credentials, and a missing one gives a code specific to
     * that field.
     */
    @Test
    void registerChecksTheCredentialsEachChannelNeeds() throws Exception {
        String admin = login(ADMIN, ADMIN_PASSWORD);
        int shop = merchant(2, null, "0");

        // alipay_h5_native needs superAppId, superPublicKey, superMerchantPublicKey and
        // superMerchantPrivateKey. The next four calls leave out one or more of them in turn, and
        // the first field still missing shows in the code: ACC_05 when only the app id is absent,
        // ACC_06 when only the public key is given on top of it, and so on.
        assertEquals("ACC_05", register(admin, shop, "alipay_h5_native", "superPublicKey", "p").getString("code"));
        assertEquals("ACC_06", register(admin, shop, "alipay_h5_native", "superAppId", "a").getString("code"));
        assertEquals("ACC_07", register(admin, shop, "alipay_h5_native", "superAppId", "a", "superPublicKey", "p").getString("code"));
        assertEquals("ACC_08", register(admin, shop, "alipay_h5_native", "superAppId", "a", "superPublicKey", "p",
                "superMerchantPublicKey", "mp").getString("code"));
        // alipay_qr and wx_js sent with no credentials at all fail with their own codes, ACC_09
        // and ACC_10.
        assertEquals("ACC_09", register(admin, shop, "alipay_qr").getString("code"));
        // wx_h5 with an app id and key but no superMchId fails with ACC_11.
        assertEquals("ACC_11", register(admin, shop, "wx_h5", "superAppId", "a", "superPublicKey", "k").getString("code"));
        assertEquals("ACC_10", register(admin, shop, "wx_js").getString("code"));

        assertEquals("0", register(admin, shop, "alipay_h5_native", "superAppId", "a", "superPublicKey", "p",
                "superMerchantPublicKey", "mp", "superMerchantPrivateKey", "mk").getString("code"));
        assertEquals("0", register(admin, shop, "wx_h5", "superAppId", "wxa", "superMchId", "m", "superPublicKey", "k").getString("code"));
        // wx_qr needs only superSubMchId.
        assertEquals("0", register(admin, shop, "wx_qr", "superSubMchId", "sub").getString("code"));
        Map<String, Object> native_ = jdbc.queryForMap("select a.super_app_id, a.super_merchant_private_key, a.rate from account a "
                + "join channel c on c.id = a.channel_id where a.merchant_id = ? and c.`key` = 'alipay_h5_native'", shop);
        // The private key is stored in its own column, and the rate is the 30 sent by register.
        assertEquals("mk", native_.get("super_merchant_private_key"));
        assertEquals(30, native_.get("rate"));
        // The shop is new, so exactly the three successful registrations exist for it.
        assertEquals(3, jdbc.queryForObject("select count(*) from account where merchant_id = ?", Integer.class, shop));
    }

    @Test
    void registerRefusesMissingOrUnusableChannelsAndBannedMerchants() throws Exception {
        String admin = login(ADMIN, ADMIN_PASSWORD);
        int shop = merchant(2, null, "0");

        // An unknown channel key is refused before any credential check.
        assertEquals("CHANNEL_001", register(admin, shop, "no_such_channel").getString("code"));
        // The channel is disabled (status 0) for one call and re-enabled in finally, so the shared
        // channel row stays usable by other tests even if the assertion fails.
        jdbc.update("update channel set status = 0 where `key` = 'wx_jsqr'");
        try {
            assertEquals("CHANNEL_002", register(admin, shop, "wx_jsqr", "superSubMchId", "sub").getString("code"));
        } finally {
            jdbc.update("update channel set status = 1 where `key` = 'wx_jsqr'");
        }
        // Status 1 bans the merchant, which register reports as MER_003.
        jdbc.update("update merchant set status = 1 where id = ?", shop);
        assertEquals("MER_003", register(admin, shop, "wx_qr", "superSubMchId", "sub").getString("code"));
        // A different ordinary merchant's token, used to register for this shop, is refused with
        // SYS_001.
        assertEquals("SYS_001", register(token(merchant(2, null, "0")), shop, "wx_qr", "superSubMchId", "sub").getString("code"));
    }

    /**
     * Every call moves the account to wx_qr, renames it, sets status 1 and sets limits of 50/20/2.
     * The rate is the only field that varies between calls.
     */
    private JSONObject update(String token, int id, int merchantId, String rate, String... credentials) throws Exception {
        List<String> params = new ArrayList<>(Arrays.asList("access_token", token, "id", id + "", "channelKey", "wx_qr",
                "name", "renamed", "merchantId", merchantId + "", "status", "1", "dayLimit", "50", "perMax", "20",
                "perMin", "2", "rate", rate));
        params.addAll(Arrays.asList(credentials));
        return post("/account/update", params.toArray(new String[0]));
    }

    /**
     * The agent over the shop may edit its account, but a stranger and an unrelated agent may not.
     * The rate changes only when the admin sends it; the agent's requested rate of 1 leaves the
     * stored 30 in place.
     */
    @Test
    void updateLetsTheSystemChangeAllAndOthersOnlyTheirOwn() throws Exception {
        int agent = merchant(1, null, "0");
        int shop = merchant(2, agent, "0");
        int stranger = merchant(2, null, "0");
        int account = account(shop, "wx_qr", "1000", "500", "1", 30, "super_sub_mch_id", "sub1");

        assertEquals("SYS_001", update(token(stranger), account, shop, "1").getString("code"));
        // A fresh agent with no link to the shop is refused just like a stranger is.
        assertEquals("SYS_001", update(token(merchant(1, null, "0")), account, shop, "1").getString("code"));
        assertEquals("0", update(token(agent), account, shop, "1").getString("code"));
        Map<String, Object> row = jdbc.queryForMap("select name, status, day_limit, rate, super_sub_mch_id from account where id = ?", account);
        assertEquals("renamed", row.get("name"));
        // BigDecimal is compared with compareTo so that a scale difference such as 50.00 against
        // 50 still counts as equal.
        assertEquals(0, new BigDecimal("50").compareTo((BigDecimal) row.get("day_limit")));
        assertEquals(30, row.get("rate"));

        // The shop may edit its own account, and the rate stays 30 here too, since only the next
        // call changes it.
        assertEquals("0", update(token(shop), account, shop, "1").getString("code"));
        // The admin's rate of 45 is stored, and so is the new sub-merchant id.
        assertEquals("0", update(login(ADMIN, ADMIN_PASSWORD), account, shop, "45", "superSubMchId", "sub2").getString("code"));
        row = jdbc.queryForMap("select rate, super_sub_mch_id from account where id = ?", account);
        assertEquals(45, row.get("rate"));
        assertEquals("sub2", row.get("super_sub_mch_id"));
    }

    @Test
    void listIsScopedFilteredAndLeavesOutTheManagersAccounts() throws Exception {
        int agent = merchant(1, null, "0");
        int shop = merchant(2, agent, "0");
        int other = merchant(2, null, "0");
        int own = account(shop, "wx_qr", "1000", "500", "1", 30);
        account(other, "wx_qr", "1000", "500", "1", 30);
        int managers = account(1, "wx_qr", "1000", "500", "1", 30);
        String agentName = jdbc.queryForObject("select name from merchant where id = ?", String.class, agent);

        // The admin filters by agent name and sees only the shop's account, and not the other
        // merchant's account on the same channel.
        JSONArray bySystem = get("/account/list/get", "access_token", login(ADMIN, ADMIN_PASSWORD), "channelKey", "wx_qr",
                "agentName", agentName, "page", "1", "limit", "10").getJSONObject("data").getJSONArray("list");
        assertEquals(1, bySystem.size());
        assertEquals(own, bySystem.getJSONObject(0).getIntValue("id"));
        // The agent sees one account on wx_qr, its shop's own, in the count.
        assertEquals(1, get("/account/list/get", "access_token", token(agent), "channelKey", "wx_qr")
                .getJSONObject("data").getIntValue("count"));
        assertEquals(own, get("/account/list/get", "access_token", token(shop), "channelKey", "wx_qr")
                .getJSONObject("data").getJSONArray("list").getJSONObject(0).getIntValue("id"));
        // Even when asked for by id, the admin's own account does not appear in this list.
        assertEquals(0, get("/account/list/get", "access_token", login(ADMIN, ADMIN_PASSWORD), "channelKey", "wx_qr",
                "id", managers + "").getJSONObject("data").getIntValue("count"));
    }

    @Test
    void systemListShowsTheCallersOwnAccountsOnAChannel() throws Exception {
        int managers = account(1, "wx_jsqr", "1000", "500", "1", 30);
        account(merchant(2, null, "0"), "wx_jsqr", "1000", "500", "1", 30);

        // The system list returns accounts belonging to merchant 1 only; every item is checked for
        // that, and the newest one comes first.
        JSONArray list = get("/account/system/list/get", "access_token", login(ADMIN, ADMIN_PASSWORD), "channelKey", "wx_jsqr")
                .getJSONObject("data").getJSONArray("list");
        assertEquals(managers, list.getJSONObject(0).getIntValue("id"));
        list.forEach(item -> assertEquals(1, ((JSONObject) item).getIntValue("merchantId")));
        // An ordinary merchant's token is refused with SYS_001.
        assertEquals("SYS_001", get("/account/system/list/get", "access_token", token(merchant(2, null, "0")),
                "channelKey", "wx_jsqr").getString("code"));
    }

    @Test
    void dailyTaskResetsEveryDayStatisticAndNothingElse() {
        int account = account(merchant(2, null, "0"), "wx_qr", "1000", "500", "1", 30);
        jdbc.update("update account set day_statistic = 88.80 where id = ?", account);

        clearDayStatisticTask.doJob();

        assertEquals(0, jdbc.queryForObject("select count(*) from account where day_statistic <> 0", Integer.class));
        Map<String, Object> row = jdbc.queryForMap("select day_limit, rate from account where id = ?", account);
        assertEquals(0, new BigDecimal("1000").compareTo((BigDecimal) row.get("day_limit")));
        assertEquals(30, row.get("rate"));
    }
}
