/*
 * Makes Robolectric's class loader leave org.apache.http alone, so the test class path supplies
 * those classes instead of the instrumented Android jar.
 */
package com.baidu.fangmi;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Robolectric runner that leaves org.apache.http to httpclient 4.5 on the class path instead of
 * android-all's old copies.
 */
public class FangMiTestRunner extends RobolectricTestRunner {

    public FangMiTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        // Starts from the default configuration and adds exclusions for the whole package prefix
        // and for HttpParams by name.
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("org.apache.http.")
                .doNotAcquireClass("org.apache.http.params.HttpParams")
                .build();
    }
}
