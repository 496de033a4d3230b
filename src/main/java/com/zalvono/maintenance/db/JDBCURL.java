/*
 * Splits a JDBC URL with one regular expression into the type, host, port and database name that
 * the database service works with.
 */
package com.zalvono.maintenance.db;

import java.util.regex.Pattern;

/**
 * The parts of jdbc:TYPE://HOST:PORT/DATABASE[?options]; null for a URL missing or not so.
 */
public class JDBCURL {
  /**
   * The host stops at ':', '/' or '?'. The port takes one to five digits without a range check.
   * Options are matched but not kept.
   */
  private static final Pattern PATTERN = Pattern.compile("jdbc:(\\w+)://([^:/?]+):(\\d{1,5})/([^/?]+)(\\?.*)?");

  public String database;

  public String dbType;

  public String host;

  public Integer port;

  public static JDBCURL create(String url) {
    // String.valueOf turns a null URL into "null", which fails the match, so null input gives
    // null.
    var matcher = PATTERN.matcher(String.valueOf(url));
    if (!matcher.matches()) {
      return null;
    }
    var result = new JDBCURL();
    result.database = matcher.group(4);
    result.dbType = matcher.group(1);
    result.host = matcher.group(2);
    result.port = Integer.valueOf(matcher.group(3));
    return result;
  }
}
