/*
 * Query holder for trade orders, with conditions on pay status, creation time and platform order
 * number.
 */
package com.pelmevex.pay.model.mybatis;

import java.util.Date;

public class TradeOrderExample extends BaseExample<TradeOrderExample.Criteria> {

    @Override
    protected Criteria newCriteria() {
        return new Criteria();
    }

    public static class Criteria extends GeneratedCriteria<Criteria> {

        public Criteria andPayStatusEqualTo(Integer value) {
            // Compares against the integer codes of PayStatus: 0, 1 or 2.
            return addCriterion("pay_status =", value, "payStatus");
        }

        public Criteria andCreateTimeLessThanOrEqualTo(Date value) {
            // Inclusive upper bound, so an order created exactly at value matches.
            return addCriterion("create_time <=", value, "createTime");
        }

        public Criteria andPlatformOrderIdEqualTo(String value) {
            // Exact match on the platform order number; a null value throws from addCriterion.
            return addCriterion("platform_order_id =", value, "platformOrderId");
        }
    }
}
