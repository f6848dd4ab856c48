/*
 * Holds the settings the proxies read: database type, lock wait and global query timeouts, and the
 * leak threshold. The type can be given as a number or as a name, and setting the name also sets
 * the number.
 */
package com.torvolia.jdbc.connection;

public class ConnectionProxyConfig {

	public static int ORACLE = 0;
	public static int DB2 = 1;

	private int dbType;
	private String dbTypeStr;
	private int lockWaitTimeout;
	private int globalQueryTimeout;
	/**
	 * Delay before an unclosed connection's leak task runs; zero or less turns tracking off in
	 * ScopeConnectionProvider.
	 */
	private int leakThreshold;

	public String getDbTypeStr() {
		return dbTypeStr;
	}

	public void setDbTypeStr(String dbTypeStr) {
		this.dbTypeStr = dbTypeStr;
		// Matching is exact and case-sensitive, so "Oracle" is rejected and a null name throws
		// NullPointerException. The name is stored before the check, so after a rejection
		// dbTypeStr holds the bad name while dbType keeps its old value.
		if (dbTypeStr.equals("oracle")) {
			this.dbType = ORACLE;
		} else if (dbTypeStr.equals("db2")) {
			this.dbType = DB2;
		} else {
			throw new RuntimeException("Unsupported database type " + dbTypeStr);
		}
	}

	public int getLockWaitTimeout() {
		return lockWaitTimeout;
	}

	public void setLockWaitTimeout(int lockWaitTimeout) {
		this.lockWaitTimeout = lockWaitTimeout;
	}

	public int getGlobalQueryTimeout() {
		return globalQueryTimeout;
	}

	public void setGlobalQueryTimeout(int globalQueryTimeout) {
		this.globalQueryTimeout = globalQueryTimeout;
	}

	public int getDbType() {
		return dbType;
	}

	public void setDbType(int dbType) {
		this.dbType = dbType;
	}

	public int getLeakThreshold() {
		return leakThreshold;
	}

	public void setLeakThreshold(int leakThreshold) {
		this.leakThreshold = leakThreshold;
	}

}
