package com.zalvono.license.v2.domain;

/**
 * A licence download's result; the container only on success.
 */
public record LicenseResult(boolean success, LicenseContainer container) {
}
