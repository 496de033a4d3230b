/*
 * Checks the configured database step by step and performs the repairs the maintenance page
 * offers: creating the database, the ordinary user, its rights and the schema. Checks go through
 * one synchronized method that caches the last result in lastStatus until force is set. Root work
 * uses a server-level URL derived from the configured one, while schema work and the last check
 * use the ordinary credentials. Repairs return null on success and the error message otherwise.
 */
package com.zalvono.maintenance.db;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.zalvono.configuration.ZalvonoConfiguration;
import com.zalvono.maintenance.StatusResult;

import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * Checks and repairs the configured database on PostgreSQL and MySQL; without force, the status
 * check gives back the last status.
 */
@Singleton
public class MaintenanceModeDatabaseService {
  private final ZalvonoConfiguration configuration;

  private StatusResult<DatabaseStatus> lastStatus;

  @Inject
  public MaintenanceModeDatabaseService(ZalvonoConfiguration configuration) {
    this.configuration = configuration;
  }

  public String createDatabase(String rootUsername, String rootPassword) {
    var database = JDBCURL.create(configuration.databaseURL()).database;
    return postgresql() ? executeAsRoot(rootUsername, rootPassword, "SELECT format('CREATE DATABASE %I', ?)", database)
        : executeAsRoot(rootUsername, rootPassword, "CREATE DATABASE " + quote(database));
  }

  public String createOrdinaryUser(String rootUsername, String rootPassword) {
    return executeAsRoot(rootUsername, rootPassword, postgresql() ? "SELECT format('CREATE ROLE %I LOGIN PASSWORD %L', ?, ?)" : "CREATE USER ?@'%' IDENTIFIED BY ?",
        configuration.databaseUsername(), configuration.databasePassword());
  }

  public String createSchema() {
    // /schema.sql is cut at every semicolon, and each non-blank piece runs in order on one
    // statement, so whitespace after the last semicolon is skipped.
    try (var connection = ordinaryUserConnection(); var statement = connection.createStatement(); var schema = getClass().getResourceAsStream("/schema.sql")) {
      for (String sql : new String(schema.readAllBytes()).split(";")) {
        if (!sql.isBlank()) {
          statement.execute(sql);
        }
      }
      return null;
    } catch (IOException | SQLException e) {
      return e.getMessage();
    }
  }

  public synchronized StatusResult<DatabaseStatus> determineDatabaseStatus(String rootUsername, String rootPassword, boolean force) {
    // Root credentials matter only when a check actually runs; a cached result is returned
    // whatever credentials are passed, so new ones take effect only with force or on the first
    // call.
    if (force || lastStatus == null) {
      lastStatus = determineDatabaseStatus(rootUsername, rootPassword);
    }
    return lastStatus;
  }

  /**
   * On PostgreSQL the user becomes the owner: from version 15 on only it may create tables.
   */
  public String grantOrdinaryUser(String rootUsername, String rootPassword) {
    var database = JDBCURL.create(configuration.databaseURL()).database;
    return postgresql() ? executeAsRoot(rootUsername, rootPassword, "SELECT format('ALTER DATABASE %I OWNER TO %I', ?, ?)", database, configuration.databaseUsername())
        : executeAsRoot(rootUsername, rootPassword, "GRANT ALL PRIVILEGES ON " + quote(database) + ".* TO ?@'%'", configuration.databaseUsername());
  }

  public boolean testRootConnection(String rootUsername, String rootPassword) {
    try (var ignored = DriverManager.getConnection(serverURL(), rootUsername, rootPassword)) {
      return true;
    } catch (SQLException e) {
      return false;
    }
  }

  private StatusResult<DatabaseStatus> determineDatabaseStatus(String rootUsername, String rootPassword) {
    var url = JDBCURL.create(configuration.databaseURL());
    // Returning here keeps postgresql() and serverURL(), which call methods on the URL string,
    // from running when no URL is set.
    if (url == null) {
      return new StatusResult<>(DatabaseStatus.BAD_CONNECTION, configuration.databaseURL());
    }
    try {
      // getDriver throws when no registered driver accepts the URL. Only a mysql URL maps that to
      // MYSQL_DRIVER_MISSING; any other type maps to BAD_CONNECTION.
      DriverManager.getDriver(configuration.databaseURL());
    } catch (SQLException e) {
      return new StatusResult<>(url.dbType.equals("mysql") ? DatabaseStatus.MYSQL_DRIVER_MISSING : DatabaseStatus.BAD_CONNECTION, e.getMessage());
    }
    var username = configuration.databaseUsername();
    // Without root credentials, as in the check that picks the stage, the database, user and grant
    // checks are skipped, and only the ordinary connection below decides.
    if (rootUsername != null) {
      try (var connection = DriverManager.getConnection(serverURL(), rootUsername, rootPassword)) {
        if (!exists(connection, postgresql() ? "SELECT 1 FROM pg_database WHERE datname = ?" : "SELECT 1 FROM information_schema.schemata WHERE schema_name = ?", url.database)) {
          return new StatusResult<>(DatabaseStatus.NO_DATABASE, url.database);
        }
        if (!exists(connection, postgresql() ? "SELECT 1 FROM pg_roles WHERE rolname = ?" : "SELECT 1 FROM mysql.user WHERE user = ?", username)) {
          return new StatusResult<>(DatabaseStatus.ORDINARY_USER_MISSING, username);
        }
        // This mirrors grantOrdinaryUser: on PostgreSQL the user must hold the owner role of the
        // database (datdba), and on MySQL it needs a row in mysql.db for that database.
        if (!exists(connection, postgresql() ? "SELECT 1 FROM pg_database WHERE datname = ? AND pg_has_role(?, datdba, 'USAGE')"
            : "SELECT 1 FROM mysql.db WHERE db = ? AND user = ?", url.database, username)) {
          return new StatusResult<>(DatabaseStatus.ORDINARY_USER_CANNOT_CONNECT, username);
        }
      } catch (SQLException e) {
        return new StatusResult<>(DatabaseStatus.DOWN, e.getMessage());
      }
    }
    try (var connection = ordinaryUserConnection()) {
      // The schema counts as present when a table named version is found in the connection's
      // catalog.
      var schema = connection.getMetaData().getTables(connection.getCatalog(), null, "version", null).next();
      return new StatusResult<>(schema ? DatabaseStatus.ACTIVE : DatabaseStatus.NO_SCHEMA, null);
    } catch (SQLException e) {
      // SQL states of class 08 are connection failures
      return new StatusResult<>(String.valueOf(e.getSQLState()).startsWith("08") ? DatabaseStatus.DOWN : DatabaseStatus.ORDINARY_USER_CANNOT_CONNECT, e.getMessage());
    }
  }

  /**
   * A query is PostgreSQL's format(), which quotes the values into the DDL to run.
   */
  private String executeAsRoot(String rootUsername, String rootPassword, String sql, String... values) {
    try (var connection = DriverManager.getConnection(serverURL(), rootUsername, rootPassword)) {
      var statement = prepare(connection, sql, values);
      // execute() is true only when a result set came back, which is the case for the format()
      // queries. That row's single column is the quoted DDL, run on a second statement. Plain
      // MySQL DDL returns false and has already run.
      if (statement.execute()) {
        var resultSet = statement.getResultSet();
        resultSet.next();
        connection.createStatement().execute(resultSet.getString(1));
      }
      return null;
    } catch (SQLException e) {
      return e.getMessage();
    }
  }

  private boolean exists(Connection connection, String sql, String... values) throws SQLException {
    return prepare(connection, sql, values).executeQuery().next();
  }

  private Connection ordinaryUserConnection() throws SQLException {
    return DriverManager.getConnection(configuration.databaseURL(), configuration.databaseUsername(), configuration.databasePassword());
  }

  private boolean postgresql() {
    return configuration.databaseURL().startsWith("jdbc:postgresql:");
  }

  private PreparedStatement prepare(Connection connection, String sql, String... values) throws SQLException {
    var statement = connection.prepareStatement(sql);
    for (int i = 0; i < values.length; i++) {
      statement.setString(i + 1, values[i]);
    }
    return statement;
  }

  private String quote(String identifier) {
    // Backticks inside the name are doubled, so a`b becomes `a``b`.
    return "`" + identifier.replace("`", "``") + "`";
  }

  private String serverURL() {
    return configuration.databaseURL().replaceFirst("^(jdbc:\\w+://[^/]+/)[^?]*", postgresql() ? "$1postgres" : "$1");
  }
}
