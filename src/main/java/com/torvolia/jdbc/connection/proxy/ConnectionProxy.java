/*
 * Serves as the base for connection proxies. It forwards calls to the wrapped connection, wraps
 * every statement it creates through ProxyFactory, and rewrites prepared-statement SQL for the
 * configured database. For DB2, plain SELECTs get WITH UR appended; for Oracle, a SELECT ending in
 * FOR UPDATE gets a WAIT clause using the lock wait timeout. It also holds the leak task that
 * captureStack schedules, which close cancels before closing the delegate. Equality and hash are
 * identity-based, so two proxies over the same connection stay distinct.
 */
package com.torvolia.jdbc.connection.proxy;

import com.torvolia.jdbc.connection.ConnectionProxyConfig;
import com.torvolia.jdbc.connection.ThreadLocalQueryTimeout;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Timer;
import java.util.TimerTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class ConnectionProxy implements IHikariConnectionProxy {
	private static final Logger LOGGER = LoggerFactory
			.getLogger(ConnectionProxy.class);

	protected final Connection delegate;

	private final long creationTime;
	private volatile long lastAccess;
	private ConnectionProxyConfig config;

	/**
	 * Caller stack recorded when the connection is handed out; it is passed to the leak task.
	 */
	private StackTraceElement[] leakTrace;
	private TimerTask leakTask;

	/**
	 * Each pattern must match the whole SQL string. (?s) lets .* span newlines, and the trailing
	 * \s* allows only whitespace after the clause.
	 */
	private static final String WITH_UR_REG_EXP = "(?s).*[wW][iI][tT][hH]\\s*[uU][rR]\\s*";
	/**
	 * SELECT must be the first word after optional whitespace, so a query that starts with WITH or
	 * a parenthesis does not match.
	 */
	private static final String SELECT_REG_EXP = "(?s)\\s*[sS][eE][lL][eE][cC][tT].*";
	private static final String FOR_READONLY_DB2 = "(?s).*[fF][oO][rR]\\s*[rR][eE][aA][dD]\\s*[oO][nN][lL][yY]\\s*[wW][iI][tT][hH]\\s*[Rr][sS]\\s*";
	private static final String FOR_UPDATE_DB2 = "(?s).*[fF][oO][rR]\\s*[uU][pP][dD][aA][tT][eE]\\s*[wW][iI][tT][hH]\\s*[Rr][sS]\\s*";

	private static final String WITH_UR_SCRIPT = " WITH UR";
	/**
	 * Matches only text that ends in FOR UPDATE, so a query that already has NOWAIT or WAIT after
	 * it gets no second clause.
	 */
	private static final String SELECT_FOR_UPDATE = "(?s).*[fF][oO][rR]\\s*[uU][pP][dD][aA][tT][eE]\\s*";
	private static final String SELECT_ADD_WAIT = " WAIT ";

	private final int hashCode;

	protected ConnectionProxy(Connection connection,
			ConnectionProxyConfig connectionConfig) {
		this.delegate = connection;
		this.creationTime = this.lastAccess = System.currentTimeMillis();
		// The identity hash is computed once, so hashCode agrees with the identity-based equals.
		this.hashCode = System.identityHashCode(this);
		this.config = connectionConfig;
	}

	@Override
	public final boolean equals(Object other) {
		return this == other;
	}

	@Override
	public final int hashCode() {
		return hashCode;
	}

	@Override
	public final void captureStack(final long leakDetectionThreshold,
			final Timer scheduler) {
		final StackTraceElement[] trace = Thread.currentThread()
				.getStackTrace();
		// Skips the first four frames, so the recorded trace begins nearer the code that asked for
		// the connection rather than inside getStackTrace and this method.
		leakTrace = new StackTraceElement[trace.length - 4];
		System.arraycopy(trace, 4, leakTrace, 0, leakTrace.length);

		leakTask = new LeakTask(this.leakTrace, leakDetectionThreshold);
		// The one-shot task runs after the threshold in milliseconds unless close cancels it
		// first.
		scheduler.schedule(this.leakTask, leakDetectionThreshold);
	}

	@Override
	public final long getCreationTime() {
		return creationTime;
	}

	@Override
	public final long getLastAccess() {
		return lastAccess;
	}

	@Override
	public ConnectionProxyConfig getConfig() {
		return config;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.torvolia.jdbc.connection.proxy.IHikariConnectionProxy#prepareSqlForDB(java.lang.String)
	 */
	@Override
	public String prepareSqlForDB(String sql) {
		StringBuilder sb = new StringBuilder();
		sb.append(sql);
		if (config.getDbType() == ConnectionProxyConfig.DB2) {
			// Example: "select * from t" becomes "select * from t WITH UR". Text ending in "for
			// update with rs" or already ending in WITH UR is left alone.
			if (sql.matches(SELECT_REG_EXP)
					&& !sql.matches(WITH_UR_REG_EXP)
					&& !sql.matches(FOR_READONLY_DB2)
					&& !sql.matches(FOR_UPDATE_DB2))
				sb.append(WITH_UR_SCRIPT);
		} else if (config.getDbType() == ConnectionProxyConfig.ORACLE) {
			// Example: with a lock wait timeout of 5, "select x from t for update" becomes "select
			// x from t for update WAIT 5". A timeout of 0 adds nothing.
			if (sql.matches(SELECT_FOR_UPDATE)
					&& config.getLockWaitTimeout() > 0) {
				sb.append(SELECT_ADD_WAIT);
				sb.append(config.getLockWaitTimeout());
			}
		}
		return sb.toString();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.torvolia.jdbc.connection.proxy.IHikariConnectionProxy#setQueryTimeout(java.sql.Statement)
	 */
	@Override
	public void setQueryTimeout(Statement stmt) throws SQLException {
		// A per-thread value wins over the global one, even when it is 0. Without a per-thread
		// value, the global timeout in seconds is used.
		int timeout = (ThreadLocalQueryTimeout.getLocalQueryTimeout() != null) ? ThreadLocalQueryTimeout
				.getLocalQueryTimeout() : config.getGlobalQueryTimeout();
		stmt.setQueryTimeout(timeout);
	}

	@Override
	public final void close() throws SQLException {
		// Cancelling before the delegate closes stops the leak task from running for a connection
		// that was properly closed. Clearing the field makes a second close skip the cancel.
		if (leakTask != null) {
			leakTask.cancel();
			leakTask = null;
		}

		delegate.close();
	}

	@Override
	public final Statement createStatement() throws SQLException {
		return ProxyFactory.getProxyStatement(this, delegate.createStatement());
	}

	@Override
	public final Statement createStatement(int resultSetType,
			int resultSetConcurrency) throws SQLException {
		return ProxyFactory.getProxyStatement(this, delegate.createStatement(
				resultSetType, resultSetConcurrency));
	}

	@Override
	public final Statement createStatement(int resultSetType,
			int resultSetConcurrency, int resultSetHoldability)
			throws SQLException {
		return ProxyFactory.getProxyStatement(this, delegate.createStatement(
				resultSetType, resultSetConcurrency, resultSetHoldability));
	}

	/**
	 * Callable-statement SQL is passed through unchanged, unlike prepareStatement.
	 */
	@Override
	public final CallableStatement prepareCall(String sql) throws SQLException {
		return ProxyFactory.getProxyCallableStatement(this,
				delegate.prepareCall(sql));
	}

	@Override
	public final CallableStatement prepareCall(String sql, int resultSetType,
			int resultSetConcurrency) throws SQLException {
		return ProxyFactory.getProxyCallableStatement(this,
				delegate.prepareCall(sql, resultSetType, resultSetConcurrency));
	}

	@Override
	public final CallableStatement prepareCall(String sql, int resultSetType,
			int resultSetConcurrency, int resultSetHoldability)
			throws SQLException {
		return ProxyFactory.getProxyCallableStatement(this, delegate
				.prepareCall(sql, resultSetType, resultSetConcurrency,
						resultSetHoldability));
	}

	@Override
	public final PreparedStatement prepareStatement(String sql)
			throws SQLException {
		// The rewrite happens before the driver sees the text, so the returned statement runs the
		// adjusted SQL.
		sql = prepareSqlForDB(sql);
		return ProxyFactory.getProxyPreparedStatement(this,
				delegate.prepareStatement(sql));
	}

	@Override
	public final PreparedStatement prepareStatement(String sql,
			int autoGeneratedKeys) throws SQLException {
		sql = prepareSqlForDB(sql);
		return ProxyFactory.getProxyPreparedStatement(this,
				delegate.prepareStatement(sql, autoGeneratedKeys));
	}

	@Override
	public final PreparedStatement prepareStatement(String sql,
			int resultSetType, int resultSetConcurrency) throws SQLException {
		sql = prepareSqlForDB(sql);
		return ProxyFactory.getProxyPreparedStatement(this, delegate
				.prepareStatement(sql, resultSetType, resultSetConcurrency));
	}

	@Override
	public final PreparedStatement prepareStatement(String sql,
			int resultSetType, int resultSetConcurrency,
			int resultSetHoldability) throws SQLException {
		sql = prepareSqlForDB(sql);
		return ProxyFactory.getProxyPreparedStatement(this, delegate
				.prepareStatement(sql, resultSetType, resultSetConcurrency,
						resultSetHoldability));
	}

	@Override
	public final PreparedStatement prepareStatement(String sql,
			int[] columnIndexes) throws SQLException {
		sql = prepareSqlForDB(sql);
		return ProxyFactory.getProxyPreparedStatement(this,
				delegate.prepareStatement(sql, columnIndexes));
	}

	@Override
	public final PreparedStatement prepareStatement(String sql,
			String[] columnNames) throws SQLException {
		sql = prepareSqlForDB(sql);
		return ProxyFactory.getProxyPreparedStatement(this,
				delegate.prepareStatement(sql, columnNames));
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.sql.Wrapper#isWrapperFor(java.lang.Class)
	 */
	@Override
	public final boolean isWrapperFor(Class<?> iface) throws SQLException {
		// Only the delegate is checked, not the interfaces this proxy implements itself.
		return iface.isInstance(delegate);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.sql.Wrapper#unwrap(java.lang.Class)
	 */
	@Override
	public final <T> T unwrap(Class<T> iface) throws SQLException {
		// Only the wrapped connection can be returned. Asking for a type that just the proxy
		// implements throws.
		if (iface.isInstance(delegate)) {
			return (T) delegate;
		}

		throw new SQLException("Wrapped connection is not an instance of "
				+ iface);
	}

}
