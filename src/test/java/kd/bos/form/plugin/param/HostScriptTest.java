/*
 * Base for the script tests: before each test it resets the static form views, request context,
 * caches, audit logs and published messages and rebuilds the database schema, so no test sees
 * another's state. run feeds a script to HostExample and returns its printed output split into
 * lines, and lines picks those by prefix.
 */
package kd.bos.form.plugin.param;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.host.HostExample;
import kd.bos.mq.MQFactory;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.log.AduitLogServiceHelper;

/** Runs event scripts through the host example on a fresh database; returns the printed lines. */
public abstract class HostScriptTest {

	protected FormView page;

	@BeforeEach
	void freshPlatform() {
		FormView.reset();
		RequestContext.reset();
		ThreadCache.clear();
		CacheFactory.getCommonCacheFactory().clearAll();
		AduitLogServiceHelper.clearLogs();
		MQFactory.getPublished().clear();
		DB.withConnection(c -> {
			// Drops every object first so the two schema scripts run on an empty database; data
			// comes only from each test's own sql steps.
			c.createStatement().execute("DROP ALL OBJECTS");
			DB.runScript(c, "schema/platform.sql");
			DB.runScript(c, "schema/param.sql");
			return null;
		});
	}

	protected List<String> run(String... script) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		page = new HostExample(new PrintStream(bytes, true, StandardCharsets.UTF_8)).run(Arrays.asList(script));
		return Arrays.asList(bytes.toString(StandardCharsets.UTF_8).split("\n"));
	}

	/** The printed lines that start with the prefix, e.g. "action showForm" or "row". */
	protected static List<String> lines(List<String> out, String prefix) {
		return out.stream().filter(l -> l.startsWith(prefix)).collect(Collectors.toList());
	}
}
