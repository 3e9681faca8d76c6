/*
 * Builds filter conditions for the withdrawal-order view: order id by exact or like match,
 * merchant id, merchant name by like, status, and an inclusive create_time range. Each Criteria
 * method forwards a column fragment, the value and the property name to addCriterion and returns
 * the result for chaining.
 */
package com.pelmevex.pay.model.mybatis;

import java.util.Date;

public class VWithdrawOrderExample extends BaseExample<VWithdrawOrderExample.Criteria> {

    @Override
    protected Criteria newCriteria() {
        return new Criteria();
    }

    public static class Criteria extends GeneratedCriteria<Criteria> {

        public Criteria andOrderIdEqualTo(String value) {
            return addCriterion("order_id =", value, "orderId");
        }

        public Criteria andCreateTimeGreaterThanOrEqualTo(Date value) {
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

        /**
         * The value is passed as given; this class adds no wildcards.
         */
        public Criteria andOrderIdLike(String value) {
            return addCriterion("order_id like", value, "orderId");
        }

        /**
         * Status uses WithdrawOrder's codes: 0 awaiting review, 1 paid, 2 rejected.
         */
        public Criteria andStatusEqualTo(Integer value) {
            return addCriterion("status =", value, "status");
        }
    }
}
