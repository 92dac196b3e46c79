/*
 * Drives the parameter console through text scripts on top of the example data plus console.sql,
 * then checks the output lines, the console model and the database rows. Every test opens with
 * console(), which puts the data and open steps first; later steps go through more(), which
 * continues on the newest console page and keeps only the new output. The rows(), consoleValue(),
 * last() and has() helpers turn the database and the output into strings that assertions match by
 * substring. Tests also edit the shared database directly with sql() between script runs, so the
 * steps after them see those edits.
 */
package kd.bos.form.plugin.param;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.dlock.DLock;
import kd.bos.mvc.form.FormView;
import kd.bos.param.impl.ParameterReaderServiceImpl;

/** The parameter console driven through the host example on example/data.sql + console.sql. */
class ParamConsoleTest extends HostScriptTest {

	/**
	 * The shared prefix: loads the example data, then console.sql, then opens the console;
	 * console() puts it before each script.
	 */
	private static final String[] DATA = { "sql example/data.sql", "sql src/test/resources/console.sql", "open bos_param_console" };
	/**
	 * Switches back to the console page; scripts insert it after editing a child page so that
	 * toolbar items and org fields act on the console itself.
	 */
	private static final String C = "page bos_param_console";
	/**
	 * Moves to the app tab and selects app1, the usual start for the app-parameter tests.
	 */
	private static final String[] APP1 = { "tab apptabap tabpageapp", "treeclick apptreeviewap app1" };

	private List<String> console(String... script) {
		return run(concat(DATA, script));
	}

	/** Goes on from where the last script ended, on the newest console page; only the new lines are returned. */
	private List<String> more(String... script) {
		// The leading C step puts the run back on the newest console page, so a script can go on
		// where the last one ended.
		List<String> out = run(concat(new String[] { C }, script));
		// Index 0 is always dropped, and so is every line after it up to the next one starting
		// with "> ". For ["> page …", "x", "> set …", "y"] this gives ["> set …", "y"]; if no such
		// line follows, the result is empty.
		int next = 1;
		while (next < out.size() && !out.get(next).startsWith("> ")) {
			next++;
		}
		return out.subList(next, out.size());
	}

	/**
	 * Copies a and then appends b, so the parts keep their order; an empty b returns a plain copy
	 * of a.
	 */
	private static String[] concat(String[] a, String... b) {
		List<String> all = new ArrayList<>(Arrays.asList(a));
		all.addAll(Arrays.asList(b));
		return all.toArray(new String[0]);
	}

	/**
	 * Changes the database between script runs, so the next steps see changed bindings, flags or
	 * rights.
	 */
	private static void sql(String sql) {
		DB.update(null, sql, new Object[0]);
	}

	/**
	 * Returns one string per result row, with the columns joined by "|" in select order; the rows
	 * come back in the order the query returns them.
	 */
	private static List<String> rows(String select) {
		return DB.query(null, select, new Object[0], rs -> {
			List<String> r = new ArrayList<>();
			while (rs.next()) {
				StringBuilder b = new StringBuilder();
				for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
					// An SQL NULL comes out as the text null, because StringBuilder appends a null
					// String that way; a row (0, 0) gives "0|0".
					b.append(i > 1 ? "|" : "").append(rs.getString(i));
				}
				r.add(b.toString());
			}
			return r;
		});
	}

	/**
	 * Reads a field from the console view opened most recently, so after a reopen it sees the new
	 * page's model.
	 */
	private static Object consoleValue(String key) {
		return FormView.newest("bos_param_console").getModel().getValue(key);
	}

	private static long consoleOrg() {
		return ((DynamicObject) consoleValue("orgfield")).getLong("id");
	}

	/**
	 * Returns "" when no line has the prefix, so a following contains() check fails instead of
	 * throwing.
	 */
	private static String last(List<String> out, String prefix) {
		List<String> l = lines(out, prefix);
		return l.isEmpty() ? "" : l.get(l.size() - 1);
	}

	/**
	 * True if at least one line with the prefix contains all the given parts, in any order.
	 */
	private static boolean has(List<String> out, String prefix, String... parts) {
		return lines(out, prefix).stream().anyMatch(l -> Arrays.stream(parts).allMatch(l::contains));
	}

	// ---- what the console does ----

	@Test
	void systemGroupsAreListedAndOpened() {
		// Clicks 1003 first and 1002 second, then switches tabs; the forms asserted below follow
		// that order.
		List<String> out = console("treeclick systreeviewap 1003", "treeclick systreeviewap 1002", "tab apptabap tabpagesys");
		String nodes = lines(out, "action addNodes").get(0);
		assertFalse(nodes.contains("\"1000\""));
		// Group 1000 is left out of the tree, and nodes keep their sort order: 1001 before 1002,
		// and 1004 before 1003.
		assertTrue(nodes.indexOf("\"1001\"") < nodes.indexOf("\"1002\"") && nodes.indexOf("\"1004\"") < nodes.indexOf("\"1003\""));
		List<String> shown = lines(out, "action showForm");
		// The forms after the first one are checked in click order: the test app form for org
		// 100000, then the base parameter form for app2 with view type 15 and the plugin parameter
		// passed on as a JSON string.
		assertTrue(shown.get(1).contains("\"formId\":\"bos_param_testapp\"") && shown.get(1).contains("\"orgid\":100000"));
		assertTrue(shown.get(2).contains("\"formId\":\"bos_base_parameter\"") && shown.get(2).contains("\"paramappid\":\"app2\"")
				&& shown.get(2).contains("\"viewtype\":\"15\"") && shown.get(2).contains("\"pluginParam\":\"{\\\"k\\\":1}\""));
		// The group's configured custom plugins reach the opened form's show parameter in their
		// stored order.
		assertEquals(List.of("kd.x.P1", "kd.x.P2"), FormView.newest("bos_base_parameter").getFormShowParameter().getCustPlugins());
		assertTrue(shown.get(3).contains("{\"groupId\":\"1002\",\"isSys\":\"true\"}") && shown.get(3).contains("sysrightpanel"));
		assertTrue(shown.get(4).contains("\"formId\":\"bos_customparam_view\""));
	}

	@Test
	void savingSystemParametersChecksRequiredFieldsStoresLogsAndPublishes() {
		ParameterReaderServiceImpl reader = new ParameterReaderServiceImpl();
		// The two MQ fields are set but the required text field is not, so the first save must
		// stop before anything is stored.
		List<String> out = console("treeclick systreeviewap 1004", "page tcon_param", "set kdsysparametermqregion \"r1\"",
				"set kdsysparametermqqueue \"q1\"", C, "item toolbarap save");
		assertTrue(last(out, "action showTipNotification").contains("请按要求填写“Required text”。"));
		assertTrue(rows("SELECT FID FROM T_BAS_SYSPARAMETER WHERE FPARAMID = 'tcon_param'").isEmpty());
		// Nothing reaches the public parameter cache either.
		assertNull(reader.loadPublicParameterFromCache("tcon_param").get("kdsysparametermqqueue"));

		// Filling in the required field lets the same page save.
		out = more("page tcon_param", "set textfield \"t\"", C, "item toolbarap save");
		assertTrue(last(out, "action showSuccessNotification").contains("保存成功。"));
		// modifyFields names every changed field, including the two that were set before the
		// failed save.
		assertTrue(last(out, "log").contains("\"modifyFields\":\"kdsysparametermqregion,textfield,kdsysparametermqqueue\""));
		assertTrue(has(out, "mq", "\"region\":\"r1\"", "\"queue\":\"q1\"", "\\\"textfield\\\":\\\"t\\\""));
		// System parameters are stored under view type 0 and org 0.
		assertEquals(List.of("0|0"), rows("SELECT FVIEWTYPEID, FORGID FROM T_BAS_SYSPARAMETER WHERE FPARAMID = 'tcon_param'"));
		assertEquals("q1", reader.loadPublicParameterFromCache("tcon_param").get("kdsysparametermqqueue"));
	}

	@Test
	void systemCustomParametersReplaceTheGroupsRowsAfterNameChecks() throws Exception {
		// print dumps the grid; row 1 is then given the key old, which already exists, so the save
		// reports a duplicate name.
		List<String> out = console("treeclick systreeviewap 1002", "page bos_customparam_view", "print",
				"setrow entryentity 1 key \"old\"", C, "item toolbarap save");
		String grid = lines(out, "model").get(0);
		// The grid holds only group 1002's rows; key other belongs to group 1009.
		assertTrue(grid.contains("\"key\":\"old\",\"name\":\" \",\"value\":\"o\"") && !grid.contains("other"), grid);
		assertTrue(last(out, "action showTipNotification").contains("自定义参数名称存在重复。"));
		// a-2 fails the naming rule because of the hyphen, and the table still holds the original
		// rows.
		out = more("page bos_customparam_view", "setrow entryentity 1 key \"a-2\"", C, "item toolbarap save");
		assertTrue(last(out, "action showTipNotification").contains("必须由英文、数字或下划线组成"));
		assertEquals(List.of("old|1002", "other|1009"), rows("SELECT FKEY, FGROUPID FROM T_BAS_CUSTOMPARAM ORDER BY FKEY"));

		out = more("page bos_customparam_view", "setrow entryentity 1 key \"a_2\"", "setrow entryentity 1 value \"x\"", C,
				"item toolbarap save");
		assertTrue(last(out, "action showSuccessNotification").contains("保存成功。"));
		// The save replaces only group 1002's rows; other in group 1009 keeps its value.
		assertEquals(List.of("a_2|x|1002", "old|o|1002", "other|x|1009"),
				rows("SELECT FKEY, FVALUE, FGROUPID FROM T_BAS_CUSTOMPARAM ORDER BY FKEY"));
		// Only the changed row is logged, from an empty value to x; the unchanged row old is not
		// logged.
		assertTrue(has(out, "log", "\"keyWord\":\"customparam\"", "a_2:  -> x") && !has(out, "log", "old: o"));

		// a failed store or a save lock held elsewhere keeps the rows and reports no success
		List<String> kept = rows("SELECT FKEY, FVALUE FROM T_BAS_CUSTOMPARAM ORDER BY FKEY");
		// A 2001-character value fails in the database, so no success tip appears.
		out = more("page bos_customparam_view", "setrow entryentity 0 value \"" + "y".repeat(2001) + "\"", C, "item toolbarap save");
		assertTrue(has(out, "error", "Value too long") && lines(out, "action showSuccessNotification").isEmpty());
		// tryLock(0) takes the save lock on another thread without waiting, so the console's save
		// meets a held lock. The unlock runs on that same thread before shutdown.
		ExecutorService otherUser = Executors.newSingleThreadExecutor();
		DLock lock = DLock.create("bos_customparameter_save_lock");
		assertTrue(otherUser.submit(() -> lock.tryLock(0)).get());
		out = more("page bos_customparam_view", "setrow entryentity 0 value \"z\"", C, "item toolbarap save");
		otherUser.submit(lock::unlock).get();
		otherUser.shutdown();
		assertTrue(has(out, "action showMessage", "系统繁忙") && lines(out, "action showSuccessNotification").isEmpty());
		// Neither failed save changed the rows captured before them.
		assertEquals(kept, rows("SELECT FKEY, FVALUE FROM T_BAS_CUSTOMPARAM ORDER BY FKEY"));
	}

	@Test
	void appTreeShowsEnabledDeployedVisibleAppsAndOpensTheirPages() {
		List<String> out = console("tab apptabap tabpageapp", "treeclick apptreeviewap app2");
		// The trailing space keeps addNodes lines out of the match.
		String tree = lines(out, "action addNode ").get(0);
		assertTrue(tree.contains("\"app1\"") && tree.contains("\"app2\""));
		// Only app1 and app2 appear; app3, app4 and the listed id are left out.
		assertFalse(tree.contains("app3") || tree.contains("app4") || tree.contains("83bfebc8000037ac"));
		// Selecting app2 focuses cloud1 second, fills view type Finance and org 100000, and opens
		// both the parameter form and the custom parameter panel for app2.
		assertTrue(lines(out, "action focusNode").get(1).contains("\"cloud1\""));
		assertEquals("Finance", consoleValue("viewtype"));
		assertEquals(100000L, consoleOrg());
		assertTrue(has(out, "action showForm", "\"targetKey\":\"appcontenpanel\"", "\"orgid\":100000", "\"paramappid\":\"app2\""));
		assertTrue(has(out, "action showForm", "\"targetKey\":\"customparamfpanel\"", "{\"appId\":\"app2\"}"));

		// the last selection, then switchToApp, chooses the first node
		out = run("open bos_param_console", "tab apptabap tabpageapp");
		assertTrue(has(out, "action showForm", "appcontenpanel", "\"paramappid\":\"app2\""));
		// With switchToApp demo_sales the first node shown is app1, not the last-selected app2.
		out = run("open bos_param_console {\"switchToApp\":\"demo_sales\"}", "tab apptabap tabpageapp");
		assertTrue(has(out, "action showForm", "appcontenpanel", "\"paramappid\":\"app1\""));

		// a binding changed after the tree was built
		more("treeclick apptreeviewap app2");
		sql("UPDATE T_BAS_SYSPARACONSOLE SET FFORMID = 'tcon_param' WHERE FID = 'p_app2'");
		out = more("treeclick apptreeviewap app1", "treeclick apptreeviewap app2");
		// Going back to app2 after its form binding changed in the database gives a tip instead of
		// the old form.
		assertTrue(last(out, "action showTipNotification").contains("当前应用配置参数已经切换"));

		// With no console rows left, opening the app tab ends in a tip that no app can be shown.
		sql("DELETE FROM T_BAS_SYSPARACONSOLE");
		out = run("open bos_param_console", "tab apptabap tabpageapp");
		assertTrue(last(out, "action showTipNotification").contains("没有授权含参数的应用"));
	}

	@Test
	void savingAppParametersStoresBothPagesOnAppNodesOnly() {
		// print shows rows 0 and 1 of the app's custom grid; row 2 is then filled with k2 and v2.
		List<String> out = console(concat(APP1, "page bos_param_testapp", "set decimalfield 12", "page bos_customparam_view", "print",
				"setrow entryentity 2 key \"k2\"", "setrow entryentity 2 value \"v2\"", C, "item toolbarap save"));
		String grid = lines(out, "model").get(0);
		// ap_off and ap_x are left out of the grid.
		assertTrue(grid.contains("\"key\":\"ap_a\",\"name\":\" \",\"value\":\"a\"},{\"id\":0,\"key\":\"ap_b\"")
				&& !grid.contains("ap_off") && !grid.contains("ap_x"), grid);
		// the system plugin also hears toolbarap: its page was closed for the app tab, so it adds an error tip
		assertTrue(last(out, "action showSuccessNotification").contains("保存成功。"));
		// App values are stored per org and view type, here org 100000 and view type 15.
		assertTrue(rows("SELECT FDATA FROM T_BAS_SYSPARAMETER WHERE FPARAMID = 'p_app1' AND FORGID = 100000 AND FVIEWTYPEID = '15'")
				.get(0).contains("\"decimalfield\":12"));
		// FSORT follows the grid order, so the new row k2 gets 2.
		assertEquals(List.of("ap_a|a|0", "ap_b|b|1", "k2|v2|2"), rows("SELECT FKEY, FVALUE, FSORT FROM T_BAS_CUSTOMPARAM_APP WHERE FAPPID = 'app1' ORDER BY FSORT"));
		// The log entry names the changed field together with the app and org numbers.
		assertTrue(has(out, "log", "\"modifyFields\":\"decimalfield\"", "app:demo_sales|org:00"));
		assertTrue(has(out, "log", "appcustomparam_demo_sales"));

		// on a cloud node nothing is saved
		out = more("treeclick apptreeviewap cloud1", "item toolbarap save");
		assertTrue(lines(out, "action showSuccessNotification").isEmpty() && lines(out, "log").isEmpty());
	}

	@Test
	void switchingTheOrgReopensTheFormAndAsksBeforeDroppingChanges() {
		// With no edits, a new org reopens the form without asking and clears acctingbook.
		List<String> out = console(concat(APP1, "set acctingbook \"AB1\"", "set orgfield 100001"));
		assertTrue(last(out, "action showForm").contains("\"orgid\":100001") && lines(out, "action showConfirm").isEmpty());
		assertNull(consoleValue("acctingbook"));

		// After an edit, changing to 100002 asks first. The confirm key carries the new org and
		// then the old one, and the org stays 100001 until the answer.
		out = more("page bos_param_testapp", "set decimalfield 7", C, "set orgfield 100002");
		assertTrue(last(out, "action showConfirm").contains("orgchange_100002_100001"));
		assertEquals(100001L, consoleOrg());
		// Yes stores the edit under the old org 100001 before switching.
		out = more("confirm Yes");
		assertEquals(List.of("100001"), rows("SELECT FORGID FROM T_BAS_SYSPARAMETER WHERE FPARAMID = 'p_app1' AND FDATA LIKE '%\"decimalfield\":7%'"));
		assertTrue(last(out, "action showForm").contains("\"orgid\":100002"));
		assertEquals(100002L, consoleOrg());

		// A null org is ignored, and 100002 stays.
		more("set orgfield null");
		assertEquals(100002L, consoleOrg());

		// No switches without saving, so no row holds 8.
		out = more("page bos_param_testapp", "set decimalfield 8", C, "set orgfield 100000", "confirm No");
		assertTrue(last(out, "action showForm").contains("\"orgid\":100000"));
		assertEquals(100000L, consoleOrg());
		assertTrue(rows("SELECT FORGID FROM T_BAS_SYSPARAMETER WHERE FDATA LIKE '%\"decimalfield\":8%'").isEmpty());
	}

	@Test
	void chosenAccountBooksSetTheFieldsAndReopenTheForm() {
		// Loads the data and opens the console, then turns on account books for p_app1 before APP1
		// selects it.
		console();
		sql("UPDATE T_BAS_SYSPARACONSOLE SET FACTBOOKENABLE = '1' WHERE FID = 'p_app1'");
		List<String> out = more(concat(APP1, "click acctbook"));
		assertTrue(last(out, "action showForm").contains("\"formId\":\"bd_accountbookstype\""));
		// Closing the book-type picker with row 501 sets acctbook and reopens the form with
		// acctingbookid still 0.
		out = more("page bd_accountbookstype", "close [{\"primaryKeyValue\":501,\"name\":\"Main books\",\"number\":\"BT1\"}]");
		assertEquals("Main books", consoleValue("acctbook"));
		assertTrue(last(out, "action showForm").contains("\"acctbookid\":501,\"acctingbookid\":0"));

		// The accounting book picker works the same way and fills in the second id, 601.
		out = more("click acctingbook", "page gl_accountbook", "close [{\"primaryKeyValue\":601,\"name\":\"Book one\",\"number\":\"AB1\"}]");
		assertEquals("AB1", consoleValue("acctingbook"));
		assertTrue(last(out, "action showForm").contains("\"acctbookid\":501,\"acctingbookid\":601"));

		more("page bos_param_testapp", "set decimalfield 3", C, "item toolbarap save");
		// The books are stored in their own columns next to the org.
		assertEquals(List.of("100000|501|601"), rows("SELECT FORGID, FACCTBOOKID, FACCTINGBOOKID FROM T_BAS_SYSPARAMETER WHERE FPARAMID = 'p_app1'"));

		// reopened with the stored books, a save updates that row
		out = more("treeclick apptreeviewap app2", "treeclick apptreeviewap app1", "page bos_param_testapp", "set decimalfield 4", C, "item toolbarap save");
		assertTrue(has(out, "action showForm", "appcontenpanel", "\"acctbookid\":501,\"acctingbookid\":601"));
		// The single row is updated; no second row is added.
		assertEquals(List.of("100000|501|601"), rows("SELECT FORGID, FACCTBOOKID, FACCTINGBOOKID FROM T_BAS_SYSPARAMETER WHERE FPARAMID = 'p_app1' AND FDATA LIKE '%\"decimalfield\":4%'"));
	}

	@Test
	void searchFocusesMatchesInTurnAndWraps() {
		// A search for Stock focuses app2 and opens its parameter form.
		List<String> out = console("tab apptabap tabpageapp", "search searchap Stock");
		assertTrue(last(out, "action focusNode").contains("\"app2\"") && has(out, "action showForm", "appcontenpanel", "\"paramappid\":\"app2\""));
		List<String> focused = new ArrayList<>();
		// Each search for demo moves to the next match: cloud1, app1, app2, and then back to
		// cloud1. The regex keeps only the nodeId value.
		for (int i = 0; i < 4; i++) {
			focused.add(last(more("search searchap demo"), "action focusNode").replaceAll(".*\"nodeId\":\"([^\"]*)\".*", "$1"));
		}
		assertEquals(List.of("cloud1", "app1", "app2", "cloud1"), focused);
		assertTrue(last(more("search searchap nothing"), "action showTipNotification").contains("搜索不到符合条件的数据。"));
	}

	@Test
	void refreshReshowsTheNodeAndGroupControlReusesItsPage() {
		console("tab apptabap tabpageapp", "treeclick apptreeviewap app2");
		List<String> out = more("item toolbarap refresh");
		assertTrue(has(out, "action showForm", "appcontenpanel", "\"paramappid\":\"app2\""));
		// Two group-control clicks show the same form with the same pageId, so the page is reused
		// rather than opened twice.
		out = more("item toolbarap groupcontrol", "item toolbarap groupcontrol");
		List<String> gc = lines(out, "action showForm");
		assertTrue(gc.stream().allMatch(l -> l.contains("bos_param_gc_console")) && gc.get(gc.size() - 1).contains("{\"appId\":\"app2\"}"));
		String pageId = gc.get(0).replaceAll(".*\"pageId\":\"([^\"]*)\".*", "$1");
		assertTrue(gc.stream().allMatch(l -> l.contains("\"pageId\":\"" + pageId + "\"")));

		// User 2 lacks the group-control right, so the click gives an error and opens nothing.
		RequestContext.get().setCurrUserId(2L);
		out = more("item toolbarap groupcontrol");
		assertTrue(last(out, "action showErrorNotification").contains("集团管控") && lines(out, "action showForm").isEmpty());
	}

	@Test
	void syncCopiesFlaggedValuesToSubordinateOrgs() {
		console();
		// Root org 100000 flags textfield for sync but not decimalfield1; org 100001 has its own
		// values.
		sql("INSERT INTO T_BAS_SYSPARAMETER (FID, FPARAMID, FVIEWTYPEID, FORGID, FDATA, FPARAMCONFIG) VALUES "
				+ "(11, 'p_app1', '15', 100000, '{\"_Type_\":\"bos_param_testapp\",\"decimalfield\":1,\"textfield\":\"root\"}', '{\"syncParams\":{\"textfield\":true,\"decimalfield1\":false}}'), "
				+ "(12, 'p_app1', '15', 100001, '{\"_Type_\":\"bos_param_testapp\",\"decimalfield\":2,\"textfield\":\"sub\"}', NULL)");
		List<String> out = more(concat(APP1, "item toolbarap syncparams"));
		assertTrue(last(out, "action showSuccessNotification").contains("同步成功。"));
		assertTrue(has(out, "log", "subOrgIds:[100001]"));
		String sub = rows("SELECT FDATA FROM T_BAS_SYSPARAMETER WHERE FID = 12").get(0);
		// Only the flagged textfield is copied; the subordinate's decimalfield stays 2.
		assertTrue(sub.contains("\"textfield\":\"root\"") && sub.contains("\"decimalfield\":2"));

		// the sample plugin vetoes a flagged decimalfield
		sql("UPDATE T_BAS_SYSPARAMETER SET FPARAMCONFIG = '{\"syncParams\":{\"decimalfield\":true}}' WHERE FID = 11");
		out = more("item toolbarap syncparams");
		assertTrue(last(out, "action showTipNotification").contains("test sync error, filed : decimalfield"));
		assertTrue(rows("SELECT FDATA FROM T_BAS_SYSPARAMETER WHERE FID = 12").get(0).contains("\"decimalfield\":2"));

		// app2 has nothing flagged, so sync only tips.
		out = more("treeclick apptreeviewap app2", "item toolbarap syncparams");
		assertTrue(last(out, "action showTipNotification").contains("无可同步的参数"));
	}

	// ---- rules and error paths ----

	@Test
	void withoutRightsSaveGivesAnErrorAndAppFormsOfferPermittedOrgsOnly() {
		// User 2 starts without the console save right.
		RequestContext.get().setCurrUserId(2L);
		List<String> out = console("page bos_param_testapp", "set decimalfield 42", C, "item toolbarap save");
		assertTrue(last(out, "action showErrorNotification").contains("无“Parameter console”的“保存”权限"));
		// The stored value stays at its seeded 10.
		assertTrue(rows("SELECT FDATA FROM T_BAS_SYSPARAMETER").get(0).contains("\"decimalfield\":10"));

		// Granting the save permission item lets the same save succeed.
		sql("INSERT INTO T_PERM_USERPERM (FUSERID, FENTITYID, FPERMITEMID) VALUES (2, 'bos_param_console', '3J6/+NF038+5')");
		out = more("item toolbarap save");
		assertTrue(last(out, "action showSuccessNotification").contains("保存成功。"));
		assertTrue(rows("SELECT FDATA FROM T_BAS_SYSPARAMETER").get(0).contains("\"decimalfield\":42"));

		// An org permission on 100002 alone moves the console to that org and limits the org
		// picker's filter to it.
		sql("INSERT INTO T_PERM_USERPERM (FUSERID, FENTITYID, FPERMITEMID, FORGID) VALUES (2, 'bos_param_testapp', '47150e89000000ac', 100002)");
		out = more(concat(APP1, "click orgfield"));
		assertEquals(100002L, consoleOrg());
		assertTrue(last(out, "action showForm").contains("\"filters\":[\"id in [100002]\"]"));
	}

	@Test
	void validatorCancelStopsTheConsoleSaveWithItsMessage() {
		// 55 is over the sample validator's limit of 50, and the save is refused on the system
		// path and on the app path alike.
		List<String> out = console("page bos_param_testapp", "set decimalfield 55", C, "item toolbarap save");
		assertTrue(last(out, "action showErrorNotification").contains("test save field error: decimalfield value > 50"));
		out = more(concat(APP1, "page bos_param_testapp", "set decimalfield 55", C, "item toolbarap save"));
		assertTrue(last(out, "action showErrorNotification").contains("test save field error: decimalfield value > 50"));
		assertTrue(lines(out, "action showSuccessNotification").isEmpty());
		// Still one row, unchanged at 10, after both refusals.
		assertEquals(1, rows("SELECT FID FROM T_BAS_SYSPARAMETER").size());
		assertTrue(rows("SELECT FDATA FROM T_BAS_SYSPARAMETER").get(0).contains("\"decimalfield\":10"));
	}
}
