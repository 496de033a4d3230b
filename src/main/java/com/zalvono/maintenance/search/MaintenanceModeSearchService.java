/*
 * Probes every configured search server with a GET and reduces the outcome to one SearchStatus
 * with a reason. The synchronized public method caches it in lastStatus, so repeated page loads do
 * not probe again until force is passed. Servers are checked in order, and the first failure wins.
 */
package com.zalvono.maintenance.search;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.zalvono.configuration.ZalvonoConfiguration;
import com.zalvono.maintenance.StatusResult;

import java.net.ConnectException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse.BodyHandlers;

/**
 * Checks the search servers with an HTTP GET of each; without force, gives back the last status.
 */
@Singleton
public class MaintenanceModeSearchService {
  private final ZalvonoConfiguration configuration;

  private StatusResult<SearchStatus> lastStatus;

  @Inject
  public MaintenanceModeSearchService(ZalvonoConfiguration configuration) {
    this.configuration = configuration;
  }

  public synchronized StatusResult<SearchStatus> determineSearchStatus(boolean force) {
    if (force || lastStatus == null) {
      lastStatus = determineSearchStatus();
    }
    return lastStatus;
  }

  private StatusResult<SearchStatus> determineSearchStatus() {
    var servers = configuration.properties().getProperty("search.servers");
    // Reads the raw setting rather than searchServers(), so that a missing key and an unparsable
    // list give different statuses.
    if (servers == null) {
      return new StatusResult<>(SearchStatus.NOT_CONFIGURED, "search.servers is not set");
    }
    var errors = new StringBuilder();
    var uris = ZalvonoConfiguration.parseURIs("search.servers", servers, errors, new String[]{"http", "https"});
    if (errors.length() > 0) {
      return new StatusResult<>(SearchStatus.BAD_CONFIGURATION, errors.toString());
    }
    var client = HttpClient.newHttpClient();
    for (URI uri : uris) {
      try {
        var response = client.send(HttpRequest.newBuilder(uri).build(), BodyHandlers.discarding());
        // Any status outside 200–299 counts as down; for 404, 404 / 100 is 4.
        if (response.statusCode() / 100 != 2) {
          return new StatusResult<>(SearchStatus.SERVER_DOWN, uri + " answered " + response.statusCode());
        }
      } catch (ConnectException e) {
        // ConnectException, thrown when the connection is refused, is a subclass of IOException
        // and so must be caught before the general case.
        return new StatusResult<>(SearchStatus.SERVER_NOT_RUNNING, uri + " refused the connection");
      } catch (Exception e) {
        return new StatusResult<>(SearchStatus.UNKNOWN, uri + ": " + e);
      }
    }
    return new StatusResult<>(SearchStatus.ACTIVE, null);
  }

  /**
   * The search servers' state.
   */
  public enum SearchStatus {
    ACTIVE,
    BAD_CONFIGURATION,
    NOT_CONFIGURED,
    SERVER_DOWN,
    SERVER_NOT_RUNNING,
    UNKNOWN
  }
}
