/*
 * Query holder for balance records; its Criteria declares no conditions of its own, so only
 * BaseExample's ordering and paging apply.
 */
package com.pelmevex.pay.model.mybatis;

public class BalanceRecordExample extends BaseExample<BalanceRecordExample.Criteria> {

    @Override
    protected Criteria newCriteria() {
        return new Criteria();
    }

    public static class Criteria extends GeneratedCriteria<Criteria> {


    }
}
