/*
 * Builds filter conditions on withdrawal orders, limited to an exact order id and an exact status.
 * Each method forwards to addCriterion and returns the result, so the two can be chained.
 */
package com.pelmevex.pay.model.mybatis;

public class WithdrawOrderExample extends BaseExample<WithdrawOrderExample.Criteria> {

    @Override
    protected Criteria newCriteria() {
        return new Criteria();
    }

    public static class Criteria extends GeneratedCriteria<Criteria> {

        public Criteria andOrderIdEqualTo(String value) {
            return addCriterion("order_id =", value, "orderId");
        }

        public Criteria andStatusEqualTo(Integer value) {
            return addCriterion("status =", value, "status");
        }
    }
}
