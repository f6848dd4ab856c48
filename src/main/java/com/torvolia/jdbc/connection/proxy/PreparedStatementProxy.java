/*
 * Base for prepared-statement proxies; it adds only the PreparedStatement interface on top of
 * StatementProxy's wrapping.
 */
package com.torvolia.jdbc.connection.proxy;

import java.sql.PreparedStatement;

public abstract class PreparedStatementProxy extends StatementProxy implements PreparedStatement {

	protected PreparedStatementProxy(ConnectionProxy connection,
			PreparedStatement statement) {
		super(connection, statement);
	}

}
