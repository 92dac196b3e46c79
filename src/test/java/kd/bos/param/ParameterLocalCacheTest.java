/*
 * Tests the node-local parameter tier on its own. App parameters are kept per org under one entry
 * per app, and can be read singly or as a batch keyed viewType.org.acctBook.acctingBook. Public
 * parameters, publish objects, bill parameters and bill type parameters are also covered. App ids
 * are matched case-insensitively, bill parameters are held per language, and bill type parameters
 * per account.
 */
package kd.bos.param;

import static kd.bos.param.ParameterLocalCache.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.param.AppParam;
import kd.bos.entity.param.BillParam;
import kd.bos.entity.param.ParamPublishObject;
import kd.bos.lang.Lang;

class ParameterLocalCacheTest {

	@BeforeEach
	void setUp() {
		TestEnv.reset();
	}

	private static AppParam org(String app, long orgId) {
		return new AppParam(null, app, "v", orgId, 0L, 0L);
	}

	@Test
	void appParametersPerOrgUnderOneAppEntry() {
		// Upper-case ids on put are found by lower-case reads; org 3 and app t19x are absent.
		putAppParameter(new AppParam(null, "T19", "V", 1L, 0L, 0L), Map.of("a", 1));
		putAppParameter(org("t19", 2), Map.of("a", 2));
		assertEquals(Map.of("a", 1), getAppParameter(org("t19", 1)));
		assertEquals(Map.of("a", 2), getAppParameter(org("t19", 2)));
		assertNull(getAppParameter(org("t19", 3)));
		assertNull(getAppParameter(org("t19x", 1)));
		assertNull(getAppParameter(null));

		// Cloud-only removal and batch removal by cloud leave the entry, and removing app t19
		// drops every org under it.
		removeParameter("c", null);
		removeBatchParameter("c", "t19");
		assertNotNull(getAppParameter(org("t19", 1)));
		removeParameter(null, "t19");
		assertNull(getAppParameter(org("t19", 1)));
		assertNull(getAppParameter(org("t19", 2)));
	}

	@Test
	void batchByOrgs() {
		AppParam both = new AppParam(null, "t19b", "v", List.of(1L, 2L), 0L, 0L);
		// With nothing cached for the app the batch read is null. An empty org list gives an empty
		// map.
		assertNull(getBatchAppParameterByOrg(both));
		putBatchAppParameterByOrg("T19B", Map.of("v.1.0.0", Map.of("a", 1)));
		Map<String, Map<String, Object>> got = getBatchAppParameterByOrg(both);
		assertEquals(Map.of("a", 1), got.get("v.1.0.0"));
		// A requested org with no entry is present with a null value.
		assertTrue(got.containsKey("v.2.0.0"));
		assertNull(got.get("v.2.0.0"));
		assertEquals(Map.of(), getBatchAppParameterByOrg(new AppParam(null, "t19b", "v", List.of(), 0L, 0L)));

		// A single put adds to the same app entry the batch read uses, so org 2 now appears.
		putAppParameter(org("t19b", 2), Map.of("a", 2));
		got = getBatchAppParameterByOrg(both);
		assertEquals(1, got.get("v.1.0.0").get("a"));
		assertEquals(2, got.get("v.2.0.0").get("a"));
		removeBatchParameter(null, "t19b");
		assertNull(getBatchAppParameterByOrg(both));
	}

	@Test
	void publicParametersAndPublishObjects() {
		putPublicParameter(Map.of("p", "d"));
		putPublicParameter("T19_pub", Map.of("p", "x"));
		assertEquals("d", getPublicParameter().get("p"));
		assertEquals("x", getPublicParameter("t19_pub").get("p"));
		// The named entry survives removal with only a cloud or only an app id; removal with both
		// null clears it. removeParameter with cloud and app clears the default.
		removeParameter("c", null, "t19_pub");
		removeParameter(null, "app", "t19_pub");
		assertEquals("x", getPublicParameter("t19_pub").get("p"));
		removeParameter(null, null, "t19_pub");
		assertNull(getPublicParameter("t19_pub"));
		removeParameter("c", "a");
		assertNull(getPublicParameter());

		ParamPublishObject po = new ParamPublishObject();
		po.setCloudId("c19");
		po.setAppId("a19");
		po.setFormId("f19");
		putParamPublishObject(po);
		putPublicParam(po);
		// The same instance comes back. It is keyed by cloud c19, so a lookup by app a19 finds
		// nothing.
		assertSame(po, getParamPublishObject("c19", null));
		assertNull(getParamPublishObject(null, "a19"));
		assertSame(po, getPublicParam("f19"));
		// Removing by cloud leaves the form-level entry, which removal by form id then clears.
		removeParamPublishObject("c19", "other");
		assertNull(getParamPublishObject("c19", null));
		assertSame(po, getPublicParam("f19"));
		removeParamPublishObject("f19");
		assertNull(getPublicParam("f19"));
	}

	@Test
	void billParametersAndBillTypes() {
		BillParam billParam = new BillParam();
		DynamicObject obj = new DynamicObject(new DynamicObjectType("t19_bill"));
		putBillParam("t19_bill", billParam);
		putBillParamDynamicObject("t19_bill", obj);
		putBillParamVer("t19_bill", "v1");
		assertSame(billParam, getBillParam("t19_bill"));
		// Under en_US the entry put under zh_CN is not found, while the dynamic object is.
		RequestContext.get().setLang(Lang.en_US);
		assertNull(getBillParam("t19_bill"));
		assertSame(obj, getBillParamDynamicObject("t19_bill"));
		RequestContext.get().setLang(Lang.zh_CN);
		// Clears the param and the dynamic object but keeps the version.
		removeBillParameter("t19_bill");
		assertNull(getBillParam("t19_bill"));
		assertNull(getBillParamDynamicObject("t19_bill"));
		assertEquals("v1", getBillParamVer("t19_bill"));

		DynamicObject other = new DynamicObject(new DynamicObjectType("t19_other"));
		putBillTypeParameter("f", 5L, obj);
		putBillTypeParameter("f", null, other);
		assertSame(obj, getBillTypeParameter("f", 5L));
		assertSame(other, getBillTypeParameter("f", null));
		assertNull(getBillTypeParameter("f", 6L));
		removeBillTypeParameter("f", 5L);
		assertNull(getBillTypeParameter("f", 5L));
		// Bill type entries are per account.
		RequestContext.get().setAccountId("t19other");
		assertNull(getBillTypeParameter("f", null));
	}
}
