/*
 * Mapper for VTradeOrder rows that adds a BLOB query, an aggregate sum, and merchant and account
 * statistics returned as JSON objects.
 */
package com.pelmevex.pay.dao;

import com.alibaba.fastjson.JSONObject;
import com.pelmevex.pay.model.mybatis.VTradeOrderExample;
import com.pelmevex.pay.model.mybatis.VTradeOrderWithBLOBs;

import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public interface VTradeOrderDAO extends MyBatisBaseDao<VTradeOrderWithBLOBs, Integer, VTradeOrderExample> {

    List<VTradeOrderWithBLOBs> selectByExampleWithBLOBs(VTradeOrderExample vTradeOrderExample);

    /**
     * Returns one JSONObject of aggregates for the rows the example selects.
     */
    JSONObject sumByExample(VTradeOrderExample vTradeOrderExample);

    /**
     * Each statistics query is paired with a count method that takes the same example, so one
     * example can give both a page of results and its total.
     */
    List<JSONObject> statisticalMerchantByExample(VTradeOrderExample vTradeOrderExample);

    long countStatisticalMerchantByExample(VTradeOrderExample vTradeOrderExample);

    List<JSONObject> statisticalAccountByExample(VTradeOrderExample vTradeOrderExample);

    long countStatisticalAccountByExample(VTradeOrderExample vTradeOrderExample);
}
