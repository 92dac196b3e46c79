/*
 * Tests the form-side ParameterUtils helpers against the TestEnv database and the FormView test
 * double. The helpers read stored system parameter rows per org, resolve view type names, send
 * custom events to a parameter page, and cache message tips per page or per app that are read
 * once. setUp resets TestEnv, FormView and the EventProbe list, and deletes the t24param rows, so
 * each test starts from the same tables. tearDown resets FormView again.
 */
package kd.bos.form.plugin.param;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.param.ParamKey;
import kd.bos.entity.param.ParamRow;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.plugin.param.dto.AppIdInfo;
import kd.bos.form.plugin.param.dto.AppParamMsgTip;
import kd.bos.form.plugin.param.dto.AppParamMsgTip.MessageType;
import kd.bos.form.plugin.param.dto.AppParamValidInfo;
import kd.bos.form.plugin.param.dto.ParamCopyDyObject;
import kd.bos.form.plugin.param.dto.ParamDetailDyObject;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.form.FormView.ClientAction;
import kd.bos.param.TestEnv;

class ParameterUtilsTest {
	/**
	 * Inserts one T_BAS_SYSPARAMETER row with FPARAMID fixed to t24param. The eight placeholders
	 * take, in order, FID, view type, org, acct book, accting book, FDATA, locked fields and param
	 * config, as the sql calls below pass them.
	 */
	private static final String ROW = "INSERT INTO T_BAS_SYSPARAMETER (FID, FPARAMID, FVIEWTYPEID, FORGID, FACCTBOOKID, FACCTINGBOOKID,"
			+ " FDATA, FLOCKFIELDS, FPARAMCONFIG) VALUES (?, 't24param', ?, ?, ?, ?, ?, ?, ?)";

	@BeforeEach
	void setUp() {
		TestEnv.reset();
		FormView.reset();
		EventProbe.EVENTS.clear();
		TestEnv.sql("DELETE FROM T_BAS_SYSPARAMETER WHERE FPARAMID = 't24param'");
	}

	@AfterEach
	void tearDown() {
		FormView.reset();
	}

	/**
	 * Builds FDATA JSON for a t20_param object with the given textfield and boolfield true. The
	 * text is pasted in unescaped, so it must not contain quotes.
	 */
	private static String data(String text) {
		return "{\"_Type_\":\"t20_param\",\"textfield\":\"" + text + "\",\"boolfield\":true}";
	}

	/**
	 * Indexes the query rows by column 0, which the tests use as the org id. If an org appears
	 * twice, the later row replaces the earlier one.
	 */
	private static Map<Object, DynamicObject> byOrg(DynamicObjectCollection rows) {
		Map<Object, DynamicObject> map = new HashMap<>();
		rows.forEach(r -> map.put(r.get(0), r));
		return map;
	}

	@Test
	void allOrgsStoredParameters() {
		// Only 924001 and 924002 match view t24v, both book columns 0 and an org in the queried
		// list. 924003 and 924004 differ in a book column, 924005 in the view type and 924006 in
		// the org, so two rows come back.
		TestEnv.sql(ROW, 924001, "t24v", 24001, 0, 0, data("one"), "textfield", "{\"x\":1}");
		TestEnv.sql(ROW, 924002, "t24v", 24002, 0, 0, data("two"), " ", null);
		TestEnv.sql(ROW, 924003, "t24v", 24001, 5, 0, data("book"), " ", null);
		TestEnv.sql(ROW, 924004, "t24v", 24001, 0, 7, data("accting"), " ", null);
		TestEnv.sql(ROW, 924005, "other", 24001, 0, 0, data("view"), " ", null);
		TestEnv.sql(ROW, 924006, "t24v", 24009, 0, 0, data("org"), " ", null);

		Map<Object, DynamicObject> rows = byOrg(ParameterUtils.queryAllOrgParams(List.of(24001L, 24002L, 24003L), "t24v", "t24param"));
		assertEquals(2, rows.size());
		DynamicObject one = rows.get(24001L);
		// Columns 1, 2 and 3 of a row hold FDATA, the locked field list and the param config.
		assertEquals(data("one"), one.get(1));
		assertEquals("textfield", one.get(2));
		assertEquals("{\"x\":1}", one.get(3));
		// An org with no stored row yields an empty collection; no default row is added.
		assertTrue(ParameterUtils.queryAllOrgParams(List.of(24003L), "t24v", "t24param").isEmpty());

		// Each stored org becomes one map, with the org id under orgId and the FDATA rebuilt into
		// a DynamicObject of the given form under data.
		List<Map<String, Object>> orgData = ParameterUtils.getOrgDataFromDB("t20_param", List.of(24002L), "t24v", "t24param");
		assertEquals(1, orgData.size());
		assertEquals(24002L, orgData.get(0).get("orgId"));
		assertEquals("two", ((DynamicObject) orgData.get(0).get("data")).getString("textfield"));

		// Cells are keyed by org and field. textfield of 24001 is locked because its FLOCKFIELDS
		// is textfield, while 24002 stored a blank. A true boolean shows as 是, a field absent from
		// FDATA shows as an empty string, and org 24009, which was not asked for, has no cells.
		Map<ParamKey, ParamRow> grid = ParameterUtils.getOrgParamRows("t20_param", "t24v", "t24param", List.of(24001L, 24002L));
		assertEquals("one", grid.get(new ParamKey(24001L, "textfield")).getValue());
		assertTrue(grid.get(new ParamKey(24001L, "textfield")).isLocked());
		assertFalse(grid.get(new ParamKey(24002L, "textfield")).isLocked());
		assertEquals("是", grid.get(new ParamKey(24002L, "boolfield")).getValue());
		assertEquals("", grid.get(new ParamKey(24002L, "datefield")).getValue());
		assertNull(grid.get(new ParamKey(24009L, "textfield")));
	}

	@Test
	void viewTypeName() {
		TestEnv.sql("MERGE INTO T_ORG_BIZ (FID, FNUMBER, FNAME) KEY (FID) VALUES (924010, 't24', 'Sales t24')");
		assertEquals("Sales t24", ParameterUtils.getViewTypeName("924010"));
		// An unknown id gives an empty name, while a non-numeric id throws NumberFormatException.
		assertEquals("", ParameterUtils.getViewTypeName("924011"));
		assertThrows(NumberFormatException.class, () -> ParameterUtils.getViewTypeName("abc"));
	}

	@Test
	void dispatchCustomEventReachesTheCallingPage() {
		FormView host = FormView.open("t25_host", null);
		FormView param = FormView.open("t25_appparam", null);
		AppParamValidInfo info = new AppParamValidInfo("syncparams", null, null);
		// Three dispatches go out: to an open page, to an empty page id with an AppIdInfo, and to
		// a page id never opened. Only the first two reach EventProbe, so two events are recorded.
		ParameterUtils.dispatchCustomEvent(host, param.getPageId(), info, null);
		ParameterUtils.dispatchCustomEvent(host, "", info, new AppIdInfo("t25app", "t25fid"));
		ParameterUtils.dispatchCustomEvent(host, "nopage", info, null);
		assertEquals(2, EventProbe.EVENTS.size());
		CustomEventArgs e = EventProbe.EVENTS.get(0);
		// The event key is the AppParamValidInfo as JSON and the args are the target page id. For
		// the empty page id call, the args are the AppIdInfo as JSON instead.
		assertEquals("APPCACHE_PARAM_VALID", e.getEventName());
		assertEquals("syncparams", SerializationUtils.fromJsonString(e.getKey(), AppParamValidInfo.class).getItemKey());
		assertEquals(param.getPageId(), e.getEventArgs());
		assertEquals("t25fid", SerializationUtils.fromJsonString(EventProbe.EVENTS.get(1).getEventArgs(), AppIdInfo.class).getAppFid());
	}

	@Test
	void parameterPageVerdictIsCachedAndReadOnce() {
		FormView host = FormView.open("t25_host", null);
		FormView param = FormView.open("t25_appparam", null);
		String pageId = param.getPageId();
		String json = SerializationUtils.toJsonString(new AppParamValidInfo("save", null, null));
		// The verdict comes from the test page's plugin reading decimalfield: 85 gives a Warning,
		// 55 an Error, and 40 and 65 give no tip.
		param.getModel().setValue("decimalfield", new BigDecimal("85"));
		ParameterUtils.cacheDisAppParamMsg(host, json, pageId, "t25save");
		AppParamMsgTip tip = ParameterUtils.getDisAppParamMsg(pageId, "t25save");
		assertEquals(MessageType.Warning, tip.getMessageType());
		assertEquals("test save field error: decimalfield value > 80", tip.getMessage());
		// A tip is removed when read, so a second read of the same page and key returns null.
		assertNull(ParameterUtils.getDisAppParamMsg(pageId, "t25save"));

		param.getModel().setValue("decimalfield", new BigDecimal("55"));
		ParameterUtils.cacheDisAppParamMsg(host, json, pageId, "t25save");
		// Tips are keyed by page id and key, so another key finds nothing and leaves the t25save
		// tip in place.
		assertNull(ParameterUtils.getDisAppParamMsg(pageId, "other"));
		tip = ParameterUtils.getDisAppParamMsg(pageId, "t25save");
		assertEquals(MessageType.Error, tip.getMessageType());
		assertEquals("test save field error: decimalfield value > 50", tip.getMessage());

		for (String value : new String[] { "40", "65" }) {
			param.getModel().setValue("decimalfield", new BigDecimal(value));
			ParameterUtils.cacheDisAppParamMsg(host, json, pageId, "t25save");
			// The value string is passed as the assertion message so a failure names the input.
			assertNull(ParameterUtils.getDisAppParamMsg(pageId, "t25save"), value);
		}
		// A page id with no open view caches nothing.
		ParameterUtils.cacheDisAppParamMsg(host, json, "nopage", "t25save");
		assertNull(ParameterUtils.getDisAppParamMsg("nopage", "t25save"));
	}

	@Test
	void copyVetoOfTheAppParameterPluginsIsCached() {
		// Registers t25_appparam as the parameter form of app fid t25fid in the console table. The
		// final copy call, which uses app fid nofid, ends with no tip to read.
		TestEnv.sql("MERGE INTO T_BAS_SYSPARACONSOLE (FID, FCLOUDID, FAPPID, FFORMID) KEY (FID) VALUES ('t25c', ' ', 't25fid', 't25_appparam')");
		String appIdJson = SerializationUtils.toJsonString(new AppIdInfo("t25app", "t25fid"));
		// Copy tips are cached under the AppIdInfo's app id and the item key, and are read back
		// with the same getDisAppParamMsg as page tips.
		ParameterUtils.cacheCopyDisAppParamMsg("t25copy", appIdJson, copy(false, 1L, "decimalfield"));
		AppParamMsgTip tip = ParameterUtils.getDisAppParamMsg("t25app", "t25copy");
		assertEquals(MessageType.Warning, tip.getMessageType());
		assertEquals("test copy warning: copy decimalfield", tip.getMessage());

		// The test plugin answers by field and target: decimalfield to target 1 gives a Warning,
		// and decimalfield2 to target 100000 gives an Error naming org number 00.
		ParameterUtils.cacheCopyDisAppParamMsg("t25copy", appIdJson, copy(false, 100000L, "decimalfield2"));
		tip = ParameterUtils.getDisAppParamMsg("t25app", "t25copy");
		assertEquals(MessageType.Error, tip.getMessageType());
		assertEquals("test copy error: copy decimalfield2 to org number 00", tip.getMessage());

		ParameterUtils.cacheCopyDisAppParamMsg("t25copy", appIdJson, copy(false, 1L, "decimalfield1"));
		ParameterUtils.cacheCopyDisAppParamMsg("t25copy", SerializationUtils.toJsonString(new AppIdInfo("t25app", "nofid")),
				copy(true, 1L));
		// After the decimalfield1 copy and the all-orgs copy for nofid, no tip is left to read.
		assertNull(ParameterUtils.getDisAppParamMsg("t25app", "t25copy"));
	}

	/**
	 * Serializes an AppParamValidInfo for item t25copy. Its copy object carries the all flag, a
	 * fixed 2L, the single target and one ParamDetailDyObject per key, each with value 1.
	 */
	private static String copy(boolean all, Long target, String... keys) {
		List<ParamDetailDyObject> details = new java.util.ArrayList<>();
		for (String key : keys) {
			details.add(new ParamDetailDyObject("c", "t25fid", "t25app", key, "1"));
		}
		return SerializationUtils.toJsonString(new AppParamValidInfo("t25copy", null,
				new ParamCopyDyObject(all, 2L, List.of(target), details)));
	}

	@Test
	void showsTheTipByItsType() {
		FormView view = FormView.open("t25_host", null);
		ParameterUtils.showDisAppParamMsg(view, new AppParamMsgTip(MessageType.Success, "ok", null, 3000));
		ParameterUtils.showDisAppParamMsg(view, new AppParamMsgTip(MessageType.Warning, "careful", null, null));
		ParameterUtils.showDisAppParamMsg(view, new AppParamMsgTip(MessageType.Error, "failed", null, null));
		// Keeps only the notification actions, dropping showForm and anything not starting with
		// show.
		List<ClientAction> shown = FormView.actions().stream().filter(a -> a.name().startsWith("show") && !"showForm".equals(a.name())).toList();
		// Success, Warning and Error map to showSuccessNotification, showTipNotification and
		// showErrorNotification, in call order.
		assertEquals(List.of("showSuccessNotification", "showTipNotification", "showErrorNotification"),
				shown.stream().map(ClientAction::name).toList());
		// A Success tip keeps its own duration, a Warning without one gets 2000, and an Error
		// carries only the message.
		assertEquals(Map.of("message", "ok", "duration", 3000), shown.get(0).args());
		assertEquals(Map.of("message", "careful", "duration", 2000), shown.get(1).args());
		assertEquals(Map.of("message", "failed"), shown.get(2).args());
	}
}
