/*
 * Adapts callable statements so that Oracle cursor out parameters can be read through the standard
 * result-set iteration calls. On Oracle, each out parameter registered with type -10 is recorded
 * in order. getResultSet then reads the cursor at the current index with getObject, and
 * getMoreResults closes the last one and moves on. On other database types, such parameters are
 * registered as INTEGER and the result-set calls go straight to the delegate. Date setters are
 * bound as timestamps, and setInt sends Integer.MIN_VALUE as SQL NULL.
 */
package com.torvolia.jdbc.connection.proxy;

import com.torvolia.jdbc.connection.ConnectionProxyConfig;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Calendar;
import java.util.Date;

public abstract class CallableStatementProxy extends StatementProxy implements CallableStatement {

	private static final int[] EMPTY = new int[0];

	protected CallableStatementProxy(ConnectionProxy connection,
			CallableStatement statement) {
		super(connection, statement);
	}

	/**
	 * Out-parameter indexes of Oracle cursors in registration order. Each add replaces the array
	 * with a copy one element longer.
	 */
	private int[] _expectedCursors = EMPTY;
	private ResultSet _lastResultSet;
	/**
	 * Position in _expectedCursors that getResultSet reads. It only moves forward and is not reset
	 * anywhere here.
	 */
	int _currentResultSetIndex = 0;

	private synchronized void addExpectedCursors(int parameterIndex) {
		int length = _expectedCursors.length;
		int[] expected = new int[length + 1];
		System.arraycopy(_expectedCursors, 0, expected, 0, length);
		expected[length] = parameterIndex;
		_expectedCursors = expected;
	}

	private void setTimeStamp(PreparedStatement ps, int parameterIndex, java.util.Date date)
			throws SQLException {
		// Converts the date to a Timestamp with the same milliseconds, so any time of day carried
		// by the value reaches the driver.
		ps
				.setTimestamp(parameterIndex, date != null ? new Timestamp(date
						.getTime()) : null);
	}

	public void setTimeStamp(PreparedStatement ps, int parameterIndex,
			java.util.Date date, Calendar cal) throws SQLException {
		ps.setTimestamp(parameterIndex,
				date != null ? new Timestamp(date.getTime()) : null, cal);
	}

	@Override
	public synchronized ResultSet getResultSet() throws SQLException {
		CallableStatement self = (CallableStatement) delegate;

		ResultSet resultSet;
		if (connection.getConfig().getDbType() == ConnectionProxyConfig.ORACLE) {
			resultSet = (ResultSet) self
					.getObject(_expectedCursors[_currentResultSetIndex]);
			_lastResultSet = resultSet;
		} else
			resultSet = delegate.getResultSet();

		return resultSet;

	}

	@Override
	public synchronized boolean getMoreResults() throws SQLException {
		boolean more = false;
		if (connection.getConfig().getDbType() == ConnectionProxyConfig.ORACLE) {
			if (_lastResultSet != null)
				_lastResultSet.close();
			// With cursors at parameters 2 and 5, the first call returns true and moves the index
			// to 1. The second returns false and leaves it at 1.
			more = _currentResultSetIndex < (_expectedCursors.length - 1);
			if (more) {
				_currentResultSetIndex++;
			}
		} else
			more = delegate.getMoreResults();
		return more;
	}

	@Override
	public void registerOutParameter(int parameterIndex, int sqlType)
			throws SQLException {
		int type = sqlType;
		CallableStatement self = (CallableStatement) delegate;
		if (sqlType == -10) { // Oracle cursor type
			if (connection.getConfig().getDbType() == ConnectionProxyConfig.ORACLE) {
				addExpectedCursors(parameterIndex);
			} else {
				type = Types.INTEGER;
			}
		}
		self.registerOutParameter(parameterIndex, type);
	}

	@Override
	public void setInt(int parameterIndex, int x) throws SQLException {
		CallableStatement self = (CallableStatement) delegate;
		// Integer.MIN_VALUE stands for "no value" and is bound as SQL NULL, so that number itself
		// can never be sent.
		if (x != Integer.MIN_VALUE) {
			self.setInt(parameterIndex, x);
		} else {
			self.setNull(parameterIndex, Types.INTEGER);
		}
	}

	@Override
	public void setDate(int parameterIndex, java.sql.Date x, Calendar cal)
			throws SQLException {
		CallableStatement self = (CallableStatement) delegate;
		setTimeStamp(self, parameterIndex, x, cal);
	}

	@Override
	public void setDate(int parameterIndex, java.sql.Date x) throws SQLException {
		CallableStatement self = (CallableStatement) delegate;
		setTimeStamp(self, parameterIndex, x);
	}

}
