INSERT IGNORE INTO merchant (id, account, password, name, `key`, type, status, create_time)
VALUES (1, 'admin@pelmevex.com', 'Admin@123', '系统管理员', '6f1c2b0e4a8d4f3b9e7a5c1d2e3f4a5b', 0, 0, NOW());

INSERT IGNORE INTO channel (id, `key`, ori_name, show_name, type, status) VALUES
(1, 'alipay_qr', '支付宝当面付', '支付宝扫码', 1, 1),
(2, 'alipay_h5', '支付宝当面付H5', '支付宝H5', 1, 1),
(3, 'alipay_h5_native', '支付宝手机网站支付', '支付宝原生H5', 1, 1),
(4, 'wx_js', '微信公众号支付', '微信公众号', 2, 1),
(5, 'wx_h5', '微信H5支付', '微信H5', 2, 1),
(6, 'wx_qr', '微信扫码支付', '微信扫码', 2, 1),
(7, 'wx_jsqr', '微信公众号扫码', '微信公众号扫码', 2, 1);

INSERT IGNORE INTO system_parameters (`key`, `value`) VALUES
('domain', 'http://127.0.0.1:8080'),
('oAuth2Domain', 'http://127.0.0.1:8080'),
('cmsDomain', 'http://127.0.0.1:8080'),
('manager_id', '1'),
('merchant_withdraw_rate', '1'),
('agent_withdraw_rate', '0.5');
