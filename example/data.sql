-- Example data: a cloud with two apps bound to parameter forms, orgs under a root, two system parameter groups.
INSERT INTO T_META_BIZCLOUD (FID, FNUMBER, FNAME, FSEQ) VALUES ('cloud1', 'demo', 'Demo cloud', 1);
INSERT INTO T_META_BIZAPP (FID, FNUMBER, FNAME, FBIZCLOUDID, FORGFUNC, FSEQ) VALUES
  ('app1', 'demo_sales', 'Sales', 'cloud1', '15', 1),
  ('app2', 'demo_stock', 'Stock', 'cloud1', '15', 2);
INSERT INTO T_BAS_SYSPARACONSOLE (FID, FCLOUDID, FAPPID, FFORMID) VALUES
  ('p_app1', ' ', 'app1', 'bos_param_testapp'),
  ('p_app2', ' ', 'app2', 'bos_param_testapp');
INSERT INTO T_META_FORMDESIGN (FID, FNUMBER, FNAME, FBIZAPPID, FMODELTYPE) VALUES
  ('bos_param_testapp', 'bos_param_testapp', 'Sample parameters', 'app1', 'ParameterFormModel'),
  ('bos_customparam_view', 'bos_customparam_view', 'Custom parameters', ' ', 'DynamicFormModel');
INSERT INTO T_BAS_SYSPARAM_GROUP (FID, FNUMBER, FNAME, FPARAM_FORMID, FSTATUS, FSORT) VALUES
  (1001, 'sample', 'Sample parameters', 'bos_param_testapp', 'C', 1),
  (1002, 'custom', 'Custom parameters', 'bos_customparam_view', 'C', 2);
INSERT INTO T_ORG_BIZ (FID, FNUMBER, FNAME) VALUES (15, '15', 'Finance');
INSERT INTO T_ORG_VIEW (FID, FNUMBER, FNAME, FBIZID) VALUES (1, '15', 'Finance view', 15);
INSERT INTO T_ORG_ORG (FID, FNUMBER, FNAME, FPARENTID) VALUES
  (100000, '00', 'Group', 0), (100001, '01', 'Branch A', 100000), (100002, '02', 'Branch B', 100000);
INSERT INTO T_ORG_STRUCTURE (FID, FORGID, FVIEWID, FPARENTID) VALUES
  (1, 100000, 1, 0), (2, 100001, 1, 100000), (3, 100002, 1, 100000);
INSERT INTO T_BAS_SYSPARAMETER (FID, FPARAMID, FVIEWTYPEID, FORGID, FDATA) VALUES
  (1, 'bos_param_testapp', '0', 0, '{"_Type_":"bos_param_testapp","decimalfield":10,"textfield":"hello"}');
INSERT INTO T_PERM_ADMIN (FUSERID, FADMINTYPE) VALUES (1, 'Administrator');
