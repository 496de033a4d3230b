package com.zalvono.license.v2.domain;

/**
 * A downloaded licence and the text it was parsed from.
 */
public record LicenseContainer(License license, String text) {
}
