/*
 * Query holder for channels, filterable by key and status.
 */
package com.pelmevex.pay.model.mybatis;

public class ChannelExample extends BaseExample<ChannelExample.Criteria> {

    @Override
    protected Criteria newCriteria() {
        return new Criteria();
    }

    public static class Criteria extends GeneratedCriteria<Criteria> {

        public Criteria andKeyEqualTo(String value) {
            // The column name key is quoted with backticks because KEY is a reserved word in
            // MySQL.
            return addCriterion("`key` =", value, "key");
        }

        public Criteria andStatusEqualTo(Integer value) {
            // A null value makes addCriterion throw a RuntimeException.
            return addCriterion("status =", value, "status");
        }
    }
}
