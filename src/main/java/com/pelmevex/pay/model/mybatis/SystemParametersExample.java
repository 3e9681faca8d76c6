/*
 * Query holder for system parameters, filterable only by key.
 */
package com.pelmevex.pay.model.mybatis;

public class SystemParametersExample extends BaseExample<SystemParametersExample.Criteria> {

    @Override
    protected Criteria newCriteria() {
        return new Criteria();
    }

    public static class Criteria extends GeneratedCriteria<Criteria> {

        public Criteria andKeyEqualTo(String value) {
            // Backticks quote the column name key, a reserved word in MySQL.
            return addCriterion("`key` =", value, "key");
        }
    }
}
