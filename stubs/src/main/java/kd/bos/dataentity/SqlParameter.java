// A stand-in for the platform's SqlParameter.
package kd.bos.dataentity;

/** One positional statement parameter: its java.sql.Types code and value (the name is not used). */
public class SqlParameter {
	private final int dbType;
	private final Object value;

	public SqlParameter(String name, int dbType, Object value) {
		this(dbType, value);
	}

	public SqlParameter(int dbType, Object value) {
		this.dbType = dbType;
		this.value = value;
	}

	public int getDbType() { return dbType; }
	public Object getValue() { return value; }
}
