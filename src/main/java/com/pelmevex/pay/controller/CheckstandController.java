/*
 * Serves the hosted checkout pages and calls: it lists a merchant's usable collection accounts,
 * creates trade orders with a fee split, and takes the payer through Alipay and WeChat
 * authorization to pages that start payment. Order creation prices the fee from rates in
 * ten-thousandths, stores the order through TradeService, and reshapes the result by channel key
 * into a QR image or a link to the f2f or jsapi page. The WeChat path runs /wx/authorize, then
 * /wx/pay/go, which caches the openId per code, then /wx/pay/init, which caches payment data per
 * openId, then /wx/pay, which renders it. The Alipay path runs /alipay/authorize, then
 * /alipay/f2f/pre, which swaps the auth code for a user id. The handlers share state only through
 * Redis keys built from the order id, each kept for 600 seconds.
 */
package com.pelmevex.pay.controller;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alipay.api.AlipayApiException;
import com.alipay.api.DefaultAlipayClient;
import com.alipay.api.request.AlipaySystemOauthTokenRequest;
import com.alipay.api.response.AlipaySystemOauthTokenResponse;
import com.pelmevex.pay.constant.DigitConstant;
import com.pelmevex.pay.enums.AccountStatus;
import com.pelmevex.pay.enums.ErrorInfo;
import com.pelmevex.pay.enums.OrderType;
import com.pelmevex.pay.enums.PayStatus;
import com.pelmevex.pay.exception.BusinessException;
import com.pelmevex.pay.model.Response;
import com.pelmevex.pay.model.mybatis.TradeOrder;
import com.pelmevex.pay.model.mybatis.VAccountExample;
import com.pelmevex.pay.model.mybatis.VAccountWithBLOBs;
import com.pelmevex.pay.model.mybatis.VMerchant;
import com.pelmevex.pay.model.mybatis.VRate;
import com.pelmevex.pay.model.mybatis.VRechargeOrder;
import com.pelmevex.pay.model.mybatis.VTradeOrderWithBLOBs;
import com.pelmevex.pay.properties.AliPayProperties;
import com.pelmevex.pay.service.AccountService;
import com.pelmevex.pay.service.MerchantService;
import com.pelmevex.pay.service.PayService;
import com.pelmevex.pay.service.RateService;
import com.pelmevex.pay.service.RechargeService;
import com.pelmevex.pay.service.SystemParametersService;
import com.pelmevex.pay.service.TradeService;
import com.pelmevex.pay.service.WxService;
import com.pelmevex.pay.utils.IpUtil;
import com.pelmevex.pay.utils.QrCodeUtil;
import com.pelmevex.pay.utils.RedisUtil;
import com.pelmevex.pay.utils.ResponseUtil;
import com.pelmevex.pay.utils.StringUtil;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.validation.constraints.DecimalMin;
import javax.validation.constraints.Digits;
import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotNull;

import me.chanjar.weixin.common.error.WxErrorException;
import me.chanjar.weixin.common.util.http.URIUtil;
import me.chanjar.weixin.mp.api.WxMpInMemoryConfigStorage;
import me.chanjar.weixin.mp.api.WxMpService;
import me.chanjar.weixin.mp.api.impl.WxMpServiceImpl;
import me.chanjar.weixin.mp.bean.result.WxMpOAuth2AccessToken;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.view.RedirectView;

/**
 * <p>
 * 收银台相关
 *
 **/
@RestController
@RequestMapping("/checkstand")
@Validated
public class CheckstandController {

	private static final Logger log = LoggerFactory.getLogger(CheckstandController.class);

	private final RateService rateService;

	private final AccountService accountService;

	private final MerchantService merchantService;

	private final TradeService tradeService;

	private final PayService payService;

	private final RechargeService rechargeService;

	private final SystemParametersService systemParametersService;

	private final WxMpService wxMpService;

	private final WxService wxService;

	/**
	 * Spring injects a proxy here that resolves to the request of the calling thread, so this
	 * singleton controller can read parameters and the client IP of each call.
	 */
	private final HttpServletRequest request;

	private final AliPayProperties aliPayProperties;

	@Autowired
	public CheckstandController(RateService rateService, AccountService accountService, MerchantService merchantService,
			TradeService tradeService, PayService payService, RechargeService rechargeService,
			SystemParametersService systemParametersService, WxMpService wxMpService, WxService wxService,
			HttpServletRequest request, AliPayProperties aliPayProperties) {
		super();
		this.rateService = rateService;
		this.accountService = accountService;
		this.merchantService = merchantService;
		this.payService = payService;
		this.tradeService = tradeService;
		this.rechargeService = rechargeService;
		this.systemParametersService = systemParametersService;
		this.wxMpService = wxMpService;
		this.wxService = wxService;
		this.request = request;
		this.aliPayProperties = aliPayProperties;
	}

	@GetMapping("/redirect")
	public ModelAndView redirect(@NotBlank(message = "跳转链接丢失") String url) {
		return new ModelAndView("redirect", "url", url);
	}

	/**
	 * 跳转到支付宝授权
	 *
	 * @param orderId
	 * @param type
	 * @return
	 */
	@GetMapping("/alipay/authorize")
	public ModelAndView toAlipayAuthorization(@NotBlank(message = "缺少参数：orderId") String orderId,
			@NotBlank(message = "缺少参数：type") String type) {
		// Builds the callback from the "domain" system parameter, with orderId and type carried
		// through. For example, orderId P1 and type trade give domain +
		// "/checkstand/alipay/f2f/pre?orderId=P1&type=trade".
		String returnUrl = systemParametersService.selectByKey("domain").getValue()
				+ "/checkstand/alipay/f2f/pre?orderId=" + orderId + "&type=" + type;
		// The callback is percent-encoded because it has its own query string, which would
		// otherwise merge into Alipay's parameters. auth_base scope returns only the user id,
		// which is all the next step needs.
		return new ModelAndView(new RedirectView(
				"https://openauth.alipay.com/oauth2/publicAppAuthorize.htm?app_id=" + aliPayProperties.getAppId()
						+ "&scope=auth_base&redirect_uri=" + URIUtil.encodeURIComponent(returnUrl)));
	}

	/**
	 * 支付宝授权回调
	 *
	 * @param orderId
	 * @param type
	 * @return
	 */
	@GetMapping("/alipay/f2f/pre")
	public ModelAndView alipayF2fPre(@NotBlank(message = "缺少参数：orderId") String orderId,
			@NotBlank(message = "缺少参数：type") String type) {
		// Alipay appends auth_code to the callback. It is not a declared parameter, so it is read
		// from the raw request before the local variable below shadows the field name.
		String authCode = this.request.getParameter("auth_code");
		// 生成授权令牌
		DefaultAlipayClient alipayClient = new DefaultAlipayClient("https://openapi.alipay.com/gateway.do",
				aliPayProperties.getAppId(), aliPayProperties.getMerchantPrivateKey(), "json", "utf-8",
				aliPayProperties.getAlipayPublicKey(), "RSA2");
		// From here on, request names this OAuth token request and not the servlet request field.
		AlipaySystemOauthTokenRequest request = new AlipaySystemOauthTokenRequest();
		request.setCode(authCode);
		request.setGrantType("authorization_code");
		JSONObject dataJson = new JSONObject();
		try {
			// Exchanges the one-time code for a token. Only the response's user id is used, as the
			// buyer identity for the pre-order.
			AlipaySystemOauthTokenResponse oauthTokenResponse = alipayClient.execute(request);
			// 授权生成预支付订单
			if (OrderType.TRADE.getValue().equals(type)) {
				VTradeOrderWithBLOBs order = tradeService.selectByPlatformOrderId(orderId);
				// Only orders still in the UNTREATED pay state may create a pre-order. A missing
				// order and an already handled order both report ORDER_UNEXIST.
				if (order == null || !order.getPayStatus().equals(PayStatus.UNTREATED.getValue())) {
					throw new BusinessException(ErrorInfo.ORDER_UNEXIST);
				}
				VAccountWithBLOBs account = accountService.selectById(order.getAccountId());
				JSONObject payInfoJson = payService.alipayQrInit(order, account, oauthTokenResponse.getUserId());
				dataJson.putAll(payInfoJson);
				dataJson.put("returnUrl", order.getReturnUrl());
			} else if (OrderType.RECHARGE.getValue().equals(type)) {
				VRechargeOrder order = rechargeService.selectByOrderId(orderId);
				// Status 0 is the only recharge state accepted here, so paid or closed recharges
				// cannot be paid again through this page.
				if (order == null || order.getStatus() != 0) {
					throw new BusinessException(ErrorInfo.ORDER_UNEXIST);
				}
				String returnUrl = systemParametersService.selectByKey("cmsDomain").getValue() + "/#/recharge/order";
				VAccountWithBLOBs account = accountService.selectById(order.getAccountId());
				// Recharges use a fixed body text, the recharge Alipay notify path, and a return
				// page on the "cmsDomain" parameter, so the payer lands on the recharge order
				// list.
				JSONObject payInfoJson = payService.alipayQrInit(account, orderId, oauthTokenResponse.getUserId(),
						order.getAmount(), "余额充值", "/recharge/notify/alipay", returnUrl);
				dataJson.putAll(payInfoJson);
				dataJson.put("returnUrl", returnUrl);
			}
		} catch (AlipayApiException e) {
			// Any SDK failure, whether in the token exchange or in the pre-order, is wrapped in a
			// BusinessException so the common error handling returns it.
			throw new BusinessException("授权出错", e);
		}
		return new ModelAndView("checkstand_alipay_jsapi", "res", dataJson);
	}

	/**
	 * 跳转到微信授权 调用原生jsapi
	 *
	 * @param orderId
	 * @param redirectUrl
	 * @param type
	 * @return
	 */
	@GetMapping("/wx/authorize")
	public ModelAndView toWxAuthorization(@NotBlank(message = "请输入订单号") String orderId,
			@NotBlank(message = "请输入目标地址") String redirectUrl, @NotBlank(message = "请输入交易类型") String type) {
		// appId and secret stay null unless the order's account has a super app id. In that case
		// they are passed on to wxService together with the order data.
		String appId = null;
		String secret = null;
		if (OrderType.TRADE.getValue().equals(type)) {
			VTradeOrderWithBLOBs order = tradeService.selectByPlatformOrderId(orderId);
			if (order == null) {
				throw new BusinessException(ErrorInfo.ORDER_UNEXIST);
			}
			if (StringUtil.isNotEmpty(order.getAccountSuperAppId())) {
				appId = order.getAccountSuperAppId();
				secret = order.getAccountSuperSubAppid();
			}
		} else if (OrderType.RECHARGE.getValue().equals(type)) {
			VRechargeOrder order = rechargeService.selectByOrderId(orderId);
			// Recharges must also be in status 0. Trade orders above are only checked for
			// existence at this step; their pay state is checked later in /wx/pay/init.
			if (order == null || order.getStatus() != 0) {
				throw new BusinessException(ErrorInfo.ORDER_UNEXIST);
			}
			VAccountWithBLOBs account = accountService.selectById(order.getAccountId());
			if (StringUtil.isNotEmpty(account.getSuperAppId())) {
				appId = account.getSuperAppId();
				secret = account.getSuperSubAppid();
			}
		}
		// wxService builds the WeChat OAuth URL from all five values, and the browser is
		// redirected there.
		return new ModelAndView(new RedirectView(wxService.getOAuth2Url(orderId, redirectUrl, type, appId, secret)));
	}

	/**
	 * 调用微信jsapi前置 - 授权跳转到这里，按授权码缓存openId，再跳转到目标地址
	 *
	 * @param orderId
	 * @param redirectUrl
	 * @param type
	 * @return
	 */
	@GetMapping("/wx/pay/go")
	public ModelAndView wxPayPre(@NotBlank(message = "请输入订单号") String orderId,
			@NotBlank(message = "请输入目标地址") String redirectUrl, @NotBlank(message = "请输入交易类型") String type,
			@NotBlank(message = "code不能为空") String code, String appId) {
		// 只跳转到本站页面
		if (!redirectUrl.startsWith(systemParametersService.selectByKey("domain").getValue() + "/")) {
			throw new BusinessException("目标地址错误");
		}
		// 生成授权链接时留下的应用密钥
		String secret = (String) RedisUtil.get("wx_" + orderId + "_secret");
		// A WeChat OAuth code can be exchanged only once. Caching the openId per code lets a
		// reloaded callback with the same code skip a second exchange that would fail.
		String openId = (String) RedisUtil.get("wx_" + orderId + "_code_" + code);
		if (StringUtil.isNotEmpty(openId)) {
			return new ModelAndView(new RedirectView(redirectUrl + "?orderId=" + orderId + "&type=" + type + "&openId="
					+ openId));
		}
		// 微信内公众号
		WxMpService oauthService = wxMpService;
		// A per-call service is built only when both the appId parameter and the cached secret are
		// present. Otherwise the injected default service does the exchange.
		if (StringUtil.isNotEmpty(appId) && StringUtil.isNotEmpty(secret)) {
			WxMpInMemoryConfigStorage config = new WxMpInMemoryConfigStorage();
			config.setAppId(appId);
			config.setSecret(secret);
			// A new instance is made on each call and never shared, so one order's credentials
			// never reach the injected service.
			oauthService = new WxMpServiceImpl();
			oauthService.setWxMpConfigStorage(config);
		}
		try {
			WxMpOAuth2AccessToken wxMpOAuth2AccessToken = oauthService.oauth2getAccessToken(code);
			openId = wxMpOAuth2AccessToken.getOpenId();
		} catch (WxErrorException e) {
			// 获取失败则重新授权
			log.error(e.getMessage(), e);
			// A failed exchange, for example an expired or reused code, is logged and the payer is
			// sent through authorization again to get a fresh code.
			return new ModelAndView(new RedirectView(wxService.getOAuth2Url(orderId, redirectUrl, type, appId, secret)));
		}
		// Cached for 600 seconds, long enough for reloads during one payment attempt.
		RedisUtil.set("wx_" + orderId + "_code_" + code, openId, 600L);
		return new ModelAndView(
				new RedirectView(redirectUrl + "?orderId=" + orderId + "&type=" + type + "&openId=" + openId));
	}

	/**
	 * openId已获取，接下来生成支付订单
	 *
	 * @param orderId
	 * @param type
	 * @param openId
	 * @return
	 */
	@GetMapping("/wx/pay/init")
	public ModelAndView wxPay(@NotBlank(message = "请输入订单号") String orderId,
			@NotBlank(message = "请输入交易类型") String type, @NotBlank(message = "openId不能为空") String openId) {
		// Payment data cached for this order and openId is reused, so a repeated visit within 600
		// seconds does not create a second WeChat prepay order.
		JSONObject dataJson = (JSONObject) RedisUtil.get("wx_" + orderId + "_openId_" + openId);
		if (dataJson != null) {
			// The page is on the "oAuth2Domain" host. RedirectView adds the model's simple values
			// as query parameters, which is how returnUrl and wxpayInfo reach /wx/pay.
			return new ModelAndView(new RedirectView(
					systemParametersService.selectByKey("oAuth2Domain").getValue() + "/checkstand/wx/pay"), dataJson);
		}
		dataJson = new JSONObject();
		if (OrderType.TRADE.getValue().equals(type)) {
			VTradeOrderWithBLOBs order = tradeService.selectByPlatformOrderId(orderId);
			if (order == null || !order.getPayStatus().equals(PayStatus.UNTREATED.getValue())) {
				throw new BusinessException(ErrorInfo.ORDER_UNEXIST);
			}
			VAccountWithBLOBs account = accountService.selectById(order.getAccountId());
			// Trade orders use their stored amount and body and the trade WeChat notify path.
			JSONObject wxpayInfo = payService.wxpayInit(account, orderId, order.getAmount(), order.getBody(),
					"/api/notify/wxpay/trade", null, openId, null);
			// wxpayInfo is stored as a JSON string and not as an object, so the redirect can pass
			// it as a plain query parameter.
			dataJson.put("wxpayInfo", wxpayInfo.toJSONString());
			dataJson.put("returnUrl", order.getReturnUrl());
		} else if (OrderType.RECHARGE.getValue().equals(type)) {
			VRechargeOrder order = rechargeService.selectByOrderId(orderId);
			if (order == null || order.getStatus() != 0) {
				throw new BusinessException(ErrorInfo.ORDER_UNEXIST);
			}
			VAccountWithBLOBs account = accountService.selectById(order.getAccountId());
			JSONObject wxpayInfo = payService.wxpayInit(account, orderId, order.getAmount(), "余额充值",
					"/recharge/notify/wx", null, openId, null);
			dataJson.put("wxpayInfo", wxpayInfo.toJSONString());
			dataJson.put("returnUrl", systemParametersService.selectByKey("cmsDomain").getValue() + "/#/recharge/order");
		}
		// The cache is written only after a branch has filled dataJson. Unknown types cache and
		// forward an empty object.
		RedisUtil.set("wx_" + orderId + "_openId_" + openId, dataJson, 600L);
		return new ModelAndView(new RedirectView(
				systemParametersService.selectByKey("oAuth2Domain").getValue() + "/checkstand/wx/pay"), dataJson);
	}

	/**
	 * 根据请求参数渲染微信支付页面
	 *
	 * @return
	 */
	@GetMapping("/wx/pay")
	public ModelAndView wxPay() {
		// 获取参数
		String returnUrl = request.getParameter("returnUrl");
		// This is the string that /wx/pay/init placed in the query. It is parsed back into an
		// object so the template receives structured fields.
		String wxpayInfo = request.getParameter("wxpayInfo");
		JSONObject dataJson = new JSONObject();
		dataJson.put("returnUrl", returnUrl);
		dataJson.put("wxpayInfo", JSONObject.parseObject(wxpayInfo));
		return new ModelAndView("checkstand_wx_js", "res", dataJson);
	}

	/**
	 * 前台收银台
	 *
	 * @param orderId
	 * @return
	 */
	@GetMapping("/alipay/h5")
	public ModelAndView alipayH5(@NotBlank(message = "订单号不能为空") String orderId) {
		// Returns whatever form is cached under alipay_h5_form_<orderId>. If nothing is cached or
		// it has expired, the view receives null.
		Object form = RedisUtil.get("alipay_h5_form_" + orderId);
		return new ModelAndView("checkstand_alipay_h5", "form", form);
	}

	/**
	 * <p>
	 * 得到帐号供收银台页面使用
	 *
	 * @param merchantId 商户号
	 * @return Response
	 */
	@GetMapping("/account/get")
	public Response getAccount(@NotNull(message = "商户号不能为空") Integer merchantId) {
		// A merchant in status 1 is treated as disabled. Every other status is allowed through.
		VMerchant merchant = merchantService.selectById(merchantId);
		if (merchant == null) {
			// 商户不存在
			throw new BusinessException(ErrorInfo.MERCHANT_UNEXIST);
		} else if (merchant.getStatus() == 1) {
			// 商户已停用
			throw new BusinessException(ErrorInfo.MERCHANT_BANNED);
		}
		VAccountExample example = new VAccountExample();
		// Sorting by channel type and then channel id gives the cashier page a stable account
		// order.
		example.setOrderByClause("channel_type ASC,channel_id ASC");
		VAccountExample.Criteria criteria = example.createCriteria();
		criteria.andMerchantIdEqualTo(merchant.getId()).andStatusEqualTo(AccountStatus.USABLE.getValue());
		List<VAccountWithBLOBs> accounts = accountService.selectByExample(example);
		JSONArray usableAccounts = new JSONArray();
		// A negative day limit means no limit. Otherwise the account is dropped once dayStatistic
		// reaches the limit: limit 1000 with 1000 used is dropped, limit -1 is always kept, and
		// limit 0 is dropped whenever usage is zero or more.
		for (VAccountWithBLOBs acc : accounts) {
			// 判断日限额 负数代表没有日限额
			if (acc.getDayLimit().compareTo(new BigDecimal(0)) >= 0
					&& acc.getDayLimit().compareTo(acc.getDayStatistic()) <= 0) {
				// 达到日限额
				continue;
			}
			usableAccounts.add(acc);
		}
		// Fails instead of returning an empty list, so the page always gets at least one account
		// or an error.
		if (usableAccounts.size() == 0) {
			throw new BusinessException(ErrorInfo.ACCOUNT_UNUSABLE);
		}
		return ResponseUtil.success(usableAccounts);
	}

	/**
	 * <p>
	 * 下订单
	 *
	 * @param accountId   账户id
	 * @param orderId     订单号
	 * @param amount      金额
	 * @param merchantId  商户号
	 * @param returnUrl   页面通知回调地址
	 * @param useCodePage 是否直接跳转二维码页面
	 * @return Response
	 */
	@PostMapping("/order/init")
	public Response insertOrder(@NotBlank(message = "收款账户ID不能为空") String accountId, @NotBlank(message = "订单号不能为空") String orderId,
			@NotBlank(message = "支付金额不能为空") @DecimalMin(value = "0", message = "充值金额不得小于0") @Digits(integer = 20, fraction = 2, message = "金额超出范围") String amount,
			@NotNull(message = "商户号不能为空") Integer merchantId, String returnUrl, Integer useCodePage)
			throws AlipayApiException {
		VMerchant merchant = merchantService.selectById(merchantId);
		if (merchant == null) {
			throw new BusinessException(ErrorInfo.MERCHANT_UNEXIST);
		} else if (merchant.getStatus() == 1) {
			throw new BusinessException(ErrorInfo.MERCHANT_BANNED);
		}
		// The order body is fixed text, so orders created here cannot be told apart by body.
		String body = "收银台";
		// 支付转发
		String notifyUrl = systemParametersService.selectByKey("domain").getValue() + "/checkstand/notify";
		// A non-numeric accountId throws NumberFormatException from Integer.valueOf before any
		// lookup.
		VAccountWithBLOBs account = accountService.selectById(Integer.valueOf(accountId));
		// 只能用该商户自己的收款账号
		if (account == null || !account.getMerchantId().equals(merchantId)) {
			throw new BusinessException(ErrorInfo.ACCOUNT_UNEXIST);
		}
		// 商户费率
		VRate merchantRate = rateService.selectByMerchantIdAndChannelId(merchantId, account.getChannelId());
		// The merchant needs an open rate for the account's channel. Status 0 or no row rejects
		// the order.
		if (merchantRate == null || merchantRate.getStatus() == 0) {
			throw new BusinessException(ErrorInfo.RATE_MERCHANT_UNOPEN);
		}

		// Rates are in ten-thousandths: a rate of 60 means 0.6%.
		BigDecimal ratio = new BigDecimal("0.0001");
		// 手续费
		BigDecimal charge = new BigDecimal(amount).multiply(new BigDecimal(merchantRate.getRate())).multiply(ratio)
				.setScale(DigitConstant.TWO, RoundingMode.HALF_DOWN);
		// 成本
		BigDecimal costCharge = new BigDecimal(amount).multiply(new BigDecimal(account.getRate())).multiply(ratio)
				.setScale(DigitConstant.TWO, RoundingMode.HALF_DOWN);

		BigDecimal agentCharge = new BigDecimal(0);

		// Only merchants with an agent get an agent share. That agent must also have an open rate
		// on the same channel.
		if (merchant.getAgentId() != null) {
			VRate agentRate = rateService.selectByMerchantIdAndChannelId(merchant.getAgentId(), account.getChannelId());
			if (agentRate == null || agentRate.getStatus() == 0) {
				// 代理未开通该通道
				throw new BusinessException(ErrorInfo.RATE_AGENT_UNOPEN);
			}

			// 代理手续费=（商户费率-代理费率）*0.0001*支付金额
			agentCharge = new BigDecimal(merchantRate.getRate()).subtract(new BigDecimal(agentRate.getRate()))
					.multiply(ratio).multiply(new BigDecimal(amount)).setScale(DigitConstant.TWO, RoundingMode.HALF_DOWN);
		}

		// 平台手续费=手续费-成本-代理手续费
		if (charge.compareTo(new BigDecimal(0)) < 0) {
			charge = agentCharge = new BigDecimal(0);
		}

		// The platform keeps the rest. In the example, 0.60 − 0.10 − 0.40 = 0.10. Any negative
		// result is raised to zero below.
		BigDecimal platformCharge = charge.subtract(agentCharge).subtract(costCharge).setScale(DigitConstant.TWO,
				RoundingMode.HALF_DOWN);

		if (platformCharge.compareTo(new BigDecimal(0)) < 0) {
			platformCharge = new BigDecimal(0);
		}

		// The merchant's balance must cover the fee. For example, a balance of 0.50 against a
		// charge of 0.60 is rejected.
		if (merchant.getBalance().compareTo(charge) < 0) {
			throw new BusinessException(ErrorInfo.MERCHANT_BALANCE_LIMIT);
		}
		// The caller's orderId is kept as the merchant order id, a new platform order id is
		// generated for the merchant, and the client IP is recorded.
		TradeOrder order = TradeOrder.builder().accountId(account.getId()).amount(new BigDecimal(amount))
				.body(body).merchantId(merchantId).merchantOrderId(orderId)
				.platformOrderId(StringUtil.getOrderId(merchantId)).notifyUrl(notifyUrl).returnUrl(returnUrl)
				.createTime(new Date()).rate(merchantRate.getRate()).charge(charge).agentCharge(agentCharge)
				.costCharge(costCharge).platformCharge(platformCharge).ip(IpUtil.getIpAddr(request)).build();
		// The service returns a JSON object whose "result" field is the channel's payment target.
		// The branches below rewrite it.
		JSONObject resultJson = tradeService.insertSelective(order, account);
		if (account.getChannelKey().equals("alipay_qr")) {
			// 如果直接跳转二维码页面
			if (useCodePage != null && useCodePage == 1) {
				String targetUrl = resultJson.getString("result");
				String result = systemParametersService.selectByKey("domain").getValue()
						+ "/checkstand/alipay/f2f?type=trade&orderId=" + orderId + "&returnUrl="
						+ URIUtil.encodeURIComponent(returnUrl) + "&targetUrl=" + URIUtil.encodeURIComponent(targetUrl);
				resultJson.put("result", result);
			} else {
				resultJson.put("resultType", "qrcode");
				resultJson.put("result", QrCodeUtil.get(resultJson.getString("result")));
			}
		} else if (account.getChannelKey().equals("alipay_h5")) {
			String targetUrl = resultJson.getString("result");
			String result = systemParametersService.selectByKey("domain").getValue()
					+ "/checkstand/alipay/f2f?type=trade&orderId=" + orderId + "&returnUrl="
					+ URIUtil.encodeURIComponent(returnUrl) + "&targetUrl=" + URIUtil.encodeURIComponent(targetUrl);
			resultJson.put("result", result);
		} else if (account.getChannelKey().equals("wx_jsqr") || account.getChannelKey().equals("wx_qr")) {
			// 如果直接跳转二维码页面
			if (useCodePage != null && useCodePage == 1) {
				String targetUrl = resultJson.getString("result");
				String result = systemParametersService.selectByKey("domain").getValue()
						+ "/checkstand/wx/jsapi?type=trade&orderId=" + orderId + "&returnUrl="
						+ URIUtil.encodeURIComponent(returnUrl) + "&targetUrl=" + URIUtil.encodeURIComponent(targetUrl);
				resultJson.put("result", result);
			} else {
				resultJson.put("resultType", "qrcode");
				resultJson.put("result", QrCodeUtil.get(resultJson.getString("result")));
			}
		}
		// Channel keys not matched above keep the service's result unchanged. Every response gets
		// both order ids and the account id.
		resultJson.put("mOrderId", order.getMerchantOrderId());
		resultJson.put("pOrderId", order.getPlatformOrderId());
		resultJson.put("accountId", order.getAccountId());
		return ResponseUtil.success(resultJson);
	}

	/**
	 * Renders a QR image of targetUrl with the order data for the WeChat pre-payment page. Nothing
	 * is looked up, so the page shows whatever the parameters say.
	 */
	@GetMapping("/wx/jsapi")
	public ModelAndView wxJsApi(@NotBlank(message = "订单号不能为空") String orderId,
			@NotBlank(message = "returnUrl不能为空") String returnUrl, @NotBlank(message = "type不能为空") String type,
			@NotBlank(message = "targetUrl不能为空") String targetUrl) {
		JSONObject dataJson = new JSONObject();
		dataJson.put("qrcode", QrCodeUtil.get(targetUrl));
		dataJson.put("returnUrl", returnUrl);
		dataJson.put("orderId", orderId);
		dataJson.put("type", type);
		return new ModelAndView("checkstand_wx_js_pre", "res", dataJson);
	}

	@GetMapping("/alipay/f2f")
	public ModelAndView alipayF2F(@NotBlank(message = "订单号不能为空") String orderId,
			@NotBlank(message = "returnUrl不能为空") String returnUrl, @NotBlank(message = "type不能为空") String type,
			@NotBlank(message = "targetUrl不能为空") String targetUrl) {
		JSONObject dataJson = new JSONObject();
		// Builds an app deep link that carries the encoded target URL. The current millisecond
		// timestamp makes each generated link different.
		dataJson.put("targetUrl", "alipayqr://platformapi/startapp?t=" + System.currentTimeMillis()
				+ "&saId=10000007&qrcode=" + URIUtil.encodeURIComponent(targetUrl));
		// The same target is also shown as a QR image, for payers who cannot follow the deep link.
		dataJson.put("qrcode", QrCodeUtil.get(targetUrl));
		dataJson.put("returnUrl", returnUrl);
		dataJson.put("orderId", orderId);
		dataJson.put("type", type);
		return new ModelAndView("checkstand_alipay_f2f", "res", dataJson);
	}

	/**
	 * <p>
	 * 回调
	 * 
	 * @return success
	 */
	@PostMapping("/notify")
	public String callback() {
		return "success";
	}
}
