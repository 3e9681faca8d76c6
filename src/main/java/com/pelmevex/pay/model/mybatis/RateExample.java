/*
 * Query holder for rates; its Criteria type declares no conditions of its own.
 */
package com.pelmevex.pay.model.mybatis;

public class RateExample extends BaseExample<RateExample.Criteria> {

    @Override
    protected Criteria newCriteria() {
        return new Criteria();
    }

    public static class Criteria extends GeneratedCriteria<Criteria> {


    }
}
