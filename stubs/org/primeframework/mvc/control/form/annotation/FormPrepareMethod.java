// Stand-in for Prime MVC: only what this program calls.
package org.primeframework.mvc.control.form.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Marks an action method that the front controller calls before it shows the form.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface FormPrepareMethod {
}
