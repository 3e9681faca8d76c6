/*
 * Query holder for the rate view, filterable by merchant id and channel id.
 */
package com.pelmevex.pay.model.mybatis;

public class VRateExample extends BaseExample<VRateExample.Criteria> {

    @Override
    protected Criteria newCriteria() {
        return new Criteria();
    }

    public static class Criteria extends GeneratedCriteria<Criteria> {

        public Criteria andMerchantIdEqualTo(Integer value) {
            return addCriterion("merchant_id =", value, "merchantId");
        }

        public Criteria andChannelIdEqualTo(Integer value) {
            // Together with andMerchantIdEqualTo, this picks at most one rate, since the two ids
            // form the rate key.
            return addCriterion("channel_id =", value, "channelId");
        }
    }
}
