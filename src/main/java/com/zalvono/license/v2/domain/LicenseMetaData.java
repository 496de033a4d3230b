package com.zalvono.license.v2.domain;

import java.util.Map;

/**
 * The licence id and the meta-data beside it.
 */
public record LicenseMetaData(String licenseId, Map<String, Object> data) {
}
