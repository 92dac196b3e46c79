package kd.bos.param;

import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.servicehelper.log.AduitLogServiceHelper;

/** Test setup shared by the parameter tests: a fresh context with an account of its own, and SQL. */
public final class TestEnv {
	private static final AtomicInteger SEQ = new AtomicInteger();

	private TestEnv() {
	}

	/** Returns the new account id: cache types begin with it. */
	public static String reset() {
		RequestContext.reset();
		ThreadCache.clear();
		AduitLogServiceHelper.clearLogs();
		String acct = "t" + SEQ.incrementAndGet() + "x" + System.nanoTime();
		RequestContext.get().setAccountId(acct);
		return acct;
	}

	public static void sql(String sql, Object... params) {
		DB.execute(null, sql, params);
	}

	public static DistributeSessionlessCache distributed() {
		return CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("PARAMETER", null);
	}
}
