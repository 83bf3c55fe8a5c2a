package com.garmedex.scale;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

import backend.Backend;

/**
 * Robolectric with the test backend started once per JVM on a free loopback port, before the app loads, and the
 * app's server setting (scale.server) pointed at it. The backend's classes stay outside the sandbox, so tests share it.
 */
public class AppRunner extends RobolectricTestRunner {
    static {
        try {
            Backend backend = new Backend();
            System.setProperty("scale.server", backend.start(0));
            System.getProperties().put("scale.backend", backend);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public AppRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method)).doNotAcquirePackage("backend.").build();
    }
}
