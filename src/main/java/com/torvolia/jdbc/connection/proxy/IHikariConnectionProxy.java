/*
 * Connection type returned by ProxyFactory. It adds leak-trace scheduling, creation and access
 * times, access to the proxy config, SQL rewriting per database, and statement timeout setup.
 */
package com.torvolia.jdbc.connection.proxy;

import com.torvolia.jdbc.connection.ConnectionProxyConfig;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Timer;

public interface IHikariConnectionProxy extends Connection {

	void captureStack(long leakDetectionThreshold, Timer scheduler);

	long getCreationTime();

	long getLastAccess();

	ConnectionProxyConfig getConfig();

	String prepareSqlForDB(String sql);

	void setQueryTimeout(Statement stmt) throws SQLException;

}
