package com.zalvono.maintenance.license;

import com.google.inject.Singleton;
import com.zalvono.license.v2.domain.License;

import java.time.Instant;

/**
 * Validates a downloaded licence: true only while it has not expired.
 */
@Singleton
public class MaintenanceModeLicenseService {
  public boolean validateLicense(License license) {
    return Instant.now().isBefore(license.expiry());
  }
}
