/*
 * Query holder for recharge orders, filterable by status, latest creation time and order number.
 */
package com.pelmevex.pay.model.mybatis;

import java.util.Date;

public class RechargeOrderExample extends BaseExample<RechargeOrderExample.Criteria> {

    @Override
    protected Criteria newCriteria() {
        return new Criteria();
    }

    public static class Criteria extends GeneratedCriteria<Criteria> {

        public Criteria andStatusEqualTo(Integer value) {
            // Takes the status codes 0, 1 or 2 from the class comment of RechargeOrder.
            return addCriterion("status =", value, "status");
        }

        public Criteria andCreateTimeLessThanOrEqualTo(Date value) {
            // Inclusive bound, so an order created exactly at value still matches.
            return addCriterion("create_time <=", value, "createTime");
        }

        public Criteria andOrderIdEqualTo(String value) {
            // Exact match on the order number; a null value throws from addCriterion.
            return addCriterion("order_id =", value, "orderId");
        }
    }
}
