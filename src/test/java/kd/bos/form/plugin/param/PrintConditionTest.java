/*
 * Drives the bos_printcondition form through HostScriptTest's run script of sql loads, opens with
 * JSON parameters, set and click steps, and checks the client actions the page records. The
 * vendprintcount check box is shown only when the target form has a print count field. The filter
 * grid offers that form's columns, OK returns the named condition with its print count flags, and
 * the bill type lookup is filtered to the form.
 */
package kd.bos.form.plugin.param;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.form.control.FilterGrid;

class PrintConditionTest extends HostScriptTest {

	@Test
	void okReturnsTheNamedConditionWithPrintCountFlags() {
		// The saved condition value is a JSON string holding the filter rows and vendprintcount
		// true. The script then sets a printcount filter and clears vendprintcount before clicking
		// OK.
		List<String> out = run("sql example/data.sql", "sql src/test/resources/forms.sql",
				"open bos_printcondition {\"formId\":\"t_order\",\"printcondition\":\"Big orders\",\"printconditionvalue\":"
						+ "\"{\\\"filterRow\\\":[{\\\"fieldName\\\":\\\"billno\\\",\\\"value\\\":\\\"A\\\"}],\\\"vendprintcount\\\":true}\"}",
				"print",
				"set filtergridap {\"filterRow\":[{\"fieldName\":\"printcount\",\"compareType\":\"17\",\"value\":2}]}",
				"set vendprintcount false", "click btnok");
		assertTrue(lines(out, "action setVisible").get(0).contains("\"visible\":true,\"keys\":[\"vendprintcount\"]"));
		String cols = lines(out, "action setFilterColumns").get(0);
		// t_order's filter columns include billtype and printcount but not note or qty.
		assertTrue(cols.contains("\"billtype\"") && cols.contains("\"printcount\"") && !cols.contains("\"note\"") && !cols.contains("\"qty\""), cols);
		assertTrue(lines(out, "action setFilterValue").get(0).contains("billno"));
		assertTrue(lines(out, "model").get(0).contains("\"conditionname\":\"Big orders\",\"vendprintcount\":true"));
		String ret = lines(out, "action returnData").get(0);
		// The return data is JSON nested inside a string, hence the layers of escaping. title is
		// the condition name, and the inner value has withpcfield true and vendprintcount false,
		// from the last set.
		assertTrue(ret.contains("\\\"title\\\":\\\"Big orders\\\"") && ret.contains("printcount")
				&& ret.contains("withpcfield\\\\\\\":true") && ret.contains("vendprintcount\\\\\\\":false"), ret);
		assertTrue(out.get(out.size() - 1).startsWith("action close "));
	}

	@Test
	void withoutPrintCountFieldTheCheckIsHiddenAndNoConditionGivesEmptyValue() {
		// t_customer has no print count field. OK with no condition returns title null and an
		// empty value, cancel returns nothing, and both close the page.
		List<String> out = run("sql example/data.sql", "open bos_printcondition {\"formId\":\"t_customer\"}", "click btnok",
				"open bos_printcondition {\"formId\":\"t_customer\"}", "click btncancel");
		assertTrue(lines(out, "action setVisible").get(0).contains("\"visible\":false,\"keys\":[\"vendprintcount\"]"));
		List<String> ret = lines(out, "action returnData");
		assertEquals(1, ret.size());
		assertTrue(ret.get(0).contains("{\\\"title\\\":null,\\\"value\\\":\\\"\\\"}"), ret.get(0));
		assertEquals(2, lines(out, "action close ").size());
	}

	@Test
	void billTypeLookupIsLimitedToTheFormsBillTypes() {
		List<String> out = run("sql example/data.sql", "open bos_printcondition {\"formId\":\"t_order\"}", "click filtergridap billtype");
		// Index 1 picks the second showForm, the bill type list, which is filtered by
		// billformid.number. The org lookup in the same grid gets no custom filters.
		String list = lines(out, "action showForm").get(1);
		assertTrue(list.contains("\"formId\":\"bos_billtype\"") && list.contains("\"filters\":[\"billformid.number = t_order\"]"), list);
		FilterGrid grid = page.getControl("filtergridap");
		assertTrue(grid.f7Select("org", "bos_org").getCustomQFilters().isEmpty());
	}
}
