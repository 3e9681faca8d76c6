/*
 * Reads and updates system parameters stored as key/value records through SystemParametersService.
 * get returns the matching records as one JSON object keyed by each record's key. updateSysParams
 * writes the two withdraw-rate parameters taken straight from the request form.
 */
package com.pelmevex.pay.controller;

import com.alibaba.fastjson.JSONObject;
import com.pelmevex.pay.annotation.RoleListen;
import com.pelmevex.pay.annotation.TokenListen;
import com.pelmevex.pay.model.Response;
import com.pelmevex.pay.model.mybatis.SystemParameters;
import com.pelmevex.pay.model.mybatis.SystemParametersExample;
import com.pelmevex.pay.service.SystemParametersService;
import com.pelmevex.pay.utils.ResponseUtil;
import com.pelmevex.pay.utils.StringUtil;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/system/params")
@TokenListen
public class SystemParametersController {

    private final SystemParametersService systemParametersService;
    /**
     * Spring injects a proxy that resolves to the current request, so getParameter reads the form
     * of whichever call is running.
     */
    private final HttpServletRequest request;

    @Autowired
    public SystemParametersController(SystemParametersService systemParametersService, HttpServletRequest request) {
        this.systemParametersService = systemParametersService;
        this.request = request;
    }

    @GetMapping("/get")
    public Response get(String key) {

        SystemParametersExample example = new SystemParametersExample();
        // With no key every parameter is selected; with a key only records whose key is exactly
        // equal.
        if (StringUtil.isNotEmpty(key)) {
            example.createCriteria().andKeyEqualTo(key);
        }

        List<SystemParameters> list = systemParametersService.selectByExample(example);

        JSONObject dataJson = new JSONObject();
        for (SystemParameters sysParams : list) {
            // Records sharing a key overwrite one another in the JSON, and the last one returned
            // wins.
            dataJson.put(sysParams.getKey(), sysParams);
        }

        return ResponseUtil.success(dataJson);
    }

    @PostMapping("/update")
    @RoleListen
    public Response updateSysParams() {

        // A parameter missing from the request yields null, and process still writes that null as
        // the value.
        String merchantWithdrawRate = request.getParameter("merchant_withdraw_rate");
        String agentWithdrawRate = request.getParameter("agent_withdraw_rate");

        process("merchant_withdraw_rate", merchantWithdrawRate);
        process("agent_withdraw_rate", agentWithdrawRate);

        return ResponseUtil.success();
    }

    private void process(String paramKey, String paramValue) {
        // Both callers pass non-empty literal keys, so this check never skips an update from here;
        // paramValue itself is not checked.
        if (StringUtil.isNotEmpty(paramKey)) {
            SystemParameters record = new SystemParameters();
            record.setKey(paramKey);
            record.setValue(paramValue);
            systemParametersService.updateByKey(record);
        }
    }
}
