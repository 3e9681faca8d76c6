/*
 * Serves two read-only statistics endpoints over trade orders, one grouped by merchant and one by
 * account, each answering with a JSON object holding list, count and sum. Both methods build two
 * VTradeOrderExample queries side by side from the same request. The first carries paging and
 * feeds the row and count calls on TradeService. The second carries no limit or offset and feeds
 * sumByExample. Filters come from optional request fields, from the VMerchant stored in the
 * session attribute "account", and from three fixed status conditions, and each condition is added
 * to both criteria so the totals match the filtered rows.
 */
package com.pelmevex.pay.controller;

import com.alibaba.fastjson.JSONObject;
import com.pelmevex.pay.annotation.RoleListen;
import com.pelmevex.pay.annotation.TokenListen;
import com.pelmevex.pay.enums.MerchantType;
import com.pelmevex.pay.enums.NotifyStatus;
import com.pelmevex.pay.enums.PayStatus;
import com.pelmevex.pay.model.Response;
import com.pelmevex.pay.model.mybatis.VMerchant;
import com.pelmevex.pay.model.mybatis.VTradeOrderExample;
import com.pelmevex.pay.model.request.StatisticalQueryRequest;
import com.pelmevex.pay.service.TradeService;
import com.pelmevex.pay.utils.DateUtil;
import com.pelmevex.pay.utils.ResponseUtil;
import com.pelmevex.pay.utils.StringUtil;

import java.util.List;

import javax.servlet.http.HttpSession;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/statistical")
@TokenListen
public class StatisticalController {

    /**
     * Spring resolves an injected HttpSession to the session of the current request, so this
     * single field serves every call on the singleton controller.
     */
    private final HttpSession session;

    private final TradeService tradeService;

    @Autowired
    public StatisticalController(HttpSession session, TradeService tradeService) {
        this.session = session;
        this.tradeService = tradeService;
    }

    /**
     * Merchant-grouped statistics: the caller is narrowed only when it is an agent, and there is
     * no account-name filter, unlike getAccountList.
     */
    @GetMapping("/merchant/list/get")
    @RoleListen(allowed = "01")
    public Response getMerchantList(StatisticalQueryRequest queryParam) {

        VTradeOrderExample example = new VTradeOrderExample();
        // Kept apart from example so the sum query gets every filter below but none of the limit
        // and offset.
        VTradeOrderExample sumExample = new VTradeOrderExample();

        // Paging is applied only when the request asks for it; otherwise the list query carries no
        // limit or offset.
        if (queryParam.isPage()) {
            example.setLimit(queryParam.getLimit());
            example.setOffset(queryParam.getOffset());
        }

        VTradeOrderExample.Criteria criteria = example.createCriteria();
        VTradeOrderExample.Criteria sumCriteria = sumExample.createCriteria();

        // Both date bounds are inclusive and parsed with the pattern yyyy-MM-dd HH:mm:ss; an empty
        // or null string skips that bound and leaves that side open.
        if (StringUtil.isNotEmpty(queryParam.getDateBegin())) {
            criteria.andCreateTimeGreaterThanOrEqualTo(DateUtil.formatStrToDate(queryParam.getDateBegin(), "yyyy-MM-dd HH:mm:ss"));
            sumCriteria.andCreateTimeGreaterThanOrEqualTo(DateUtil.formatStrToDate(queryParam.getDateBegin(), "yyyy-MM-dd HH:mm:ss"));
        }

        if (StringUtil.isNotEmpty(queryParam.getDateEnd())) {
            criteria.andCreateTimeLessThanOrEqualTo(DateUtil.formatStrToDate(queryParam.getDateEnd(), "yyyy-MM-dd HH:mm:ss"));
            sumCriteria.andCreateTimeLessThanOrEqualTo(DateUtil.formatStrToDate(queryParam.getDateEnd(), "yyyy-MM-dd HH:mm:ss"));
        }

        // An agent caller is pinned to its own agent id; any other caller type is not narrowed by
        // this step.
        VMerchant handler = (VMerchant) session.getAttribute("account");
        if (handler.getType().equals(MerchantType.AGENT.getType())) {
            criteria.andAgentIdEqualTo(handler.getId());
            sumCriteria.andAgentIdEqualTo(handler.getId());
        }


        if (queryParam.getMerchantId() != null) {
            criteria.andMerchantIdEqualTo(queryParam.getMerchantId());
            sumCriteria.andMerchantIdEqualTo(queryParam.getMerchantId());
        }

        if (!StringUtil.isEmpty(queryParam.getMerchantName())) {
            // Wrapping the name in % gives a substring match, e.g. "abc" becomes the LIKE pattern
            // "%abc%".
            criteria.andMerchantNameLike("%" + queryParam.getMerchantName() + "%");
            sumCriteria.andMerchantNameLike("%" + queryParam.getMerchantName() + "%");
        }

        // This adds a second agent-id condition beside the caller's own; conditions in one
        // Criteria are ANDed, so an agent with id 5 asking for agent 7 gets both id 5 and id 7
        // required and no rows.
        if (queryParam.getAgentId() != null) {
            criteria.andAgentIdEqualTo(queryParam.getAgentId());
            sumCriteria.andAgentIdEqualTo(queryParam.getAgentId());
        }

        if (StringUtil.isNotEmpty(queryParam.getAgentName())) {
            criteria.andAgentNameLike("%" + queryParam.getAgentName() + "%");
            sumCriteria.andAgentNameLike("%" + queryParam.getAgentName() + "%");
        }

        // Whatever the request asks, only orders with charge status 1 and both notify and pay
        // status at SUCCESS are included, in the rows and in the sum alike.
        criteria.andChargeStatusEqualTo(1).andNotifyStatusEqualTo(NotifyStatus.SUCCESS.getValue()).andPayStatusEqualTo(PayStatus.SUCCESS.getValue());
        sumCriteria.andChargeStatusEqualTo(1).andNotifyStatusEqualTo(NotifyStatus.SUCCESS.getValue()).andPayStatusEqualTo(PayStatus.SUCCESS.getValue());

        // list and count run on the paged example, sum on the unpaged copy; the three results go
        // into the response under the keys list, count and sum.
        List<JSONObject> list = tradeService.statisticalMerchantByExample(example);
        long count = tradeService.countStatisticalMerchantByExample(example);
        JSONObject sum = tradeService.sumByExample(sumExample);

        JSONObject dataJson = new JSONObject();
        dataJson.put("list", list);
        dataJson.put("count", count);
        dataJson.put("sum", sum);

        return ResponseUtil.success(dataJson);
    }

    /**
     * Account-grouped statistics: agents are narrowed to their agent id, merchants to their
     * merchant id, and an account-name filter is also available.
     */
    @GetMapping("/account/list/get")
    public Response getAccountList(StatisticalQueryRequest queryParam) {

        VTradeOrderExample example = new VTradeOrderExample();
        VTradeOrderExample sumExample = new VTradeOrderExample();

        if (queryParam.isPage()) {
            example.setLimit(queryParam.getLimit());
            example.setOffset(queryParam.getOffset());
        }

        VTradeOrderExample.Criteria criteria = example.createCriteria();
        VTradeOrderExample.Criteria sumCriteria = sumExample.createCriteria();

        if (StringUtil.isNotEmpty(queryParam.getDateBegin())) {
            criteria.andCreateTimeGreaterThanOrEqualTo(DateUtil.formatStrToDate(queryParam.getDateBegin(), "yyyy-MM-dd HH:mm:ss"));
            sumCriteria.andCreateTimeGreaterThanOrEqualTo(DateUtil.formatStrToDate(queryParam.getDateBegin(), "yyyy-MM-dd HH:mm:ss"));
        }

        if (StringUtil.isNotEmpty(queryParam.getDateEnd())) {
            criteria.andCreateTimeLessThanOrEqualTo(DateUtil.formatStrToDate(queryParam.getDateEnd(), "yyyy-MM-dd HH:mm:ss"));
            sumCriteria.andCreateTimeLessThanOrEqualTo(DateUtil.formatStrToDate(queryParam.getDateEnd(), "yyyy-MM-dd HH:mm:ss"));
        }

        VMerchant handler = (VMerchant) session.getAttribute("account");
        if (handler.getType().equals(MerchantType.AGENT.getType())) {
            criteria.andAgentIdEqualTo(handler.getId());
            sumCriteria.andAgentIdEqualTo(handler.getId());
        }

        // Checked independently of the agent test above; a caller matching neither type is not
        // narrowed at all.
        if (handler.getType().equals(MerchantType.MERCHANT.getType())) {
            criteria.andMerchantIdEqualTo(handler.getId());
            sumCriteria.andMerchantIdEqualTo(handler.getId());
        }

        // ANDed with any merchant-id condition from the caller check, so a merchant asking for
        // another id gets both conditions and no rows.
        if (queryParam.getMerchantId() != null) {
            criteria.andMerchantIdEqualTo(queryParam.getMerchantId());
            sumCriteria.andMerchantIdEqualTo(queryParam.getMerchantId());
        }

        if (!StringUtil.isEmpty(queryParam.getMerchantName())) {
            criteria.andMerchantNameLike("%" + queryParam.getMerchantName() + "%");
            sumCriteria.andMerchantNameLike("%" + queryParam.getMerchantName() + "%");
        }

        if (!StringUtil.isEmpty(queryParam.getAccountName())) {
            criteria.andAccountNameLike("%" + queryParam.getAccountName() + "%");
            sumCriteria.andAccountNameLike("%" + queryParam.getAccountName() + "%");
        }

        if (queryParam.getAgentId() != null) {
            criteria.andAgentIdEqualTo(queryParam.getAgentId());
            sumCriteria.andAgentIdEqualTo(queryParam.getAgentId());
        }

        if (StringUtil.isNotEmpty(queryParam.getAgentName())) {
            criteria.andAgentNameLike("%" + queryParam.getAgentName() + "%");
            sumCriteria.andAgentNameLike("%" + queryParam.getAgentName() + "%");
        }

        criteria.andChargeStatusEqualTo(1).andNotifyStatusEqualTo(NotifyStatus.SUCCESS.getValue()).andPayStatusEqualTo(PayStatus.SUCCESS.getValue());
        sumCriteria.andChargeStatusEqualTo(1).andNotifyStatusEqualTo(NotifyStatus.SUCCESS.getValue()).andPayStatusEqualTo(PayStatus.SUCCESS.getValue());

        // Same split as in getMerchantList: paged example for the rows and the count, unpaged
        // sumExample for the totals.
        List<JSONObject> list = tradeService.statisticalAccountByExample(example);
        long count = tradeService.countStatisticalAccountByExample(example);
        JSONObject sum = tradeService.sumByExample(sumExample);

        JSONObject dataJson = new JSONObject();
        dataJson.put("list", list);
        dataJson.put("count", count);
        dataJson.put("sum", sum);

        return ResponseUtil.success(dataJson);
    }
}
