/*
 * Serves HTTP endpoints under /wx/micro for merchant application records and related WeChat
 * operations. The list endpoint turns query parameters into one MyBatis example. It uses that
 * example both to fetch a page of stored applications and to count them. The other endpoints check
 * their input and pass it straight to WxService. Each one wraps the service result, or nothing, in
 * a success Response.
 */
package com.pelmevex.pay.controller;

import com.alibaba.fastjson.JSONObject;
import com.pelmevex.pay.annotation.RoleListen;
import com.pelmevex.pay.annotation.TokenListen;
import com.pelmevex.pay.model.Response;
import com.pelmevex.pay.model.mybatis.WxMicroApplyExample;
import com.pelmevex.pay.model.mybatis.WxMicroApplyWithBLOBs;
import com.pelmevex.pay.model.request.WxMicroAlterRequest;
import com.pelmevex.pay.model.request.WxMicroApplyInsertRequest;
import com.pelmevex.pay.model.request.WxMicroApplyQueryRequest;
import com.pelmevex.pay.model.request.WxMicroBindRequest;
import com.pelmevex.pay.service.WxMicroApplyService;
import com.pelmevex.pay.service.WxService;
import com.pelmevex.pay.utils.DateUtil;
import com.pelmevex.pay.utils.ResponseUtil;
import com.pelmevex.pay.utils.StringUtil;

import java.io.IOException;
import java.util.List;

import javax.validation.constraints.NotBlank;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

@RestController
@RequestMapping("/wx/micro")
@TokenListen
@Validated
@RoleListen
public class WxMicroApplyController {

    private static final Logger log = LoggerFactory.getLogger(WxMicroApplyController.class);

    private final WxMicroApplyService wxMicroApplyService;
    private final WxService wxService;

    /**
     * The services arrive through the constructor and are held in final fields, so the controller
     * keeps no mutable state between requests.
     */
    @Autowired
    public WxMicroApplyController(WxMicroApplyService wxMicroApplyService, WxService wxService) {
        this.wxMicroApplyService = wxMicroApplyService;
        this.wxService = wxService;
    }

    /**
     * Builds filters, sort order and optional paging into one example, then returns a JSON object
     * holding "list" (the matching rows) and "count" (the total from the same example).
     */
    @GetMapping("/apply/list/get")
    public Response getOrderList(WxMicroApplyQueryRequest queryParam) {
        WxMicroApplyExample example = new WxMicroApplyExample();
        // Limit and offset are set only when paging is requested; otherwise every matching row is
        // returned.
        if (queryParam.isPage()) {
            example.setLimit(queryParam.getLimit());
            example.setOffset(queryParam.getOffset());
        }

        // Worked example: sortfield "create_time" with sorttype "asc" gives "create_time asc,id
        // DESC". A missing or non-matching field or direction leaves just "id DESC".
        String sortfield = queryParam.getSortfield();
        String sorttype = queryParam.getSorttype();
        StringBuilder clause = new StringBuilder();
        // only plain column names and ASC/DESC go into the ORDER BY clause
        if (!StringUtil.isEmpty(sortfield) && !StringUtil.isEmpty(sorttype)
                && sortfield.matches("[A-Za-z0-9_]+") && sorttype.matches("(?i)ASC|DESC")) {
            clause.append(sortfield).append(" ").append(sorttype).append(",");
        }
        // "id DESC" is always appended last, so rows that tie on the chosen field still come back
        // in a fixed order.
        clause.append("id").append(" ").append("DESC");
        example.setOrderByClause(clause.toString());

        WxMicroApplyExample.Criteria criteria = example.createCriteria();

        // Both date bounds are parsed with the pattern "yyyy-MM-dd HH:mm:ss" and are inclusive.
        // Either bound may be given alone.
        if (StringUtil.isNotEmpty(queryParam.getDateBegin())) {
            criteria.andCreateTimeGreaterThanOrEqualTo(DateUtil.formatStrToDate(queryParam.getDateBegin(), "yyyy-MM-dd HH:mm:ss"));
        }

        if (StringUtil.isNotEmpty(queryParam.getDateEnd())) {
            criteria.andCreateTimeLessThanOrEqualTo(DateUtil.formatStrToDate(queryParam.getDateEnd(), "yyyy-MM-dd HH:mm:ss"));
        }

        // The text filters wrap the input in "%", so a value matches anywhere in its column. For
        // example, "123" matches "A1234".
        if (StringUtil.isNotEmpty(queryParam.getApplymentId())) {
            criteria.andApplymentIdLike("%" + queryParam.getApplymentId() + "%");
        }
        if (StringUtil.isNotEmpty(queryParam.getBusinessCode())) {
            criteria.andBusinessCodeLike("%" + queryParam.getBusinessCode() + "%");
        }
        if (StringUtil.isNotEmpty(queryParam.getSubMchId())) {
            criteria.andSubMchIdLike("%" + queryParam.getSubMchId() + "%");
        }
        if (StringUtil.isNotEmpty(queryParam.getMerchantShortname())) {
            criteria.andMerchantShortnameLike("%" + queryParam.getMerchantShortname() + "%");
        }
        if (StringUtil.isNotEmpty(queryParam.getIdCardName())) {
            criteria.andIdCardNameLike("%" + queryParam.getIdCardName() + "%");
        }
        if (StringUtil.isNotEmpty(queryParam.getContactPhone())) {
            criteria.andContactPhoneLike("%" + queryParam.getContactPhone() + "%");
        }
        // Unlike the text filters, the state must match exactly.
        if (StringUtil.isNotEmpty(queryParam.getApplymentState())) {
            criteria.andApplymentStateEqualTo(queryParam.getApplymentState());
        }

        // Both calls share the example built above, so the count reflects the same filters as the
        // list.
        List<WxMicroApplyWithBLOBs> list = wxMicroApplyService.selectByExample(example);
        long count = wxMicroApplyService.countByExample(example);

        JSONObject dataJson = new JSONObject();
        dataJson.put("list", list);
        dataJson.put("count", count);
        return ResponseUtil.success(dataJson);
    }

    /**
     * The uploaded file goes to WxService unchanged, and whatever that call returns becomes the
     * response data.
     */
    @PostMapping("/apply/media/upload")
    public Response uploadMedia(@RequestParam("file") MultipartFile multipartFile) throws IOException {
        return ResponseUtil.success(wxService.uploadMedia(multipartFile));
    }

    @PostMapping("/apply")
    public Response apply(@Validated WxMicroApplyInsertRequest wxMicroApplyInsertRequest) throws IOException {
        wxService.applyMicro(wxMicroApplyInsertRequest);
        return ResponseUtil.success();
    }

    /**
     * A blank applymentId is rejected with the given message. Otherwise the state WxService
     * returns is sent back as the data.
     */
    @PostMapping("/apply/state/get")
    public Response getApplyState(@NotBlank(message = "请输入申请编号") String applymentId) throws IOException {
        return ResponseUtil.success(wxService.getApplyState(applymentId));
    }

    @PostMapping("/alter")
    public Response alter(@Validated WxMicroAlterRequest wxMicroAlterRequest) throws IOException {
        wxService.alterMicro(wxMicroAlterRequest);
        return ResponseUtil.success();
    }

    @PostMapping("/bind")
    public Response bind(@Validated WxMicroBindRequest wxMicroBindRequest) throws IOException {
        wxService.bindBankCard(wxMicroBindRequest);
        return ResponseUtil.success();
    }

    /**
     * The path has no leading slash but still sits under the class prefix. Both subMchId and
     * dataStr must be non-blank before reWithdraw runs.
     */
    @PostMapping("rewithdraw")
    public Response rewithdraw(
            @NotBlank(message = "子商户号不能为空") String subMchId,
            @NotBlank(message = "自动提现单提现日期不能为空") String dataStr) {
        wxService.reWithdraw(subMchId, dataStr);
        return ResponseUtil.success();
    }

}
