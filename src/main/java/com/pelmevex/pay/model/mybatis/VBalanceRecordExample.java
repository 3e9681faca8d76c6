/*
 * Query holder for the balance record view, with conditions on agent, merchant, creation time
 * range, change amount, type and related order.
 */
package com.pelmevex.pay.model.mybatis;

import java.util.Date;

import java.math.BigDecimal;

public class VBalanceRecordExample extends BaseExample<VBalanceRecordExample.Criteria> {

    @Override
    protected Criteria newCriteria() {
        return new Criteria();
    }

    public static class Criteria extends GeneratedCriteria<Criteria> {

        public Criteria andAgentIdEqualTo(Integer value) {
            return addCriterion("agent_id =", value, "agentId");
        }

        public Criteria andAgentNameLike(String value) {
            return addCriterion("agent_name like", value, "agentName");
        }

        public Criteria andCreateTimeGreaterThanOrEqualTo(Date value) {
            // Inclusive lower bound; paired with andCreateTimeLessThanOrEqualTo, it gives a closed
            // time range that keeps records at either end.
            return addCriterion("create_time >=", value, "createTime");
        }

        public Criteria andCreateTimeLessThanOrEqualTo(Date value) {
            return addCriterion("create_time <=", value, "createTime");
        }

        public Criteria andDifferenceGreaterThanOrEqualTo(BigDecimal value) {
            // Inclusive lower bound on the change amount; a value of zero keeps only changes of
            // zero or more.
            return addCriterion("difference >=", value, "difference");
        }

        public Criteria andMerchantIdEqualTo(Integer value) {
            return addCriterion("merchant_id =", value, "merchantId");
        }

        public Criteria andMerchantNameLike(String value) {
            return addCriterion("merchant_name like", value, "merchantName");
        }

        public Criteria andMerchantTypeEqualTo(Integer value) {
            // Filters by the merchant type code, as in MerchantType: 0 system, 1 agent or 2
            // merchant.
            return addCriterion("merchant_type =", value, "merchantType");
        }

        public Criteria andRelevantOrderIdLike(String value) {
            // The pattern needs its own % wildcards, for example %123% to match any order number
            // that contains 123.
            return addCriterion("relevant_order_id like", value, "relevantOrderId");
        }

        public Criteria andTypeEqualTo(Integer value) {
            // Type codes are those of BalanceRecordType, so 2 selects recharges and 3 selects
            // withdrawals.
            return addCriterion("type =", value, "type");
        }
    }
}
