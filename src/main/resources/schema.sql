CREATE TABLE IF NOT EXISTS merchant (
    id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    account VARCHAR(64) NOT NULL UNIQUE COMMENT '登录账号(邮箱)',
    password VARCHAR(64) NOT NULL,
    name VARCHAR(64),
    telephone VARCHAR(32),
    `key` VARCHAR(64) COMMENT '接口秘钥',
    type INT NOT NULL DEFAULT 2 COMMENT '0-系统 1-代理商 2-商户',
    agent_id INT,
    balance DECIMAL(20, 2) NOT NULL DEFAULT 0,
    status INT NOT NULL DEFAULT 0 COMMENT '0-正常 1-冻结',
    login_ip VARCHAR(64),
    login_time DATETIME,
    create_time DATETIME
);

CREATE TABLE IF NOT EXISTS channel (
    id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    `key` VARCHAR(32) NOT NULL UNIQUE,
    ori_name VARCHAR(64),
    show_name VARCHAR(64),
    type INT NOT NULL COMMENT '1-支付宝 2-微信',
    status INT NOT NULL DEFAULT 1 COMMENT '1-可用 0-不可用'
);

CREATE TABLE IF NOT EXISTS account (
    id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    name VARCHAR(64) NOT NULL,
    channel_id INT NOT NULL,
    merchant_id INT NOT NULL,
    super_app_id VARCHAR(64),
    super_mch_id VARCHAR(64),
    super_sub_appid VARCHAR(64),
    super_sub_mch_id VARCHAR(64),
    super_app_auth_token VARCHAR(128),
    super_store_id VARCHAR(64),
    super_public_key TEXT,
    super_merchant_public_key TEXT,
    super_merchant_private_key TEXT,
    status INT NOT NULL DEFAULT 0 COMMENT '0-可用 1-禁用',
    create_time DATETIME,
    day_limit DECIMAL(20, 2) NOT NULL DEFAULT 0,
    day_statistic DECIMAL(20, 2) NOT NULL DEFAULT 0,
    per_max DECIMAL(20, 2) NOT NULL DEFAULT 0,
    per_min DECIMAL(20, 2) NOT NULL DEFAULT 0,
    rate INT NOT NULL DEFAULT 0 COMMENT '万分位'
);

CREATE TABLE IF NOT EXISTS rate (
    merchant_id INT NOT NULL,
    channel_id INT NOT NULL,
    rate INT NOT NULL DEFAULT 0 COMMENT '万分位',
    status INT NOT NULL DEFAULT 0 COMMENT '1-开通 0-关闭',
    PRIMARY KEY (merchant_id, channel_id)
);

CREATE TABLE IF NOT EXISTS trade_order (
    id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    superior_order_id VARCHAR(64),
    platform_order_id VARCHAR(64) NOT NULL UNIQUE,
    merchant_order_id VARCHAR(64) NOT NULL,
    merchant_id INT NOT NULL,
    account_id INT NOT NULL,
    amount DECIMAL(20, 2) NOT NULL,
    create_time DATETIME,
    super_notify_time DATETIME,
    platform_notify_time DATETIME,
    pay_status INT NOT NULL DEFAULT 0 COMMENT '0-未支付 1-已支付 2-已关闭',
    notify_status INT NOT NULL DEFAULT 0 COMMENT '0-未通知 1-已通知 2-通知失败',
    notify_count INT NOT NULL DEFAULT 0,
    charge_status INT NOT NULL DEFAULT 0 COMMENT '0-未入账 1-已入账',
    return_url VARCHAR(1024),
    notify_url VARCHAR(1024),
    body VARCHAR(255),
    rate INT,
    charge DECIMAL(20, 2) NOT NULL DEFAULT 0,
    agent_charge DECIMAL(20, 2) NOT NULL DEFAULT 0,
    cost_charge DECIMAL(20, 2) NOT NULL DEFAULT 0,
    platform_charge DECIMAL(20, 2) NOT NULL DEFAULT 0,
    buyer_logon_id VARCHAR(128),
    ip VARCHAR(64),
    KEY idx_trade_order_merchant_order_id (merchant_order_id)
);

CREATE TABLE IF NOT EXISTS recharge_order (
    id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    order_id VARCHAR(64) NOT NULL UNIQUE,
    merchant_id INT NOT NULL,
    account_id INT NOT NULL,
    amount DECIMAL(20, 2) NOT NULL,
    create_time DATETIME,
    process_time DATETIME,
    status INT NOT NULL DEFAULT 0 COMMENT '0-待支付 1-已支付 2-已关闭',
    super_order_id VARCHAR(64)
);

CREATE TABLE IF NOT EXISTS withdraw_order (
    id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    order_id VARCHAR(64) NOT NULL UNIQUE,
    merchant_id INT NOT NULL,
    amount DECIMAL(20, 2) NOT NULL,
    charge DECIMAL(20, 2) NOT NULL DEFAULT 0,
    create_time DATETIME,
    process_time DATETIME,
    status INT NOT NULL DEFAULT 0 COMMENT '0-待审核 1-已打款 2-已驳回',
    card_holder VARCHAR(64),
    card_number VARCHAR(64),
    card_bank_name VARCHAR(64),
    card_bank_branch VARCHAR(128),
    card_telephone VARCHAR(32)
);

CREATE TABLE IF NOT EXISTS balance_record (
    id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    merchant_id INT NOT NULL,
    type INT NOT NULL,
    difference DECIMAL(20, 2) NOT NULL,
    `before` DECIMAL(20, 2) NOT NULL,
    `after` DECIMAL(20, 2) NOT NULL,
    reason VARCHAR(255),
    relevant_order_id VARCHAR(64),
    create_time DATETIME
);

CREATE TABLE IF NOT EXISTS system_parameters (
    id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    `key` VARCHAR(64) NOT NULL UNIQUE,
    `value` TEXT
);

CREATE TABLE IF NOT EXISTS wx_micro_apply (
    id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    applyment_id VARCHAR(64) NOT NULL UNIQUE,
    business_code VARCHAR(64),
    id_card_name VARCHAR(64),
    id_card_number VARCHAR(32),
    account_bank VARCHAR(64),
    bank_address_code VARCHAR(16),
    bank_name VARCHAR(128),
    account_number VARCHAR(64),
    store_name VARCHAR(128),
    store_address_code VARCHAR(16),
    store_street VARCHAR(255),
    merchant_shortname VARCHAR(64),
    service_phone VARCHAR(32),
    product_desc VARCHAR(64),
    rate VARCHAR(16),
    contact_phone VARCHAR(32),
    sub_mch_id VARCHAR(64),
    applyment_state VARCHAR(32),
    applyment_state_desc VARCHAR(64),
    sign_url TEXT,
    audit_detail TEXT,
    create_time DATETIME
);

CREATE OR REPLACE VIEW v_merchant AS
SELECT m.*, a.account AS agent_account, a.name AS agent_name
FROM merchant m
LEFT JOIN merchant a ON a.id = m.agent_id;

CREATE OR REPLACE VIEW v_account AS
SELECT acc.*, m.account AS merchant_account, m.type AS merchant_type, m.name AS merchant_name,
       m.status AS merchant_status, m.agent_id AS agent_id, a.name AS agent_name,
       c.`key` AS channel_key, c.show_name AS channel_show_name, c.status AS channel_status, c.type AS channel_type
FROM account acc
JOIN merchant m ON m.id = acc.merchant_id
LEFT JOIN merchant a ON a.id = m.agent_id
JOIN channel c ON c.id = acc.channel_id;

CREATE OR REPLACE VIEW v_rate AS
SELECT r.*, c.`key` AS channel_key, c.show_name AS channel_show_name
FROM rate r
JOIN channel c ON c.id = r.channel_id;

CREATE OR REPLACE VIEW v_trade_order AS
SELECT t.*, m.account AS merchant_account, m.name AS merchant_name, m.telephone AS merchant_telephone,
       m.balance AS merchant_balance, m.status AS merchant_status, m.agent_id AS agent_id,
       a.account AS agent_account, a.name AS agent_name, a.telephone AS agent_telephone, a.status AS agent_status,
       acc.name AS account_name, acc.super_app_id AS account_super_app_id, acc.super_mch_id AS account_super_mch_id,
       acc.super_sub_appid AS account_super_sub_appid, acc.super_public_key AS account_super_public_key,
       c.id AS channel_id, c.`key` AS channel_key, c.ori_name AS channel_ori_name, c.show_name AS channel_show_name,
       c.status AS channel_status, c.type AS channel_type
FROM trade_order t
JOIN merchant m ON m.id = t.merchant_id
LEFT JOIN merchant a ON a.id = m.agent_id
JOIN account acc ON acc.id = t.account_id
JOIN channel c ON c.id = acc.channel_id;

CREATE OR REPLACE VIEW v_recharge_order AS
SELECT r.*, m.account AS merchant_account, m.type AS merchant_type, m.name AS merchant_name,
       m.telephone AS merchant_telephone, m.status AS merchant_status, m.agent_id AS agent_id,
       a.account AS agent_account, a.name AS agent_name, a.telephone AS agent_telephone, a.status AS agent_status,
       acc.name AS account_name, c.id AS channel_id, c.`key` AS channel_key, c.ori_name AS channel_ori_name,
       c.show_name AS channel_show_name, c.status AS channel_status, c.type AS channel_type
FROM recharge_order r
JOIN merchant m ON m.id = r.merchant_id
LEFT JOIN merchant a ON a.id = m.agent_id
JOIN account acc ON acc.id = r.account_id
JOIN channel c ON c.id = acc.channel_id;

CREATE OR REPLACE VIEW v_withdraw_order AS
SELECT w.*, m.account AS merchant_account, m.type AS merchant_type, m.name AS merchant_name,
       m.telephone AS merchant_telephone, m.status AS merchant_status, m.agent_id AS agent_id,
       a.account AS agent_account, a.name AS agent_name, a.telephone AS agent_telephone, a.status AS agent_status
FROM withdraw_order w
JOIN merchant m ON m.id = w.merchant_id
LEFT JOIN merchant a ON a.id = m.agent_id;

CREATE OR REPLACE VIEW v_balance_record AS
SELECT b.*, m.type AS merchant_type, m.account AS merchant_account, m.name AS merchant_name,
       m.agent_id AS agent_id, a.name AS agent_name
FROM balance_record b
JOIN merchant m ON m.id = b.merchant_id
LEFT JOIN merchant a ON a.id = m.agent_id;
