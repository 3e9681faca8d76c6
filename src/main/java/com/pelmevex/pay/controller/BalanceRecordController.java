/*
 * Lists balance records for the logged-in merchant or agent, with optional paging, sorting and
 * filters, and returns the rows, the total count and the inflow and outflow sums. The "account"
 * merchant in the session scopes the query by its type. The same example object feeds the list,
 * the count and both sums, with one extra condition added only for the inflow sum.
 */
package com.pelmevex.pay.controller;

import com.alibaba.fastjson.JSONObject;
import com.pelmevex.pay.annotation.TokenListen;
import com.pelmevex.pay.enums.MerchantType;
import com.pelmevex.pay.model.Response;
import com.pelmevex.pay.model.mybatis.VBalanceRecord;
import com.pelmevex.pay.model.mybatis.VBalanceRecordExample;
import com.pelmevex.pay.model.mybatis.VMerchant;
import com.pelmevex.pay.model.request.BalanceRecordQueryRequest;
import com.pelmevex.pay.service.BalanceRecordService;
import com.pelmevex.pay.utils.DateUtil;
import com.pelmevex.pay.utils.ResponseUtil;
import com.pelmevex.pay.utils.StringUtil;

import java.math.BigDecimal;
import java.util.List;

import javax.servlet.http.HttpSession;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/balance/record")
@TokenListen
public class BalanceRecordController {
    private final BalanceRecordService balanceRecordService;

    private final HttpSession session;

    @Autowired
    public BalanceRecordController(BalanceRecordService balanceRecordService, HttpSession session) {
        this.balanceRecordService = balanceRecordService;
        this.session = session;
    }

    @GetMapping("/list/get")
    public Response getList(@Validated BalanceRecordQueryRequest queryParam) {
        VBalanceRecordExample example = new VBalanceRecordExample();
        // Limit and offset are set only for paged requests; otherwise neither is set.
        if (queryParam.isPage()) {
            example.setLimit(queryParam.getLimit());
            example.setOffset(queryParam.getOffset());
        }
        // A requested sort goes first and id DESC is always appended as the last key, for example
        // "createTime asc,id DESC".
        StringBuilder sb = new StringBuilder();
        // only plain column names and ASC/DESC are allowed into the ORDER BY clause
        if (StringUtil.isNotEmpty(queryParam.getSortfield()) && StringUtil.isNotEmpty(queryParam.getSorttype())
                && queryParam.getSortfield().matches("[A-Za-z_][A-Za-z0-9_.]*")
                && ("ASC".equalsIgnoreCase(queryParam.getSorttype()) || "DESC".equalsIgnoreCase(queryParam.getSorttype()))) {
            sb.append(queryParam.getSortfield()).append(" ").append(queryParam.getSorttype()).append(",");
        }
        sb.append("id").append(" ").append("DESC");
        example.setOrderByClause(sb.toString());
        VBalanceRecordExample.Criteria criteria = example.createCriteria();


        // Records are always restricted to the requested merchantType.
        criteria.andMerchantTypeEqualTo(queryParam.getMerchantType());
        if (StringUtil.isNotEmpty(queryParam.getDateBegin())) {
            criteria.andCreateTimeGreaterThanOrEqualTo(DateUtil.formatStrToDate(queryParam.getDateBegin(), "yyyy-MM-dd HH:mm:ss"));
        }
        if (StringUtil.isNotEmpty(queryParam.getDateEnd())) {
            criteria.andCreateTimeLessThanOrEqualTo(DateUtil.formatStrToDate(queryParam.getDateEnd(), "yyyy-MM-dd HH:mm:ss"));
        }

        // Agents see their merchants' records when listing merchant-type records and their own
        // otherwise; merchants see only their own; other types get no scoping here.
        VMerchant handler = (VMerchant) session.getAttribute("account");
        if (handler.getType().equals(MerchantType.AGENT.getType())) {
            if (queryParam.getMerchantType().equals(MerchantType.MERCHANT.getType())) {
                criteria.andAgentIdEqualTo(handler.getId());
            } else {
                criteria.andMerchantIdEqualTo(handler.getId());
            }
        } else if (handler.getType().equals(MerchantType.MERCHANT.getType())) {
            criteria.andMerchantIdEqualTo(handler.getId());
        }
        // These request filters are added on top of the session scope.
        if (queryParam.getMerchantId() != null) {
            criteria.andMerchantIdEqualTo(queryParam.getMerchantId());
        }
        if (StringUtil.isNotEmpty(queryParam.getMerchantName())) {
            criteria.andMerchantNameLike("%" + queryParam.getMerchantName() + "%");
        }
        if (queryParam.getAgentId() != null) {
            criteria.andAgentIdEqualTo(queryParam.getAgentId());
        }
        if (StringUtil.isNotEmpty(queryParam.getAgentName())) {
            criteria.andAgentNameLike("%" + queryParam.getAgentName() + "%");
        }
        if (queryParam.getType() != null) {
            criteria.andTypeEqualTo(queryParam.getType());
        }
        if (StringUtil.isNotEmpty(queryParam.getRelevantOrderId())) {
            criteria.andRelevantOrderIdLike("%" + queryParam.getRelevantOrderId() + "%");
        }
        // The list, the count and the total sum run before the difference filter is added, so
        // moving that filter earlier would limit them to inflows as well.
        List<VBalanceRecord> list = balanceRecordService.selectByExample(example);
        long count = balanceRecordService.countByExample(example);
        BigDecimal sum = balanceRecordService.sumAmountByExample(example);
        // in sums the records with a non-negative difference and out is the rest: a sum of 300 and
        // an in of 500 give an out of −200.
        criteria.andDifferenceGreaterThanOrEqualTo(new BigDecimal(0));
        BigDecimal in = balanceRecordService.sumAmountByExample(example);
        BigDecimal out = sum.subtract(in);
        JSONObject dataJson = new JSONObject();
        dataJson.put("list", list);
        dataJson.put("count", count);
        dataJson.put("in", in);
        dataJson.put("out", out);
        return ResponseUtil.success(dataJson);
    }
}
