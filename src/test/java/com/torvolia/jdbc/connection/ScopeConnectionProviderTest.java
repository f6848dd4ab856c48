/*
 * Checks how the callable statement proxy handles OUT parameters registered with type -10 for each
 * db type, with Mockito mocks standing in for the driver connection and statement. For Oracle the
 * proxy keeps the type, serves those parameters as result sets in the order they were registered
 * and closes each one as it moves on. For DB2 it registers the parameter as INTEGER and passes
 * result-set calls straight to the driver.
 */
package com.torvolia.jdbc.connection;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

import org.junit.jupiter.api.Test;

/** H2 returns no cursor OUT parameters, so the driver's statement here is a test double. */
class ScopeConnectionProviderTest {

	/**
	 * The mocked connection hands back driverCall for any SQL, so the proxied call text only needs
	 * three placeholders.
	 */
	private static CallableStatement prepareCall(String dbType, CallableStatement driverCall) throws SQLException {
		Connection driver = mock(Connection.class);
		when(driver.prepareCall(anyString())).thenReturn(driverCall);
		ConnectionProxyConfig config = new ConnectionProxyConfig();
		config.setDbTypeStr(dbType);
		return new ScopeConnectionProvider(config).getConnectionProxy(driver).prepareCall("{call p(?, ?, ?)}");
	}

	@Test
	void oracleReadsCursorOutParametersInRegistrationOrder() throws SQLException {
		CallableStatement driverCall = mock(CallableStatement.class);
		ResultSet first = mock(ResultSet.class);
		ResultSet second = mock(ResultSet.class);
		when(driverCall.getObject(3)).thenReturn(first);
		when(driverCall.getObject(2)).thenReturn(second);

		CallableStatement call = prepareCall("oracle", driverCall);
		// Registered out of index order on purpose, to show the proxy follows registration order,
		// not parameter index.
		call.registerOutParameter(3, -10);
		call.registerOutParameter(2, -10);
		verify(driverCall).registerOutParameter(3, -10);
		assertSame(first, call.getResultSet());
		// Advancing closes the first result set and reports that another one follows.
		assertTrue(call.getMoreResults());
		verify(first).close();
		assertSame(second, call.getResultSet());
		// False once the last registered parameter is used, after closing it.
		assertFalse(call.getMoreResults());
		verify(second).close();
	}

	@Test
	void db2RegistersCursorAsIntegerAndTakesDriverResults() throws SQLException {
		CallableStatement driverCall = mock(CallableStatement.class);
		ResultSet results = mock(ResultSet.class);
		when(driverCall.getResultSet()).thenReturn(results);
		when(driverCall.getMoreResults()).thenReturn(true);

		CallableStatement call = prepareCall("db2", driverCall);
		call.registerOutParameter(1, -10);
		// DB2 receives the parameter as INTEGER instead of type -10.
		verify(driverCall).registerOutParameter(1, Types.INTEGER);
		assertSame(results, call.getResultSet());
		assertTrue(call.getMoreResults());
	}

}
