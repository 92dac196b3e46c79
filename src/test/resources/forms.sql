-- Forms data (after example/data.sql): bills of app1/app2 in the metadata tables, a third app bound to a plain parameter form, an undeployed app, stored values.
INSERT INTO T_META_BIZAPP (FID, FNUMBER, FNAME, FBIZCLOUDID, FORGFUNC, FSEQ) VALUES ('app3', 'demo_fin', 'Finance', 'cloud1', '15', 3);
INSERT INTO T_META_BIZAPP (FID, FNUMBER, FNAME, FBIZCLOUDID, FDEPLOYSTATUS, FSEQ) VALUES ('app5', 'demo_undeployed', 'Undeployed', 'cloud1', '0', 5);
INSERT INTO T_META_BIZAPP (FID, FNUMBER, FNAME, FBIZCLOUDID, FMASTERID, FSEQ, FVISIBLE) VALUES ('app1x', 'demo_sales_ext', 'Sales ext', 'cloud1', 'app1', 4, '0');
INSERT INTO T_BAS_SYSPARACONSOLE (FID, FCLOUDID, FAPPID, FFORMID) VALUES ('p_app3', ' ', 'app3', 't_finparam');
INSERT INTO T_META_MAINENTITYINFO (FID, FBIZAPPID, FMODELTYPE, FNUMBERFIELDKEY, FNAMEFIELDKEY) VALUES
  ('t_order', 'app1', 'BillFormModel', ' ', ' '), ('t_invoice', 'app1', 'BillFormModel', ' ', ' '),
  ('t_return', 'app1x', 'BillFormModel', ' ', ' '), ('t_customer', 'app2', 'BaseFormModel', 'number', 'name'),
  ('t_draft', 'app2', 'BaseFormModel', ' ', ' ');
INSERT INTO T_META_MAINENTITYINFO_L (FPKID, FID, FLOCALEID, FNAME) VALUES
  ('1', 't_order', 'zh_CN', 'Order'), ('2', 't_invoice', 'zh_CN', 'Invoice'), ('3', 't_return', 'zh_CN', 'Order return'),
  ('4', 't_customer', 'zh_CN', 'Customer'), ('5', 't_draft', 'zh_CN', 'Order draft');
INSERT INTO T_META_ENTITY (FID, FNUMBER, FTYPE, FDATA) VALUES
  ('e1', 't_order', 20, '{}'), ('e2', 't_invoice', 20, '{}'), ('e3', 't_return', 20, '{}'), ('e4', 't_customer', 20, '{}'), ('e5', 't_draft', 20, '{}');
INSERT INTO T_BAS_BILLTYPE (FID, FNUMBER, FNAME, FBILLFORMID) VALUES (1, 'ot1', 'Standard order', 't_order');
INSERT INTO T_BAS_SYSPARAMETER (FID, FPARAMID, FVIEWTYPEID, FORGID, FDATA) VALUES
  (11, 'p_app3', '15', 100000, '{"_Type_":"t_finparam","rate":7,"memo":"source memo that is longer than fifty characters in all, cut"}'),
  (12, 'p_app3', '15', 100001, '{"_Type_":"t_finparam","rate":1,"memo":"kept","flag":true}'),
  (13, 'p_app1', '15', 100000, '{"_Type_":"bos_param_testapp","decimalfield":5,"decimalfield1":6,"textfield":"src"}'),
  (14, 'p_app1', '15', 100001, '{"_Type_":"bos_param_testapp","decimalfield":9,"textfield":"old"}');
-- A second base function (sales) holding Branch A and a frozen Branch B; a function that is no base type.
INSERT INTO T_ORG_BIZ (FID, FNUMBER, FNAME, FISBASETYPE) VALUES (10, '10', 'Sales', TRUE), (20, '20', 'Audit', FALSE);
INSERT INTO T_ORG_VIEW (FID, FNUMBER, FNAME, FBIZID) VALUES (2, '10', 'Sales view', 10);
INSERT INTO T_ORG_STRUCTURE (FID, FORGID, FVIEWID, FPARENTID, FISFREEZE) VALUES (4, 100001, 2, 0, FALSE), (5, 100002, 2, 0, TRUE);
-- The group-control config of app1 at the root org: decimalfield2 flagged for sync.
UPDATE T_BAS_SYSPARAMETER SET FPARAMCONFIG = '{"syncParams":{"decimalfield2":true,"textfield":true}}' WHERE FID = 13;
