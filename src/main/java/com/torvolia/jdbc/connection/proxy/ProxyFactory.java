package com.torvolia.jdbc.connection.proxy;

import com.torvolia.jdbc.connection.ConnectionProxyConfig;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Statement;

/**
 * As written, every method here returns null. JavassistProxyFactory.initialize must therefore run
 * before first use, as the static block in ScopeConnectionProvider does.
 */
public final class ProxyFactory
{
   private ProxyFactory()
   {
      // unused
   }

   public static IHikariConnectionProxy getProxyConnection(Connection connection,ConnectionProxyConfig config)
   {
      // Body is replaced (injected) by JavassistProxyFactory
      return null;
   }
   
   static Statement getProxyStatement(ConnectionProxy connection, Statement statement)
   {
      // Body is replaced (injected) by JavassistProxyFactory
      return null;
   }

   static CallableStatement getProxyCallableStatement(ConnectionProxy connection, CallableStatement statement)
   {
      // Body is replaced (injected) by JavassistProxyFactory
      return null;
   }
   
   static PreparedStatement getProxyPreparedStatement(ConnectionProxy connection, PreparedStatement statement)
   {
      // Body is replaced (injected) by JavassistProxyFactory
      return null;
   }
}
