// Stand-in for Prime MVC: only what this program calls.
package org.primeframework.mvc.message.l10n;

/**
 * With no message bundles, the text of a code is the code followed by its values.
 */
public class MessageProvider {
  public String getMessage(String code, Object... values) {
    var text = new StringBuilder(code);
    for (Object value : values) {
      text.append(' ').append(value);
    }
    return text.toString();
  }
}
