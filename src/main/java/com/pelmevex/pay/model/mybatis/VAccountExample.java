/*
 * Query holder for the account view. Each method appends one column condition and returns the same
 * criteria, so calls chain: createCriteria().andAgentIdEqualTo(3).andStatusEqualTo(0) yields
 * agent_id = 3 and status = 0.
 */
package com.pelmevex.pay.model.mybatis;

public class VAccountExample extends BaseExample<VAccountExample.Criteria> {

    @Override
    protected Criteria newCriteria() {
        return new Criteria();
    }

    public static class Criteria extends GeneratedCriteria<Criteria> {

        public Criteria andMerchantAccountEqualTo(String value) {
            return addCriterion("merchant_account =", value, "merchantAccount");
        }

        public Criteria andAgentIdEqualTo(Integer value) {
            return addCriterion("agent_id =", value, "agentId");
        }

        public Criteria andAgentNameLike(String value) {
            // Like conditions take the pattern exactly as given. No % wildcards are added, so a
            // caller must include them to match a substring, for example %abc%.
            return addCriterion("agent_name like", value, "agentName");
        }

        public Criteria andChannelKeyEqualTo(String value) {
            return addCriterion("channel_key =", value, "channelKey");
        }

        public Criteria andIdEqualTo(Integer value) {
            return addCriterion("id =", value, "id");
        }

        public Criteria andMerchantAccountLike(String value) {
            return addCriterion("merchant_account like", value, "merchantAccount");
        }

        public Criteria andMerchantIdEqualTo(Integer value) {
            return addCriterion("merchant_id =", value, "merchantId");
        }

        public Criteria andMerchantIdNotEqualTo(Integer value) {
            // Uses <>, so under SQL null rules a row whose merchant_id is null does not match.
            return addCriterion("merchant_id <>", value, "merchantId");
        }

        public Criteria andMerchantNameLike(String value) {
            return addCriterion("merchant_name like", value, "merchantName");
        }

        public Criteria andNameLike(String value) {
            return addCriterion("name like", value, "name");
        }

        public Criteria andStatusEqualTo(Integer value) {
            return addCriterion("status =", value, "status");
        }

        public Criteria andChannelStatusEqualTo(Integer value) {
            // Checks the channel's status, for example ChannelStatus.USABLE's 1, not the status of
            // the account row.
            return addCriterion("channel_status =", value, "channelStatus");
        }
    }
}
