/*
 * Builds filter conditions for queries on the trade-order view. A caller obtains a Criteria from
 * the example and chains its methods. Each method hands three things to addCriterion: a
 * column-and-operator fragment, the value, and the Java property name. The conditions mix exact
 * matches on ids and statuses, like matches on names and order numbers, and bounds on create_time.
 */
package com.pelmevex.pay.model.mybatis;

import java.util.Date;

/**
 * The generic argument ties BaseExample to the nested Criteria, so the criteria it manages carry
 * this view's column methods.
 */
public class VTradeOrderExample extends BaseExample<VTradeOrderExample.Criteria> {

    /**
     * Factory hook that returns a fresh Criteria on each call, with no conditions in it yet.
     */
    @Override
    protected Criteria newCriteria() {
        return new Criteria();
    }

    /**
     * Each method returns addCriterion's result typed as Criteria, so calls chain. For example,
     * andMerchantIdEqualTo(5).andPayStatusEqualTo(1) restricts the query to merchant 5 with pay
     * status 1.
     */
    public static class Criteria extends GeneratedCriteria<Criteria> {

        public Criteria andMerchantOrderIdEqualTo(String value) {
            return addCriterion("merchant_order_id =", value, "merchantOrderId");
        }

        public Criteria andPayStatusEqualTo(Integer value) {
            return addCriterion("pay_status =", value, "payStatus");
        }

        public Criteria andPlatformOrderIdEqualTo(String value) {
            return addCriterion("platform_order_id =", value, "platformOrderId");
        }

        public Criteria andChargeStatusEqualTo(Integer value) {
            return addCriterion("charge_status =", value, "chargeStatus");
        }

        public Criteria andNotifyStatusEqualTo(Integer value) {
            return addCriterion("notify_status =", value, "notifyStatus");
        }

        /**
         * Not-equal on notify_status, for selecting orders whose notification is in any state but
         * the given one.
         */
        public Criteria andNotifyStatusNotEqualTo(Integer value) {
            return addCriterion("notify_status <>", value, "notifyStatus");
        }

        public Criteria andAccountIdEqualTo(Integer value) {
            return addCriterion("account_id =", value, "accountId");
        }

        /**
         * Like conditions pass the value unchanged, and this class adds no % wildcards, so a
         * partial match needs them in the value.
         */
        public Criteria andAccountNameLike(String value) {
            return addCriterion("account_name like", value, "accountName");
        }

        public Criteria andAgentIdEqualTo(Integer value) {
            return addCriterion("agent_id =", value, "agentId");
        }

        public Criteria andAgentNameLike(String value) {
            return addCriterion("agent_name like", value, "agentName");
        }

        public Criteria andChannelKeyEqualTo(String value) {
            return addCriterion("channel_key =", value, "channelKey");
        }

        /**
         * Paired with andCreateTimeLessThanOrEqualTo, this gives an inclusive range, added as two
         * separate conditions on create_time.
         */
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
         * Like counterpart of andMerchantOrderIdEqualTo at 139; the value goes to addCriterion as
         * given.
         */
        public Criteria andMerchantOrderIdLike(String value) {
            return addCriterion("merchant_order_id like", value, "merchantOrderId");
        }

        public Criteria andPlatformOrderIdLike(String value) {
            return addCriterion("platform_order_id like", value, "platformOrderId");
        }

        public Criteria andSuperiorOrderIdLike(String value) {
            return addCriterion("superior_order_id like", value, "superiorOrderId");
        }

        /**
         * Exclusive upper bound. Combined with a lower bound at one day's midnight and this bound
         * at the next day's midnight, it covers the whole first day without matching the second
         * midnight.
         */
        public Criteria andCreateTimeLessThan(Date value) {
            return addCriterion("create_time <", value, "createTime");
        }
    }
}
