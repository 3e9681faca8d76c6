package com.pelmevex.pay;

import com.alibaba.fastjson.JSONObject;
import com.pelmevex.pay.stubs.StubServer;

import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.context.ActiveProfiles;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.test.web.servlet.request.MockMvcRequestBuilders;


/**
 * Runs against the whole application on the local MariaDB, Redis and RabbitMQ, with the test
 * database and Redis index of the "test" profile, and against the local stand-in for the outside
 * servers (stubs/) with the credentials of the "stubs" profile.
 */
@SpringBootTest
@AutoConfigureMockMvc
@ActiveProfiles({"stubs", "test"})
public abstract class BaseTest {

    static {
        // Once per test JVM; ports already held by a stand-in started by hand are left to it.
        try {
            StubServer.start();
        } catch (Exception e) {
            throw new IllegalStateException("the stand-in in stubs/ did not start", e);
        }
    }

    protected static final String ADMIN = "admin@pelmevex.com";
    protected static final String ADMIN_PASSWORD = "Admin@123";

    @Autowired
    protected MockMvc mvc;

    @Autowired
    protected JdbcTemplate jdbc;

    protected static String unique(String prefix) {
        return prefix + UUID.randomUUID().toString().replace("-", "").substring(0, 12);
    }

    /**
     * Performs the request and parses the body as JSON.
     */
    protected JSONObject call(MockHttpServletRequestBuilder request, String... params) throws Exception {
        for (int i = 0; i < params.length; i += 2) {
            request.param(params[i], params[i + 1]);
        }
        return JSONObject.parseObject(mvc.perform(request).andReturn().getResponse().getContentAsString());
    }

    protected JSONObject get(String url, String... params) throws Exception {
        return call(MockMvcRequestBuilders.get(url), params);
    }

    protected JSONObject post(String url, String... params) throws Exception {
        return call(MockMvcRequestBuilders.post(url), params);
    }

    protected String login(String account, String password) throws Exception {
        return post("/merchant/login", "account", account, "password", password)
                .getJSONObject("data").getString("access_token");
    }
}
