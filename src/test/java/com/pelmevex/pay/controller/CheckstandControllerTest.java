/*
 * Drives the cashier pages and JSON endpoints through MockMvc: the meta-refresh redirect, Alipay
 * authorization and face-to-face trade creation, QR pages, the WeChat OAuth code-to-openId flow,
 * JSAPI payment setup, the usable-account list and cashier order creation. Helpers insert
 * trade_order and recharge_order rows tied to accounts made by BaseTest. page issues GETs with
 * paired parameters, res pulls the "res" map from the rendered model, and location reads the
 * redirect target. Several tests chain these helpers, feeding one endpoint's redirect into the
 * next request as a browser would.
 */
package com.pelmevex.pay.controller;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alipay.api.response.AlipayTradeCreateResponse;
import com.pelmevex.pay.BaseTest;
import com.pelmevex.pay.properties.AliPayProperties;
import com.pelmevex.pay.properties.WxPayProperties;

import java.math.BigDecimal;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import me.chanjar.weixin.common.util.http.URIUtil;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.web.servlet.MvcResult;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.test.web.servlet.request.MockMvcRequestBuilders;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class CheckstandControllerTest extends BaseTest {

    /**
     * Absolute URLs built by the controller, such as return, notify and OAuth redirect targets,
     * are compared literally against this base.
     */
    private static final String DOMAIN = "http://127.0.0.1:8080";

    @Autowired
    private AliPayProperties aliPayProperties;

    @Autowired
    private WxPayProperties wxPayProperties;

    /**
     * Parameters are read as name/value pairs, so page(u, "a", "1", "b", "2") sends a=1 and b=2.
     * An odd count throws on the missing value.
     */
    private MvcResult page(String url, String... params) throws Exception {
        MockHttpServletRequestBuilder request = MockMvcRequestBuilders.get(url);
        for (int i = 0; i < params.length; i += 2) {
            request.param(params[i], params[i + 1]);
        }
        return mvc.perform(request).andReturn();
    }

    /**
     * Only valid for results that rendered a view; the model value is an Object, hence the
     * unchecked cast.
     */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> res(MvcResult result) {
        return (Map<String, Object>) result.getModelAndView().getModel().get("res");
    }

    /**
     * Null when the response was not a redirect.
     */
    private static String location(MvcResult result) {
        return result.getResponse().getRedirectedUrl();
    }

    /**
     * The merchant is looked up from the account so the order and account always belong to the
     * same merchant. The platform and merchant order ids share one unique value. The return_url
     * set here is what later assertions expect back. Tests pass payStatus 0 for a payable order
     * and 1 for one already paid.
     */
    private String tradeOrder(int accountId, int payStatus) {
        String id = unique("P");
        int merchantId = jdbc.queryForObject("select merchant_id from account where id = ?", Integer.class, accountId);
        insert("trade_order", "platform_order_id", id, "merchant_order_id", id, "merchant_id", merchantId, "account_id", accountId,
                "amount", new BigDecimal("12.30"), "create_time", new Date(), "pay_status", payStatus, "body", "goods",
                "return_url", "http://shop/return", "notify_url", "x");
        return id;
    }

    /**
     * Recharge orders get a fresh unrelated merchant and status 0; only the account id comes from
     * the caller.
     */
    private String rechargeOrder(int accountId) {
        String id = unique("R");
        insert("recharge_order", "order_id", id, "merchant_id", merchant(2, null, "0"), "account_id", accountId,
                "amount", new BigDecimal("8.80"), "create_time", new Date(), "status", 0);
        return id;
    }

    @Test
    void redirectPageSendsTheBrowserOn() throws Exception {
        // The target contains "&" to check that it is HTML-escaped inside the refresh tag.
        MvcResult result = page("/checkstand/redirect", "url", "https://pay.test/next?a=1&b=2");

        assertEquals("redirect", result.getModelAndView().getViewName());
        String html = result.getResponse().getContentAsString(StandardCharsets.UTF_8);
        assertTrue(html.contains("content=\"0;url=https://pay.test/next?a=1&amp;b=2\""), html);
    }

    @Test
    void alipayAuthorizeComesBackToTheF2fPrePage() throws Exception {
        // Expected redirect is the Alipay public-app authorize page with the configured app id and
        // scope auth_base. Its redirect_uri points back to f2f/pre with orderId and type,
        // percent-encoded as a whole.
        assertEquals("https://openauth.alipay.com/oauth2/publicAppAuthorize.htm?app_id=" + aliPayProperties.getAppId()
                        + "&scope=auth_base&redirect_uri=" + URIUtil.encodeURIComponent(DOMAIN + "/checkstand/alipay/f2f/pre?orderId=P1&type=trade"),
                location(page("/checkstand/alipay/authorize", "orderId", "P1", "type", "trade")));
    }

    @Test
    void f2fPreCreatesTheAlipayTradeForTradeAndRechargeOrders() throws Exception {
        // The trade path uses an account of a new shop, while the recharge path uses an account
        // belonging to merchant id 1.
        int shopAccount = account(merchant(2, null, "0"), "alipay_qr", "0", "0", "0", 20, "super_app_auth_token", "t");
        String trade = tradeOrder(shopAccount, 0);
        String recharge = rechargeOrder(account(1, "alipay_qr", "0", "0", "0", 20, "super_app_auth_token", "t"));

        MvcResult tradePage = page("/checkstand/alipay/f2f/pre", "orderId", trade, "type", "trade", "auth_code", unique("c"));
        assertEquals("checkstand_alipay_jsapi", tradePage.getModelAndView().getViewName());
        assertEquals("http://shop/return", res(tradePage).get("returnUrl"));
        // The trade number returned by Alipay trade creation must be embedded in the rendered page
        // so the browser can invoke payment.
        String tradeNo = ((AlipayTradeCreateResponse) res(tradePage).get("payInfo")).getTradeNo();
        assertTrue(tradePage.getResponse().getContentAsString(StandardCharsets.UTF_8).contains(tradeNo));

        MvcResult rechargePage = page("/checkstand/alipay/f2f/pre", "orderId", recharge, "type", "recharge", "auth_code", unique("c"));
        assertNotNull(((AlipayTradeCreateResponse) res(rechargePage).get("payInfo")).getTradeNo());
        // Recharge orders ignore any stored return URL and send the payer to the console's
        // recharge order page.
        assertEquals(DOMAIN + "/#/recharge/order", res(rechargePage).get("returnUrl"));

        // Both an already paid order and an unknown id render an ORDER_001 error instead of
        // creating a trade.
        String paid = tradeOrder(shopAccount, 1);
        assertTrue(page("/checkstand/alipay/f2f/pre", "orderId", paid, "type", "trade", "auth_code", unique("c"))
                .getResponse().getContentAsString().contains("ORDER_001"));
        assertTrue(page("/checkstand/alipay/f2f/pre", "orderId", "none", "type", "trade", "auth_code", unique("c"))
                .getResponse().getContentAsString().contains("ORDER_001"));
    }

    @Test
    void qrPagesShowTheTargetUrlAsACode() throws Exception {
        MvcResult alipay = page("/checkstand/alipay/f2f", "orderId", "M1", "returnUrl", "http://shop/return", "type", "trade",
                "targetUrl", "https://qr.test/pay?o=1");
        assertEquals("checkstand_alipay_f2f", alipay.getModelAndView().getViewName());
        // The qrcode attribute is an image encoding exactly the targetUrl, checked by decoding it
        // back.
        assertEquals("https://qr.test/pay?o=1", decodeQr((String) res(alipay).get("qrcode")));
        // For Alipay the link shown alongside the code is rewritten into the alipayqr startapp
        // scheme.
        assertTrue(((String) res(alipay).get("targetUrl")).startsWith("alipayqr://platformapi/startapp?t="));

        MvcResult wechat = page("/checkstand/wx/jsapi", "orderId", "M1", "returnUrl", "http://shop/return", "type", "trade",
                "targetUrl", "https://qr.test/pay?o=2");
        assertEquals("checkstand_wx_js_pre", wechat.getModelAndView().getViewName());
        assertEquals("https://qr.test/pay?o=2", decodeQr((String) res(wechat).get("qrcode")));
    }

    /**
     * Starts WeChat authorization with pay/init as the final target and returns where the
     * controller redirects the browser.
     */
    private String authorize(String orderId, String type) throws Exception {
        return location(page("/checkstand/wx/authorize", "orderId", orderId, "redirectUrl", DOMAIN + "/checkstand/wx/pay/init", "type", type));
    }

    @Test
    void wechatAuthorizeUsesTheAccountsOwnAppOnlyWhereItHasOne() throws Exception {
        int shop = merchant(2, null, "0");
        // One account carries its own super_app_id plus a super_sub_appid; the other carries only
        // a sub merchant id and so falls back to the platform app.
        int own = account(shop, "wx_js", "0", "0", "0", 20, "super_app_id", ApiControllerTest.OWN_APP,
                "super_sub_appid", "9e5bdf8f4292c4a9b28bf6c8683ced16");
        int platform = account(shop, "wx_js", "0", "0", "0", 20, "super_sub_mch_id", "sub");

        String ownUrl = authorize(tradeOrder(own, 0), "trade");
        String platformUrl = authorize(tradeOrder(platform, 0), "trade");
        String rechargeUrl = authorize(rechargeOrder(account(1, "wx_js", "0", "0", "0", 20, "super_sub_mch_id", "sub")), "recharge");

        assertTrue(ownUrl.startsWith("https://open.weixin.qq.com/connect/oauth2/authorize?appid=" + ApiControllerTest.OWN_APP), ownUrl);
        // The own-app branch uses super_app_id as appid and never exposes super_sub_appid in the
        // URL.
        assertFalse(ownUrl.contains("9e5bdf8f4292c4a9b28bf6c8683ced16"), ownUrl);
        assertTrue(platformUrl.startsWith("https://open.weixin.qq.com/connect/oauth2/authorize?appid=" + wxPayProperties.getAppId()), platformUrl);
        // Under the platform app the OAuth redirect_uri first goes through pay/go, which turns the
        // code into an openId before pay/init.
        assertTrue(platformUrl.contains(URIUtil.encodeURIComponent("/checkstand/wx/pay/go?orderId=")), platformUrl);
        // Recharge orders always use the platform app, and the type survives inside the encoded
        // redirect_uri as type%3Drecharge.
        assertTrue(rechargeUrl.contains("appid=" + wxPayProperties.getAppId()) && rechargeUrl.contains("type%3Drecharge"), rechargeUrl);
        assertTrue(page("/checkstand/wx/authorize", "orderId", "none", "redirectUrl", "x", "type", "trade")
                .getResponse().getContentAsString().contains("ORDER_001"));
    }

    @Test
    void payGoCachesTheOpenIdPerCodeAndSendsAFailingCodeBackToAuthorize() throws Exception {
        String code = unique("code");
        String target = DOMAIN + "/checkstand/wx/pay/init";

        // pay/go appends orderId, type and the resolved openId to redirectUrl, in that order.
        String first = location(page("/checkstand/wx/pay/go", "orderId", "P9", "redirectUrl", target, "type", "trade", "code", code));
        assertTrue(first.matches(Pattern.quote(target + "?orderId=P9&type=trade&openId=") + "\\S+"), first);
        // Replaying the same code, even with an appId, yields the identical redirect, so the
        // openId is reused for that code rather than exchanged again.
        assertEquals(first, location(page("/checkstand/wx/pay/go", "orderId", "P9", "redirectUrl", target, "type", "trade", "code", code,
                "appId", ApiControllerTest.OWN_APP)));
        // A redirectUrl outside the cashier domain is refused with CUS_999.
        assertTrue(page("/checkstand/wx/pay/go", "orderId", "P9", "redirectUrl", "https://elsewhere.test/pay", "type", "trade",
                "code", unique("code")).getResponse().getContentAsString().contains("CUS_999"));

        int shop = merchant(2, null, "0");
        String own = tradeOrder(account(shop, "wx_js", "0", "0", "0", 20, "super_app_id", ApiControllerTest.OWN_APP,
                "super_sub_appid", "9e5bdf8f4292c4a9b28bf6c8683ced16"), 0);
        String wrong = tradeOrder(account(shop, "wx_js", "0", "0", "0", 20, "super_app_id", ApiControllerTest.OWN_APP,
                "super_sub_appid", "wrong"), 0);
        // Each order passes through authorize before pay/go, matching the browser flow.
        authorize(own, "trade");
        authorize(wrong, "trade");
        assertTrue(location(page("/checkstand/wx/pay/go", "orderId", own, "redirectUrl", target, "type", "trade",
                "code", unique("code"), "appId", ApiControllerTest.OWN_APP)).startsWith(target + "?orderId=" + own), own);
        // With a wrong super_sub_appid the code exchange fails and pay/go sends the browser back
        // to WeChat authorize under the account's own app, so the payer can retry.
        String retry = location(page("/checkstand/wx/pay/go", "orderId", wrong, "redirectUrl", target, "type", "trade",
                "code", unique("code"), "appId", ApiControllerTest.OWN_APP));
        assertTrue(retry.startsWith("https://open.weixin.qq.com/connect/oauth2/authorize?appid=" + ApiControllerTest.OWN_APP), retry);
    }

    @Test
    void payInitCreatesTheJsapiPaymentThatThePayPageInvokes() throws Exception {
        String order = tradeOrder(account(merchant(2, null, "0"), "wx_js", "0", "0", "0", 20, "super_sub_mch_id", "sub"), 0);
        String go = location(page("/checkstand/wx/pay/go", "orderId", order, "redirectUrl", DOMAIN + "/checkstand/wx/pay/init",
                "type", "trade", "code", unique("code")));
        // The openId is the last query parameter (see the pattern checked earlier), so everything
        // after "openId=" (7 characters) is taken.
        String openId = go.substring(go.indexOf("openId=") + 7);

        String payUrl = location(page("/checkstand/wx/pay/init", "orderId", order, "type", "trade", "openId", openId));
        assertTrue(payUrl.startsWith(DOMAIN + "/checkstand/wx/pay?"), payUrl);
        Map<String, String> query = new HashMap<>();
        // Splitting on the first "=" only keeps values that themselves contain "=" intact before
        // URL-decoding.
        for (String pair : payUrl.substring(payUrl.indexOf('?') + 1).split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(kv[0], URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
        }
        // The pay page is fed the returnUrl and wxpayInfo exactly as pay/init produced them, as
        // the browser would follow the redirect.
        MvcResult pay = page("/checkstand/wx/pay", "returnUrl", query.get("returnUrl"), "wxpayInfo", query.get("wxpayInfo"));
        assertEquals("checkstand_wx_js", pay.getModelAndView().getViewName());
        JSONObject jsapi = ((JSONObject) res(pay).get("wxpayInfo")).getJSONObject("result");
        // The JSAPI package must carry a prepay id, and the page must embed the signature the
        // WeChat bridge needs.
        assertTrue(jsapi.getString("packageValue").startsWith("prepay_id="));
        assertTrue(pay.getResponse().getContentAsString(StandardCharsets.UTF_8).contains(jsapi.getString("paySign")));
        assertEquals("http://shop/return", res(pay).get("returnUrl"));
    }

    @Test
    void accountGetListsTheMerchantsUsableAccounts() throws Exception {
        int shop = merchant(2, null, "0");
        // A merchant with no accounts yet answers ACC_03 instead of an empty list.
        assertEquals("ACC_03", get("/checkstand/account/get", "merchantId", shop + "").getString("code"));
        int usable = account(shop, "alipay_h5", "100", "50", "1", 20);
        int full = account(shop, "wx_qr", "100", "50", "1", 20);
        // Pushing day_statistic to 100.01, just over the "100" passed when the account was
        // created, removes it from the usable list.
        jdbc.update("update account set day_statistic = 100.01 where id = ?", full);

        JSONArray accounts = get("/checkstand/account/get", "merchantId", shop + "").getJSONArray("data");
        assertEquals(1, accounts.size());
        assertEquals(usable, accounts.getJSONObject(0).getIntValue("id"));
        // An unknown merchant gives MER_002; after status is set to 1 the same shop gives MER_003.
        assertEquals("MER_002", get("/checkstand/account/get", "merchantId", "999999").getString("code"));
        jdbc.update("update merchant set status = 1 where id = ?", shop);
        assertEquals("MER_003", get("/checkstand/account/get", "merchantId", shop + "").getString("code"));
    }

    @Test
    void orderInitTakesACashierOrderWithFeesAndTheCashierNotifyUrl() throws Exception {
        int shop = merchant(2, null, "10");
        rate(shop, "alipay_h5_native", 60);
        rate(shop, "alipay_h5", 60);
        int nativeAccount = account(shop, "alipay_h5_native", "1000", "500", "1", 20, "super_app_id", aliPayProperties.getAppId(),
                "super_public_key", alipayPublicKey(), "super_merchant_private_key", aliPayProperties.getMerchantPrivateKey());
        int f2fAccount = account(shop, "alipay_h5", "1000", "500", "1", 20, "super_app_auth_token", "t");
        String orderId = unique("C");

        JSONObject data = post("/checkstand/order/init", "accountId", nativeAccount + "", "orderId", orderId, "amount", "100",
                "merchantId", shop + "", "returnUrl", "http://shop/return").getJSONObject("data");

        Map<String, Object> order = jdbc.queryForMap("select * from trade_order where merchant_order_id = ?", orderId);
        // Charge comes from the merchant rate of 60 on amount 100 (100 × 60 / 10000 = 0.60). Cost
        // charge comes from the account's 20 (100 × 20 / 10000 = 0.20).
        assertEquals(0, new BigDecimal("0.60").compareTo((BigDecimal) order.get("charge")));
        assertEquals(0, new BigDecimal("0.20").compareTo((BigDecimal) order.get("cost_charge")));
        // Cashier orders get the cashier's own notify URL, since there is no merchant callback to
        // call.
        assertEquals(DOMAIN + "/checkstand/notify", order.get("notify_url"));
        // The native account returns a link to the h5 page, which renders a form submitting
        // alipay.trade.wap.pay.
        assertEquals(DOMAIN + "/checkstand/alipay/h5?orderId=" + order.get("platform_order_id"), data.getString("result"));
        MvcResult form = page("/checkstand/alipay/h5", "orderId", (String) order.get("platform_order_id"));
        assertEquals("checkstand_alipay_h5", form.getModelAndView().getViewName());
        assertTrue(form.getResponse().getContentAsString(StandardCharsets.UTF_8).contains("alipay.trade.wap.pay"));

        String f2f = post("/checkstand/order/init", "accountId", f2fAccount + "", "orderId", unique("C"), "amount", "100",
                "merchantId", shop + "", "returnUrl", "http://shop/return").getJSONObject("data").getString("result");
        // The face-to-face account instead returns a link to the f2f QR page with type=trade.
        assertTrue(f2f.startsWith(DOMAIN + "/checkstand/alipay/f2f?type=trade&orderId="), f2f);
        // A bare POST to the cashier notify endpoint is answered with "success".
        assertEquals("success", mvc.perform(MockMvcRequestBuilders.post("/checkstand/notify")).andReturn().getResponse().getContentAsString());

        int other = merchant(2, null, "10");
        rate(other, "alipay_h5", 60);
        // Using the shop's account for a different merchant, even one with its own rate, is
        // rejected with ACC_02.
        assertEquals("ACC_02", post("/checkstand/order/init", "accountId", f2fAccount + "", "orderId", unique("C"), "amount", "100",
                "merchantId", other + "", "returnUrl", "http://shop/return").getString("code"));
        assertEquals("MER_002", post("/checkstand/order/init", "accountId", f2fAccount + "", "orderId", unique("C"), "amount", "100",
                "merchantId", "999999", "returnUrl", "http://shop/return").getString("code"));
        jdbc.update("update merchant set status = 1 where id = ?", shop);
        assertEquals("MER_003", post("/checkstand/order/init", "accountId", f2fAccount + "", "orderId", unique("C"), "amount", "100",
                "merchantId", shop + "", "returnUrl", "http://shop/return").getString("code"));
    }
}
