/*
 * Carries paging, sorting and date-range request parameters, with Lombok generating the accessors,
 * and derives whether paging applies and the row offset.
 */
package com.pelmevex.pay.model;

import java.io.Serializable;

import lombok.Data;

@Data
public class PageParam implements Serializable {

    /**
     * 当前页码
     */
    private Long page;
    /**
     * 每页条数
     */
    private Integer limit;
    /**
     * 排序字段
     */
    private String sortfield;
    /**
     * 排序方式
     */
    private String sorttype;
    /**
     * 起始时间
     */
    private String dateBegin;
    /**
     * 截止时间
     */
    private String dateEnd;

    public boolean isPage() {
        // Paging applies only when both page and limit are present and positive; a page of 0 or a
        // null limit means no paging.
        return page != null && page > 0 && limit != null && limit > 0;
    }

    /**
     * Call this only when isPage is true, since unboxing a null page or limit throws
     * NullPointerException; page 3 with limit 20 gives (3 - 1) * 20 = 40.
     */
    public Long getOffset() {
        return (page - 1) * limit;
    }

}
