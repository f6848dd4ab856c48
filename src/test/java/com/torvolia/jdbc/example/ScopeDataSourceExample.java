/*
 * Wires a ScopeDataSource by hand the way a container would, with a global query timeout of 30
 * seconds, then creates a table, inserts two rows, prints them in id order and prints the timeout
 * the select statement received. The target is H2 in DB2 or Oracle mode, matching the chosen db
 * type, and the data source is destroyed once the connection is closed.
 */
package com.torvolia.jdbc.example;

import com.torvolia.jdbc.ScopeDataSource;
import com.torvolia.jdbc.connection.ConnectionProxyConfig;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.h2.jdbcx.JdbcDataSource;

/**
 * Does what Spring does with a ScopeDataSource bean, on an in-memory H2 database standing in for
 * DB2 or Oracle. The first argument is the db type, "db2" or "oracle".
 */
public class ScopeDataSourceExample {

	public static void main(String[] args) throws Exception {
		// Without an argument the example runs as DB2.
		String dbType = args.length > 0 ? args[0] : "db2";
		JdbcDataSource target = new JdbcDataSource();
		// Like the config, any value other than "oracle" selects DB2 mode.
		target.setURL("jdbc:h2:mem:example;MODE=" + (dbType.equals("oracle") ? "Oracle" : "DB2"));

		ConnectionProxyConfig config = new ConnectionProxyConfig();
		config.setDbTypeStr(dbType);
		config.setGlobalQueryTimeout(30);

		ScopeDataSource dataSource = new ScopeDataSource();
		dataSource.setTargetDataSource(target);
		dataSource.setConnProxyConfig(config);
		dataSource.afterPropertiesSet();

		try (Connection connection = dataSource.getConnection()) {
			connection.createStatement().execute("CREATE TABLE city (id INT PRIMARY KEY, name VARCHAR(40))");
			try (PreparedStatement insert = connection.prepareStatement("INSERT INTO city VALUES (?, ?)")) {
				insert.setInt(1, 1);
				insert.setString(2, "Lyon");
				insert.executeUpdate();
				insert.setInt(1, 2);
				insert.setString(2, "Porto");
				insert.executeUpdate();
			}
			try (PreparedStatement select = connection.prepareStatement("SELECT id, name FROM city ORDER BY id");
					ResultSet rows = select.executeQuery()) {
				while (rows.next()) {
					System.out.println(rows.getInt(1) + " " + rows.getString(2));
				}
				// Prints 30, taken from the global timeout, since no thread-local timeout is set.
				System.out.println("query timeout: " + select.getQueryTimeout() + " s");
			}
		}
		// Runs only after the try block has closed the connection.
		dataSource.destroy();
	}

}
