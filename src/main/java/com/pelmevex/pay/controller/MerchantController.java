/*
 * Exposes merchant account endpoints: login, listing, balance adjustment, key reset, password
 * change, registration and profile update. login looks up the account, checks the password and the
 * ban flag, records the login IP and time, then stores the VMerchant in Redis under a fresh UUID
 * token and in the "merchants" hash. The other methods read the caller back from session attribute
 * "account". Caller type drives scoping: merchant callers are forced onto their own id, agent
 * callers onto merchants whose agentId is theirs, and other types act on the ids in the request.
 * Writes go through MerchantService.updateByIdSelective or BalanceRecordService.
 */
package com.pelmevex.pay.controller;

import com.alibaba.fastjson.JSONObject;
import com.pelmevex.pay.annotation.RoleListen;
import com.pelmevex.pay.annotation.TokenListen;
import com.pelmevex.pay.enums.BalanceRecordType;
import com.pelmevex.pay.enums.ErrorInfo;
import com.pelmevex.pay.enums.MerchantType;
import com.pelmevex.pay.exception.BusinessException;
import com.pelmevex.pay.model.Response;
import com.pelmevex.pay.model.mybatis.BalanceRecord;
import com.pelmevex.pay.model.mybatis.Merchant;
import com.pelmevex.pay.model.mybatis.VMerchant;
import com.pelmevex.pay.model.mybatis.VMerchantExample;
import com.pelmevex.pay.model.request.MerchantInsertRequest;
import com.pelmevex.pay.model.request.MerchantQueryRequest;
import com.pelmevex.pay.model.request.MerchantUpdateRequest;
import com.pelmevex.pay.service.BalanceRecordService;
import com.pelmevex.pay.service.MerchantService;
import com.pelmevex.pay.utils.IpUtil;
import com.pelmevex.pay.utils.RedisUtil;
import com.pelmevex.pay.utils.ResponseUtil;
import com.pelmevex.pay.utils.StringUtil;
import com.pelmevex.pay.utils.UUidUtil;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Date;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.validation.constraints.Digits;
import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Pattern;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/merchant")
@TokenListen
@Validated
public class MerchantController {

    private final HttpServletRequest request;

    private final HttpSession session;

    private final BalanceRecordService balanceRecordService;

    private final MerchantService merchantService;

    @Autowired
    public MerchantController(HttpServletRequest request, HttpSession session, BalanceRecordService balanceRecordService, MerchantService merchantService) {
        this.request = request;
        this.session = session;
        this.balanceRecordService = balanceRecordService;
        this.merchantService = merchantService;
    }

    @TokenListen(isListen = false)
    @PostMapping("/login")
    public Response login(@NotBlank(message = "账号不能为空") String account, @NotBlank(message = "密码不能为空") String password) {
        VMerchant handler = merchantService.selectByAccount(account);
        // MessageDigest.isEqual compares the byte arrays in time that does not depend on where
        // they first differ. An unknown account (null handler) falls through to
        // MERCHANT_LOGIN_ERROR, so an unknown account and a wrong password produce the same error.
        if (handler != null && MessageDigest.isEqual(handler.getPassword().getBytes(StandardCharsets.UTF_8), password.getBytes(StandardCharsets.UTF_8))) {
            // Status 1 is rejected only after the password has matched, so the banned error
            // appears only with correct credentials.
            if (handler.getStatus() == 1) {
                throw new BusinessException(ErrorInfo.MERCHANT_BANNED);
            }
            // The builder leaves every other field null, so the selective update writes only
            // loginIp and loginTime.
            Merchant record = Merchant.builder()
                    .id(handler.getId())
                    .loginIp(IpUtil.getIpAddr(request))
                    .loginTime(new Date())
                    .build();
            merchantService.updateByIdSelective(record);
            String accessToken = UUidUtil.getUUid();
            // The cached copy gets its own IP lookup and Date, separate from those written to the
            // database row.
            handler.setLoginIp(IpUtil.getIpAddr(request));
            handler.setLoginTime(new Date());
            // The token maps to the full handler with a lifetime of 259200. The "merchants" hash
            // keeps the latest login per account and is overwritten on each login.
            RedisUtil.set(accessToken, handler, 259200L);
            RedisUtil.hset("merchants", account, handler);
            JSONObject resultJson = new JSONObject();
            resultJson.put("access_token", accessToken);
            resultJson.put("account", handler);
            return ResponseUtil.success(resultJson);
        }
        throw new BusinessException(ErrorInfo.MERCHANT_LOGIN_ERROR);
    }

    @GetMapping("/list/get")
    @RoleListen(allowed = "01")
    public Response getList(@Validated MerchantQueryRequest queryParam) {
        VMerchant handler = (VMerchant) session.getAttribute("account");
        VMerchantExample example = new VMerchantExample();
        // Without paging, limit and offset stay unset and the whole matching set is returned.
        if (queryParam.isPage()) {
            example.setLimit(queryParam.getLimit());
            example.setOffset(queryParam.getOffset());
        }
        StringBuilder sb = new StringBuilder();
        // Fixed sort keys surround the optional caller key. For example, sortfield create_time
        // with sorttype desc yields "status ASC,create_time desc,balance DESC,login_time DESC,id
        // DESC". A pair that fails either pattern is dropped silently, leaving only the fixed
        // keys.
        sb.append("status").append(" ").append("ASC").append(",");
        // 排序字段与方向直接拼入 SQL，只接受列名与 ASC/DESC
        if (StringUtil.isNotEmpty(queryParam.getSortfield()) && StringUtil.isNotEmpty(queryParam.getSorttype())
                && StringUtil.isMatch(queryParam.getSortfield(), "^[A-Za-z0-9_.]+$")
                && StringUtil.isMatch(queryParam.getSorttype(), "^(?i)(ASC|DESC)$")) {
            sb.append(queryParam.getSortfield()).append(" ").append(queryParam.getSorttype()).append(",");
        }
        sb.append("balance").append(" ").append("DESC").append(",");
        sb.append("login_time").append(" ").append("DESC").append(",");
        sb.append("id").append(" ").append("DESC");
        example.setOrderByClause(sb.toString());
        VMerchantExample.Criteria criteria = example.createCriteria();
        // The type filter is applied on every request, so one call lists a single account type.
        criteria.andTypeEqualTo(queryParam.getType());
        if (handler.getType().equals(MerchantType.AGENT.getType())) {  // 判断是否为代理账号
            criteria.andAgentIdEqualTo(handler.getId());  // 只抓取该代理名下的商户
        }
        // This adds a second agentId condition that is ANDed with the agent's own, so an agent
        // passing another agent's id gets an empty list.
        if (queryParam.getAgentId() != null) {
            criteria.andAgentIdEqualTo(queryParam.getAgentId());
        }
        if (StringUtil.isNotEmpty(queryParam.getAgentName())) {
            // The agent name, account, name and telephone filters are substring matches built by
            // wrapping the value in % wildcards.
            criteria.andAgentNameLike("%" + queryParam.getAgentName() + "%");
        }
        if (queryParam.getId() != null) {
            criteria.andIdEqualTo(queryParam.getId());
        }
        if (StringUtil.isNotEmpty(queryParam.getAccount())) {
            criteria.andAccountLike("%" + queryParam.getAccount() + "%");
        }
        if (StringUtil.isNotEmpty(queryParam.getName())) {
            criteria.andNameLike("%" + queryParam.getName() + "%");
        }
        if (StringUtil.isNotEmpty(queryParam.getTelephone())) {
            criteria.andTelephoneLike("%" + queryParam.getTelephone() + "%");
        }
        if (queryParam.getStatus() != null) {
            criteria.andStatusEqualTo(queryParam.getStatus());
        }
        List<VMerchant> list = merchantService.selectByExample(example);
        // The count is taken with the same example, so it reflects the same filters as the list.
        long count = merchantService.countByExample(example);
        JSONObject dataJson = new JSONObject();
        dataJson.put("list", list);
        dataJson.put("count", count);
        return ResponseUtil.success(dataJson);
    }

    @GetMapping("/get")
    public Response get() {
        // Returns the session's VMerchant as it stands, without reading the database.
        return ResponseUtil.success(session.getAttribute("account"));
    }

    @PostMapping("/balance/update")
    @RoleListen
    public Response updateBalance(@NotNull(message = "变动金额不能为空") @Digits(integer = 20, fraction = 2, message = "金额格式错误") BigDecimal difference, @NotNull(message = "商户ID不能为空") int merchantId) {
        // The amount may be signed and may carry at most 20 integer and 2 fraction digits, so
        // 12.345 fails validation. The record is tagged SYSTEM_CHANGE with the placeholder order
        // id "--" because it comes from no order.
        BalanceRecord record = BalanceRecord.builder()
                .merchantId(merchantId)
                .difference(difference)
                .reason("系统变更")
                .relevantOrderId("--")
                .type(BalanceRecordType.SYSTEM_CHANGE.getType())
                .build();
        balanceRecordService.insertSelective(record);
        return ResponseUtil.success();
    }

    @PostMapping("/key/reset")
    @RoleListen(allowed = "02")
    public Response resetKey(@NotNull(message = "商户ID不能为空") int id) {
        VMerchant handler = (VMerchant) session.getAttribute("account");
        // A fresh UUID becomes the new key; for merchant callers the requested id is replaced by
        // their own, so they always reset their own key.
        Merchant record = Merchant.builder().id(id).key(UUidUtil.getUUid()).build();
        if (handler.getType().equals(MerchantType.MERCHANT.getType())) {
            // 商户只能设置自己账号的秘钥
            record.setId(handler.getId());
        }
        merchantService.updateByIdSelective(record);
        return ResponseUtil.success();
    }

    @PostMapping("/password/update")
    public Response alterPassword(@NotBlank(message = "旧密码不能为空")
                                  @Pattern(regexp = "^(?![A-Z]+$)(?![a-z]+$)(?!\\d+$)(?![\\W_]+$)\\S{6,16}$", message = "请输入至少包含大小写字母、数字和特殊字符其中两种的6-16位密码") String oldPassword,
                                  @NotBlank(message = "新密码不能为空")
                                  @Pattern(regexp = "^(?![A-Z]+$)(?![a-z]+$)(?!\\d+$)(?![\\W_]+$)\\S{6,16}$", message = "请输入至少包含大小写字母、数字和特殊字符其中两种的6-16位密码") String password) {
        VMerchant handler = (VMerchant) session.getAttribute("account");
        // The old password is checked against the caller's session copy before anything is
        // written. Both parameters must match the same pattern: 6–16 non-space characters not
        // drawn from only one of uppercase, lowercase, digits or symbols. So "abc123" passes and
        // "abcdef" fails.
        if (!MessageDigest.isEqual(oldPassword.getBytes(StandardCharsets.UTF_8), handler.getPassword().getBytes(StandardCharsets.UTF_8))) {
            throw new BusinessException("密码错误");
        }
        // Only the password is set on the builder, so the selective update leaves every other
        // column untouched.
        Merchant record = Merchant.builder().id(handler.getId()).password(password).build();
        merchantService.updateByIdSelective(record);
        return ResponseUtil.success();
    }

    @PostMapping("/register")
    @RoleListen(allowed = "01")
    public Response register(@Validated MerchantInsertRequest merchantInsertRequest) {
        VMerchant handler = (VMerchant) session.getAttribute("account");
        // The key is generated on the server; type and agentId from the request are used as given
        // unless the caller is an agent.
        Merchant merchant = Merchant.builder()
                .account(merchantInsertRequest.getAccount())
                .name(merchantInsertRequest.getName())
                .agentId(merchantInsertRequest.getAgentId())
                .status(merchantInsertRequest.getStatus())
                .password(merchantInsertRequest.getPassword())
                .telephone(merchantInsertRequest.getTelephone())
                .key(UUidUtil.getUUid())  // 自动为商户生成秘钥
                .type(merchantInsertRequest.getType())
                .build();
        if (handler.getType().equals(MerchantType.AGENT.getType())) {
            // 代理只能在自己名下开设商户
            merchant.setType(MerchantType.MERCHANT.getType());
            // Together with the type override, this means an agent can only create plain
            // merchants, and only under its own id.
            merchant.setAgentId(handler.getId());
        }
        merchantService.register(merchant);
        return ResponseUtil.success();
    }

    @PostMapping("/update")
    public Response update(@Validated MerchantUpdateRequest merchantUpdateRequest) {
        VMerchant handler = (VMerchant) session.getAttribute("account");
        // Name and telephone are the fields every caller type may change; the branches below add
        // to or override this record.
        Merchant record = Merchant.builder()
                .id(merchantUpdateRequest.getId())
                .name(merchantUpdateRequest.getName())
                .telephone(merchantUpdateRequest.getTelephone())
                .build();
        // The target is loaded before the type check because the agent and system branches compare
        // against it.
        VMerchant oriAccount = merchantService.selectById(merchantUpdateRequest.getId());
        if (handler.getType().equals(MerchantType.MERCHANT.getType())) {
            // 商户只能设置自己账号
            record.setId(handler.getId());
        } else {
            // An agent may edit only a target whose agentId equals its own id, otherwise
            // PERMISSION_DENIED is thrown. agentId is then rewritten to the caller, so an agent
            // cannot move a merchant to someone else.
            if (handler.getType().equals(MerchantType.AGENT.getType())) {
                // 代理只能设置自己名下商户的账号
                if (!oriAccount.getAgentId().equals(handler.getId())) {
                    throw new BusinessException(ErrorInfo.PERMISSION_DENIED);
                }
                record.setAgentId(handler.getId());
            } else {
                if (StringUtil.isNotEmpty(merchantUpdateRequest.getAccount())) {
                    VMerchant checkAccount = merchantService.selectByAccount(merchantUpdateRequest.getAccount());
                    // An existing account is accepted only when it is the target's own current
                    // account, so resubmitting an unchanged account passes. This uniqueness check
                    // runs before the format check.
                    if (checkAccount != null && !checkAccount.getAccount().equals(oriAccount.getAccount())) {
                        throw new BusinessException(ErrorInfo.MERCHANT_ACCOUNT_EXIST);
                    }
                    // The new account must have the shape of an e-mail address.
                    if (!StringUtil.isMatch(merchantUpdateRequest.getAccount(), "^([a-zA-Z0-9_\\.\\-])+\\@(([a-zA-Z0-9\\-])+\\.)+([a-zA-Z0-9]{2,4})+$")) {
                        throw new BusinessException(ErrorInfo.MERCHANT_ACCOUNT_FORMAT_ERROR);
                    }
                    record.setAccount(merchantUpdateRequest.getAccount());
                }
                // This check runs every time the system branch is taken, so a password that fails
                // the pattern blocks the whole update even when only other fields change.
                if (!StringUtil.isMatch(merchantUpdateRequest.getPassword(), "^(?![A-Z]+$)(?![a-z]+$)(?!\\d+$)(?![\\W_]+$)\\S{6,16}$")) {
                    throw new BusinessException(ErrorInfo.MERCHANT_PASSWORD_FORMAT_ERROR);
                }
                record.setPassword(merchantUpdateRequest.getPassword());
                record.setStatus(merchantUpdateRequest.getStatus());
                record.setAgentId(merchantUpdateRequest.getAgentId());
                // updateByIdSelective skips null fields, so a null agentId would leave the old
                // agent in place; clearAgent removes it explicitly instead.
                if (merchantUpdateRequest.getAgentId() == null) {
                    merchantService.clearAgent(merchantUpdateRequest.getId());
                }
            }
        }
        merchantService.updateByIdSelective(record);
        return ResponseUtil.success();
    }
}
