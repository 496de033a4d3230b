/*
 * Fetches the licence for the stored id from the configured server and parses the answer into a
 * License, keeping the raw text beside it. Every problem on the way, from a missing id to a bad
 * expiry, becomes an unsuccessful result instead of an exception.
 */
package com.zalvono.license.v2.network;

import com.zalvono.license.v2.LicenseMetaDataManager;
import com.zalvono.license.v2.domain.License;
import com.zalvono.license.v2.domain.LicenseContainer;
import com.zalvono.license.v2.domain.LicenseResult;

import java.io.StringReader;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse.BodyHandlers;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.Properties;

/**
 * GET LICENSE_SERVER_URL/ID: a 200 answer is the licence, a properties text (licenseId, expiry).
 */
public class DefaultNetworkLicenseSystem implements NetworkLicenseSystem {
  private final String licenseServerURL;

  private final LicenseMetaDataManager metaDataManager;

  public DefaultNetworkLicenseSystem(LicenseMetaDataManager metaDataManager, String licenseServerURL) {
    this.licenseServerURL = licenseServerURL;
    this.metaDataManager = metaDataManager;
  }

  @Override
  public LicenseResult download() {
    try {
      // The id is URL-encoded as one path segment, so "a b/c" becomes "a+b%2Fc". With no id
      // stored, lookup() is null and the resulting NullPointerException ends in the failure
      // result.
      var uri = URI.create(licenseServerURL + "/" + URLEncoder.encode(metaDataManager.lookup().licenseId(), StandardCharsets.UTF_8));
      var response = HttpClient.newHttpClient().send(HttpRequest.newBuilder(uri).build(), BodyHandlers.ofString());
      if (response.statusCode() == 200) {
        var properties = new Properties();
        properties.load(new StringReader(response.body()));
        // expiry must parse with Instant.parse; a missing or malformed value throws and gives the
        // failure result.
        var license = new License(properties.getProperty("licenseId"), Instant.parse(properties.getProperty("expiry")));
        return new LicenseResult(true, new LicenseContainer(license, response.body()));
      }
    } catch (Exception e) {
      // Any failure is no success
    }
    return new LicenseResult(false, null);
  }
}
