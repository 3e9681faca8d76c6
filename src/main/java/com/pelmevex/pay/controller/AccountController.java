/*
 * Serves the /account endpoints that list, register and update payment accounts on behalf of the
 * caller stored in the session under "account". The two list methods build a VAccountExample in
 * the same order: optional paging, an ORDER BY string that admits a caller sort only after
 * isSafeSort, then criteria scoped by the caller's type. Register and update first check the
 * target merchant and the channel found by key. They then check the credential fields that the
 * channel type and key demand. Only after every check passes do they hand the built
 * AccountWithBLOBs to AccountService.
 */
package com.pelmevex.pay.controller;

import com.alibaba.fastjson.JSONObject;
import com.pelmevex.pay.annotation.RoleListen;
import com.pelmevex.pay.annotation.TokenListen;
import com.pelmevex.pay.enums.ChannelStatus;
import com.pelmevex.pay.enums.ChannelType;
import com.pelmevex.pay.enums.ErrorInfo;
import com.pelmevex.pay.enums.MerchantType;
import com.pelmevex.pay.exception.BusinessException;
import com.pelmevex.pay.model.Response;
import com.pelmevex.pay.model.mybatis.AccountWithBLOBs;
import com.pelmevex.pay.model.mybatis.Channel;
import com.pelmevex.pay.model.mybatis.SystemParameters;
import com.pelmevex.pay.model.mybatis.VAccountExample;
import com.pelmevex.pay.model.mybatis.VAccountWithBLOBs;
import com.pelmevex.pay.model.mybatis.VMerchant;
import com.pelmevex.pay.model.request.AccountInsertRequest;
import com.pelmevex.pay.model.request.AccountQueryRequest;
import com.pelmevex.pay.model.request.AccountUpdateRequest;
import com.pelmevex.pay.service.AccountService;
import com.pelmevex.pay.service.ChannelService;
import com.pelmevex.pay.service.MerchantService;
import com.pelmevex.pay.service.SystemParametersService;
import com.pelmevex.pay.utils.ResponseUtil;
import com.pelmevex.pay.utils.StringUtil;

import java.util.Date;
import java.util.List;

import javax.servlet.http.HttpSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * 账号管理
 */
@RestController
@RequestMapping("/account")
@TokenListen
public class AccountController {

	private static final Logger log = LoggerFactory.getLogger(AccountController.class);
	
	/**
	 * Each handler reads the caller's VMerchant from this session under the "account" key and uses
	 * its type and id to limit what the caller may see or change.
	 */
	private final HttpSession session;
    private final AccountService accountService;
    private final MerchantService merchantService;
    private final SystemParametersService systemParametersService;
    private final ChannelService channelService;

    @Autowired
    public AccountController(HttpSession session, AccountService accountService, MerchantService merchantService, SystemParametersService systemParametersService, ChannelService channelService) {
        this.session = session;
        this.accountService = accountService;
        this.merchantService = merchantService;
        this.systemParametersService = systemParametersService;
        this.channelService = channelService;
    }

    /**
     * 排序参数是否安全(字段名仅含字母数字下划线点, 排序方式仅 ASC/DESC)
     */
    private static boolean isSafeSort(String sortfield, String sorttype) {
        // The field must be one or more letters, digits, underscores or dots, and the type must be
        // ASC or DESC in any case. For example, ("create_time", "asc") passes, but ("id desc",
        // "ASC") fails because of the space. A failing pair is dropped, not reported as an error.
        return sortfield.matches("[A-Za-z0-9_.]+")
                && ("ASC".equalsIgnoreCase(sorttype) || "DESC".equalsIgnoreCase(sorttype));
    }

    /**
     * 开放平台条件分页查询 需身份认证
     *
     * @param queryParam 查询参数
     * @return 开放平台列表
     */
    @GetMapping(value = "/list/get")
    public Response getList(AccountQueryRequest queryParam) {
    	// 构建条件
        VAccountExample example = new VAccountExample();
        // 判断分页
        if (queryParam.isPage()) {
            // Limit and offset are set only when the request asks for paging; otherwise every
            // matching row comes back.
            example.setLimit(queryParam.getLimit());
            example.setOffset(queryParam.getOffset());
        }
        // 拼凑排序字段
        StringBuilder sb = new StringBuilder();
        // Status is always the first sort key here. A valid ("rate", "asc") gives "status
        // DESC,rate asc,id DESC", and no sort or an invalid one gives "status DESC,id DESC".
        sb.append("status").append(" ").append("DESC").append(",");
        if (StringUtil.isNotEmpty(queryParam.getSortfield()) && StringUtil.isNotEmpty(queryParam.getSorttype())
                && isSafeSort(queryParam.getSortfield(), queryParam.getSorttype())) {
            // The sort text is joined into the clause as raw text, so it is appended only after
            // both parts passed isSafeSort.
            sb.append(queryParam.getSortfield()).append(" ").append(queryParam.getSorttype()).append(",");
        }
        sb.append("id").append(" ").append("DESC");
        example.setOrderByClause(sb.toString());
        // 查看特定开放平台
        VMerchant handler = (VMerchant) session.getAttribute("account");
        VAccountExample.Criteria criteria = example.createCriteria();
        criteria.andChannelKeyEqualTo(queryParam.getChannelKey());
        // Agents are limited to accounts whose agent id is theirs and merchants to their own
        // merchant id. Any other caller type gets no scoping criterion here.
        if (handler.getType().equals(MerchantType.AGENT.getType())) {
            // 代理商只能查看自己的账户
            criteria.andAgentIdEqualTo(handler.getId());
        } else if (handler.getType().equals(MerchantType.MERCHANT.getType())) {
            // 商户只能查看该商户下的账户
            criteria.andMerchantIdEqualTo(handler.getId());
        }
        // The stored "manager_id" value must parse as an Integer; accounts of that merchant are
        // excluded from every result of this endpoint.
        SystemParameters sysManagerId = systemParametersService.selectByKey("manager_id");
        // 排除管理商户的账号
        criteria.andMerchantIdNotEqualTo(Integer.valueOf(sysManagerId.getValue()));
        // id查询(唯一性)
        if (queryParam.getId() != null) {
            // All criteria are AND-ed. A merchant caller with id 5 who also passes merchantId 9
            // gets merchantId = 5 and merchantId = 9, so the result is empty rather than another
            // merchant's accounts.
            criteria.andIdEqualTo(queryParam.getId());
        }
        //模糊查询开放平台名称
        if (StringUtil.isNotEmpty(queryParam.getName())) {
            criteria.andNameLike("%" + queryParam.getName() + "%");
        }
        //商户id查询
        if (queryParam.getMerchantId() != null) {
            criteria.andMerchantIdEqualTo(queryParam.getMerchantId());
        }
        //模糊查询商户号
        if (queryParam.getMerchantAccount() != null) {
            // Only null is checked here, so an empty merchant account becomes "%%" and matches
            // every row.
            criteria.andMerchantAccountLike("%" + queryParam.getMerchantAccount() + "%");
        }
        //模糊查询商户名称
        if (StringUtil.isNotEmpty(queryParam.getMerchantName())) {
            criteria.andMerchantNameLike("%" + queryParam.getMerchantName() + "%");
        }
        //代理商id查询
        if (queryParam.getAgentId() != null) {
            criteria.andAgentIdEqualTo(queryParam.getAgentId());
        }
        //模糊查询代理商名称
        if (StringUtil.isNotEmpty(queryParam.getAgentName())) {
            criteria.andAgentNameLike("%" + queryParam.getAgentName() + "%");
        }
        // 账户状态查询
        if (queryParam.getStatus() != null) {
            criteria.andStatusEqualTo(queryParam.getStatus());
        }
        // 开始查询
        List<VAccountWithBLOBs> list = accountService.selectByExample(example);
        // 查询数量
        long count = accountService.countByExample(example);
        // The count reuses the same example with the same criteria, so the total reflects the
        // filters. The page and the count are returned together under "list" and "count".
        JSONObject dataJson = new JSONObject();
        dataJson.put("list", list);
        dataJson.put("count", count);
        return ResponseUtil.success(dataJson);
    }

    /**
     * 开放平台条件分页查询 系统管理 需系统管理员
     *
     * @param queryParam 查询参数
     * @return 开放平台列表
     */
    @GetMapping(value = "/system/list/get")
    @RoleListen
    public Response getSystemList(AccountQueryRequest queryParam) {
    	// 构建条件
        VAccountExample example = new VAccountExample();
        // 判断分页
        if (queryParam.isPage()) {
            // Same paging rule as getList; this endpoint also requires the role checked by
            // @RoleListen.
            example.setLimit(queryParam.getLimit());
            example.setOffset(queryParam.getOffset());
        }
        // 拼凑排序字段
        StringBuilder sb = new StringBuilder();
        if (StringUtil.isNotEmpty(queryParam.getSortfield()) && StringUtil.isNotEmpty(queryParam.getSorttype())
                && isSafeSort(queryParam.getSortfield(), queryParam.getSorttype())) {
            // Unlike getList, the caller's sort comes first. ("rate", "desc") gives "rate
            // desc,status DESC,id DESC".
            sb.append(queryParam.getSortfield()).append(" ").append(queryParam.getSorttype()).append(",");
        }
        sb.append("status").append(" ").append("DESC").append(",");
        sb.append("id").append(" ").append("DESC");
        example.setOrderByClause(sb.toString());
        // 获取会话信息
        VMerchant handler = (VMerchant) session.getAttribute("account");
        // This criterion is always limited to the caller's own merchant id, whatever the caller's
        // type. Among the request's filters, only channel key, name and status are applied.
        VAccountExample.Criteria criteria = example.createCriteria();
        // 只能查看自己名下的账户
        criteria.andChannelKeyEqualTo(queryParam.getChannelKey())
                .andMerchantIdEqualTo(handler.getId());
        // An empty name adds no filter.
        if (StringUtil.isNotEmpty(queryParam.getName())) {
            criteria.andNameLike("%" + queryParam.getName() + "%");
        }
        // 账户状态查询
        if (queryParam.getStatus() != null) {
            criteria.andStatusEqualTo(queryParam.getStatus());
        }
        // 开始查询
        List<VAccountWithBLOBs> list = accountService.selectByExample(example);
        // 查询数量
        long count = accountService.countByExample(example);
        JSONObject dataJson = new JSONObject();
        dataJson.put("list", list);
        dataJson.put("count", count);
        return ResponseUtil.success(dataJson);
    }

    /**
     * 注册 需系统管理员
     */
    @PostMapping(value = "/register")
    @RoleListen
    public Response register(@Validated AccountInsertRequest accountInsertRequest) {
        // The session caller matters below only for the SYSTEM case, where the target merchant
        // must be the caller itself.
        VMerchant handler = (VMerchant) session.getAttribute("account");
        // 验证商户
        VMerchant merchant = merchantService.selectById(accountInsertRequest.getMerchantId());
        //判断商户是否存在/正确
        if (merchant == null || (
                (!merchant.getType().equals(MerchantType.MERCHANT.getType())) &&
                        (!(merchant.getType().equals(MerchantType.SYSTEM.getType()) && merchant.getId().equals(handler.getId())))
        )) {
            // The target passes if it is of MERCHANT type, or if it is of SYSTEM type and has the
            // caller's own id. For example, an AGENT-type id, or another SYSTEM merchant's id, is
            // answered as MERCHANT_UNEXIST.
            throw new BusinessException(ErrorInfo.MERCHANT_UNEXIST);
        }
        //判断是否已封禁
        if (merchant.getStatus() == 1) {
            // A merchant status of 1 stops registration with MERCHANT_BANNED before the channel is
            // looked up.
            throw new BusinessException(ErrorInfo.MERCHANT_BANNED);
        }
        // 查询渠道信息
        Channel channel = channelService.selectByKey(accountInsertRequest.getChannelKey());
        if (channel == null) {
            // An unknown channel key gives CHANNEL_UNMATCH; a known channel marked UNUSABLE gives
            // CHANNEL_UNSUPPORT instead.
            throw new BusinessException(ErrorInfo.CHANNEL_UNMATCH);
        }
        if (channel.getStatus().equals(ChannelStatus.UNUSABLE.getValue())) {
            throw new BusinessException(ErrorInfo.CHANNEL_UNSUPPORT);
        }
        // The creation time is taken from the server clock, and the channel is stored by its id
        // rather than by the request's key. Credential fields are added afterwards, depending on
        // the channel.
        AccountWithBLOBs account = AccountWithBLOBs.builder()
                .name(accountInsertRequest.getName())
                .channelId(channel.getId())
                .merchantId(accountInsertRequest.getMerchantId())
                .status(accountInsertRequest.getStatus())
                .createTime(new Date())
                .dayLimit(accountInsertRequest.getDayLimit())
                .perMax(accountInsertRequest.getPerMax())
                .perMin(accountInsertRequest.getPerMin())
                .rate(accountInsertRequest.getRate())
                .build();
        // Only ALIPAY and WEIXIN channels get credential checks. An account on a channel of any
        // other type is registered with no credential fields set.
        if (channel.getType().equals(ChannelType.ALIPAY.getType())) {
            //如果是支付宝
            if (channel.getKey().equals("alipay_h5_native")) {
                // The key comparison is case-sensitive here. "alipay_h5_native" needs app id,
                // public key, merchant public key and merchant private key, checked in that order,
                // so the first missing one names the error.
                if (StringUtil.isEmpty(accountInsertRequest.getSuperAppId())) {
                    throw new BusinessException(ErrorInfo.ACCOUNT_SUPER_APPID_REQUIRED);
                }
                if (StringUtil.isEmpty(accountInsertRequest.getSuperPublicKey())) {
                    throw new BusinessException(ErrorInfo.ACCOUNT_SUPER_PUBLIC_KEY_REQUIRED);
                }
                if (StringUtil.isEmpty(accountInsertRequest.getSuperMerchantPublicKey())) {
                    throw new BusinessException(ErrorInfo.ACCOUNT_SUPER_MERCHANT_PUBLIC_KEY_REQUIRED);
                }
                if (StringUtil.isEmpty(accountInsertRequest.getSuperMerchantPrivateKey())) {
                    throw new BusinessException(ErrorInfo.ACCOUNT_SUPER_MERCHANT_PRIVATE_KEY_REQUIRED);
                }

                account.setSuperAppId(accountInsertRequest.getSuperAppId());
                account.setSuperPublicKey(accountInsertRequest.getSuperPublicKey());
                account.setSuperMerchantPublicKey(accountInsertRequest.getSuperMerchantPublicKey());
                account.setSuperMerchantPrivateKey(accountInsertRequest.getSuperMerchantPrivateKey());
            } else {
                // Every other Alipay key needs only the app auth token.
                if (StringUtil.isEmpty(accountInsertRequest.getSuperAppAuthToken())) {
                    throw new BusinessException(ErrorInfo.ACCOUNT_TOKEN_REQUIRED);
                }
                account.setSuperAppAuthToken(accountInsertRequest.getSuperAppAuthToken());
            }
            // The store id is copied for every Alipay key without any check, so it may be empty.
            account.setSuperStoreId(accountInsertRequest.getSuperStoreId());


        } else if (channel.getType().equals(ChannelType.WEIXIN.getType())) {
            //如果是微信
            if (!channel.getKey().equalsIgnoreCase("wx_h5")) {
                // The comparison with "wx_h5" ignores case. Every other Weixin key needs only the
                // sub merchant id.
                if (StringUtil.isEmpty(accountInsertRequest.getSuperSubMchId())) {
                    throw new BusinessException(ErrorInfo.ACCOUNT_SUPER_SUB_MCHID_REQUIRED);
                }
                account.setSuperSubMchId(accountInsertRequest.getSuperSubMchId());
            } else {
                // For "wx_h5", the app id, merchant id and public key are all required, and they
                // are checked in that order.
                if (StringUtil.isEmpty(accountInsertRequest.getSuperAppId())) {
                    throw new BusinessException(ErrorInfo.ACCOUNT_SUPER_APPID_REQUIRED);
                }
                if (StringUtil.isEmpty(accountInsertRequest.getSuperMchId())) {
                    throw new BusinessException(ErrorInfo.ACCOUNT_SUPER_MCHID_REQUIRED);
                }
                if (StringUtil.isEmpty(accountInsertRequest.getSuperPublicKey())) {
                    throw new BusinessException(ErrorInfo.ACCOUNT_SUPER_PUBLIC_KEY_REQUIRED);
                }
                account.setSuperAppId(accountInsertRequest.getSuperAppId());
                account.setSuperMchId(accountInsertRequest.getSuperMchId());
                account.setSuperPublicKey(accountInsertRequest.getSuperPublicKey());
            }
        }
        // 注册
        accountService.register(account);
        // All checks run before register, so a rejected request stores nothing; BusinessException
        // propagates to the caller instead of a success response.
        return ResponseUtil.success();
    }

    @PostMapping("/update")
    public Response update(@Validated AccountUpdateRequest accountUpdateRequest) {
        VMerchant handler = (VMerchant) session.getAttribute("account");
        //验证商户
        VMerchant merchant = merchantService.selectById(accountUpdateRequest.getMerchantId());
        //判断商户是否存在/正确
        if (merchant == null || (
                (!merchant.getType().equals(MerchantType.MERCHANT.getType())) &&
                        (!(merchant.getType().equals(MerchantType.SYSTEM.getType()) && merchant.getId().equals(handler.getId())))
        )) {
            // The merchant checks mirror register: the target must be of MERCHANT type, or the
            // SYSTEM caller itself, and it must not be banned.
            throw new BusinessException(ErrorInfo.MERCHANT_UNEXIST);
        }
        //判断是否已封禁
        if (merchant.getStatus() == 1) {
            throw new BusinessException(ErrorInfo.MERCHANT_BANNED);
        }
        // 查询渠道信息
        Channel channel = channelService.selectByKey(accountUpdateRequest.getChannelKey());
        if (channel == null) {
            throw new BusinessException(ErrorInfo.CHANNEL_UNMATCH);
        }
        if (channel.getStatus().equals(ChannelStatus.UNUSABLE.getValue())) {
            throw new BusinessException(ErrorInfo.CHANNEL_UNSUPPORT);
        }
        // No channel id, creation time or rate is put in the builder. The channel key in the
        // request only selects which credential rules apply and is never stored on the account.
        AccountWithBLOBs account = AccountWithBLOBs.builder()
                .id(accountUpdateRequest.getId())
                .name(accountUpdateRequest.getName())
                .merchantId(accountUpdateRequest.getMerchantId())
                .dayLimit(accountUpdateRequest.getDayLimit())
                .perMax(accountUpdateRequest.getPerMax())
                .perMin(accountUpdateRequest.getPerMin())
                .status(accountUpdateRequest.getStatus())
                .build();
        //如果是系统变更 都可以
        if (handler.getType().equals(MerchantType.SYSTEM.getType())) {
            // 只有管理员可修改信息 and rate
            //如果是支付宝
            if (channel.getType().equals(ChannelType.ALIPAY.getType())) {
                // This is reached only for a SYSTEM caller, with the same per-channel credential
                // rules as register.
                if (channel.getKey().equals("alipay_h5_native")) {
                    if (StringUtil.isEmpty(accountUpdateRequest.getSuperAppId())) {
                        throw new BusinessException(ErrorInfo.ACCOUNT_SUPER_APPID_REQUIRED);
                    }
                    if (StringUtil.isEmpty(accountUpdateRequest.getSuperPublicKey())) {
                        throw new BusinessException(ErrorInfo.ACCOUNT_SUPER_PUBLIC_KEY_REQUIRED);
                    }
                    if (StringUtil.isEmpty(accountUpdateRequest.getSuperMerchantPublicKey())) {
                        throw new BusinessException(ErrorInfo.ACCOUNT_SUPER_MERCHANT_PUBLIC_KEY_REQUIRED);
                    }
                    if (StringUtil.isEmpty(accountUpdateRequest.getSuperMerchantPrivateKey())) {
                        throw new BusinessException(ErrorInfo.ACCOUNT_SUPER_MERCHANT_PRIVATE_KEY_REQUIRED);
                    }
                    account.setSuperAppId(accountUpdateRequest.getSuperAppId());
                    account.setSuperPublicKey(accountUpdateRequest.getSuperPublicKey());
                    account.setSuperMerchantPublicKey(accountUpdateRequest.getSuperMerchantPublicKey());
                    account.setSuperMerchantPrivateKey(accountUpdateRequest.getSuperMerchantPrivateKey());
                } else {
                    if (StringUtil.isEmpty(accountUpdateRequest.getSuperAppAuthToken())) {
                        throw new BusinessException(ErrorInfo.ACCOUNT_TOKEN_REQUIRED);
                    }
                    account.setSuperAppAuthToken(accountUpdateRequest.getSuperAppAuthToken());
                }
                account.setSuperStoreId(accountUpdateRequest.getSuperStoreId());
            } else if (channel.getType().equals(ChannelType.WEIXIN.getType())) {
                //如果是微信
                if (!channel.getKey().equalsIgnoreCase("wx_h5")) {
                    if (StringUtil.isEmpty(accountUpdateRequest.getSuperSubMchId())) {
                        throw new BusinessException(ErrorInfo.ACCOUNT_SUPER_SUB_MCHID_REQUIRED);
                    }
                    account.setSuperSubMchId(accountUpdateRequest.getSuperSubMchId());
                } else {
                    if (StringUtil.isEmpty(accountUpdateRequest.getSuperAppId())) {
                        throw new BusinessException(ErrorInfo.ACCOUNT_SUPER_APPID_REQUIRED);
                    }
                    if (StringUtil.isEmpty(accountUpdateRequest.getSuperMchId())) {
                        throw new BusinessException(ErrorInfo.ACCOUNT_SUPER_MCHID_REQUIRED);
                    }
                    if (StringUtil.isEmpty(accountUpdateRequest.getSuperPublicKey())) {
                        throw new BusinessException(ErrorInfo.ACCOUNT_SUPER_PUBLIC_KEY_REQUIRED);
                    }
                    account.setSuperAppId(accountUpdateRequest.getSuperAppId());
                    account.setSuperMchId(accountUpdateRequest.getSuperMchId());
                    account.setSuperPublicKey(accountUpdateRequest.getSuperPublicKey());
                }
            }
            // Rate is set only in the SYSTEM branch, so any rate sent by an agent or a merchant
            // never reaches the account.
            account.setRate(accountUpdateRequest.getRate());
        } else {
            //如果 非系统修改情况下
            //如果是代理管理下的商户
            if (handler.getType().equals(MerchantType.AGENT.getType()) && !handler.getId().equals(merchant.getAgentId())) {
                // An agent may change only accounts of merchants whose agent id is the agent's own
                // id.
                throw new BusinessException(ErrorInfo.PERMISSION_DENIED);
            }
            //如果是商户管理 只能修改自己的
            if (handler.getType().equals(MerchantType.MERCHANT.getType()) && !handler.getId().equals(merchant.getId())) {
                // A merchant caller may only name itself as the target merchant.
                throw new BusinessException(ErrorInfo.PERMISSION_DENIED);
            }
            // 被修改的账户必须属于当前代理商/商户
            VAccountExample ownerExample = new VAccountExample();
            // The earlier checks test only the merchant id in the request. This query also ties
            // the account id to the caller. An agent caller is matched by agent id; a caller of
            // any other non-system type is matched by merchant id.
            VAccountExample.Criteria ownerCriteria = ownerExample.createCriteria();
            ownerCriteria.andIdEqualTo(accountUpdateRequest.getId());
            if (handler.getType().equals(MerchantType.AGENT.getType())) {
                ownerCriteria.andAgentIdEqualTo(handler.getId());
            } else {
                ownerCriteria.andMerchantIdEqualTo(handler.getId());
            }
            // For example, agent 7 naming its merchant 15 but account 42 of another agent passes
            // the checks above. The query id = 42 AND agentId = 7 then counts 0, and the update is
            // refused.
            if (accountService.countByExample(ownerExample) == 0) {
                throw new BusinessException(ErrorInfo.PERMISSION_DENIED);
            }
        }
        // 更新数据
        accountService.updateByIdSelective(account);
        // Non-system callers never have their credential fields copied, so only the name,
        // merchant, limits and status they send go to updateByIdSelective.
        return ResponseUtil.success();
    }
}
