/*
 * Query holder for the merchant view, with equality or pattern conditions on the merchant's own
 * columns and on its agent.
 */
package com.pelmevex.pay.model.mybatis;

public class VMerchantExample extends BaseExample<VMerchantExample.Criteria> {

    @Override
    protected Criteria newCriteria() {
        return new Criteria();
    }

    public static class Criteria extends GeneratedCriteria<Criteria> {

        public Criteria andAccountEqualTo(String value) {
            // Exact match on the login account, unlike andAccountLike, which takes a pattern.
            return addCriterion("account =", value, "account");
        }

        public Criteria andAccountLike(String value) {
            // No wildcards are added, so a value without % works as an exact match, except that _
            // matches any single character.
            return addCriterion("account like", value, "account");
        }

        public Criteria andAgentIdEqualTo(Integer value) {
            // Selects the merchants that belong to one agent, by that agent's id.
            return addCriterion("agent_id =", value, "agentId");
        }

        public Criteria andAgentNameLike(String value) {
            return addCriterion("agent_name like", value, "agentName");
        }

        public Criteria andIdEqualTo(Integer value) {
            return addCriterion("id =", value, "id");
        }

        public Criteria andNameLike(String value) {
            return addCriterion("name like", value, "name");
        }

        public Criteria andStatusEqualTo(Integer value) {
            return addCriterion("status =", value, "status");
        }

        public Criteria andTelephoneLike(String value) {
            return addCriterion("telephone like", value, "telephone");
        }

        public Criteria andTypeEqualTo(Integer value) {
            // Type codes follow MerchantType, so 1 selects agents and 2 ordinary merchants.
            return addCriterion("type =", value, "type");
        }
    }
}
