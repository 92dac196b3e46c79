/*
 * Tests the ParameterLog switches and the audit records built by ParamOpLogUtils. The tenant
 * switch is the PARAMETER_LOG_INFO system property, and an app-level switch is a
 * T_BAS_CUSTOMPARAM_APP row. A T_BAS_CUSTOMPARAM row PARAMETER_LOG_INFO_KEY lists which keys of a
 * result map are printed. Log output is captured from System.err at INFO level. The op log test
 * checks fields copied from RequestContext and the app fid found in T_META_BIZAPP.
 */
package kd.bos.param;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.entity.param.AppParam;
import kd.bos.form.IFormView;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.OpLogAppInfo;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.log.AduitLogServiceHelper;

class ParameterLogTest {

	@BeforeEach
	void setUp() {
		TestEnv.reset();
		// cleanUp also runs first, so leftovers of an aborted run do not leak in.
		cleanUp();
	}

	@AfterEach
	void cleanUp() {
		System.clearProperty("PARAMETER_LOG_INFO");
		TestEnv.sql("DELETE FROM T_BAS_CUSTOMPARAM WHERE FID = 923001");
		TestEnv.sql("DELETE FROM T_BAS_CUSTOMPARAM_APP WHERE FID = 923002");
		FormView.reset();
	}

	/**
	 * Redirects System.err to a buffer and sets the log level to INFO while r runs, then restores
	 * both in finally even if r throws. ThreadCache is cleared first so values cached on this
	 * thread by earlier calls do not shape r.
	 */
	private static String logged(Runnable r) {
		PrintStream err = System.err;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setProperty("kd.log.level", "INFO");
		System.setErr(new PrintStream(out, true, StandardCharsets.UTF_8));
		try {
			ThreadCache.clear();
			r.run();
		} finally {
			System.setErr(err);
			System.clearProperty("kd.log.level");
		}
		return out.toString(StandardCharsets.UTF_8);
	}

	@Test
	void tenantSwitchAndLoggedKeys() {
		System.setProperty("PARAMETER_LOG_INFO", "TRUE");
		System.setProperty("PARAMETER_LOG_INFO", "true");
		assertTrue(logged(() -> ParameterLog.info("t23 msg")).contains("t23 msg"));
		// Without a key list the result map is not printed.
		String plain = logged(() -> ParameterLog.info("t23 nokeys", null, Map.of("a", 1)));
		assertTrue(plain.contains("t23 nokeys") && !plain.contains("result:"), plain);

		TestEnv.sql("INSERT INTO T_BAS_CUSTOMPARAM (FID, FKEY, FVALUE, FENABLE) VALUES (923001, 'PARAMETER_LOG_INFO_KEY', 'a,b', '1')");
		// With keys a,b each key prints as key:value after result:, and the missing b prints as
		// null. An AppParam prints its six fields comma-separated.
		assertTrue(logged(() -> ParameterLog.info("t23 keys", null, Map.of("a", 1))).contains("t23 keysresult:a:1b:null"));
		String out = logged(() -> ParameterLog.info("t23 cloud", new AppParam("c1", null, "v", 5L, 0L, 0L), Map.of("a", 1)));
		assertTrue(out.contains("c1,null,v,5,0,0result:a:1b:null"), out);
	}

	@Test
	void appSwitchDecidesForAppReads() {
		System.setProperty("PARAMETER_LOG_INFO", "true");
		AppParam p = new AppParam(null, "t23app", "v", 5L, 0L, 0L);
		ParameterCache.putAppParameter(p, Map.of("a", 1));
		// The tenant switch alone logs nothing for app parameter reads.
		assertEquals("", logged(() -> ParameterCache.getAppParameter(p)));

		System.clearProperty("PARAMETER_LOG_INFO");
		// The app-level row for t23app turns logging on. Removing the local copy makes the read
		// log the empty local result and then the distributed one.
		TestEnv.sql("INSERT INTO T_BAS_CUSTOMPARAM_APP (FID, FKEY, FVALUE, FAPPID, FENABLE) VALUES (923002, 'PARAMETER_LOG_INFO_KEY', 'true', 't23app', '1')");
		ParameterLocalCache.removeParameter(null, "t23app");
		String out = logged(() -> ParameterCache.getAppParameter(p));
		assertTrue(out.contains("ParameterCache.getAppParameter localCache=(cloudId,appId,viewType,orgId,acctBookId,acctingBookId)：null,t23app,v,5,0,0{}"), out);
		assertTrue(out.contains("ParameterCache.getAppParameter redisCache=(cloudId,appId,viewType,orgId,acctBookId,acctingBookId)：null,t23app,v,5,0,0{\"a\":1}"), out);
	}

	@Test
	void operationLogsCarryTheRequestContext() {
		TestEnv.sql("MERGE INTO T_META_BIZAPP (FID, FNUMBER) KEY (FID) VALUES ('t23fid', 't23app')");
		RequestContext ctx = RequestContext.get();
		ctx.setCurrUserId(23L);
		ctx.setOrgId(2300L);
		ctx.setClient("mobile");
		ctx.setLoginIP("10.0.0.23");
		// The app number is resolved to its fid. User, org, client type and IP come from
		// RequestContext.
		ParamOpLogUtils.addLog("t23app", "t23_form", "save", "changed a");
		OpLogAppInfo log = (OpLogAppInfo) AduitLogServiceHelper.getLogs().get(0);
		assertEquals(23L, log.getUserID());
		assertEquals("t23fid", log.getBizAppID());
		assertEquals("t23_form", log.getBizObjID());
		assertEquals(2300L, log.getOrgID());
		assertEquals("mobile", log.getClientType());
		assertEquals("10.0.0.23", log.getClientIP());
		assertEquals("save", log.getOpKey());
		assertEquals("changed a", log.getKeyWord());
		assertNotNull(log.getOpTime());

		FormView view = FormView.open("t25_host", null);
		// From a view, the form id becomes the business object and the name goes to opName with an
		// empty op key.
		ParamOpLogUtils.addLog(view, "Save", "changed b");
		log = (OpLogAppInfo) AduitLogServiceHelper.getLogs().get(1);
		assertEquals("t23fid", log.getBizAppID());
		assertEquals("t25_host", log.getBizObjID());
		assertEquals("", log.getOpKey());
		assertEquals("Save", log.getOpName());
		assertEquals("changed b", log.getKeyWord());

		// The app number is kept as given, and the description bridge is formatted with the
		// trailing argument, so changed %s with c gives changed c.
		AppLogInfo built = ParamOpLogUtils.buildLogInfo("t23app", "t23_form", "save", new MultiLangEnumBridge("Save", "r1", "p"),
				"kw", new MultiLangEnumBridge("changed %s", "r2", "p"), "c");
		assertEquals("t23app", built.getBizAppID());
		assertEquals("Save", built.getOpName());
		assertEquals("changed c", built.getOpDescription());
		ParamOpLogUtils.addLog(List.of(built));
		// The list overload stores the built object itself.
		assertSame(built, AduitLogServiceHelper.getLogs().get(2));

		// A null view neither throws nor adds a log, so the count stays 3.
		assertDoesNotThrow(() -> ParamOpLogUtils.addLog((IFormView) null, "Save", "lost"));
		assertEquals(3, AduitLogServiceHelper.getLogs().size());
	}
}
