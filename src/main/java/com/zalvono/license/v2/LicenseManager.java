/*
 * Keeps the licence in the shared configuration: lookup reads the id fresh on each call, and each
 * update saves the whole settings file through ZalvonoConfiguration.update.
 */
package com.zalvono.license.v2;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.zalvono.configuration.ZalvonoConfiguration;
import com.zalvono.license.v2.domain.LicenseMetaData;

import java.util.Map;

/**
 * Keeps the licence id (license.id; lookup() gives null without it) and text (license.text).
 */
@Singleton
public class LicenseManager implements LicenseMetaDataManager {
  private final ZalvonoConfiguration configuration;

  @Inject
  public LicenseManager(ZalvonoConfiguration configuration) {
    this.configuration = configuration;
  }

  @Override
  public LicenseMetaData lookup() {
    var licenseId = configuration.properties().getProperty("license.id");
    return licenseId == null ? null : new LicenseMetaData(licenseId, Map.of());
  }

  @Override
  public void update(LicenseMetaData metaData) {
    // Only the id is kept and the data map is dropped; Map.of throws NullPointerException for a
    // null id.
    configuration.update(Map.of("license.id", metaData.licenseId()));
  }

  public void update(String text) {
    configuration.update(Map.of("license.text", text));
  }
}
