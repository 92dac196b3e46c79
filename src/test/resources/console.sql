-- Console test data on top of example/data.sql: more groups, a non-admin user's rights, account books.
INSERT INTO T_BAS_SYSPARAM_GROUP (FID, FNUMBER, FNAME, FPARAM_FORMID, FPLUGINS, FPLUGINPARAM, FSTATUS, FSORT) VALUES
  (1000, 'off', 'Disabled group', 'bos_param_testapp', ' ', ' ', 'B', 0),
  (1003, 'base', 'Base parameters', 'bos_base_parameter', 'kd.x.P1;kd.x.P2', '{"k":1}', 'C', 4),
  (1004, 'tcon', 'Test parameters', 'tcon_param', ' ', ' ', 'C', 3);
INSERT INTO T_META_FORMDESIGN (FID, FNUMBER, FNAME, FBIZAPPID, FMODELTYPE) VALUES
  ('bos_base_parameter', 'bos_base_parameter', 'Base parameters', 'app2', 'ParameterFormModel'),
  ('tcon_param', 'tcon_param', 'Test parameters', ' ', 'ParameterFormModel');
INSERT INTO T_BD_ACCOUNTBOOKSTYPE (FID, FNUMBER, FNAME) VALUES (501, 'BT1', 'Main books');
INSERT INTO T_BD_ACCOUNTBOOKS (FID, FNUMBER, FNAME, FORGID, FBOOKSTYPEID) VALUES (601, 'AB1', 'Book one', 100000, 501);
INSERT INTO T_BAS_CUSTOMPARAM (FID, FKEY, FVALUE, FGROUPID) VALUES (1, 'old', 'o', 1002), (2, 'other', 'x', 1009);
INSERT INTO T_BAS_CUSTOMPARAM_APP (FID, FKEY, FVALUE, FAPPID, FSORT, FENABLE) VALUES
  (1, 'ap_b', 'b', 'app1', 1, '1'), (2, 'ap_a', 'a', 'app1', 0, '1'), (3, 'ap_off', 'f', 'app1', 2, '0'), (4, 'ap_x', 'x', 'app2', 0, '1');
INSERT INTO T_META_BIZAPP (FID, FNUMBER, FNAME, FBIZCLOUDID, FORGFUNC, FDEPLOYSTATUS, FSEQ) VALUES
  ('app3', 'demo_draft', 'Draft', 'cloud1', '15', '1', 3),
  ('app4', 'demo_off', 'Off', 'cloud1', '15', '2', 4),
  ('83bfebc8000037ac', 'demo_hidden', 'Hidden', 'cloud1', '15', '2', 5);
INSERT INTO T_BAS_SYSPARACONSOLE (FID, FCLOUDID, FAPPID, FFORMID, FENABLED) VALUES
  ('p_app3', ' ', 'app3', 'bos_param_testapp', '1'), ('p_app4', ' ', 'app4', 'bos_param_testapp', '0'),
  ('p_hid', ' ', '83bfebc8000037ac', 'bos_param_testapp', '1');
