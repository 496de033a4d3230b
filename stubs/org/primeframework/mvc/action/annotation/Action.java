// Stand-in for Prime MVC: only what this program calls.
package org.primeframework.mvc.action.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Marks a class as an action that the front controller serves.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface Action {
  boolean overridable() default false;
}
