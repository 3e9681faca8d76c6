/*
 * Query holder for merchants; its Criteria type declares no conditions of its own.
 */
package com.pelmevex.pay.model.mybatis;

public class MerchantExample extends BaseExample<MerchantExample.Criteria> {

    @Override
    protected Criteria newCriteria() {
        return new Criteria();
    }

    public static class Criteria extends GeneratedCriteria<Criteria> {


    }
}
