// A stand-in for the platform's host: replays an event script on the form runtime and prints what the client is told.
package kd.bos.host;

import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.db.DB;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.TreeView;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.mq.MQFactory;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.log.AduitLogServiceHelper;

/**
 * Usage: HostExample <script>. One command a line, '#' starts a comment (see README).
 */
public class HostExample {

	private static final ObjectMapper JSON = new ObjectMapper();
	private final PrintStream out;
	private FormView root;
	private FormView page;
	private int actions;
	private int logs;
	private int messages;

	public HostExample(PrintStream out) {
		this.out = out;
	}

	public static void main(String[] args) throws Exception {
		new HostExample(System.out).run(Files.readAllLines(Path.of(args[0]), StandardCharsets.UTF_8));
	}

	public FormView run(List<String> script) {
		for (String line : script) {
			line = line.trim();
			if (line.isEmpty() || line.startsWith("#")) {
				continue;
			}
			out.println("> " + line);
			try {
				execute(line.split("\\s+", 2)[0], line.contains(" ") ? line.substring(line.indexOf(' ') + 1).trim() : "");
			} catch (Exception e) {
				out.println("error " + e);
			}
			flush();
		}
		return page;
	}

	private void execute(String command, String rest) throws Exception {
		String[] arg = rest.split("\\s+", 2);
		String tail = arg.length > 1 ? arg[1] : "";
		switch (command) {
		case "sql":
			DB.withConnection(c -> {
				DB.runScript(c, rest);
				return null;
			});
			break;
		case "query":
			DB.query(null, rest, new Object[0], rs -> {
				ResultSetMetaData md = rs.getMetaData();
				while (rs.next()) {
					Map<String, Object> row = new LinkedHashMap<>();
					for (int i = 1; i <= md.getColumnCount(); i++) {
						row.put(md.getColumnLabel(i), DB.readValue(rs, i));
					}
					out.println("row " + JSON.writeValueAsString(row));
				}
				return null;
			});
			break;
		case "open":
			root = page = FormView.open(arg[0], tail.isEmpty() ? new LinkedHashMap<>() : JSON.readValue(tail, Map.class));
			break;
		case "page":
			page = "root".equals(rest) ? root : FormView.newest(rest);
			break;
		case "tab":
			((Tab) control(arg[0])).select(tail);
			break;
		case "treeclick":
			((TreeView) control(arg[0])).clickNode(tail);
			break;
		case "expand":
			((TreeView) control(arg[0])).expandNode(tail);
			break;
		case "search":
			((Search) control(arg[0])).enter(tail);
			break;
		case "click":
			if (control(arg[0]) instanceof FilterGrid grid && !tail.isEmpty()) {
				grid.f7Select(tail);
			} else {
				control(rest).click();
			}
			break;
		case "item":
			((Toolbar) control(arg[0])).clickItem(tail);
			break;
		case "set":
			if (page.getControls().get(arg[0]) instanceof FilterGrid) {
				((FilterGrid) control(arg[0])).SetValue(SerializationUtils.fromJsonString(tail, FilterCondition.class));
			} else {
				page.getModel().setValue(arg[0], JSON.readValue(tail, Object.class));
			}
			break;
		case "setrow":
			String[] p = tail.split("\\s+", 3);
			page.getModel().setValue(p[1], JSON.readValue(p[2], Object.class), Integer.parseInt(p[0]));
			break;
		case "close":
			FormView closing = page;
			page = closing.getParentView();
			closing.close(rest.isEmpty() ? null : JSON.readValue(rest, Object.class));
			break;
		case "confirm":
			FormView.answerConfirm(MessageBoxResult.valueOf(rest));
			break;
		case "print":
			out.println("model " + SerializationUtils.toJsonString(page.getModel().getDataEntity()));
			out.println("cache " + JSON.writeValueAsString(page.getPageCache().getAll()));
			break;
		default:
			throw new IllegalArgumentException("unknown command " + command);
		}
	}

	private Control control(String key) {
		Control control = page.getControl(key);
		if (control == null) {
			throw new IllegalArgumentException("no control " + key + " on " + page.getEntityId());
		}
		return control;
	}

	private void flush() {
		List<FormView.ClientAction> all = new ArrayList<>(FormView.actions());
		for (; actions < all.size(); actions++) {
			FormView.ClientAction action = all.get(actions);
			Map<String, Object> args = new LinkedHashMap<>();
			args.put("pageId", action.pageId());
			args.putAll(action.args());
			out.println("action " + action.name() + " " + SerializationUtils.toJsonString(args));
		}
		for (; logs < AduitLogServiceHelper.getLogs().size(); logs++) {
			out.println("log " + SerializationUtils.toJsonString(AduitLogServiceHelper.getLogs().get(logs)));
		}
		for (; messages < MQFactory.getPublished().size(); messages++) {
			out.println("mq " + SerializationUtils.toJsonString(MQFactory.getPublished().get(messages)));
		}
	}
}
