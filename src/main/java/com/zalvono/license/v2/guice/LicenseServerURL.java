package com.zalvono.license.v2.guice;

import com.google.inject.BindingAnnotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Binds the URL of the licence server (the setting license.server-url).
 */
@BindingAnnotation
@Retention(RetentionPolicy.RUNTIME)
public @interface LicenseServerURL {
}
