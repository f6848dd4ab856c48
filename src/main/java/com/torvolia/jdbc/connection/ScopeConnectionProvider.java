/*
 * Wraps raw connections in proxies made by ProxyFactory. When the configured leak threshold is
 * positive, it also schedules a leak task for each connection on one shared timer.
 */
package com.torvolia.jdbc.connection;

import com.torvolia.jdbc.connection.proxy.IHikariConnectionProxy;
import com.torvolia.jdbc.connection.proxy.JavassistProxyFactory;
import com.torvolia.jdbc.connection.proxy.ProxyFactory;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Timer;

public class ScopeConnectionProvider {

	static {
		// Runs the Javassist factory setup once, at class load, before any proxy can be requested.
		JavassistProxyFactory.initialize();
	}

	private final Timer houseKeepingTimer;
	private ConnectionProxyConfig config;

	public ScopeConnectionProvider(ConnectionProxyConfig config) {
		this.config = config;
		// A daemon timer does not keep the JVM alive. After shutdown cancels it, scheduling on it
		// throws IllegalStateException.
		this.houseKeepingTimer = new Timer("Hikari Housekeeping Timer", true);
	}

	public Connection getConnectionProxy(Connection conn) throws SQLException {
		IHikariConnectionProxy proxyConnection = ProxyFactory.getProxyConnection(conn, config);
		if (config.getLeakThreshold() > 0) {
			proxyConnection.captureStack(config.getLeakThreshold(), houseKeepingTimer);
		}

		return proxyConnection;
	}

	public void shutdown() {
		houseKeepingTimer.cancel();
	}

}
