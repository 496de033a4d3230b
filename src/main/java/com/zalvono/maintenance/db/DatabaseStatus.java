package com.zalvono.maintenance.db;

/**
 * The database's state, in the order the page repairs it.
 */
public enum DatabaseStatus {
  ACTIVE,
  BAD_CONNECTION,
  DOWN,
  MYSQL_DRIVER_MISSING,
  NO_DATABASE,
  NO_SCHEMA,
  ORDINARY_USER_CANNOT_CONNECT,
  ORDINARY_USER_MISSING
}
