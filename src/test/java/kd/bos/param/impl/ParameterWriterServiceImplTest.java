/*
 * Checks that values saved by the parameter writer come back through the reader, for an app
 * parameter and for a public one. Each test first resets the request context to a new account and
 * deletes stored rows for its two parameter ids. It then registers an enabled console row tying
 * app 't25rapp' to form 't20_param'. Reads before any save expect textfield to be "dflt".
 */
package kd.bos.param.impl;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.entity.param.AppParam;
import kd.bos.param.TestEnv;

class ParameterWriterServiceImplTest {
	private final ParameterReaderServiceImpl reader = new ParameterReaderServiceImpl();
	private final ParameterWriterServiceImpl writer = new ParameterWriterServiceImpl();

	@BeforeEach
	void setUp() {
		// A new account id per test keeps cached values from an earlier test out of this one.
		TestEnv.reset();
		// Runs before each test, so every test starts with no stored row under either id.
		TestEnv.sql("DELETE FROM T_BAS_SYSPARAMETER WHERE FPARAMID IN ('t25p', 't20_param')");
		// MERGE on FID inserts the row the first time and updates it on later runs, so reruns
		// don't fail on a duplicate key.
		TestEnv.sql("MERGE INTO T_BAS_SYSPARACONSOLE (FID, FCLOUDID, FAPPID, FFORMID, FENABLED) KEY (FID) VALUES ('t25p', ' ', 't25rapp', 't20_param', '1')");
	}

	/**
	 * The text goes in as is, so callers pass plain words without quotes or backslashes.
	 */
	private static String json(String text) {
		return "{\"_Type_\":\"t20_param\",\"textfield\":\"" + text + "\"}";
	}

	@Test
	void savedAppParameterIsReadBack() {
		// Only the fourth argument differs from the key read at 74 (25001 vs 25002), and that key
		// still reads "dflt" after both saves.
		AppParam p = new AppParam(null, "t25rapp", "15", 25001L, 0L, 0L);
		assertEquals("dflt", reader.loadSystemParameterFromCache(p).get("textfield"));
		writer.saveSystemParameter(p, json("v1"));
		assertEquals("v1", reader.loadSystemParameterFromCache(p).get("textfield"));
		assertEquals("v1", reader.getSystemParameter(p).getString("textfield"));
		writer.saveSystemParameter(p, json("v2"));
		assertEquals("v2", reader.loadSystemParameterFromCache(p).get("textfield"));
		assertEquals("dflt", reader.loadSystemParameterFromCache(new AppParam(null, "t25rapp", "15", 25002L, 0L, 0L)).get("textfield"));
		// Two saves for one key must leave one stored row, so the second save replaces the first.
		assertEquals(1L, (Long) DB.query(null, "SELECT COUNT(*) FROM T_BAS_SYSPARAMETER WHERE FPARAMID = 't25p'", null,
				rs -> rs.next() ? rs.getLong(1) : 0L));
	}

	@Test
	void savedPublicParameterIsReadBack() {
		// Only the form id is set, so this key names no app.
		AppParam p = new AppParam();
		p.setFormId("t20_param");
		assertEquals("dflt", reader.loadPublicParameterFromCache("t20_param").get("textfield"));
		writer.saveSystemParameter(p, json("pub1"));
		assertEquals("pub1", reader.loadSystemParameterFromCache(p).get("textfield"));
		assertEquals("pub1", reader.getSystemParameter(p).getString("textfield"));
	}
}
