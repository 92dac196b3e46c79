// A stand-in for the platform's SqlParameter.
package kd.bos.dataentity;

/** One statement parameter: optional name, java.sql.Types code and value. */
public class SqlParameter {
	private final String name;
	private final int dbType;
	private final Object value;

	public SqlParameter(String name, int dbType, Object value) {
		this.name = name;
		this.dbType = dbType;
		this.value = value;
	}

	public SqlParameter(int dbType, Object value) {
		this(null, dbType, value);
	}

	public String getName() { return name; }
	public int getDbType() { return dbType; }
	public Object getValue() { return value; }
}
