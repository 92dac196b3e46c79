/*
 * Tests how ParameterUtils rebuilds a t20_param DynamicObject from stored FDATA JSON. Stored
 * values are laid over the form's defaults, a stored parent _Type_ is accepted by FINHERITPATH
 * when asked, and basedata ids are loaded into objects. It also checks display formatting,
 * formatTime, and that saveOrUpdateParam commits apart from the caller's transaction. data() seeds
 * two orgs and four entity designs once, and setUp resets the environment and deletes the t22
 * rows.
 */
package kd.bos.param;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;

class ParameterUtilsTest {
	private static final String FORM = "t20_param";

	@BeforeAll
	static void data() {
		// t20_param's path contains t20_base, t20_sib is only a sibling, and t20_nul has no path.
		TestEnv.sql("MERGE INTO T_ORG_ORG (FID, FNUMBER, FNAME) KEY (FID) VALUES (9200001, 'T20A', 'Org A'), (9200002, 'T20B', 'Org B')");
		TestEnv.sql("MERGE INTO T_META_ENTITYDESIGN (FID, FNUMBER, FINHERITPATH) KEY (FID) VALUES ('t20-base', 't20_base', 't20-root'),"
				+ " ('t20-param', 't20_param', 't20-root,t20-base'), ('t20-sib', 't20_sib', 't20-root'), ('t20-nul', 't20_nul', NULL)");
	}

	@BeforeEach
	void setUp() {
		TestEnv.reset();
		TestEnv.sql("DELETE FROM T_BAS_SYSPARAMETER WHERE FPARAMID = 't22'");
	}

	/**
	 * A one-row collection with one String column, shaped like a query result.
	 */
	private static DynamicObjectCollection rows(String column, String value) {
		DynamicObjectType type = new DynamicObjectType("row");
		type.registerSimpleProperty(new DynamicSimpleProperty(column, String.class, null));
		DynamicObjectCollection rows = new DynamicObjectCollection(type, null);
		DynamicObject row = new DynamicObject(type);
		row.set(column, value);
		rows.add(row);
		return rows;
	}

	private static String name(DynamicObject org) {
		return org.get("name").toString();
	}

	@Test
	void rebuildsStoredRowOverDefaults() {
		// Stored textfield and org id are used, unstored decimalfield keeps its default 5, and the
		// org id loads Org A. A blank form id gives null.
		DynamicObject p = ParameterUtils.serializeToDataEntity(
				rows("FDATA", "{\"_Type_\":\"t20_param\",\"textfield\":\"saved\",\"orgfield_id\":9200001}"), FORM);
		assertEquals("saved", p.getString("textfield"));
		assertEquals(0, new BigDecimal("5").compareTo(p.getBigDecimal("decimalfield")));
		assertEquals("Org A", name(p.getDynamicObject("orgfield")));
		assertNull(ParameterUtils.serializeToDataEntity(rows("FDATA", "{}"), " "));
	}

	@Test
	void defaultsWhenNothingUsableIsStored() throws Exception {
		Date dt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z").parse("2020-01-02 03:04:05 +0000");
		// An empty collection gives defaults, including deforg Org A and fnorg Org B. A collection
		// without an FDATA column defaults the same way.
		DynamicObject empty = ParameterUtils.serializeToDataEntity(new DynamicObjectCollection(new DynamicObjectType("row"), null), FORM);
		assertEquals("dflt", empty.getString("textfield"));
		assertEquals(dt, empty.getDate("dtfield"));
		assertEquals("Org A", name(empty.getDynamicObject("deforg")));
		assertEquals("Org B", name(empty.getDynamicObject("fnorg")));
		assertEquals("Org A", name(ParameterUtils.serializeToDataEntity(rows("OTHER", "{}"), FORM).getDynamicObject("deforg")));

		// A stored parent type read without the inherit flag, and the string null, also fall back.
		// textfield, dtfield and fnorg keep their defaults.
		List<DynamicObject> unusable = new ArrayList<>();
		unusable.add(ParameterUtils.serializeToDataEntity(rows("FDATA", "{\"_Type_\":\"t20_base\",\"textfield\":\"x\"}"), FORM));
		unusable.add(ParameterUtils.serializeToDataEntity("null", FORM, true));
		for (DynamicObject p : unusable) {
			assertEquals("dflt", p.getString("textfield"));
			assertEquals(dt, p.getDate("dtfield"));
			assertEquals("Org B", name(p.getDynamicObject("fnorg")));
			assertNull(p.getDynamicObject("deforg"), "basedata is not loaded on an early return");
		}
	}

	@Test
	void inheritanceThroughEntityMeta() {
		String base = "{\"_Type_\":\"t20_base\",\"textfield\":\"inherited\"}";
		// With the flag true, t20_base is accepted because t20_param's path contains it; with
		// false it is not. A sibling or a null path is refused either way, while the form's own
		// type needs no flag.
		assertEquals("inherited", ParameterUtils.serializeToDataEntity(base, FORM, true).getString("textfield"));
		assertEquals("dflt", ParameterUtils.serializeToDataEntity(base, FORM, false).getString("textfield"));
		for (String type : new String[] { "t20_sib", "t20_nul" }) {
			String json = "{\"_Type_\":\"" + type + "\",\"textfield\":\"x\"}";
			assertEquals("dflt", ParameterUtils.serializeToDataEntity(json, FORM, true).getString("textfield"), type);
		}
		assertEquals("same", ParameterUtils.serializeToDataEntity("{\"_Type_\":\"t20_param\",\"textfield\":\"same\"}", FORM).getString("textfield"));
	}

	@Test
	void basedataIdsAreLoaded() {
		// Org ids load whether stored as string or number. mulorg row id 1 matches no org and is
		// dropped, leaving Org A and Org B, and a single unknown id gives null.
		DynamicObject p = ParameterUtils.serializeToDataEntity("{\"_Type_\":\"t20_param\",\"orgfield_id\":\"9200002\",\"mulorg\":"
				+ "[{\"FBasedataId_id\":9200001},{\"FBasedataId_id\":9200002},{\"FBasedataId_id\":1}]}", FORM);
		assertEquals(9200002L, p.getDynamicObject("orgfield").getPkValue());
		assertEquals("Org B", name(p.getDynamicObject("orgfield")));
		List<String> names = new ArrayList<>();
		for (DynamicObject row : p.getDynamicObjectCollection("mulorg")) {
			names.add(name(row.getDynamicObject("FBasedataId")));
		}
		assertEquals(List.of("Org A", "Org B"), names);
		assertNull(ParameterUtils.serializeToDataEntity("{\"_Type_\":\"t20_param\",\"orgfield_id\":1}", FORM).getDynamicObject("orgfield"));
	}

	@Test
	void displayValues() throws Exception {
		MainEntityType type = EntityMetadataCache.getDataEntityType(FORM);
		DynamicObject p = ParameterUtils.serializeToDataEntity("{\"_Type_\":\"t20_param\",\"textfield\":\"{}\",\"decimalfield\":0,"
				+ "\"boolfield\":true,\"combofield\":\"2\",\"mulcombofield\":\",b,a,\",\"datefield\":\"2021-03-04 00:00:00\","
				+ "\"timefield\":3725,\"orgfield_id\":9200001,\"fnorg_id\":1,\"mulorg\":[{\"FBasedataId_id\":9200001},{\"FBasedataId_id\":9200002}]}", FORM);
		SimpleDateFormat shortFormat = new SimpleDateFormat("yyyy/MM/dd");
		SimpleDateFormat longFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm");
		// In the display map, text {} and decimal 0 show empty, true shows 是, and combo 2 shows
		// its caption. ,b,a, gives A B, and dates use the short format while dtfield uses the long
		// one. Time 3725 seconds is 1 h 2 min 5 s, so it shows 01:02:05. fnorg id 1 loads nothing
		// and shows empty, and mulorg captions are joined with a semicolon.
		Map<String, Object> m = ParameterUtils.formatDynamicObjectToDataMap(shortFormat, longFormat, type, p);
		assertEquals("", m.get("textfield"));
		assertEquals("", m.get("decimalfield"));
		assertEquals("是", m.get("boolfield"));
		assertEquals("Two", m.get("combofield"));
		assertEquals("A B", m.get("mulcombofield"));
		assertEquals("2021/03/04", m.get("datefield"));
		assertEquals(longFormat.format(p.getDate("dtfield")), m.get("dtfield"));
		assertEquals("01:02:05", m.get("timefield"));
		assertEquals("Org A", m.get("orgfield"));
		assertEquals("", m.get("fnorg"));
		assertEquals("Org A;Org B", m.get("mulorg"));

		// Null text shows empty, false shows 否, unknown combo value 9 leaves the key out, and
		// negative time shows empty.
		p.set("textfield", null);
		p.set("boolfield", false);
		p.set("combofield", "9");
		p.set("timefield", -1);
		m = ParameterUtils.formatDynamicObjectToDataMap(shortFormat, longFormat, type, p);
		assertEquals("", m.get("textfield"));
		assertEquals("否", m.get("boolfield"));
		assertFalse(m.containsKey("combofield"));
		assertEquals("", m.get("timefield"));
	}

	@Test
	void formatTimeUsesTheUserTimeFormat() {
		// Null and negative values give empty and zero gives 00:00:00. The kd.inte.timeFormat
		// property overrides the pattern, so 3725 under HH:mm gives 01:02, and it is cleared in
		// finally so other tests see the default.
		assertEquals("", ParameterUtils.formatTime(null));
		assertEquals("", ParameterUtils.formatTime(-1));
		assertEquals("00:00:00", ParameterUtils.formatTime(0));
		System.setProperty("kd.inte.timeFormat", "HH:mm");
		try {
			assertEquals("01:02", ParameterUtils.formatTime(3725));
		} finally {
			System.clearProperty("kd.inte.timeFormat");
		}
	}

	@Test
	void saveOrUpdateParamCommitsInItsOwnTransaction() {
		long inner = DB.genGlobalLongId();
		// The outer transaction inserts an outer row and is rolled back, yet the v1 row written by
		// saveOrUpdateParam stays. The SqlParameter list is bound in order, so it must follow the
		// placeholder order; the flag is false for the insert and true for the update.
		try (TXHandle tx = TX.required()) {
			TestEnv.sql("INSERT INTO T_BAS_SYSPARAMETER (FID, FPARAMID, FDATA) VALUES (?, 't22', 'outer')", DB.genGlobalLongId());
			ParameterUtils.saveOrUpdateParam(List.of(new SqlParameter("FID", Types.BIGINT, inner), new SqlParameter("FDATA", Types.VARCHAR, "v1")),
					"INSERT INTO T_BAS_SYSPARAMETER (FID, FPARAMID, FDATA) VALUES (?, 't22', ?)", false);
			tx.markRollback();
		}
		assertEquals(List.of("v1"), storedData());
		try (TXHandle tx = TX.required()) {
			ParameterUtils.saveOrUpdateParam(List.of(new SqlParameter("FDATA", Types.VARCHAR, "v2"), new SqlParameter("FID", Types.BIGINT, inner)),
					"UPDATE T_BAS_SYSPARAMETER SET FDATA = ? WHERE FID = ?", true);
			tx.markRollback();
		}
		assertEquals(List.of("v2"), storedData());
	}

	/**
	 * Reads FDATA of every t22 row.
	 */
	private static List<Object> storedData() {
		return DB.query(null, "SELECT FDATA FROM T_BAS_SYSPARAMETER WHERE FPARAMID = 't22'", null, rs -> {
			List<Object> list = new ArrayList<>();
			while (rs.next()) {
				list.add(DB.readValue(rs, 1));
			}
			return list;
		});
	}
}
