/*
 * Tests ParameterCache, which keeps parameters in a distributed cache scoped by account and reads
 * a node-local tier (ParameterLocalCache) and a thread cache ahead of it. A local copy is used
 * only while the local version recorded for an app equals the distributed one. Per-org batches are
 * stored as sha256 digests that point at shared JSON content. Tests imitate another node by
 * clearing the local and thread tiers, and check the key layouts of the bill, list, user, custom
 * and bill type kinds.
 */
package kd.bos.param;

import static kd.bos.param.ParameterCache.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.codec.digest.DigestUtils;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.entity.param.AppParam;
import kd.bos.entity.param.ParamPublishObject;
import kd.bos.param.constant.UserParaType;

class ParameterCacheTest {
	/**
	 * Account id returned by TestEnv.reset; the distributed keys checked below embed it.
	 */
	private String acct;

	@BeforeEach
	void setUp() {
		acct = TestEnv.reset();
	}

	/**
	 * One org with view type v and both book ids 0, so its batch key is v.<org>.0.0.
	 */
	private static AppParam org(String app, long orgId) {
		return new AppParam(null, app, "v", orgId, 0L, 0L);
	}

	private static AppParam orgs(String app, Long... orgIds) {
		return new AppParam(null, app, "v", List.of(orgIds), 0L, 0L);
	}

	private static ParamPublishObject po(String cloudId, String appId, String formId) {
		ParamPublishObject po = new ParamPublishObject();
		po.setCloudId(cloudId);
		po.setAppId(appId);
		po.setFormId(formId);
		return po;
	}

	@Test
	void appParameterPerOrg() {
		putAppParameter(org("t17", 1), Map.of("a", 1));
		assertEquals(Map.of("a", 1), getAppParameter(org("t17", 1)));
		// Org 2 was never put.
		assertNull(getAppParameter(org("t17", 2)));
		// another node: no local or thread tier, same distributed cache; ids are not case-sensitive
		ParameterLocalCache.removeParameter(null, "t17");
		ThreadCache.clear();
		// Upper-case app and view ids find the lower-case entry.
		assertEquals(Map.of("a", 1), getAppParameter(new AppParam(null, "T17", "V", 1L, 0L, 0L)));
		assertNull(getAppParameter(null));
		// Keys are scoped by account, so a different account id sees nothing.
		RequestContext.get().setAccountId(acct + "other");
		assertNull(getAppParameter(org("t17", 1)));
	}

	@Test
	void batchByOrgsIsContentAddressed() {
		AppParam batch = new AppParam();
		batch.setAppId("t17b");
		batch.setViewType("v");
		Map<String, Map<String, Object>> params = new LinkedHashMap<>();
		params.put("11", Map.of("a", 1));
		params.put("12", Map.of("a", 1));
		params.put("13", Map.of("a", 2));
		params.put("x", Map.of("a", 3));
		// Orgs 11 and 12 share the content {"a":1} and so point at one digest, and 13 has its own.
		// Three org keys plus two content keys make five, and x is not a numeric org id.
		putBatchAppParameter(batch, params);

		// Batch entries live in the hash publish.<account>.SYSTEM_PARAMETER.appdigest.<app>.key.
		Map<String, String> stored = TestEnv.distributed().getAll("publish." + acct + ".SYSTEM_PARAMETER.appdigest.t17b.key");
		assertEquals(5, stored.size(), "three orgs and two contents; org id x is skipped");
		assertEquals(DigestUtils.sha256Hex("{\"a\":1}"), stored.get("v.11.0.0"));
		assertEquals(stored.get("v.11.0.0"), stored.get("v.12.0.0"));
		assertEquals("{\"a\":1}", stored.get(stored.get("v.12.0.0")));

		// Every requested org gets a key; org 14 has nothing stored, so its value is null.
		Map<String, Map<String, Object>> got = getBatchAppParameterByBatchOrg(orgs("t17b", 11L, 13L, 14L));
		assertEquals(3, got.size());
		assertEquals(Map.of("a", 1), got.get("v.11.0.0"));
		assertEquals(Map.of("a", 2), got.get("v.13.0.0"));
		assertTrue(got.containsKey("v.14.0.0"));
		assertNull(got.get("v.14.0.0"));
	}

	@Test
	void localTierTrustedOnlyWhileVersionsMatch() {
		AppParam p = org("t17v", 1);
		String versionType = "paramVersion." + acct;
		putAppParameter(p, Map.of("a", 1));
		ParameterLocalCache.putAppParameter(p, Map.of("a", "local"));
		// While versions agree, the local value wins over the distributed one for both single and
		// batch reads.
		assertEquals("local", getAppParameter(p).get("a"));
		assertEquals("local", getBatchAppParameterByBatchOrg(orgs("t17v", 1L)).get("v.1.0.0").get("a"));
		// a local org missing is filled from the distributed tier, the others stay local
		putAppParameter(org("t17v", 2), Map.of("a", 2));
		// Org 2 exists only in the distributed tier, while org 1 is still served locally.
		Map<String, Map<String, Object>> mixed = getBatchAppParameterByBatchOrg(orgs("t17v", 1L, 2L));
		assertEquals("local", mixed.get("v.1.0.0").get("a"));
		assertEquals(2, mixed.get("v.2.0.0").get("a"));

		// An older local version makes the tiers disagree, so both single and batch reads return
		// the distributed value 1.
		ParameterLocalCache.putVer(versionType, "appdigest.t17v", "older");
		assertEquals(1, getAppParameter(p).get("a"));
		ParameterLocalCache.putAppParameter(p, Map.of("a", "local"));
		ParameterLocalCache.putVer(versionType, "appdigest.t17v", "older");
		assertEquals(1, getBatchAppParameterByBatchOrg(orgs("t17v", 1L)).get("v.1.0.0").get("a"));
		// no distributed version: the local copy is not trusted either
		ParameterLocalCache.putAppParameter(p, Map.of("a", "local"));
		removeVer(versionType, "appdigest.t17v");
		assertEquals(1, getAppParameter(p).get("a"));
	}

	@Test
	void removeAppParameters() {
		AppParam p = org("t17r", 1);
		putAppParameter(p, Map.of("a", 1));
		getAppParameter(p);
		// Removal by cloud only, or batch removal by cloud, leaves the app entry. Removal by app
		// id, in any case, clears both tiers.
		removeParameter("cloud", null);
		removeBatchParameter("cloud", "t17r");
		assertEquals(Map.of("a", 1), getAppParameter(p));
		removeParameter(null, "T17R");
		assertNull(ParameterLocalCache.getAppParameter(p));
		assertNull(getAppParameter(p));

		putAppParameter(p, Map.of("a", 2));
		assertEquals(2, getAppParameter(p).get("a"));
		// The local version recorded after the put and read.
		String seen = ParameterLocalCache.getVer("paramVersion." + acct, "appdigest.t17r");
		removeBatchParameter(null, "t17r");
		// another node keeps its local copy and the version it saw, which is gone now
		ParameterLocalCache.putAppParameter(p, Map.of("a", "stale"));
		ParameterLocalCache.putVer("paramVersion." + acct, "appdigest.t17r", seen);
		// With the distributed entries and version gone, the stale local copy is not returned, and
		// a batch read gives null rather than an empty map.
		assertNull(getAppParameter(p));
		assertNull(getBatchAppParameterByBatchOrg(orgs("t17r", 1L)));
	}

	@Test
	void publicParameters() {
		// Named and default public parameters are separate entries. A named one is served locally
		// until its version, keyed by the name, differs.
		putPublicParameter(Map.of("p", "x"), "t18_pub");
		putPublicParameter(Map.of("p", "d"));
		assertEquals(Map.of("p", "x"), getPublicParameter("t18_pub"));
		assertEquals("d", getPublicParameter().get("p"));
		assertNull(getPublicParameter("t18_none"));
		ParameterLocalCache.putPublicParameter("t18_pub", Map.of("p", "local"));
		assertEquals("local", getPublicParameter("t18_pub").get("p"));
		ParameterLocalCache.putVer("paramVersion." + acct, "t18_pub", "older");
		assertEquals("x", getPublicParameter("t18_pub").get("p"));

		// Removal by cloud alone keeps the named entry, cloud plus app removes it but not the
		// default, and both null removes the default.
		removeParameter("c", null, "t18_pub");
		assertEquals("x", getPublicParameter("t18_pub").get("p"));
		removeParameter("c", "a", "t18_pub");
		assertNull(getPublicParameter("t18_pub"));
		assertEquals("d", getPublicParameter().get("p"));
		removeParameter(null, null);
		assertNull(getPublicParameter());
	}

	@Test
	void publishObjectsKeyedByCloudThenAppThenPublic() {
		// Publish objects are keyed publish.<cloud>, else publish.<app>, else publish.public.
		// Form-level ones use publish.<form>.key. Lookup tries the cloud first, and a blank cloud
		// falls through to the app.
		putParamPublishObject(po("c18", "a18", "f1"));
		putParamPublishObject(po(null, "a18", "f2"));
		putParamPublishObject(po(null, null, "f3"));
		putPublicParam(po(null, null, "t18form"));
		assertEquals("f1", getParamPublishObject("c18", "other").getFormId());
		assertEquals("f2", getParamPublishObject(" ", "a18").getFormId());
		assertEquals("f3", getParamPublishObject(null, null).getFormId());
		assertEquals("t18form", getPublicParam("t18form").getFormId());
		assertEquals(Map.of("publish.c18", "f1", "publish.a18", "f2", "publish.public", "f3", "publish.t18form.key", "t18form").keySet(),
				TestEnv.distributed().getAll(acct + ".SP_PUBLISH_OBJECT").keySet());

		// Removing by cloud c18 leaves the a18 entry.
		removeParamPublishObject("c18", null);
		assertNull(getParamPublishObject("c18", null));
		assertEquals("f2", getParamPublishObject(null, "a18").getFormId());
		removePublicParam("t18form");
		assertNull(getPublicParam("t18form"));
	}

	@Test
	void billKinds() {
		putBillParamToCache("t18k", "bill");
		putBillParamObj("t18k", "obj");
		putBillParamVer("t18k", "ver");
		// Putting null leaves the stored obj in place.
		putBillParamObj("t18k", null);
		assertEquals("bill", loadBillParamFromCache("t18k"));
		assertEquals("obj", loadBillParamObj("t18k"));
		assertEquals("ver", loadBillParamVer("t18k"));
		// One call clears all three bill kinds.
		removeBillParamCache("t18k");
		assertNull(loadBillParamFromCache("t18k"));
		assertNull(loadBillParamObj("t18k"));
		assertNull(loadBillParamVer("t18k"));
	}

	@Test
	void listUserCustomAndBillTypeKinds() {
		putListParamToCache("k", 7L, "o", "list");
		putUserParamToCache("bf", 7L, UserParaType.Bill, "uf", "user");
		putCustParamToCache(7L, "f", "k", "cust");
		putCustParamToCache(7L, "f", "n", null);
		putBillTypeParamToCache("f", 5L, "{\"x\":1}");
		putBillTypeParamToCache("f", null, "none");

		// The layouts are LIST_PARAMETER<user> keyed key plus org, UserParaType1.<user> for Bill
		// keyed form plus field, CUST_PARAMETER keyed user,form,key, and BILLTYPE_PARAMETER keyed
		// form.billtype with the value stored JSON-encoded.
		assertEquals("list", TestEnv.distributed().get(acct + ".LIST_PARAMETER7", "ko"));
		assertEquals("user", TestEnv.distributed().get(acct + ".UserParaType1.7", "bfuf"));
		assertEquals("cust", TestEnv.distributed().get(acct + ".CUST_PARAMETER", "7,f,k"));
		assertEquals("\"{\\\"x\\\":1}\"", TestEnv.distributed().get(acct + ".BILLTYPE_PARAMETER", "f.5"));

		assertEquals("list", loadListParamFromCache("k", 7L, "o"));
		assertNull(loadListParamFromCache("k", 8L, "o"));
		assertEquals("user", getUserParamFromCache("bf", 7L, UserParaType.Bill, "uf"));
		assertNull(getUserParamFromCache("bf", 7L, UserParaType.List, "uf"));
		assertEquals("cust", getCustParamFromCache(7L, "f", "k"));
		// A custom value put as null reads back as an empty string.
		assertEquals("", getCustParamFromCache(7L, "f", "n"));
		assertEquals("{\"x\":1}", getBillTypeParamFromCache("f", 5L));
		// A null bill type id is its own entry.
		assertEquals("none", getBillTypeParamFromCache("f", null));
		assertNull(getBillTypeParamFromCache("f", 6L));

		removeListParamCache("k", 7L, "o");
		removeUserParamCache("bf", 7L, UserParaType.Bill, "uf");
		removeCustParamCache(7L, "f", "k");
		removeBillTypeParamCache("f", 5L);
		assertNull(loadListParamFromCache("k", 7L, "o"));
		assertNull(getUserParamFromCache("bf", 7L, UserParaType.Bill, "uf"));
		assertNull(getCustParamFromCache(7L, "f", "k"));
		assertNull(getBillTypeParamFromCache("f", 5L));
		putCustParamToCache(8L, "g", "k", "other");
		// The no-argument form clears every custom entry.
		removeCustParamCache();
		assertNull(getCustParamFromCache(8L, "g", "k"));
	}
}
