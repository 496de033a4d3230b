package com.zalvono.maintenance.license;

/**
 * Whether a submitted licence id gave a valid licence.
 */
public enum LicenseStatus {
  INVALID_LICENSE_ID,
  VALID_LICENSE_ID
}
