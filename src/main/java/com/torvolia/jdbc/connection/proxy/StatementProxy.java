package com.torvolia.jdbc.connection.proxy;

import java.sql.Statement;

/**
 * Base of the statement proxies. The JDBC methods are left to the subclass made by
 * JavassistProxyFactory, which runs them on delegate.
 */
public abstract class StatementProxy implements Statement {

	protected final ConnectionProxy connection;
	protected final Statement delegate;

	protected StatementProxy(ConnectionProxy connection, Statement statement) {
		this.connection = connection;
		this.delegate = statement;
	}

}
