package com.zalvono.license.v2.network;

import com.zalvono.license.v2.domain.LicenseResult;

/**
 * Downloads the licence from the licence server.
 */
public interface NetworkLicenseSystem {
  LicenseResult download();
}
