/*
 * Query holder for accounts; its Criteria type declares no conditions of its own.
 */
package com.pelmevex.pay.model.mybatis;

public class AccountExample extends BaseExample<AccountExample.Criteria> {

    @Override
    protected Criteria newCriteria() {
        return new Criteria();
    }

    public static class Criteria extends GeneratedCriteria<Criteria> {


    }
}
