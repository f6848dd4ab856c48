/*
 * Builds ScopeDataSource instances over throwaway in-memory H2 databases and checks, through the
 * driver's own statements, what the connection and statement proxies send and return. H2 runs in
 * Oracle or DB2 compatibility mode to match the configured db type, so each rewrite can be both
 * printed and executed. The tests cover setup validation, delegation of JDBC calls to the real
 * connection, SQL rewriting for DB2 selects and Oracle FOR UPDATE, query timeouts, leak warnings
 * and callable parameter conversions.
 */
package com.torvolia.jdbc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torvolia.jdbc.connection.ConnectionProxyConfig;
import com.torvolia.jdbc.connection.ScopeConnectionProvider;
import com.torvolia.jdbc.connection.ThreadLocalQueryTimeout;
import com.torvolia.jdbc.connection.proxy.CallableStatementProxy;
import com.torvolia.jdbc.connection.proxy.IHikariConnectionProxy;
import com.torvolia.jdbc.connection.proxy.PreparedStatementProxy;
import com.torvolia.jdbc.connection.proxy.StatementProxy;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.Calendar;

import org.h2.jdbc.JdbcConnection;
import org.h2.jdbcx.JdbcDataSource;
import org.junit.jupiter.api.Test;

class ScopeDataSourceTest {

	/**
	 * Counts the databases made so far; each dataSource call gets a fresh name such as test0, then
	 * test1, so tests that all create table t never collide.
	 */
	private static int databases;

	private static ScopeDataSource dataSource(String dbType, ConnectionProxyConfig config) {
		JdbcDataSource target = new JdbcDataSource();
		// Any db type other than "oracle" opens H2 in DB2 mode.
		target.setURL("jdbc:h2:mem:test" + databases++ + ";MODE=" + (dbType.equals("oracle") ? "Oracle" : "DB2"));
		config.setDbTypeStr(dbType);
		ScopeDataSource dataSource = new ScopeDataSource();
		dataSource.setTargetDataSource(target);
		dataSource.setConnProxyConfig(config);
		// Runs last, after both setters, as the missing-config test shows it checks that the
		// config is present.
		dataSource.afterPropertiesSet();
		return dataSource;
	}

	/** The SQL that H2 was given, as its statement prints it. */
	private static String sent(Statement statement) throws SQLException {
		// Unwrapping reaches H2's own statement, whose text shows the SQL after any rewriting by
		// the proxy.
		String text = statement.unwrap(Statement.class).toString();
		// Drops everything up to and including the first ": ", leaving only the SQL.
		return text.substring(text.indexOf(": ") + 2);
	}

	/**
	 * Setup fails in three places: afterPropertiesSet without a config, setConnProxyConfig given
	 * null, and setDbTypeStr given a type other than db2 or oracle.
	 */
	@Test
	void setUpRefusesMissingConfigAndUnknownDbType() {
		ScopeDataSource dataSource = new ScopeDataSource();
		dataSource.setTargetDataSource(new JdbcDataSource());
		assertEquals("Property 'connProxyConfig' is required",
				assertThrows(IllegalArgumentException.class, dataSource::afterPropertiesSet).getMessage());
		assertThrows(IllegalArgumentException.class, () -> dataSource.setConnProxyConfig(null));
		assertEquals("Unsupported database type mysql",
				assertThrows(RuntimeException.class, () -> new ConnectionProxyConfig().setDbTypeStr("mysql")).getMessage());
	}

	@Test
	void connectionsAndStatementsAreProxiesOverTheTarget() throws SQLException {
		// The user and password overload is wrapped in the same proxy as the no-argument one.
		Connection connection = dataSource("db2", new ConnectionProxyConfig()).getConnection("sa", "");
		assertTrue(connection instanceof IHikariConnectionProxy);
		assertTrue(connection.isWrapperFor(JdbcConnection.class));
		// Kept so the test can check later that closing the proxy closes the driver connection.
		Connection real = connection.unwrap(JdbcConnection.class);

		Statement statement = connection.createStatement();
		assertTrue(statement instanceof StatementProxy);
		statement.execute("CREATE TABLE t (a INT)");
		connection.setAutoCommit(false);
		PreparedStatement insert = connection.prepareStatement("INSERT INTO t VALUES (?)");
		assertTrue(insert instanceof PreparedStatementProxy);
		insert.setInt(1, 1);
		insert.executeUpdate();
		connection.commit();
		// This second row is rolled back, so the select below finding only 1 proves commit and
		// rollback reach the real connection.
		insert.setInt(1, 2);
		insert.executeUpdate();
		connection.rollback();
		ResultSet rows = connection.prepareStatement("SELECT a FROM t").executeQuery();
		assertTrue(rows.next());
		assertEquals(1, rows.getInt(1));
		assertFalse(rows.next());
		assertTrue(connection.prepareCall("CALL 1") instanceof CallableStatementProxy);
		assertEquals("H2", connection.getMetaData().getDatabaseProductName());

		connection.close();
		// Closing the proxy closes the underlying H2 connection.
		assertTrue(real.isClosed());
	}

	@Test
	void db2PreparedSelectsReadUncommitted() throws SQLException {
		try (Connection connection = dataSource("db2", new ConnectionProxyConfig()).getConnection()) {
			connection.createStatement().execute("CREATE TABLE t (a INT)");
			assertEquals("SELECT a FROM t WITH UR", sent(connection.prepareStatement("SELECT a FROM t")));
			assertEquals("select a\nfrom t with ur", sent(connection.prepareStatement("select a\nfrom t with ur")));
			assertEquals("SELECT a FROM t FOR READ ONLY WITH RS",
					sent(connection.prepareStatement("SELECT a FROM t FOR READ ONLY WITH RS")));
			assertEquals("SELECT a FROM t FOR UPDATE WITH RS",
					sent(connection.prepareStatement("SELECT a FROM t FOR UPDATE WITH RS")));
			assertEquals("DELETE FROM t", sent(connection.prepareStatement("DELETE FROM t")));
			assertEquals("SELECT a FROM t", sent(connection.prepareCall("SELECT a FROM t")));
		}
	}

	@Test
	void oracleForUpdateWaitsLockWaitTimeout() throws SQLException {
		ConnectionProxyConfig config = new ConnectionProxyConfig();
		config.setLockWaitTimeout(5);
		// With a lock wait timeout of 5, a trailing FOR UPDATE becomes FOR UPDATE WAIT 5, also
		// when the query spans several lines.
		try (Connection connection = dataSource("oracle", config).getConnection()) {
			connection.createStatement().execute("CREATE TABLE t (a INT)");
			assertEquals("SELECT a FROM t FOR UPDATE WAIT 5", sent(connection.prepareStatement("SELECT a FROM t FOR UPDATE")));
			PreparedStatement lines = connection.prepareStatement("SELECT a\nFROM t\nFOR UPDATE");
			assertEquals("SELECT a\nFROM t\nFOR UPDATE WAIT 5", sent(lines));
			// Executing it shows that H2 in Oracle mode accepts the rewritten SQL.
			lines.executeQuery();
			// The timeout is read on every prepare, not once at setup, and 0 turns the WAIT clause
			// off.
			config.setLockWaitTimeout(0);
			assertEquals("SELECT a FROM t FOR UPDATE", sent(connection.prepareStatement("SELECT a FROM t FOR UPDATE")));
		}
	}

	@Test
	void statementsTakeThreadLocalElseGlobalQueryTimeout() throws SQLException {
		ConnectionProxyConfig config = new ConnectionProxyConfig();
		config.setGlobalQueryTimeout(7);
		try (Connection connection = dataSource("db2", config).getConnection()) {
			// The global timeout of 7 seconds reaches plain, prepared and callable statements
			// alike.
			assertEquals(7, connection.createStatement().getQueryTimeout());
			assertEquals(7, connection.prepareStatement("VALUES 1").getQueryTimeout());
			assertEquals(7, connection.prepareCall("CALL 1").getQueryTimeout());
			ThreadLocalQueryTimeout.setLocalQueryTimeout(3);
			assertEquals(3, connection.prepareStatement("VALUES 1").getQueryTimeout());
			// A thread-local 0 is used as is and does not fall back to the global value; only null
			// does.
			ThreadLocalQueryTimeout.setLocalQueryTimeout(0);
			assertEquals(0, connection.createStatement().getQueryTimeout());
			ThreadLocalQueryTimeout.setLocalQueryTimeout(null);
			assertEquals(7, connection.createStatement().getQueryTimeout());
		} finally {
			// Reset here because the value belongs to the test thread and would otherwise carry
			// over into later tests.
			ThreadLocalQueryTimeout.setLocalQueryTimeout(null);
		}
	}

	@Test
	void leakedConnectionLogsItsCallerUnlessClosedOrTimerStopped() throws Exception {
		PrintStream err = System.err;
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		// Warnings are captured from System.err, where the test expects the logger to write.
		System.setErr(new PrintStream(log, true));
		try {
			ConnectionProxyConfig config = new ConnectionProxyConfig();
			// Connections open longer than 100 ms should be reported.
			config.setLeakThreshold(100);
			ScopeDataSource dataSource = dataSource("db2", config);
			// Closed at once, well inside the threshold, so it must not warn.
			dataSource.getConnection().close();
			Connection leaked = dataSource.getConnection();
			ScopeConnectionProvider stopped = new ScopeConnectionProvider(config);
			stopped.getConnectionProxy(dataSource.getTargetDataSource().getConnection());
			// Shutting this provider down stops its timer, so its connection, never closed, must
			// not warn either.
			stopped.shutdown();
			// Waits four times the threshold so the leaked connection's warning has fired.
			Thread.sleep(400);
			leaked.close();
		} finally {
			System.setErr(err);
		}
		String text = log.toString();
		// The -1 limit keeps trailing empty pieces, so pieces minus one is the exact count of
		// WARN; only the leaked connection may log.
		assertEquals(1, text.split("WARN", -1).length - 1, text);
		// The logged stack is the one that got the connection, so it names this test method.
		assertTrue(text.contains("leakedConnectionLogsItsCallerUnlessClosedOrTimerStopped"), text);
	}

	@Test
	void callableSendsNullMarkerAndDatesAsTimestamps() throws SQLException {
		try (Connection connection = dataSource("db2", new ConnectionProxyConfig()).getConnection()) {
			CallableStatement coalesce = connection.prepareCall("{? = call COALESCE(?, -1)}");
			coalesce.registerOutParameter(1, Types.INTEGER);
			// Integer.MIN_VALUE is sent as SQL NULL, which is why COALESCE falls back to -1.
			coalesce.setInt(2, Integer.MIN_VALUE);
			coalesce.execute();
			assertEquals(-1, coalesce.getInt(1));
			coalesce.setInt(2, 4);
			coalesce.execute();
			assertEquals(4, coalesce.getInt(1));

			CallableStatement cast = connection.prepareCall("{? = call CAST(? AS VARCHAR)}");
			cast.registerOutParameter(1, Types.VARCHAR);
			// Dates are sent as timestamps, so the cast shows a midnight time, both with and
			// without a Calendar.
			cast.setDate(2, Date.valueOf("2020-01-02"));
			cast.execute();
			assertEquals("2020-01-02 00:00:00", cast.getString(1));
			cast.setDate(2, Date.valueOf("2021-03-04"), Calendar.getInstance());
			cast.execute();
			assertEquals("2021-03-04 00:00:00", cast.getString(1));
			// A null date stays null.
			cast.setDate(2, null);
			cast.execute();
			assertNull(cast.getString(1));
		}
	}

}
