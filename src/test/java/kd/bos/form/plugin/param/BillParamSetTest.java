/*
 * Drives the bill-parameter settings page through host scripts on the example data and form
 * fixtures and checks the printed actions: the app tree of bills, opening a bill's bound parameter
 * form, the tip and close for a form without one, and stepping through search hits.
 */
package kd.bos.form.plugin.param;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.mvc.form.FormView;

class BillParamSetTest extends HostScriptTest {
	private static final String UNBOUND = "该表单不支持单据参数配置或者未绑定单据参数表单。";

	/**
	 * Every script loads the data and form SQL and opens the page before the given steps.
	 */
	private List<String> open(String... more) {
		String[] script = new String[more.length + 3];
		script[0] = "sql example/data.sql";
		script[1] = "sql src/test/resources/forms.sql";
		script[2] = "open bos_billparamsetting";
		System.arraycopy(more, 0, script, 3, more.length);
		return run(script);
	}

	@Test
	void clickingABillOpensItsBoundParameterForm() {
		List<String> out = open("treeclick tree app1", "treeclick tree t_order", "expand tree app2");
		assertFalse(lines(out, "action addNode").get(0).contains("app5"));
		String app1 = lines(out, "action updateNode").get(0);
		// forms sorted by name; the sub-app's bill hangs under its master app
		assertTrue(app1.matches(".*\"t_invoice\".*\"t_order\".*\"t_return\".*"), app1);
		List<String> shown = lines(out, "action showForm");
		// The bill's parameter form must open in the paramsetting panel bound to the clicked bill.
		assertTrue(shown.get(1).contains("\"formId\":\"t_orderparam\"") && shown.get(1).contains("\"targetKey\":\"paramsetting\"")
				&& shown.get(1).contains("\"bindformid\":\"t_order\""), shown.get(1));
		assertNotNull(FormView.newest("t_orderparam"));
		String app2 = lines(out, "action updateNode").get(1);
		assertTrue(app2.contains("t_customer") && !app2.contains("t_draft"), app2);
		assertTrue(lines(out, "action expand").get(0).contains("app2"));
	}

	@Test
	void aFormWithoutBillParameterFormGivesATip() {
		List<String> out = open("treeclick tree app1", "treeclick tree t_order", "treeclick tree t_invoice",
				"expand tree app2", "treeclick tree t_customer");
		List<String> tips = lines(out, "action showTipNotification");
		// t_invoice and t_customer have no bound parameter form, so each gives the tip; t_order,
		// clicked earlier, has one.
		assertEquals(2, tips.size());
		assertTrue(tips.get(0).contains(UNBOUND) && tips.get(1).contains(UNBOUND));
		// The page opened for t_order is found by its showForm and must be closed once another
		// form is clicked, leaving no t_orderparam view.
		String paramPage = FormView.actions().stream().filter(a -> "showForm".equals(a.name()) && "t_orderparam".equals(a.args().get("formId")))
				.findFirst().get().pageId();
		assertTrue(lines(out, "action closeWindow").get(0).contains(paramPage));
		assertEquals(null, FormView.newest("t_orderparam"));
	}

	@Test
	void searchStepsThroughTheMatchesAndWraps() {
		List<String> out = open("search searchnode Order", "search searchnode Order", "search searchnode Order",
				"search searchnode Order", "search searchnode zzz");
		List<String> focus = lines(out, "action focusNode");
		// Repeating a search moves to the next hit and wraps back to t_order; the unmatched term
		// gives only the not-found tip, so there are four focus actions.
		assertTrue(focus.get(1).contains("t_order") && focus.get(2).contains("t_return") && focus.get(3).contains("t_order"), focus.toString());
		List<String> tips = lines(out, "action showTipNotification");
		assertTrue(tips.get(0).contains("已经完成搜索。") && tips.get(1).contains("搜索不到符合条件的数据。"), tips.toString());
		assertEquals(4, focus.size());
		assertTrue(lines(out, "action expand").get(0).contains("app1"));
	}

	@Test
	void withTheSlowSqlSwitchASearchLoadsTheHitsOfSeveralApps() {
		List<String> out = open("sql src/test/resources/slow-sql-switch.sql", "search searchnode t_", "search searchnode t_",
				"search searchnode t_", "search searchnode t_");
		List<String> focus = lines(out, "action focusNode");
		// Four searches under the slow-sql switch give five focus actions, covering bills of both
		// apps in name order.
		assertEquals(5, focus.size(), focus.toString());
		assertTrue(String.join("", focus).matches(".*t_customer.*t_invoice.*t_order.*t_return.*"), focus.toString());
	}
}
