/*
 * Holds what every maintenance page action needs and turns message codes into texts through the
 * MessageProvider before storing them in the MessageStore.
 */
package com.zalvono.maintenance.action;

import com.zalvono.configuration.ZalvonoConfiguration;

import javax.servlet.ServletContext;

import org.primeframework.mvc.message.MessageStore;
import org.primeframework.mvc.message.l10n.MessageProvider;

/**
 * What the maintenance mode pages share.
 */
public abstract class BaseMaintenanceModeAction {
  protected final ZalvonoConfiguration configuration;

  protected final MessageProvider messageProvider;

  protected final MessageStore messageStore;

  protected final ServletContext servletContext;

  protected BaseMaintenanceModeAction(ZalvonoConfiguration configuration, MessageProvider messageProvider, MessageStore messageStore,
                                      ServletContext servletContext) {
    this.configuration = configuration;
    this.messageProvider = messageProvider;
    this.messageStore = messageStore;
    this.servletContext = servletContext;
  }

  /**
   * The field name travels with the message; addGeneralError passes null instead, so its message
   * is stored without one.
   */
  protected void addFieldError(String field, String code, Object... values) {
    messageStore.add(field, messageProvider.getMessage(code, values));
  }

  protected void addGeneralError(String code, Object... values) {
    messageStore.add(null, messageProvider.getMessage(code, values));
  }
}
