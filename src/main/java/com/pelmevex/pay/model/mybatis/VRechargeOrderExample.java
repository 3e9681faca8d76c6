/*
 * Query holder for the recharge order view, with conditions on order numbers, merchant, agent,
 * channel, creation time range and status.
 */
package com.pelmevex.pay.model.mybatis;

import java.util.Date;

public class VRechargeOrderExample extends BaseExample<VRechargeOrderExample.Criteria> {

    @Override
    protected Criteria newCriteria() {
        return new Criteria();
    }

    public static class Criteria extends GeneratedCriteria<Criteria> {

        public Criteria andOrderIdEqualTo(String value) {
            // Exact order number match; andOrderIdLike below takes a pattern instead.
            return addCriterion("order_id =", value, "orderId");
        }

        public Criteria andAgentIdEqualTo(Integer value) {
            return addCriterion("agent_id =", value, "agentId");
        }

        /**
         * channel_id is a column of the view; RechargeOrder itself holds only the account id.
         */
        public Criteria andChannelIdEqualTo(Integer value) {
            return addCriterion("channel_id =", value, "channelId");
        }

        public Criteria andCreateTimeGreaterThanOrEqualTo(Date value) {
            // Inclusive lower bound; pair it with andCreateTimeLessThanOrEqualTo for a closed time
            // range.
            return addCriterion("create_time >=", value, "createTime");
        }

        public Criteria andCreateTimeLessThanOrEqualTo(Date value) {
            return addCriterion("create_time <=", value, "createTime");
        }

        public Criteria andMerchantIdEqualTo(Integer value) {
            return addCriterion("merchant_id =", value, "merchantId");
        }

        public Criteria andMerchantNameLike(String value) {
            return addCriterion("merchant_name like", value, "merchantName");
        }

        public Criteria andOrderIdLike(String value) {
            // Pattern match with no wildcards added; pass %abc% to find order numbers that contain
            // abc.
            return addCriterion("order_id like", value, "orderId");
        }

        public Criteria andStatusEqualTo(Integer value) {
            // Status codes follow RechargeOrder's scheme: 0 pending, 1 paid and 2 closed.
            return addCriterion("status =", value, "status");
        }

        public Criteria andSuperOrderIdLike(String value) {
            // Pattern match on the upstream order number; include % wildcards for a partial match.
            return addCriterion("super_order_id like", value, "superOrderId");
        }
    }
}
