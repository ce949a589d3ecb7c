// Stand-in for the Velocity proxy API (no registry here serves it): only the members Herochat calls.
package com.velocitypowered.api.plugin.annotation;

import com.google.inject.BindingAnnotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** Marks the plug-in's own data directory among the injected values. */
@BindingAnnotation
@Retention(RetentionPolicy.RUNTIME)
public @interface DataDirectory {
}
