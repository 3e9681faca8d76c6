/*
 * Lists withdraw orders, records review decisions on them and creates new ones for the account
 * stored in the session attribute "account". getOrderList builds one VWithdrawOrderExample from
 * optional filters, a checked sort order and the caller's type, and shares it across the row,
 * count and sum calls. insertOrder picks a withdraw-rate parameter by caller type, reads it
 * through SystemParametersService and derives the order's charge from the requested amount before
 * handing a WithdrawOrder to WithdrawService.
 */
package com.pelmevex.pay.controller;

import com.alibaba.fastjson.JSONObject;
import com.pelmevex.pay.annotation.RoleListen;
import com.pelmevex.pay.annotation.TokenListen;
import com.pelmevex.pay.constant.DigitConstant;
import com.pelmevex.pay.enums.MerchantType;
import com.pelmevex.pay.model.Response;
import com.pelmevex.pay.model.mybatis.SystemParameters;
import com.pelmevex.pay.model.mybatis.VMerchant;
import com.pelmevex.pay.model.mybatis.VWithdrawOrder;
import com.pelmevex.pay.model.mybatis.VWithdrawOrderExample;
import com.pelmevex.pay.model.mybatis.WithdrawOrder;
import com.pelmevex.pay.model.request.WithdrawOrderInsertRequest;
import com.pelmevex.pay.model.request.WithdrawOrderQueryRequest;
import com.pelmevex.pay.service.SystemParametersService;
import com.pelmevex.pay.service.WithdrawService;
import com.pelmevex.pay.utils.DateUtil;
import com.pelmevex.pay.utils.ResponseUtil;
import com.pelmevex.pay.utils.StringUtil;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.List;

import javax.servlet.http.HttpSession;
import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotNull;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/withdraw")
@TokenListen
@Validated
public class WithdrawController {

    /**
     * Spring resolves this injected HttpSession to the current request's session on each call.
     */
    private final HttpSession session;
    private final WithdrawService withdrawService;
    private final SystemParametersService systemParametersService;

    @Autowired
    public WithdrawController(HttpSession session, WithdrawService withdrawService, SystemParametersService systemParametersService) {
        this.session = session;
        this.withdrawService = withdrawService;
        this.systemParametersService = systemParametersService;
    }

    @GetMapping("/order/list/get")
    public Response getOrderList(WithdrawOrderQueryRequest queryParam) {

        VWithdrawOrderExample example = new VWithdrawOrderExample();

        if (queryParam.isPage()) {
            example.setLimit(queryParam.getLimit());
            example.setOffset(queryParam.getOffset());
        }

        String sortfield = queryParam.getSortfield();
        String sorttype = queryParam.getSorttype();
        // Same sort rule as for trade orders: a valid pair gives e.g. "amount desc,id DESC",
        // anything else just "id DESC".
        StringBuilder clause = new StringBuilder();
        // only plain column names and ASC/DESC go into the ORDER BY clause
        if (!StringUtil.isEmpty(sortfield) && !StringUtil.isEmpty(sorttype)
                && sortfield.matches("[A-Za-z0-9_.]+") && sorttype.matches("(?i)asc|desc")) {
            clause.append(sortfield).append(" ").append(sorttype).append(",");
        }
        clause.append("id DESC");
        example.setOrderByClause(clause.toString());

        VWithdrawOrderExample.Criteria criteria = example.createCriteria();

        // Inclusive bounds parsed as yyyy-MM-dd HH:mm:ss; an empty or null string leaves that side
        // open.
        if (StringUtil.isNotEmpty(queryParam.getDateBegin())) {
            criteria.andCreateTimeGreaterThanOrEqualTo(DateUtil.formatStrToDate(queryParam.getDateBegin(), "yyyy-MM-dd HH:mm:ss"));
        }

        if (StringUtil.isNotEmpty(queryParam.getDateEnd())) {
            criteria.andCreateTimeLessThanOrEqualTo(DateUtil.formatStrToDate(queryParam.getDateEnd(), "yyyy-MM-dd HH:mm:ss"));
        }

        // Every caller other than SYSTEM is held to its own id, and a requested merchantId below
        // is ANDed with it, so only SYSTEM can list other merchants' withdrawals.
        VMerchant handler = (VMerchant) session.getAttribute("account");
        if (!handler.getType().equals(MerchantType.SYSTEM.getType())) {
            criteria.andMerchantIdEqualTo(handler.getId());
        }

        if (queryParam.getMerchantId() != null) {
            criteria.andMerchantIdEqualTo(queryParam.getMerchantId());
        }

        // Order id and merchant name match as substrings; status must match exactly when sent.
        if (!StringUtil.isEmpty(queryParam.getOrderId())) {
            criteria.andOrderIdLike("%" + queryParam.getOrderId() + "%");
        }

        if (queryParam.getStatus() != null) {
            criteria.andStatusEqualTo(queryParam.getStatus());
        }

        if (StringUtil.isNotEmpty(queryParam.getMerchantName())) {
            criteria.andMerchantNameLike("%" + queryParam.getMerchantName() + "%");
        }

        // Rows, count and sum all use example, including any limit and offset set above.
        List<VWithdrawOrder> list = withdrawService.selectByExample(example);
        long count = withdrawService.countByExample(example);
        JSONObject sum = withdrawService.sumAmountByExample(example);

        JSONObject dataJson = new JSONObject();
        dataJson.put("list", list);
        dataJson.put("count", count);
        dataJson.put("sum", sum);

        return ResponseUtil.success(dataJson);
    }

    /**
     * The order id must not be blank; result and reason are passed to review unchanged, and reason
     * may be null.
     */
    @PostMapping("/review")
    @RoleListen
    public Response review(@NotBlank(message = "订单号不能为空")String orderId,
                               @NotNull(message = "审核结果不能为空")int result,
                               String reason) {

        withdrawService.review(orderId, result, reason);

        return ResponseUtil.success();
    }

    @PostMapping("/order/insert")
    @RoleListen(allowed = "12")
    public Response insertOrder(@Validated WithdrawOrderInsertRequest withdrawOrderInsertRequest) throws Exception {

        VMerchant handler = (VMerchant) session.getAttribute("account");
        // Merchants use merchant_withdraw_rate; every other caller type reaching this method uses
        // agent_withdraw_rate.
        String key = "agent_withdraw_rate";
        if (handler.getType().equals(MerchantType.MERCHANT.getType())) {
            key = "merchant_withdraw_rate";
        }

        // The value is a string parsed with new BigDecimal below, so anything that is not a plain
        // decimal number leads to a NumberFormatException there.
        SystemParameters syspWithdrawRate = systemParametersService.selectByKey(key);

        // charge = amount × rate × 0.01, rounded HALF_DOWN to DigitConstant.TWO places, so the
        // rate acts as a percent; with amount 100.00, rate "0.125" and scale 2: 12.50000, then
        // 0.1250000, and HALF_DOWN gives 0.12 where HALF_UP would give 0.13, while amount is
        // stored unrounded.
        WithdrawOrder order = WithdrawOrder.builder().merchantId(handler.getId())
                .createTime(new Date())
                .orderId(StringUtil.getOrderId(handler.getId()))
                .charge(withdrawOrderInsertRequest.getAmount().multiply(new BigDecimal(syspWithdrawRate.getValue())).multiply(new BigDecimal("0.01")).setScale(DigitConstant.TWO, RoundingMode.HALF_DOWN))
                .cardHolder(withdrawOrderInsertRequest.getCardHolder())
                .cardNumber(withdrawOrderInsertRequest.getCardNumber())
                .cardBankName(withdrawOrderInsertRequest.getCardBankName())
                .cardBankBranch(withdrawOrderInsertRequest.getCardBankBranch())
                .cardTelephone(withdrawOrderInsertRequest.getCardTelephone())
                .amount(withdrawOrderInsertRequest.getAmount())
                .build();

        // The charge is not subtracted from amount here; both are stored on the order as computed.
        withdrawService.insertSelective(order);
        return ResponseUtil.success();
    }
}
