package com.torvolia.jdbc.connection.proxy;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Statement;

import javassist.ClassClassPath;
import javassist.ClassPool;
import javassist.CtClass;
import javassist.CtConstructor;
import javassist.CtMethod;
import javassist.CtNewConstructor;
import javassist.CtNewMethod;
import javassist.Modifier;

/**
 * Makes the abstract proxies concrete and injects the ProxyFactory bodies that create them.
 * ProxyFactory is named only as a string, so that it is first loaded here with its new bodies.
 */
public final class JavassistProxyFactory {

	private JavassistProxyFactory() {
	}

	public static void initialize() {
		try {
			ClassPool pool = new ClassPool(true);
			pool.insertClassPath(new ClassClassPath(ConnectionProxy.class));

			String connection = generate(pool, ConnectionProxy.class, Connection.class);
			String statement = generate(pool, StatementProxy.class, Statement.class);
			String prepared = generate(pool, PreparedStatementProxy.class, PreparedStatement.class);
			String callable = generate(pool, CallableStatementProxy.class, CallableStatement.class);

			CtClass factory = pool.get(ConnectionProxy.class.getPackageName() + ".ProxyFactory");
			factory.getDeclaredMethod("getProxyConnection").setBody("{ return new " + connection + "($$); }");
			// Every statement proxy starts with the query timeout applied to its real statement.
			factory.getDeclaredMethod("getProxyStatement").setBody(
					"{ $1.setQueryTimeout($2); return new " + statement + "($$); }");
			factory.getDeclaredMethod("getProxyPreparedStatement").setBody(
					"{ $1.setQueryTimeout($2); return new " + prepared + "($$); }");
			factory.getDeclaredMethod("getProxyCallableStatement").setBody(
					"{ $1.setQueryTimeout($2); return new " + callable + "($$); }");
			factory.toClass(ConnectionProxy.class);
		} catch (Exception e) {
			throw new IllegalStateException("Could not generate the JDBC proxies", e);
		}
	}

	/**
	 * Subclasses proxy with a constructor per superclass constructor and, for each method of iface
	 * that proxy leaves abstract, a body calling the same method on delegate.
	 */
	private static String generate(ClassPool pool, Class<?> proxy, Class<?> iface) throws Exception {
		CtClass superClass = pool.get(proxy.getName());
		CtClass target = pool.makeClass(proxy.getPackageName() + ".Javassist" + proxy.getSimpleName(),
				superClass);
		for (CtConstructor constructor : superClass.getDeclaredConstructors()) {
			target.addConstructor(CtNewConstructor.make(constructor.getParameterTypes(),
					constructor.getExceptionTypes(), "{ super($$); }", target));
		}

		for (CtMethod method : pool.get(iface.getName()).getMethods()) {
			if (!Modifier.isAbstract(method.getModifiers()) || !Modifier.isAbstract(
					superClass.getMethod(method.getName(), method.getSignature()).getModifiers())) {
				continue;
			}
			String call = "((" + iface.getName() + ") delegate)." + method.getName() + "($$);";
			String body = method.getReturnType() == CtClass.voidType ? "{ " + call + " }" : "{ return " + call + " }";
			target.addMethod(CtNewMethod.make(method.getReturnType(), method.getName(),
					method.getParameterTypes(), method.getExceptionTypes(), body, target));
		}
		target.toClass(proxy);
		return target.getName();
	}

}
