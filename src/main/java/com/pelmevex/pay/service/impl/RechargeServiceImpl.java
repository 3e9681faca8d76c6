/*
 * Creates, queries and settles recharge orders, reading through a view DAO and writing through the
 * base table DAO. insertSelective stores a new order, schedules a delayed message carrying its
 * order id once the transaction commits, and builds the client payment response chosen by the
 * paying account's channel key. process later moves a pending order to a final status once, and
 * for status 1 also adds a balance record and updates the account's daily statistics. Both are
 * synchronized, and every method runs inside the class-level transaction.
 */
package com.pelmevex.pay.service.impl;

import com.alibaba.fastjson.JSONObject;
import com.pelmevex.pay.dao.RechargeOrderDAO;
import com.pelmevex.pay.dao.VRechargeOrderDAO;
import com.pelmevex.pay.enums.BalanceRecordType;
import com.pelmevex.pay.enums.ErrorInfo;
import com.pelmevex.pay.exception.BusinessException;
import com.pelmevex.pay.model.mybatis.BalanceRecord;
import com.pelmevex.pay.model.mybatis.RechargeOrder;
import com.pelmevex.pay.model.mybatis.RechargeOrderExample;
import com.pelmevex.pay.model.mybatis.VAccountWithBLOBs;
import com.pelmevex.pay.model.mybatis.VRechargeOrder;
import com.pelmevex.pay.model.mybatis.VRechargeOrderExample;
import com.pelmevex.pay.service.AccountService;
import com.pelmevex.pay.service.BalanceRecordService;
import com.pelmevex.pay.service.PayService;
import com.pelmevex.pay.service.RechargeService;
import com.pelmevex.pay.service.SystemParametersService;
import com.pelmevex.pay.utils.TransactionUtil;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

import me.chanjar.weixin.common.util.http.URIUtil;

import org.springframework.amqp.rabbit.core.RabbitTemplate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * rollbackFor Exception makes checked exceptions, such as those insertSelective declares, roll the
 * transaction back too, not only runtime ones.
 */
@Service
@Transactional(rollbackFor = Exception.class)
public class RechargeServiceImpl implements RechargeService{

    private final RechargeOrderDAO rechargeOrderDAO;
    private final AccountService accountService;
    private final VRechargeOrderDAO vRechargeOrderDAO;
    private final BalanceRecordService balanceRecordService;
    private final PayService payService;
    private final SystemParametersService systemParametersService;
    private final RabbitTemplate rabbitTemplate;

    @Autowired
    public RechargeServiceImpl(RechargeOrderDAO rechargeOrderDAO, AccountService accountService,
                               VRechargeOrderDAO vRechargeOrderDAO, BalanceRecordService balanceRecordService,
                               PayService payService, SystemParametersService systemParametersService,
                               RabbitTemplate rabbitTemplate) {
        this.rechargeOrderDAO = rechargeOrderDAO;
        this.accountService = accountService;
        this.vRechargeOrderDAO = vRechargeOrderDAO;
        this.balanceRecordService = balanceRecordService;
        this.payService = payService;
        this.systemParametersService = systemParametersService;
        this.rabbitTemplate = rabbitTemplate;
    }

    @Override
    public List<VRechargeOrder> selectByExample(VRechargeOrderExample example) {
        return vRechargeOrderDAO.selectByExample(example);
    }

    @Override
    public long countByExample(VRechargeOrderExample example) {
        return vRechargeOrderDAO.countByExample(example);
    }

    /**
     * Returns the first view row with the given order id, or null when none matches; process turns
     * that null into ORDER_UNEXIST.
     */
    @Override
    public VRechargeOrder selectByOrderId(String orderId) {
        VRechargeOrderExample example = new VRechargeOrderExample();
        example.createCriteria().andOrderIdEqualTo(orderId);
        List<VRechargeOrder> result = selectByExample(example);
        if(result.size()>0){
            return result.get(0);
        }else {
            return null;
        }
    }

    /**
     * Inserts the order, publishes its id once the transaction commits, then builds the client
     * payment response from the account's channel key. An unknown channel throws, rolling back the
     * insert, and nothing is published.
     */
    @Override
    public synchronized JSONObject insertSelective(RechargeOrder record) throws Exception {
        int result = rechargeOrderDAO.insertSelective(record);
        // A row count other than 1 aborts before any message is scheduled or the account is read.
        if(result!=1){throw new BusinessException(ErrorInfo.DATASOURCE_INSERT_ERROR);}
        TransactionUtil.afterCommit(() -> rabbitTemplate.convertAndSend("dead_letter_exchange", "delay_recharge_close_routing_key", record.getOrderId(), message -> {
            // The AMQP expiration property is a per-message TTL in milliseconds, so 7200000 keeps
            // the message for two hours.
            message.getMessageProperties().setExpiration("7200000");
            return message;
        }));
        // The account's channel key picks the branch below; domain is read once here and used by
        // the wx_js branches.
        VAccountWithBLOBs account = accountService.selectById(record.getAccountId());
        JSONObject resultJson = new JSONObject();
        String domain = systemParametersService.selectByKey("domain").getValue();
        switch (account.getChannelKey()) {
            case "alipay_h5":
            case "alipay_qr":
                // Alipay QR and H5 both get a URL to the checkstand authorize page carrying the
                // order id and type=recharge, not a provider response.
                resultJson.put("resultType", "url");
                resultJson.put("result", systemParametersService.selectByKey("domain").getValue() + "/checkstand/alipay/authorize?orderId=" + record.getOrderId()+"&type=recharge");
                break;
            case "alipay_h5_native":
                // These branches return whatever JSON payService builds, replacing the empty
                // object created above.
                resultJson = payService.alipayH5Init(record, account);
                break;
            case "wx_qr":
                resultJson = payService.wxpayInit(record, account);
                break;
            case "wx_h5":
                resultJson = payService.wxpayInit(record, account);
                //结果url通过跳转页包装一下
                String url = systemParametersService.selectByKey("oAuth2Domain").getValue() + "/checkstand/redirect?url=" + URIUtil.encodeURIComponent(resultJson.getString("result"));
                // encodeURIComponent escapes the provider URL's own ? and & characters, so the
                // whole URL travels as the single url parameter of the redirect page.
                resultJson.put("result", url);
                break;
            case "wx_js":
            case "wx_jsqr":
                resultJson.put("resultType", "url");
                // redirectUrl is encoded so the colon and slashes of domain plus
                // /checkstand/wx/pay/init do not split the outer query string.
                resultJson.put("result", domain + "/checkstand/wx/authorize?orderId=" + record.getOrderId() + "&redirectUrl="
                        + URIUtil.encodeURIComponent(domain + "/checkstand/wx/pay/init") + "&type=recharge");
                break;
            default:
                throw new BusinessException(ErrorInfo.CHANNEL_UNSUPPORT);
        }
        return resultJson;
    }

    @Override
    public synchronized void process(String orderId, int status) {
        VRechargeOrder order = selectByOrderId(orderId);
        if(order==null){throw new BusinessException(ErrorInfo.ORDER_UNEXIST);}
        // Only status 0 orders are settled; any other status means an earlier call already
        // finished this one.
        if(order.getStatus()!=0){throw new BusinessException(ErrorInfo.ORDER_PROCESSED);}
        RechargeOrder forUpdate = RechargeOrder.builder()
                .status(status)
                .processTime(new Date())
                .build();
        RechargeOrderExample example  = new RechargeOrderExample();
        // Repeating status 0 in the update condition makes the check and the write atomic at the
        // database: if a concurrent settle got there first, this update matches 0 rows.
        example.createCriteria().andOrderIdEqualTo(orderId).andStatusEqualTo(0);
        int result = rechargeOrderDAO.updateByExampleSelective(forUpdate, example);
        // Zero rows throws, rolling everything back so no second balance record is written.
        if(result!=1){throw new BusinessException(ErrorInfo.DATASOURCE_UPDATE_ERROR);}
        //插入余额变更记录,更新账户日统计
        if(status == 1){
            // For status 1 only, the order amount is recorded as a RECHARGE balance difference for
            // the merchant; other statuses just store the new status and process time.
            BalanceRecord record = BalanceRecord.builder()
                    .difference(order.getAmount())
                    .reason(BalanceRecordType.RECHARGE.getMsg())
                    .relevantOrderId(orderId)
                    .merchantId(order.getMerchantId())
                    .type(BalanceRecordType.RECHARGE.getType())
                    .build();
            balanceRecordService.insertSelective(record);
            // Daily statistics for the paying account grow by the same amount, in the same
            // transaction as the status change.
            accountService.updateDayStatistic(order.getAccountId(), order.getAmount());
        }
    }

    @Override
    public BigDecimal sumAmountByExample(VRechargeOrderExample example) {
        return vRechargeOrderDAO.sumAmountByExample(example);
    }

    @Override
    public void updateByIdSelective(RechargeOrder rechargeOrder) {
        // Unlike updateByExampleSelective below, a row count other than 1 is treated as an error
        // here.
        int result = rechargeOrderDAO.updateByPrimaryKeySelective(rechargeOrder);
        if(result!=1){throw new BusinessException(ErrorInfo.DATASOURCE_UPDATE_ERROR);}
    }

    @Override
    public void updateByExampleSelective(RechargeOrder rechargeOrder, RechargeOrderExample example) {
        // The affected row count is ignored, so matching zero or several rows returns without
        // error.
        rechargeOrderDAO.updateByExampleSelective(rechargeOrder, example);
    }
}
