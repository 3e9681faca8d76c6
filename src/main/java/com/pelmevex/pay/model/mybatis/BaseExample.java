package com.pelmevex.pay.model.mybatis;

import java.util.ArrayList;
import java.util.List;

/**
 * Criterion machinery shared by the Example classes. Each Criteria holds conditions joined with
 * AND; the ored criteria are joined with OR. limit and offset page the select statements only.
 */
public abstract class BaseExample<C extends BaseExample.GeneratedCriteria<C>> {

    protected String orderByClause;

    protected Integer limit;

    protected Long offset;

    protected final List<C> oredCriteria = new ArrayList<>();

    /**
     * The first criteria created is also the one the where clause uses.
     */
    public C createCriteria() {
        C criteria = newCriteria();
        if (oredCriteria.isEmpty()) {
            oredCriteria.add(criteria);
        }
        return criteria;
    }

    protected abstract C newCriteria();

    public List<C> getOredCriteria() {
        return oredCriteria;
    }

    public String getOrderByClause() {
        return orderByClause;
    }

    public void setOrderByClause(String orderByClause) {
        this.orderByClause = orderByClause;
    }

    public Integer getLimit() {
        return limit;
    }

    public void setLimit(Integer limit) {
        this.limit = limit;
    }

    public Long getOffset() {
        return offset;
    }

    public void setOffset(Long offset) {
        this.offset = offset;
    }

    public static class GeneratedCriteria<C extends GeneratedCriteria<C>> {

        protected final List<Criterion> criteria = new ArrayList<>();

        public boolean isValid() {
            return !criteria.isEmpty();
        }

        public List<Criterion> getCriteria() {
            return criteria;
        }

        /**
         * condition is a column and operator, such as "id =", and value is bound as a parameter.
         */
        @SuppressWarnings("unchecked")
        protected C addCriterion(String condition, Object value, String property) {
            if (value == null) {
                throw new RuntimeException("Value for " + property + " cannot be null");
            }
            criteria.add(new Criterion(condition, value));
            return (C) this;
        }
    }

    public static class Criterion {

        private final String condition;

        private final Object value;

        protected Criterion(String condition, Object value) {
            this.condition = condition;
            this.value = value;
        }

        public String getCondition() {
            return condition;
        }

        public Object getValue() {
            return value;
        }
//CRITERIA
    }
}
