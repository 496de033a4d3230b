// Stand-in for Prime MVC: only what this program calls.
package org.primeframework.mvc.message;

import java.util.ArrayList;
import java.util.List;

/**
 * The messages of one request, a field's with its name in front.
 */
public class MessageStore {
  private final List<String> messages = new ArrayList<>();

  public void add(String field, String message) {
    messages.add(field == null ? message : field + ": " + message);
  }

  public List<String> get() {
    return messages;
  }
}
