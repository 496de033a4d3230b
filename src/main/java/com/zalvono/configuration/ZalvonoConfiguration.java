/*
 * Holds the settings in one in-memory Properties object loaded once at construction; getters read
 * single keys, while delete and changes made through properties() alter only memory, and update()
 * merges entries and rewrites the whole file. The static parseURIs, also used by the search
 * service, turns a comma-separated setting into URIs.
 */
package com.zalvono.configuration;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.Properties;

/**
 * The program's settings, a properties file; one not there yet is empty.
 */
public class ZalvonoConfiguration {
  private final Path configurationFile;

  private final Properties properties = new Properties();

  public ZalvonoConfiguration(Path configurationFile) throws IOException {
    this.configurationFile = configurationFile;
    if (Files.exists(configurationFile)) {
      try (var reader = Files.newBufferedReader(configurationFile)) {
        properties.load(reader);
      }
    }
  }

  /**
   * Appends to errors a line for each entry that does not parse or has another scheme.
   */
  public static URI[] parseURIs(String name, String value, StringBuilder errors, String[] schemes) {
    var uris = new ArrayList<URI>();
    for (String entry : value.split(",")) {
      try {
        var uri = new URI(entry.trim());
        if (!Arrays.asList(schemes).contains(uri.getScheme())) {
          throw new URISyntaxException(entry, "not " + Arrays.toString(schemes));
        }
        uris.add(uri);
      } catch (URISyntaxException e) {
        errors.append(name).append(": ").append(e.getMessage()).append('\n');
      }
    }
    return uris.toArray(new URI[0]);
  }

  public Path configurationFile() {
    return configurationFile;
  }

  public String databasePassword() {
    return properties.getProperty("database.password");
  }

  public String databaseURL() {
    return properties.getProperty("database.url");
  }

  public String databaseUsername() {
    return properties.getProperty("database.username");
  }

  public void delete(String key) {
    properties.remove(key);
  }

  public Properties properties() {
    return properties;
  }

  public String propertyPrefix() {
    return "zalvono";
  }

  public URI[] searchServers() {
    // A missing setting becomes "", which gives an empty array; the StringBuilder is discarded, so
    // bad entries are dropped without a report.
    return parseURIs("search.servers", properties.getProperty("search.servers", ""), new StringBuilder(), new String[]{"http", "https"});
  }

  public synchronized boolean update(Map<String, String> updates) {
    // The entries are merged into memory before the write, so they stay there even when writing
    // fails and false is returned.
    properties.putAll(updates);
    try (var writer = Files.newBufferedWriter(configurationFile)) {
      properties.store(writer, null);
      return true;
    } catch (IOException e) {
      return false;
    }
  }
}
