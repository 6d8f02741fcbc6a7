/*
 * Loads H2's TCP server tool class through a caller-supplied class loader and keeps reflective
 * handles to its server methods, so the application can run a server from whichever driver jar
 * that loader holds without linking against it. The constructor resolves all five handles up front
 * and turns any lookup failure into an IllegalStateException, so a usable instance always has
 * every handle. The object returned by createTcpServer is the receiver that start, getPort and
 * stop expect; createTcpServer and shutdownTcpServer are invoked statically.
 */
package com.renritor.ee.qm.app;

import java.lang.reflect.Method;

final class H2ServerReflection {

    private static final String SERVER_CLASS_NAME = "org.h2.tools.Server";
    private static final String CREATE_TCP_SERVER_METHOD = "createTcpServer";
    private static final String START_METHOD = "start";
    private static final String GET_PORT_METHOD = "getPort";
    private static final String STOP_METHOD = "stop";
    private static final String SHUTDOWN_TCP_SERVER_METHOD = "shutdownTcpServer";

    private final Method createTcpServerMethod;
    private final Method startMethod;
    private final Method getPortMethod;
    private final Method stopMethod;
    private final Method shutdownTcpServerMethod;

    H2ServerReflection(ClassLoader classLoader) {
        try {
            // Passing true runs the class's static initializers now, so loading problems surface
            // in the constructor rather than on the first call.
            Class<?> serverClass = Class.forName(SERVER_CLASS_NAME, true, classLoader);
            createTcpServerMethod = serverClass.getMethod(CREATE_TCP_SERVER_METHOD, String[].class);
            startMethod = serverClass.getMethod(START_METHOD);
            getPortMethod = serverClass.getMethod(GET_PORT_METHOD);
            stopMethod = serverClass.getMethod(STOP_METHOD);
            shutdownTcpServerMethod = serverClass.getMethod(
                SHUTDOWN_TCP_SERVER_METHOD,
                String.class,
                String.class,
                boolean.class,
                boolean.class
            );
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot initialize H2 server reflection", e);
        }
    }

    Object createTcpServer(String... args) throws ReflectiveOperationException {
        // The cast to Object makes invoke pass the array as the single String[] argument instead
        // of spreading its elements as separate arguments.
        return createTcpServerMethod.invoke(null, (Object) args);
    }

    void start(Object server) throws ReflectiveOperationException {
        startMethod.invoke(server);
    }

    int getPort(Object server) throws ReflectiveOperationException {
        // The boxed Integer result is unboxed by the cast.
        return (int) getPortMethod.invoke(server);
    }

    void stop(Object server) throws ReflectiveOperationException {
        stopMethod.invoke(server);
    }

    void shutdownTcpServer(
        String url,
        String password,
        boolean force,
        boolean all
    ) throws ReflectiveOperationException {
        // The null receiver marks a static call; the two booleans are autoboxed for invoke.
        shutdownTcpServerMethod.invoke(null, url, password, force, all);
    }
}
