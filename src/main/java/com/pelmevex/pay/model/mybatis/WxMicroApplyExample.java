/*
 * Builds filter conditions for micro-merchant application queries. It offers exact or like match
 * on applyment_id, exact match on applyment_state, like match on business code, contact phone,
 * ID-card name, short name and sub-merchant id, and an inclusive create_time range. Each Criteria
 * method passes a column fragment, the value and the property name to addCriterion and returns the
 * result so calls chain.
 */
package com.pelmevex.pay.model.mybatis;

import java.util.Date;

public class WxMicroApplyExample extends BaseExample<WxMicroApplyExample.Criteria> {

    @Override
    protected Criteria newCriteria() {
        return new Criteria();
    }

    public static class Criteria extends GeneratedCriteria<Criteria> {

        public Criteria andApplymentIdEqualTo(String value) {
            return addCriterion("applyment_id =", value, "applymentId");
        }

        /**
         * The like variant passes the value as given; this class adds no wildcards.
         */
        public Criteria andApplymentIdLike(String value) {
            return addCriterion("applyment_id like", value, "applymentId");
        }

        /**
         * Compared as a String, matching the String applymentState field.
         */
        public Criteria andApplymentStateEqualTo(String value) {
            return addCriterion("applyment_state =", value, "applymentState");
        }

        public Criteria andBusinessCodeLike(String value) {
            return addCriterion("business_code like", value, "businessCode");
        }

        public Criteria andContactPhoneLike(String value) {
            return addCriterion("contact_phone like", value, "contactPhone");
        }

        /**
         * Combine with andCreateTimeLessThanOrEqualTo for a range that includes both ends.
         */
        public Criteria andCreateTimeGreaterThanOrEqualTo(Date value) {
            return addCriterion("create_time >=", value, "createTime");
        }

        public Criteria andCreateTimeLessThanOrEqualTo(Date value) {
            return addCriterion("create_time <=", value, "createTime");
        }

        public Criteria andIdCardNameLike(String value) {
            return addCriterion("id_card_name like", value, "idCardName");
        }

        public Criteria andMerchantShortnameLike(String value) {
            return addCriterion("merchant_shortname like", value, "merchantShortname");
        }

        public Criteria andSubMchIdLike(String value) {
            return addCriterion("sub_mch_id like", value, "subMchId");
        }
    }
}
