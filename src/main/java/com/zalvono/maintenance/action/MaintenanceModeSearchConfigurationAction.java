/*
 * Runs the search step of maintenance-mode setup. GET shows the configured search servers as one
 * comma-separated string. POST checks that string, stores it under search.servers and then asks
 * the search service for its status. Both handlers return "success" without doing anything when
 * the servlet context's stage is not this page.
 */
package com.zalvono.maintenance.action;

import com.google.inject.Inject;
import com.zalvono.configuration.ZalvonoConfiguration;
import com.zalvono.maintenance.MaintenanceModeThreadSafeHelper;
import com.zalvono.maintenance.search.MaintenanceModeSearchService;

import java.net.URI;
import java.util.Arrays;
import java.util.HashMap;
import java.util.stream.Collectors;

import javax.servlet.ServletContext;

import org.primeframework.mvc.action.annotation.Action;
import org.primeframework.mvc.message.MessageStore;
import org.primeframework.mvc.message.l10n.MessageProvider;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Prompt for search configuration.
 */
@Action(overridable = true)
public class MaintenanceModeSearchConfigurationAction extends BaseMaintenanceModeAction {
  private static final Logger logger = LoggerFactory.getLogger(MaintenanceModeSearchConfigurationAction.class);

  public SearchConfiguration search = new SearchConfiguration();

  private final MaintenanceModeSearchService searchService;

  @Inject
  public MaintenanceModeSearchConfigurationAction(ZalvonoConfiguration configuration, MessageProvider messageProvider, MessageStore messageStore,
                                                  MaintenanceModeSearchService searchService, ServletContext servletContext) {
    super(configuration, messageProvider, messageStore, servletContext);
    this.searchService = searchService;
  }

  public String get() {
    if (!"/maintenance-mode-search-configuration".equals(MaintenanceModeThreadSafeHelper.getStage(servletContext))) {
      // Not at this stage, move on
      return "success";
    }

    search.servers = Arrays.stream(configuration.searchServers()).map(URI::toString).collect(Collectors.joining(","));
    return "input";
  }

  public String post() {
    if (!"/maintenance-mode-search-configuration".equals(MaintenanceModeThreadSafeHelper.getStage(servletContext))) {
      // Not at this stage, move on
      return "success";
    }

    // 1. Validate and then write the config
    if (!validateAndUpdate()) {
      return "input";
    }

    // 2. Determine the current status of the search
    var status = searchService.determineSearchStatus(true);
    // Only the listed statuses are errors; every other status reaches default and the step counts
    // as done.
    switch (status.status) {
      case BAD_CONFIGURATION:
      case NOT_CONFIGURED:
      case SERVER_DOWN:
      case SERVER_NOT_RUNNING:
      case UNKNOWN:
        addGeneralError("[" + status.status + "]", status.errorMessage);
        return "input";
      default:
        break;
    }

    return "success";
  }

  /**
   * Returns at the first failure, so at most one field error is added per call.
   */
  public boolean validateAndUpdate() {
    if (search.servers == null || search.servers.isBlank()) {
      addFieldError("search.servers", "[missing]search.servers");
      return false;
    }

    var errorBuilder = new StringBuilder();
    // Problems are appended to errorBuilder rather than thrown, and only http and https schemes
    // pass. The parsed URIs are discarded; the raw string is what gets saved.
    ZalvonoConfiguration.parseURIs("not-used", search.servers, errorBuilder, new String[]{"http", "https"});
    if (errorBuilder.length() > 0) {
      addFieldError("search.servers", "[invalid]search.servers");
      return false;
    }

    // The prefixed search-servers key is removed if present, so only the search.servers value
    // written below remains.
    String key = configuration.propertyPrefix() + ".search-servers";
    if (configuration.properties().containsKey(key)) {
      configuration.delete(key);
    }

    var updates = new HashMap<String, String>();
    updates.put("search.servers", search.servers);
    // A false result means nothing was written, and the form is shown again with a general error.
    if (!configuration.update(updates)) {
      addGeneralError("[configuration-error]");
      return false;
    }

    return true;
  }

  public static class SearchConfiguration {
    public String servers;
  }
}
