package com.zalvono.license.v2.domain;

import java.time.Instant;

/**
 * A licence: its id and when it expires.
 */
public record License(String licenseId, Instant expiry) {
}
