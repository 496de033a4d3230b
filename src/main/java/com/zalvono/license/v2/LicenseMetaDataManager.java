package com.zalvono.license.v2;

import com.zalvono.license.v2.domain.LicenseMetaData;

/**
 * Looks up and stores the licence meta-data, the licence id among it.
 */
public interface LicenseMetaDataManager {
  LicenseMetaData lookup();

  void update(LicenseMetaData metaData);
}
