/*
 * Wraps a target DataSource so that each connection it hands out, with or without credentials,
 * comes back as a proxy built by a ScopeConnectionProvider. afterPropertiesSet must run before any
 * getConnection call, because it creates that provider from the required proxy config. Calling
 * getConnection before that point fails, since the provider field is still null.
 */
package com.torvolia.jdbc;

import com.torvolia.jdbc.connection.ConnectionProxyConfig;
import com.torvolia.jdbc.connection.ScopeConnectionProvider;

import java.sql.Connection;
import java.sql.SQLException;

import org.springframework.beans.factory.DisposableBean;
import org.springframework.jdbc.datasource.DelegatingDataSource;
import org.springframework.util.Assert;

public class ScopeDataSource extends DelegatingDataSource implements DisposableBean {

	private ConnectionProxyConfig connProxyConfig;
	private boolean running;
	private ScopeConnectionProvider connectionProvider;

	@Override
	public void afterPropertiesSet() {
		if (getConnProxyConfig() == null) {
			throw new IllegalArgumentException("Property 'connProxyConfig' is required");
		}
		connectionProvider = new ScopeConnectionProvider(connProxyConfig);
		super.afterPropertiesSet();
	}

	@Override
	public Connection getConnection() throws SQLException {
		// The target connection is fetched first and only then wrapped, so a failure in the target
		// propagates and no proxy is created.
		return connectionProvider.getConnectionProxy(super.getConnection());
	}

	@Override
	public Connection getConnection(String username, String password) throws SQLException {
		return connectionProvider.getConnectionProxy(super.getConnection(username, password));
	}

	/**
	 * Stops the provider's leak timer when the container destroys this bean.
	 */
	@Override
	public void destroy() {
		connectionProvider.shutdown();
	}

	public ConnectionProxyConfig getConnProxyConfig() {
		return connProxyConfig;
	}

	public void setConnProxyConfig(ConnectionProxyConfig connProxyConfig) {
		Assert.notNull(connProxyConfig, "'connProxyConfig' must not be null");
		this.connProxyConfig = connProxyConfig;
	}


}
