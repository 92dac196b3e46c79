/*
 * Opening the parameter console on the example data must list the "Sample parameters" group and
 * open its first form, bos_param_testapp, in the sysrightpanel panel as the second of two showForm
 * actions.
 */
package kd.bos.form.plugin.param;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

class ConsoleStartTest extends HostScriptTest {

	@Test
	void openingTheConsoleShowsTheFirstGroupsForm() {
		List<String> out = run("sql example/data.sql", "open bos_param_console");
		assertTrue(lines(out, "action addNodes").get(0).contains("\"Sample parameters\""));
		List<String> shown = lines(out, "action showForm");
		assertEquals(2, shown.size());
		assertTrue(shown.get(1).contains("\"formId\":\"bos_param_testapp\"") && shown.get(1).contains("\"targetKey\":\"sysrightpanel\""));
	}
}
