// Stand-in for Prime MVC: only what this program calls.
package org.primeframework.mvc.servlet;

import com.google.inject.Injector;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.regex.Pattern;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.primeframework.mvc.action.annotation.Action;
import org.primeframework.mvc.control.form.annotation.FormPrepareMethod;
import org.primeframework.mvc.message.MessageStore;

/**
 * Serves /a-b-c with the action ABCAction: puts the parameters into its public fields, calls get()
 * or post(), then shows its messages and form ("input") or redirects to / ("success").
 */
public class FrontControllerServlet extends HttpServlet {
  private final Injector injector;

  public FrontControllerServlet(Injector injector) {
    this.injector = injector;
  }

  @Override
  protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
    var name = Pattern.compile("[/-](\\w)").matcher(request.getRequestURI()).replaceAll(m -> m.group(1).toUpperCase());
    try {
      var actionClass = Class.forName("com.zalvono.maintenance.action." + name + "Action");
      if (!actionClass.isAnnotationPresent(Action.class)) {
        throw new ClassNotFoundException(name);
      }
      var messageStore = new MessageStore();
      var action = injector.createChildInjector(binder -> binder.bind(MessageStore.class).toInstance(messageStore)).getInstance(actionClass);
      for (var parameter : request.getParameterMap().entrySet()) {
        bind(action, parameter.getKey(), parameter.getValue()[0]);
      }
      if (actionClass.getMethod(request.getMethod().toLowerCase()).invoke(action).equals("success")) {
        response.sendRedirect("/");
        return;
      }
      for (Method method : actionClass.getMethods()) {
        if (method.isAnnotationPresent(FormPrepareMethod.class)) {
          method.invoke(action);
        }
      }
      var page = new StringBuilder("<!DOCTYPE html><ul>");
      for (String message : messageStore.get()) {
        page.append("<li>").append(escape(message));
      }
      appendInputs(page.append("</ul><form method=post>"), "", action);
      response.setContentType("text/html;charset=UTF-8");
      response.getWriter().print(page.append("<button>Submit</button></form>"));
    } catch (ClassNotFoundException e) {
      response.sendError(404);
    } catch (ReflectiveOperationException e) {
      throw new ServletException(e);
    }
  }

  private void appendInputs(StringBuilder page, String prefix, Object target) throws IllegalAccessException {
    for (Field field : target.getClass().getFields()) {
      var name = prefix + field.getName();
      var value = field.get(target);
      if (field.getType().isPrimitive() || field.getType().getPackageName().equals("java.lang")) {
        page.append("<p>").append(name).append(" <input name=").append(name).append(" value=\"").append(value == null ? "" : escape(value.toString())).append("\">");
      } else {
        appendInputs(page, name + ".", value);
      }
    }
  }

  private void bind(Object target, String name, String value) throws ReflectiveOperationException {
    var dot = name.indexOf('.');
    if (dot > 0) {
      bind(target.getClass().getField(name.substring(0, dot)).get(target), name.substring(dot + 1), value);
    } else {
      var field = target.getClass().getField(name);
      var type = field.getType();
      field.set(target, type == boolean.class ? Boolean.valueOf(value) : value.isEmpty() ? null : type == Integer.class ? Integer.valueOf(value) : value);
    }
  }

  private String escape(String text) {
    return text.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
  }
}
