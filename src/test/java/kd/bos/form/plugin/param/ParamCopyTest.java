/*
 * Runs scripts against the parameter copy form and checks tips, models, combo items and the
 * T_BAS_SYSPARAMETER rows after each save. copy() loads data.sql and forms.sql and opens
 * bos_paramcopy; select() yields the three steps that pick parameters through the selection page;
 * concat() joins step arrays in order. The last three tests drive the console and the test app
 * form instead, to check the sample plugin's save and sync rules and the jump from an app form to
 * the console.
 */
package kd.bos.form.plugin.param;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.LongStream;

import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.mvc.form.FormView;

/** The copy form, its flat-org combos, the sample plugin's rules and the switch to an app. */
class ParamCopyTest extends HostScriptTest {
	/**
	 * Query steps that list each org's stored data for p_app1 and p_app3, ordered by org so that
	 * row indexes are stable.
	 */
	private static final String APP1_ROWS = "query SELECT FORGID, FDATA FROM T_BAS_SYSPARAMETER WHERE FPARAMID = 'p_app1' ORDER BY FORGID";
	private static final String APP3_ROWS = "query SELECT FORGID, FDATA FROM T_BAS_SYSPARAMETER WHERE FPARAMID = 'p_app3' ORDER BY FORGID";

	/**
	 * Puts the data, forms.sql and open steps before the caller's steps, which run in the given
	 * order.
	 */
	private List<String> copy(String... more) {
		List<String> script = new ArrayList<>(List.of("sql example/data.sql", "sql src/test/resources/forms.sql", "open bos_paramcopy"));
		script.addAll(Arrays.asList(more));
		return run(script.toArray(new String[0]));
	}

	/** Opens the selection and closes it with the chosen "appId:fieldKey" parameters. */
	private static String[] select(String... params) {
		// Each "app:field" string becomes an escaped JSON object for the closing payload. For
		// example, "app3:memo" gives id app3:memo, name memo, appId app3 and fieldKey memo. The
		// quotes are escaped because the list travels as a string inside the JSON.
		String fields = Arrays.stream(params).map(p -> String.format("{\\\"id\\\":\\\"%s\\\",\\\"name\\\":\\\"%s\\\",\\\"appId\\\":\\\"%s\\\",\\\"fieldKey\\\":\\\"%s\\\"}",
				p, p.split(":")[1], p.split(":")[0], p.split(":")[1])).collect(Collectors.joining(","));
		String nodes = Arrays.stream(params).map(p -> "\\\"" + p + "\\\"").collect(Collectors.joining(","));
		// Clicks addparam, switches to the selection page and closes it with the checked nodes and
		// fields, as if the user had picked them.
		return new String[] {"item advcontoolbarap addparam", "page bos_paramcopy_selectparam",
				"close {\"APP_PARAM_INFO_LIST_KEY\":\"[]\",\"CHECK_NODES_KEY\":\"[" + nodes + "]\",\"CHECK_FIELD_KEY\":\"[" + fields + "]\"}"};
	}

	private static String[] concat(String[]... parts) {
		// Flattens the arrays in argument order into one script.
		return Arrays.stream(parts).flatMap(Arrays::stream).toArray(String[]::new);
	}

	@Test
	void copyingChosenKeysToTwoOrgsKeepsTheirOtherValues() {
		// The first addparam has no app and the second has an empty source org, which gives the
		// two tips asserted below. paramscope "1" with the selection copies only the chosen keys
		// to both targets.
		List<String> out = copy(concat(new String[] {"item advcontoolbarap addparam", "set copyapp [\"app3\",\"app1\"]",
				"set sourceorglist \"\"", "item advcontoolbarap addparam", "set sourceorglist \"100000\""},
				select("app3:memo", "app3:rate", "app1:textfield"),
				new String[] {"print", "set paramscope \"1\"", "set targetorgmullist \"100001,100002,\"", "item tbmain bar_save", APP3_ROWS, APP1_ROWS}));
		List<String> tips = lines(out, "action showTipNotification");
		assertTrue(tips.get(0).contains("请添加需复制的应用。") && tips.get(1).contains("请添加源组织。"), tips.toString());
		String selection = lines(out, "action showForm").get(1);
		assertTrue(selection.contains("bos_paramcopy_selectparam") && selection.contains("\\\"formId\\\":\\\"t_finparam\\\""), selection);
		String model = lines(out, "model").get(0);
		// The grid shows the memo cut to 50 characters.
		assertTrue(model.contains("\"paramvalue\":\"source memo that is longer than fifty characters i\",\"paramid\":\"app3:memo\""), model);
		assertTrue(model.contains("\"paramvalue\":\"7\"") && model.contains("\"paramvalue\":\"src\""), model);
		assertTrue(lines(out, "action showSuccessNotification").get(0).contains("保存成功。"));
		List<String> rows = lines(out, "row");
		// Row indexes follow APP3_ROWS and then APP1_ROWS, each ordered by org: 1 and 2 are app3
		// targets, and 4 and 5 are app1 targets. Each target keeps its other values, such as flag
		// true and decimalfield 9.
		assertTrue(rows.get(1).contains("\"FORGID\":100001") && rows.get(1).contains("\\\"flag\\\":true") && rows.get(1).contains("\\\"rate\\\":7")
				&& rows.get(1).contains("in all, cut"), rows.get(1));
		assertTrue(rows.get(2).contains("\"FORGID\":100002") && rows.get(2).contains("\\\"rate\\\":7"), rows.get(2));
		assertTrue(rows.get(4).contains("\"FORGID\":100001") && rows.get(4).contains("\\\"decimalfield\\\":9") && rows.get(4).contains("\\\"textfield\\\":\\\"src\\\""), rows.get(4));
		assertTrue(rows.get(5).contains("\"FORGID\":100002") && rows.get(5).contains("\\\"textfield\\\":\\\"src\\\""), rows.get(5));
	}

	@Test
	void changingTheSourceRefreshesRowsAndDroppingAnAppDropsItsRows() {
		// Changing the source to 100001 refreshes the values, and dropping app1 drops its rows;
		// the next selection opens with only app3:memo checked.
		List<String> out = copy(concat(new String[] {"set copyapp [\"app3\",\"app1\"]"}, select("app3:memo", "app1:textfield"),
				new String[] {"set sourceorglist \"100001\"", "print", "set copyapp [\"app3\"]", "print", "item advcontoolbarap addparam"}));
		List<String> models = lines(out, "model");
		assertTrue(models.get(0).contains("\"paramvalue\":\"kept\"") && models.get(0).contains("\"paramvalue\":\"old\""), models.get(0));
		assertTrue(models.get(1).contains("app3:memo") && !models.get(1).contains("app1:textfield"), models.get(1));
		assertTrue(lines(out, "action showForm").get(2).contains("CHECK_NODES_KEY\":\"[\\\"app3:memo\\\"]\""));
	}

	@Test
	void copyingAllParametersReplacesTheTargetsValues() {
		// With no scope chosen, every parameter of app3 is copied, so the target's flag becomes
		// false.
		List<String> out = copy("set copyapp [\"app3\"]", "set targetorgmullist \"100001,\"", "item tbmain bar_save", APP3_ROWS);
		assertEquals(1, lines(out, "action showSuccessNotification").size());
		String target = lines(out, "row").get(1);
		assertTrue(target.contains("\"FORGID\":100001") && target.contains("\\\"rate\\\":7") && target.contains("\\\"flag\\\":false"), target);
	}

	@Test
	void theSamplePluginCancelsCopiesAsItsRulesSay() {
		// In order: copy all → plugin warning; scope 1 with nothing picked → add-params tip;
		// decimalfield → warning; decimalfield2 with 100000 among the targets → error;
		// decimalfield1 → plugin throws.
		List<String> out = copy(concat(new String[] {"set copyapp [\"app1\"]", "set targetorgmullist \"100001,\"", "item tbmain bar_save",
				"set paramscope \"1\"", "item tbmain bar_save"}, select("app1:decimalfield"), new String[] {"item tbmain bar_save",
				"set targetorgmullist \"100000,100001,\""}, select("app1:decimalfield2"), new String[] {"item tbmain bar_save", APP1_ROWS},
				select("app1:decimalfield1"), new String[] {"item tbmain bar_save", APP1_ROWS}));
		List<String> tips = lines(out, "action showTipNotification");
		assertTrue(tips.get(0).contains("test copy warning: copy decimalfield") && tips.get(1).contains("请添加需复制的参数。")
				&& tips.get(2).contains("test copy warning: copy decimalfield"), tips.toString());
		// Exactly one error notification is recorded, and it names the org numbered 00.
		assertEquals(List.of("test copy error: copy decimalfield2 to org number 00"),
				FormView.actions().stream().filter(a -> "showErrorNotification".equals(a.name())).map(a -> a.args().get("message")).collect(Collectors.toList()));
		List<String> rows = lines(out, "row");
		// Org 100001 still holds decimalfield 9 after the refused copies, and no decimalfield1
		// yet.
		assertTrue(rows.get(1).contains("\\\"decimalfield\\\":9") && !rows.get(1).contains("decimalfield1"), rows.get(1));
		// decimalfield1 throws: the exception is only logged and the copy goes ahead
		assertEquals(1, lines(out, "action showSuccessNotification").size());
		assertTrue(rows.get(3).contains("\"FORGID\":100001") && rows.get(3).contains("\\\"decimalfield1\\\":6"), rows.get(3));
	}

	@Test
	void aHundredTargetAppPairsOpenTheProgressForm() {
		// Adds 100 orgs, 200001 to 200100, under 100000 with SYSTEM_RANGE.
		DB.withConnection(c -> c.createStatement().execute(
				"INSERT INTO T_ORG_ORG (FID, FNUMBER, FNAME, FPARENTID) SELECT 200000 + X, 'n' || X, 'Org ' || X, 100000 FROM SYSTEM_RANGE(1, 100)"));
		String ids = LongStream.rangeClosed(200001, 200100).mapToObj(String::valueOf).collect(Collectors.joining(","));
		// Drops the last id to leave 99 targets.
		String ids99 = ids.substring(0, ids.lastIndexOf(','));
		List<String> out = copy("set copyapp [\"app3\"]", "set targetorg [" + ids99 + "]", "item tbmain bar_save",
				"query SELECT COUNT(*) AS N FROM T_BAS_SYSPARAMETER WHERE FPARAMID = 'p_app3'",
				"set targetorg [" + ids + "]", "item tbmain bar_save");
		assertEquals(1, lines(out, "action showSuccessNotification").size());
		// The 99-org save ran in place, with the one success tip, before the 100-org save.
		assertEquals("row {\"N\":101}", lines(out, "row").get(0));
		List<String> shown = lines(out, "action showForm");
		// 100 target-app pairs end on the modal progress form.
		assertTrue(shown.get(shown.size() - 1).contains("\"formId\":\"bos_svc_paramcopying\"") && shown.get(shown.size() - 1).contains("Modal"));
	}

	@Test
	void flatOrgCombosFollowTheOrgViews() {
		// The target list has an empty entry between the commas, and source 0 is the extra first
		// combo item.
		List<String> out = copy("print", "set targetorgmullist \"100001,,100002,\"", "set sourceorglist \"0\"", "print",
				"set viewtype \"10\"", "print", "open bos_paramcopy {\"isFromSettingForm\":\"true\"}", "print");
		List<String> combos = lines(out, "action setComboItems");
		assertTrue(combos.get(0).contains("\"viewtype\"") && combos.get(0).contains("10 Sales") && !combos.get(0).contains("Audit"));
		// The source combo starts with value 0, while the target combo below has no 0.
		assertTrue(combos.get(1).matches(".*\"sourceorglist\",\"items\":\\[\\{\"value\":\"0\".*100002.*"), combos.get(1));
		assertTrue(combos.get(2).contains("\"targetorgmullist\"") && !combos.get(2).contains("\"value\":\"0\""));
		List<String> models = lines(out, "model");
		assertTrue(models.get(0).contains("\"sourceorg_id\":100000") && models.get(0).contains("\"sourceorglist\":\"100000\""), models.get(0));
		// Setting the lists fills target base data 100001 and 100002 and clears sourceorg_id
		// because of source 0.
		assertTrue(models.get(1).contains("\"FBasedataId_id\":100001") && models.get(1).contains("\"FBasedataId_id\":100002")
				&& !models.get(1).contains("sourceorg_id"), models.get(1));
		// After view type 10, the source combo offers 100001 but not 100002.
		String sales = combos.get(5);
		assertTrue(sales.contains("sourceorglist") && sales.contains("100001") && !sales.contains("100002"), sales);
		// Opened from the setting form, the copy form has no target orgs and no flat source list.
		assertTrue(models.get(2).contains("\"targetorg\":[]") && !models.get(2).contains("sourceorglist"), models.get(2));
		assertFalse(models.get(3).contains("sourceorglist"), models.get(3));
	}

	@Test
	void aSavedSchemeReopensByItsIdWithItsSelections() {
		List<String> out = copy(concat(new String[] {"set copyapp [\"app3\",\"app1\"]", "set sourceorglist \"100001\""}, select("app3:memo", "app1:textfield"),
				new String[] {"set paramscope \"1\"", "set targetorgmullist \"100000,100002,\"", "item tbmain bar_save", "query SELECT FID FROM T_BAS_PARAMCOPY"}));
		// Strips every non-digit from the row line, which leaves the saved scheme's id.
		String id = lines(out, "row").get(0).replaceAll("\\D", "");
		// Reopens the scheme by its id, once normally and once from the setting form.
		List<String> models = lines(run("open bos_paramcopy {\"pkId\":" + id + "}", "print",
				"open bos_paramcopy {\"pkId\":" + id + ",\"isFromSettingForm\":\"true\"}", "print"), "model");
		for (String stored : new String[] {"\"id\":" + id + ",", "\"sourceorg_id\":100001", "\"FBasedataId_id\":100000", "\"FBasedataId_id\":100002",
				"\"FBasedataId_id\":\"app3\"", "\"FBasedataId_id\":\"app1\"", "\"paramscope\":\"1\"", "\"paramvalue\":\"kept\",\"paramid\":\"app3:memo\"",
				"\"paramvalue\":\"old\",\"paramid\":\"app1:textfield\""}) {
			assertTrue(models.get(0).contains(stored) && models.get(1).contains(stored), stored + " in " + models);
		}
		// Only the normal open fills the flat source and target lists.
		assertTrue(models.get(0).contains("\"sourceorglist\":\"100001\",\"targetorgmullist\":\"100000,100002,\""), models.get(0));
		assertFalse(models.get(1).contains("sourceorglist") || models.get(1).contains("targetorgmullist"), models.get(1));
	}

	@Test
	void theSamplePluginChecksTheSavedDecimalRange() {
		// Three saves with 65, 85 and 75 each meet a rule of the sample plugin, the last one on
		// the app path.
		List<String> out = run("sql example/data.sql", "open bos_param_console", "treeclick systreeviewap 1001", "page bos_param_testapp",
				"set decimalfield 65", "page root", "item toolbarap save", "page bos_param_testapp", "set decimalfield 85", "page root",
				"item toolbarap save", "tab apptabap tabpageapp", "treeclick apptreeviewap app1", "page bos_param_testapp",
				"set decimalfield 75", "page root", "item toolbarap save", "query SELECT FDATA FROM T_BAS_SYSPARAMETER");
		assertEquals(List.of("error java.lang.RuntimeException: test throw exception save"), lines(out, "error"));
		assertTrue(lines(out, "action showTipNotification").get(0).contains("test save field error: decimalfield value > 80"));
		String tips = lines(out, "action showFieldTips").get(lines(out, "action showFieldTips").size() - 1);
		assertTrue(tips.contains("{\"fieldKey\":\"decimalfield\",\"level\":\"Error\",\"tip\":\"test save field error: decimalfield value > 70\"}"), tips);
		List<String> errors = lines(out, "action showErrorNotification");
		assertTrue(errors.get(errors.size() - 1).contains("test save error check field value"));
		// None of the saves stored anything; the only row still holds decimalfield 10.
		assertEquals(1, lines(out, "row").size());
		assertTrue(lines(out, "row").get(0).contains("\\\"decimalfield\\\":10"));
	}

	@Test
	void theSamplePluginVetoesSyncOfDecimalfield2AndItsThrowDoesNotStopTheSync() {
		List<String> out = run("sql example/data.sql", "sql src/test/resources/forms.sql", "open bos_param_console",
				"tab apptabap tabpageapp", "treeclick apptreeviewap app1", "item toolbarap syncparams", APP1_ROWS);
		// Sync on app1 stops because the plugin vetoes decimalfield2, and org 100001 keeps
		// textfield old.
		assertTrue(lines(out, "action showTipNotification").get(0).contains("test sync error, filed : decimalfield2"));
		assertTrue(lines(out, "row").get(1).contains("\\\"textfield\\\":\\\"old\\\""));
		// Flags decimalfield1 and textfield on row 13, so the next sync meets the plugin's throw
		// for decimalfield1.
		DB.update(null, "UPDATE T_BAS_SYSPARAMETER SET FPARAMCONFIG = ? WHERE FID = 13", new Object[] {"{\"syncParams\":{\"decimalfield1\":true,\"textfield\":true}}"});
		out = run("page bos_param_console", "item toolbarap syncparams", APP1_ROWS);
		assertTrue(lines(out, "action showSuccessNotification").get(0).contains("同步成功。"));
		// The sync still succeeds: textfield becomes src while decimalfield stays 9.
		assertTrue(out.get(out.size() - 1).contains("\\\"textfield\\\":\\\"src\\\"") && out.get(out.size() - 1).contains("\\\"decimalfield\\\":9"));
	}

	@Test
	void gotoAppOpensTheConsoleOnThatApp() {
		// The test app's gotoapp opens the console in a new tab with switchToApp set to the
		// textfield value, which selects app2.
		List<String> out = run("sql example/data.sql", "open bos_param_testapp", "set textfield \"demo_stock\"", "click gotoapp",
				"page bos_param_console", "tab apptabap tabpageapp");
		String console = lines(out, "action showForm").get(1);
		assertTrue(console.contains("\"formId\":\"bos_param_console\"") && console.contains("MainNewTabPage")
				&& console.contains("\"switchToApp\":\"demo_stock\""), console);
		assertTrue(lines(out, "action focusNode").stream().anyMatch(l -> l.contains("apptreeviewap") && l.contains("\"app2\"")));
		assertTrue(lines(out, "action showForm").stream().anyMatch(l -> l.contains("appcontenpanel") && l.contains("\"paramappid\":\"app2\"")));
	}
}
