/*
 * Shows and sets a merchant's per-channel rates. get checks that the caller may view the target,
 * loads its VRate rows and the usable channels, and attaches each rate to its channel as "detail".
 * It returns that list together with the merchant. set lets agents change rates only for merchants
 * under them and passes a Rate built from the request to RateService.set.
 */
package com.pelmevex.pay.controller;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.pelmevex.pay.annotation.RoleListen;
import com.pelmevex.pay.annotation.TokenListen;
import com.pelmevex.pay.enums.ChannelStatus;
import com.pelmevex.pay.enums.ErrorInfo;
import com.pelmevex.pay.enums.MerchantType;
import com.pelmevex.pay.exception.BusinessException;
import com.pelmevex.pay.model.Response;
import com.pelmevex.pay.model.mybatis.Channel;
import com.pelmevex.pay.model.mybatis.ChannelExample;
import com.pelmevex.pay.model.mybatis.Rate;
import com.pelmevex.pay.model.mybatis.VMerchant;
import com.pelmevex.pay.model.mybatis.VRate;
import com.pelmevex.pay.model.request.RateSetRequest;
import com.pelmevex.pay.service.ChannelService;
import com.pelmevex.pay.service.MerchantService;
import com.pelmevex.pay.service.RateService;
import com.pelmevex.pay.utils.ResponseUtil;

import java.util.List;

import javax.servlet.http.HttpSession;
import javax.validation.constraints.NotNull;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/rate")
@TokenListen
@Validated
public class RateController {

    private final RateService rateService;

    private final ChannelService channelService;

    private final HttpSession session;

    private final MerchantService merchantService;

    @Autowired
    public RateController(RateService rateService, ChannelService channelService, HttpSession session, MerchantService merchantService) {
        this.rateService = rateService;
        this.channelService = channelService;
        this.session = session;
        this.merchantService = merchantService;
    }

    @GetMapping("/get")
    public Response get(@NotNull(message = "ID不能为空") int merchantId) {
        VMerchant handler = (VMerchant) session.getAttribute("account");
        // The merchant is loaded before the permission check because both the ownership test and
        // the response use it; for a system caller with an unknown id it stays null and is
        // returned as such.
        VMerchant merchant = merchantService.selectById(merchantId);
        // System accounts and callers reading their own id skip this check; any other caller needs
        // a target whose agentId equals the caller's id.
        if (!handler.getType().equals(MerchantType.SYSTEM.getType()) && !handler.getId().equals(merchantId)) {
            // 代理仅查看自己及其名下商户, 商户仅查看自己
            if (merchant == null || !handler.getId().equals(merchant.getAgentId())) {
                throw new BusinessException(ErrorInfo.PERMISSION_DENIED);
            }
        }
        List<VRate> rateList = rateService.selectByMerchantId(merchantId);
        // Keys are channel ids as strings so they match record.getString("id") below; a later rate
        // for the same channel overwrites an earlier one.
        JSONObject rateMap = new JSONObject();
        for (VRate rate : rateList) {
            rateMap.put(rate.getChannelId().toString(), rate);
        }
        ChannelExample channelExample = new ChannelExample();
        // Only USABLE channels are listed, so rates attached to other channels are left out of the
        // response.
        channelExample.createCriteria().andStatusEqualTo(ChannelStatus.USABLE.getValue());
        List<Channel> channelList = channelService.selectByExample(channelExample);
        JSONArray resultList = new JSONArray();
        for (Channel channel : channelList) {
            // A channel with no matching rate gets no "detail" key at all rather than a null one.
            JSONObject record = (JSONObject) JSONObject.toJSON(channel);
            if (rateMap.get(record.getString("id")) != null) {
                record.put("detail", rateMap.get(record.getString("id")));
            }
            resultList.add(record);
        }
        JSONObject resultJson = new JSONObject();
        resultJson.put("data", resultList);
        resultJson.put("merchant", merchant);
        return ResponseUtil.success(resultJson);
    }

    @PostMapping("/set")
    @RoleListen(allowed = "01")
    public Response set(@Validated RateSetRequest rateSetRequest) {
        VMerchant handler = (VMerchant) session.getAttribute("account");
        // Only agent callers are checked here; other callers reaching this method set rates for
        // whatever merchantId the request carries.
        if (handler.getType().equals(MerchantType.AGENT.getType())) {
            // 代理只能设置其名下商户的费率
            VMerchant merchant = merchantService.selectById(rateSetRequest.getMerchantId());
            if (merchant == null || !handler.getId().equals(merchant.getAgentId())) {
                throw new BusinessException(ErrorInfo.PERMISSION_DENIED);
            }
        }
        // No row id is set; RateService.set receives only the rate, status, channel id and
        // merchant id from the request.
        Rate rate = Rate.builder()
                .rate(rateSetRequest.getRate())
                .status(rateSetRequest.getStatus())
                .channelId(rateSetRequest.getChannelId())
                .merchantId(rateSetRequest.getMerchantId())
                .build();
        rateService.set(rate);
        return ResponseUtil.success();
    }
}
