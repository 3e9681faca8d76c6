/*
 * Lists, sums and acts on trade orders for the account stored in the session attribute "account".
 * getOrderList builds one VTradeOrderExample from optional request filters, a checked sort order
 * and the caller's type, then uses that same example for the rows, the count and the sum. The four
 * POST endpoints each take a platform order id, which @NotBlank together with the class-level
 * @Validated rejects when blank, and pass it to one TradeService call. Only callback inspects what
 * the service returns.
 */
package com.pelmevex.pay.controller;

import com.alibaba.fastjson.JSONObject;
import com.pelmevex.pay.annotation.RoleListen;
import com.pelmevex.pay.annotation.TokenListen;
import com.pelmevex.pay.enums.ErrorInfo;
import com.pelmevex.pay.enums.MerchantType;
import com.pelmevex.pay.enums.NotifyStatus;
import com.pelmevex.pay.enums.PayStatus;
import com.pelmevex.pay.exception.BusinessException;
import com.pelmevex.pay.model.Response;
import com.pelmevex.pay.model.mybatis.VMerchant;
import com.pelmevex.pay.model.mybatis.VTradeOrderExample;
import com.pelmevex.pay.model.mybatis.VTradeOrderWithBLOBs;
import com.pelmevex.pay.model.request.TradeOrderQueryRequest;
import com.pelmevex.pay.service.TradeService;
import com.pelmevex.pay.utils.DateUtil;
import com.pelmevex.pay.utils.ResponseUtil;
import com.pelmevex.pay.utils.StringUtil;

import java.util.List;

import javax.servlet.http.HttpSession;
import javax.validation.constraints.NotBlank;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/trade")
@TokenListen
@Validated
public class TradeController {

    private final HttpSession session;
    private final TradeService tradeService;

    @Autowired
    public TradeController(HttpSession session, TradeService tradeService) {
        this.session = session;
        this.tradeService = tradeService;
    }

    /**
     * unNotifyStatus acts as a flag: any non-empty value, whatever its content, adds a "notify
     * status not SUCCESS" condition.
     */
    @GetMapping("/order/list/get")
    public Response getOrderList(@Validated TradeOrderQueryRequest queryParam, String unNotifyStatus) {

        VTradeOrderExample example = new VTradeOrderExample();

        if (queryParam.isPage()) {
            example.setLimit(queryParam.getLimit());
            example.setOffset(queryParam.getOffset());
        }

        String sortfield = queryParam.getSortfield();
        String sorttype = queryParam.getSorttype();
        // For sortfield amount and sorttype asc the clause becomes "amount asc,id DESC"; a missing
        // or rejected sort leaves just "id DESC", so the order is always defined and ties fall
        // back to higher ids first.
        StringBuilder clause = new StringBuilder();
        // only plain column names and ASC/DESC go into the ORDER BY clause
        if (!StringUtil.isEmpty(sortfield) && !StringUtil.isEmpty(sorttype)
                && sortfield.matches("[A-Za-z0-9_.]+") && sorttype.matches("(?i)asc|desc")) {
            clause.append(sortfield).append(" ").append(sorttype).append(",");
        }
        clause.append("id DESC");
        example.setOrderByClause(clause.toString());

        VTradeOrderExample.Criteria criteria = example.createCriteria();

        if (StringUtil.isNotEmpty(queryParam.getDateBegin())) {
            criteria.andCreateTimeGreaterThanOrEqualTo(DateUtil.formatStrToDate(queryParam.getDateBegin(), "yyyy-MM-dd HH:mm:ss"));
        }

        if (StringUtil.isNotEmpty(queryParam.getDateEnd())) {
            criteria.andCreateTimeLessThanOrEqualTo(DateUtil.formatStrToDate(queryParam.getDateEnd(), "yyyy-MM-dd HH:mm:ss"));
        }

        // Agents see only their agent's orders and merchants only their own; any other caller type
        // is not narrowed.
        VMerchant handler = (VMerchant) session.getAttribute("account");
        if (handler.getType().equals(MerchantType.AGENT.getType())) {
            criteria.andAgentIdEqualTo(handler.getId());
        } else if (handler.getType().equals(MerchantType.MERCHANT.getType())) {
            criteria.andMerchantIdEqualTo(handler.getId());
        }

        // ANDed with the caller's merchant condition, so a merchant asking for another merchant id
        // gets no rows.
        if (queryParam.getMerchantId() != null) {
            criteria.andMerchantIdEqualTo(queryParam.getMerchantId());
        }

        // The three order-id filters and the name filters all match substrings, e.g. "123" becomes
        // "%123%".
        if (!StringUtil.isEmpty(queryParam.getMerchantOrderId())) {
            criteria.andMerchantOrderIdLike("%" + queryParam.getMerchantOrderId() + "%");
        }

        if (!StringUtil.isEmpty(queryParam.getPlatformOrderId())) {
            criteria.andPlatformOrderIdLike("%" + queryParam.getPlatformOrderId() + "%");
        }

        if (!StringUtil.isEmpty(queryParam.getSuperiorOrderId())) {
            criteria.andSuperiorOrderIdLike("%" + queryParam.getSuperiorOrderId() + "%");
        }

        if (!StringUtil.isEmpty(queryParam.getMerchantName())) {
            criteria.andMerchantNameLike("%" + queryParam.getMerchantName() + "%");
        }

        if (!StringUtil.isEmpty(queryParam.getAccountName())) {
            criteria.andAccountNameLike("%" + queryParam.getAccountName() + "%");
        }

        if (StringUtil.isNotEmpty(queryParam.getChannelKey())) {
            criteria.andChannelKeyEqualTo(queryParam.getChannelKey());
        }

        if (queryParam.getAccountId() != null) {
            criteria.andAccountIdEqualTo(queryParam.getAccountId());
        }

        // Each status filters only when sent; notifyStatus and unNotifyStatus may both apply,
        // which ANDs an equality and an inequality on the same column.
        if (queryParam.getChargeStatus() != null) {
            criteria.andChargeStatusEqualTo(queryParam.getChargeStatus());
        }

        if (queryParam.getPayStatus() != null) {
            criteria.andPayStatusEqualTo(queryParam.getPayStatus());
        }

        if (queryParam.getNotifyStatus() != null) {
            criteria.andNotifyStatusEqualTo(queryParam.getNotifyStatus());
        }

        if (StringUtil.isNotEmpty(unNotifyStatus)) {
            criteria.andNotifyStatusNotEqualTo(NotifyStatus.SUCCESS.getValue());
        }

        // All three calls share example, including any limit and offset set above.
        List<VTradeOrderWithBLOBs> list = tradeService.selectByExample(example);
        long count = tradeService.countByExample(example);
        JSONObject sum = tradeService.sumByExample(example);

        JSONObject dataJson = new JSONObject();
        dataJson.put("list", list);
        dataJson.put("count", count);
        dataJson.put("sum", sum);

        return ResponseUtil.success(dataJson);
    }

    @PostMapping("/order/close")
    public Response closeOrder(@NotBlank(message = "订单号不能为空")String platformOrderId) {
        tradeService.close(platformOrderId);
        return ResponseUtil.success();
    }

    @PostMapping("/order/complete")
    @RoleListen
    public Response completeOrder(@NotBlank(message = "订单号不能为空")String platformOrderId) {
        tradeService.complete(platformOrderId);
        return ResponseUtil.success();
    }

    @PostMapping("/order/pay")
    @RoleListen
    public Response payOrder(@NotBlank(message = "订单号不能为空")String platformOrderId) {
        // Passes the value of PayStatus.SUCCESS as the status argument; nothing is read back from
        // processPay.
        tradeService.processPay(platformOrderId, PayStatus.SUCCESS.getValue());
        return ResponseUtil.success();
    }

    @PostMapping("/order/callback")
    public Response callbackOrder(@NotBlank(message = "订单号不能为空")String platformOrderId) {
        int result = tradeService.callback(platformOrderId);
        // Any result other than 1, including 0 or a number above 1, raises a BusinessException
        // with ORDER_NOTIFY_ERROR instead of returning success.
        if (result != 1) {
            throw new BusinessException(ErrorInfo.ORDER_NOTIFY_ERROR);
        }
        return ResponseUtil.success();
    }
}
