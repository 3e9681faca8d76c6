package com.pelmevex.pay.controller;

import com.alibaba.fastjson.JSONObject;
import com.pelmevex.pay.BaseTest;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.test.web.servlet.request.MockMvcRequestBuilders;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class WxMicroApplyControllerTest extends BaseTest {

    /**
     * An ID card number the application accepts. The number used in stateIsAskedForAndStored
     * differs only in its last character and is rejected.
     */
    private static final String VALID_ID = "11010519491231002X";

    /**
     * more holds name/value pairs that replace defaults. Each name must already be among the
     * defaults, and the pairs must come in twos.
     */
    private JSONObject apply(String token, String businessCode, String idCardNumber, String... more) throws Exception {
        List<String> params = new ArrayList<>(Arrays.asList("access_token", token, "version", "3.0", "nonceStr", unique("n"),
                "signType", "HMAC-SHA256", "businessCode", businessCode, "idCardCopy", "media1", "idCardNational", "media2",
                "idCardName", "张三", "idCardNumber", idCardNumber, "idCardValidTime", "[\"1970-01-01\",\"forever\"]",
                "accountBank", "工商银行", "bankAddressCode", "110000", "accountNumber", "6222000011112222",
                "storeName", "小店", "storeAddressCode", "110000", "storeStreet", "长安街1号", "storeEntrancePic", "media3",
                "indoorPic", "media4", "merchantShortname", "小店", "servicePhone", "13800000000", "productDesc", "餐饮",
                "contactPhone", "13800000001"));
        for (int i = 0; i < more.length; i += 2) {
            // Sets the element after the name, which is that name's value in the flat list.
            params.set(params.indexOf(more[i]) + 1, more[i + 1]);
        }
        return post("/wx/micro/apply", params.toArray(new String[0]));
    }

    private String applymentId(String businessCode) {
        return jdbc.queryForObject("select applyment_id from wx_micro_apply where business_code = ?", String.class, businessCode);
    }

    private JSONObject state(String token, String applymentId) throws Exception {
        return post("/wx/micro/apply/state/get", "access_token", token, "applymentId", applymentId);
    }

    /**
     * An application moved on to TO_BE_SIGNED; answers its applyment id.
     */
    private String signable(String token) throws Exception {
        String businessCode = unique("B");
        assertEquals("0", apply(token, businessCode, VALID_ID).getString("code"));
        String applymentId = applymentId(businessCode);
        state(token, applymentId);
        state(token, applymentId);
        return applymentId;
    }

    @Test
    void uploadAnswersTheMediaIdOfTheImage() throws Exception {
        String admin = login(ADMIN, ADMIN_PASSWORD);
        String first = upload(admin, new byte[]{1, 2, 3}).getString("data");
        assertNotNull(first);
        // Uploading the same bytes again gives the same media id, and different bytes give a
        // different one.
        assertEquals(first, upload(admin, new byte[]{1, 2, 3}).getString("data"));
        assertNotEquals(first, upload(admin, new byte[]{4, 5, 6}).getString("data"));
        assertEquals("SYS_001", upload(token(merchant(2, null, "0")), new byte[]{1}).getString("code"));
    }

    private JSONObject upload(String token, byte[] image) throws Exception {
        // Sent as a multipart request with a part named file. The answer is read as UTF-8 so the
        // Chinese messages come through intact.
        return JSONObject.parseObject(mvc.perform(MockMvcRequestBuilders.multipart("/wx/micro/apply/media/upload")
                .file(new MockMultipartFile("file", "id.jpg", "image/jpeg", image)).param("access_token", token))
                .andReturn().getResponse().getContentAsString(java.nio.charset.StandardCharsets.UTF_8));
    }

    @Test
    void applyStoresTheApplicationAndAFailAnswerIsTheError() throws Exception {
        String admin = login(ADMIN, ADMIN_PASSWORD);
        String businessCode = unique("B");

        assertEquals("0", apply(admin, businessCode, VALID_ID).getString("code"));
        Map<String, Object> row = jdbc.queryForMap("select * from wx_micro_apply where business_code = ?", businessCode);
        assertTrue(((String) row.get("applyment_id")).startsWith("2000002"));
        assertEquals("张三", row.get("id_card_name"));
        // The stored rate is the fixed 0.38%, as no rate is sent with the application.
        assertEquals("0.38%", row.get("rate"));

        JSONObject refused = apply(admin, unique("B"), VALID_ID, "accountBank", "其他银行");
        assertEquals("CUS_999", refused.getString("code"));
        // With an unknown bank the service refuses, and its message, naming bank_name, is passed
        // on under CUS_999.
        assertTrue(refused.getString("msg").contains("bank_name"), refused.getString("msg"));
        assertEquals("SYS_001", apply(token(merchant(2, null, "0")), unique("B"), VALID_ID).getString("code"));
    }

    @Test
    void stateIsAskedForAndStored() throws Exception {
        String admin = login(ADMIN, ADMIN_PASSWORD);
        String businessCode = unique("B");
        apply(admin, businessCode, VALID_ID);
        String applymentId = applymentId(businessCode);

        assertEquals("AUDITING", state(admin, applymentId).getJSONObject("data").getString("applymentState"));
        JSONObject signable = state(admin, applymentId).getJSONObject("data");
        assertEquals("TO_BE_SIGNED", signable.getString("applymentState"));
        assertNotNull(signable.getString("subMchId"));
        assertTrue(signable.getString("signUrl").startsWith("https://"));
        // A third lookup moves the signable application on to FINISH.
        assertEquals("FINISH", state(admin, applymentId).getJSONObject("data").getString("applymentState"));

        String rejectedCode = unique("B");
        apply(admin, rejectedCode, "110105194912310021");
        JSONObject rejected = state(admin, applymentId(rejectedCode)).getJSONObject("data");
        assertEquals("REJECTED", rejected.getString("applymentState"));
        assertTrue(rejected.getString("auditDetail").contains("id_card_number"));
        // A rejected application gets no sub-merchant id, and its audit detail names the field at
        // fault.
        assertNull(rejected.getString("subMchId"));
    }

    @Test
    void alterAndBindStoreTheNewDetails() throws Exception {
        String admin = login(ADMIN, ADMIN_PASSWORD);
        String applymentId = signable(admin);
        // The sub-merchant id was stored by the state lookup that reached TO_BE_SIGNED.
        String subMchId = jdbc.queryForObject("select sub_mch_id from wx_micro_apply where applyment_id = ?", String.class, applymentId);

        assertEquals("0", post("/wx/micro/alter", "access_token", admin, "version", "1.0", "nonceStr", unique("n"),
                "signType", "HMAC-SHA256", "applymentId", applymentId, "subMchId", subMchId, "merchantName", "新店",
                "mobilePhone", "13900000009").getString("code"));
        assertEquals("0", post("/wx/micro/bind", "access_token", admin, "version", "1.0", "nonceStr", unique("n"),
                "signType", "HMAC-SHA256", "applymentId", applymentId, "subMchId", subMchId, "accountNumber", "6222999988887777",
                "accountBank", "招商银行", "bankAddressCode", "310000").getString("code"));
        Map<String, Object> row = jdbc.queryForMap("select * from wx_micro_apply where applyment_id = ?", applymentId);
        // alter writes the new name to merchant_shortname and the phone to contact_phone. bind
        // writes the new bank account details.
        assertEquals("新店", row.get("merchant_shortname"));
        assertEquals("13900000009", row.get("contact_phone"));
        assertEquals("6222999988887777", row.get("account_number"));
        assertEquals("招商银行", row.get("account_bank"));
        // A sub-merchant id that no application holds is refused with CUS_999.
        assertEquals("CUS_999", post("/wx/micro/alter", "access_token", admin, "version", "1.0", "nonceStr", unique("n"),
                "signType", "HMAC-SHA256", "applymentId", applymentId, "subMchId", "1600000000", "merchantName", "x").getString("code"));
    }

    @Test
    void rewithdrawAsksAgainForAPastDayOfASignedSubMerchant() throws Exception {
        String admin = login(ADMIN, ADMIN_PASSWORD);
        String applymentId = signable(admin);
        // This third lookup moves the application to FINISH, and its answer still carries the
        // sub-merchant id.
        String subMchId = state(admin, applymentId).getJSONObject("data").getString("subMchId");
        // The day is sent as yyyyMMdd.
        String yesterday = LocalDate.now().minusDays(1).format(DateTimeFormatter.BASIC_ISO_DATE);

        assertEquals("0", post("/wx/micro/rewithdraw", "access_token", admin, "subMchId", subMchId, "dataStr", yesterday).getString("code"));
        assertEquals("CUS_999", post("/wx/micro/rewithdraw", "access_token", admin, "subMchId", "1600000000", "dataStr", yesterday).getString("code"));
    }

    @Test
    void listIsPagedAndFiltered() throws Exception {
        String admin = login(ADMIN, ADMIN_PASSWORD);
        String businessCode = unique("B");
        apply(admin, businessCode, VALID_ID);
        // One lookup leaves the application in AUDITING. That is why the AUDITING filter finds it
        // and the FINISH filter does not.
        state(admin, applymentId(businessCode));

        JSONObject list = get("/wx/micro/apply/list/get", "access_token", admin, "businessCode", businessCode,
                "applymentState", "AUDITING", "page", "1", "limit", "5", "sortfield", "create_time", "sorttype", "desc").getJSONObject("data");
        assertEquals(1, list.getIntValue("count"));
        assertEquals(applymentId(businessCode), list.getJSONArray("list").getJSONObject(0).getString("applymentId"));
        assertEquals(0, get("/wx/micro/apply/list/get", "access_token", admin, "businessCode", businessCode,
                "applymentState", "FINISH").getJSONObject("data").getIntValue("count"));
    }
}
