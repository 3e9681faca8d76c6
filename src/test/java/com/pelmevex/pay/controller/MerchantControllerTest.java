/*
 * Runs the merchant endpoints through the HTTP helpers inherited from BaseTest and checks each
 * outcome twice: in the JSON "code" field (where "0" means success) and in the merchant and
 * balance_record tables read through jdbc. Each test builds its own rows with merchant(type,
 * agentId, balance) and unique accounts, so no test relies on rows from another test. Type 1 rows
 * act as agents and type 2 rows as merchants linked to them through agent_id. The tests cover
 * registration, the filtered list, how far each role may update, balance changes under
 * concurrency, key reset, and how a password change cuts off the old token.
 */
package com.pelmevex.pay.controller;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.pelmevex.pay.BaseTest;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class MerchantControllerTest extends BaseTest {

    @Test
    void systemRegistersAnAgentAndAMerchantUnderIt() throws Exception {
        String admin = login(ADMIN, ADMIN_PASSWORD);
        String agentAccount = unique("agent") + "@test.com";
        String merchantAccount = unique("merchant") + "@test.com";

        // The admin registers an agent with type 1 and no agentId; the id is then read back from
        // the table because the reply is used only for its code.
        assertEquals("0", post("/merchant/register", "access_token", admin, "account", agentAccount,
                "password", PASSWORD, "name", "agent", "type", "1", "status", "0").getString("code"));
        int agentId = jdbc.queryForObject("select id from merchant where account = ?", Integer.class, agentAccount);
        assertEquals("0", post("/merchant/register", "access_token", admin, "account", merchantAccount,
                "password", PASSWORD, "name", "shop", "type", "2", "status", "0", "agentId", agentId + "").getString("code"));

        Map<String, Object> row = jdbc.queryForMap("select type, agent_id, `key` from merchant where account = ?", merchantAccount);
        assertEquals(2, row.get("type"));
        assertEquals(agentId, row.get("agent_id"));
        // Registration stores a generated key 32 characters long.
        assertEquals(32, ((String) row.get("key")).length());
        // A second register with the same account is refused with MER_004 even though the other
        // fields differ.
        assertEquals("MER_004", post("/merchant/register", "access_token", admin, "account", merchantAccount,
                "password", PASSWORD, "name", "again", "type", "2", "status", "0").getString("code"));

        String byAgent = unique("m") + "@test.com";
        // The agent asks for type 0 and gives no agentId, yet the check below finds a type 2 row
        // under that agent, so for agent callers the controller sets both values itself.
        assertEquals("0", post("/merchant/register", "access_token", login(agentAccount, PASSWORD), "account", byAgent,
                "password", PASSWORD, "name", "shop", "type", "0", "status", "0").getString("code"));
        assertEquals(Map.of("type", 2, "agent_id", agentId), jdbc.queryForMap("select type, agent_id from merchant where account = ?", byAgent));
        // A type 2 merchant may not register anyone and gets SYS_001.
        assertEquals("SYS_001", post("/merchant/register", "access_token", login(merchantAccount, PASSWORD), "account", unique("m") + "@test.com",
                "password", PASSWORD, "name", "shop", "type", "0", "status", "0").getString("code"));
    }

    @Test
    void registerRefusesBadAgentsAndFormats() throws Exception {
        String admin = login(ADMIN, ADMIN_PASSWORD);
        // The agent is created active and then disabled straight in the table, so only status
        // separates it from a usable agent.
        int banned = merchant(1, null, "0");
        jdbc.update("update merchant set status = 1 where id = ?", banned);
        int notAgent = merchant(2, null, "0");

        assertEquals("AGENT_002", register(admin, banned).getString("code"));
        // AGENT_001 covers both a row that is not an agent and an id with no row; 999999 only
        // works if no merchant has that id.
        assertEquals("AGENT_001", register(admin, notAgent).getString("code"));
        assertEquals("AGENT_001", register(admin, 999999).getString("code"));
        // The bad email and the too-short password are sent together, and the one SYS_002 message
        // carries the texts for both fields, so every failed field is reported and not just the
        // first.
        JSONObject invalid = post("/merchant/register", "access_token", admin, "account", "not-an-email",
                "password", "short", "name", "x", "type", "2", "status", "0");
        assertEquals("SYS_002", invalid.getString("code"));
        assertTrue(invalid.getString("msg").contains("请输入正确的邮箱账号"));
        assertTrue(invalid.getString("msg").contains("6-16位密码"));
    }

    /**
     * Registers a fresh type 2 merchant under the given agent id, which lets each AGENT_* case be
     * checked alone.
     */
    private JSONObject register(String token, int agentId) throws Exception {
        return post("/merchant/register", "access_token", token, "account", unique("m") + "@test.com",
                "password", PASSWORD, "name", "shop", "type", "2", "status", "0", "agentId", agentId + "");
    }

    @Test
    void listIsFilteredPagedAndScopedToTheAgent() throws Exception {
        // Two merchants under the agent have balances 5 and 9, and a third has no agent, so the
        // agentName filter must leave it out.
        int agent = merchant(1, null, "0");
        int first = merchant(2, agent, "5");
        int second = merchant(2, agent, "9");
        merchant(2, null, "1");
        String agentName = jdbc.queryForObject("select name from merchant where id = ?", String.class, agent);

        // With limit 1 and balance ascending, the one row on page 1 is the balance-5 merchant,
        // while count stays 2 because it counts every match and not the page.
        JSONObject page = get("/merchant/list/get", "access_token", login(ADMIN, ADMIN_PASSWORD), "type", "2",
                "agentName", agentName, "page", "1", "limit", "1", "sortfield", "balance", "sorttype", "asc").getJSONObject("data");
        assertEquals(2, page.getIntValue("count"));
        assertEquals(first, page.getJSONArray("list").getJSONObject(0).getIntValue("id"));
        assertEquals(agentName, page.getJSONArray("list").getJSONObject(0).getString("agentName"));

        // The agent's own token, with no agentName, still sees exactly its two merchants; with no
        // sort given, the later-created one comes first.
        JSONArray own = get("/merchant/list/get", "access_token", token(agent), "type", "2").getJSONObject("data").getJSONArray("list");
        assertEquals(2, own.size());
        assertEquals(second, own.getJSONObject(0).getIntValue("id"));
        assertEquals("SYS_001", get("/merchant/list/get", "access_token", token(first), "type", "2").getString("code"));
    }

    @Test
    void eachRoleUpdatesOnlyWhatTheControllerLetsIt() throws Exception {
        String admin = login(ADMIN, ADMIN_PASSWORD);
        int agent = merchant(1, null, "0");
        int shop = merchant(2, agent, "0");
        int other = merchant(2, null, "0");

        // The merchant sends shop's id, but the name lands on its own row and shop is untouched,
        // so for a merchant the id parameter is replaced by its own id and the reply is still "0".
        assertEquals("0", post("/merchant/update", "access_token", token(other), "id", shop + "", "name", "mine").getString("code"));
        assertEquals("mine", name(other));
        assertNotEquals("mine", name(shop));

        assertEquals("0", post("/merchant/update", "access_token", token(agent), "id", shop + "", "name", "by agent").getString("code"));
        assertEquals("by agent", name(shop));

        String account = unique("renamed") + "@test.com";
        // The admin may change the account, password and status; this update sends no agentId and
        // the row's agent_id ends up null.
        assertEquals("0", post("/merchant/update", "access_token", admin, "id", shop + "", "name", "by system",
                "account", account, "password", "New@12345", "status", "0").getString("code"));
        Map<String, Object> row = jdbc.queryForMap("select account, agent_id from merchant where id = ?", shop);
        assertEquals(account, row.get("account"));
        assertNull(row.get("agent_id"));
        // A weak password is refused with MER_006 even on the admin's update.
        assertEquals("MER_006", post("/merchant/update", "access_token", admin, "id", shop + "", "password", "weak").getString("code"));
    }

    private String name(int id) {
        return jdbc.queryForObject("select name from merchant where id = ?", String.class, id);
    }

    @Test
    void systemChangesBalanceWithARecordAndNeverBelowZero() throws Exception {
        String admin = login(ADMIN, ADMIN_PASSWORD);
        int shop = merchant(2, null, "10");

        assertEquals("0", post("/merchant/balance/update", "access_token", admin, "merchantId", shop + "", "difference", "-2.50").getString("code"));
        // compareTo is used instead of equals because the decimal read back may have a different
        // scale than new BigDecimal("10").
        Map<String, Object> record = jdbc.queryForMap("select `before`, `after`, difference, type from balance_record where merchant_id = ?", shop);
        assertEquals(0, new BigDecimal("10").compareTo((BigDecimal) record.get("before")));
        assertEquals(0, new BigDecimal("7.50").compareTo((BigDecimal) record.get("after")));
        // 4 is the record type this endpoint writes; the recharge success tests expect type 2 for
        // their records.
        assertEquals(4, record.get("type"));

        // 7.50 minus 8 would be -0.50, so MER_001 is returned and the balance stays at 7.50.
        assertEquals("MER_001", post("/merchant/balance/update", "access_token", admin, "merchantId", shop + "", "difference", "-8").getString("code"));
        assertEquals(0, new BigDecimal("7.50").compareTo(jdbc.queryForObject("select balance from merchant where id = ?", BigDecimal.class, shop)));
        assertEquals("SYS_001", post("/merchant/balance/update", "access_token", token(shop), "merchantId", shop + "", "difference", "5").getString("code"));

        int busy = merchant(2, null, "50");
        // Ten concurrent -10 changes on a balance of 50: exactly five can succeed, each with its
        // own before value (50, 40, 30, 20, 10), leaving 0. A duplicate before value would mean
        // two requests read the same balance.
        List<String> codes = parallel(10, () -> post("/merchant/balance/update", "access_token", admin, "merchantId", busy + "", "difference", "-10").getString("code"));
        assertEquals(5, Collections.frequency(codes, "0"));
        assertEquals(5, jdbc.queryForObject("select count(distinct `before`) from balance_record where merchant_id = ?", Integer.class, busy));
        assertEquals(0, BigDecimal.ZERO.compareTo(jdbc.queryForObject("select balance from merchant where id = ?", BigDecimal.class, busy)));
    }

    @Test
    void aMerchantResetsOnlyItsOwnKey() throws Exception {
        int shop = merchant(2, null, "0");
        int other = merchant(2, null, "0");
        String otherKey = key(other);
        String shopKey = key(shop);

        // The id parameter is ignored for a merchant: the other merchant's key is unchanged and
        // only the caller's key is new.
        assertEquals("0", post("/merchant/key/reset", "access_token", token(shop), "id", other + "").getString("code"));

        assertEquals(otherKey, key(other));
        assertNotEquals(shopKey, key(shop));
        // An agent token is refused key reset with SYS_001.
        assertEquals("SYS_001", post("/merchant/key/reset", "access_token", token(merchant(1, null, "0")), "id", shop + "").getString("code"));
    }

    private String key(int id) {
        return jdbc.queryForObject("select `key` from merchant where id = ?", String.class, id);
    }

    @Test
    void newPasswordLogsInAndOldPasswordAndTokenStopWorking() throws Exception {
        int shop = merchant(2, null, "0");
        String account = jdbc.queryForObject("select account from merchant where id = ?", String.class, shop);
        String token = token(shop);

        // A wrong old password gives CUS_999 and changes nothing, so the next call still works
        // with the original password.
        assertEquals("CUS_999", post("/merchant/password/update", "access_token", token, "oldPassword", "Wrong@123", "password", "New@12345").getString("code"));
        assertEquals("0", post("/merchant/password/update", "access_token", token, "oldPassword", PASSWORD, "password", "New@12345").getString("code"));

        // After the change the old token is rejected with 1001, the same code as a missing or
        // unknown token, and the old password no longer logs in.
        assertEquals("1001", get("/merchant/get", "access_token", token).getString("code"));
        assertEquals("MER_008", post("/merchant/login", "account", account, "password", PASSWORD).getString("code"));
        assertEquals(shop, get("/merchant/get", "access_token", login(account, "New@12345")).getJSONObject("data").getIntValue("id"));
    }
}
