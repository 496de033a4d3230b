/*
 * Runs the database step of maintenance-mode setup. GET pre-fills the form with a freshly
 * generated password and with values parsed from the configured JDBC URL. POST validates the form,
 * writes the URL and credentials to the configuration, then uses the root credentials to drive the
 * database through a fixed chain: create the database, create the ordinary user, grant it access,
 * create the schema. Status is re-queried after each repair so the next step sees the new state.
 * Both handlers return "success" without doing anything when the servlet context's stage is not
 * this page.
 */
package com.zalvono.maintenance.action;

import com.google.inject.Inject;
import com.zalvono.configuration.ZalvonoConfiguration;
import com.zalvono.maintenance.MaintenanceModeThreadSafeHelper;
import com.zalvono.maintenance.db.DatabaseStatus;
import com.zalvono.maintenance.db.JDBCURL;
import com.zalvono.maintenance.db.MaintenanceModeDatabaseService;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;

import javax.servlet.ServletContext;

import org.primeframework.mvc.action.annotation.Action;
import org.primeframework.mvc.control.form.annotation.FormPrepareMethod;
import org.primeframework.mvc.message.MessageStore;
import org.primeframework.mvc.message.l10n.MessageProvider;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Prompt for database configuration.
 */
@Action(overridable = true)
public class MaintenanceModeDatabaseConfigurationAction extends BaseMaintenanceModeAction {
  private static final Logger logger = LoggerFactory.getLogger(MaintenanceModeDatabaseConfigurationAction.class);

  /**
   * Filled by buildDatabaseConfiguration on GET and read by validateAndUpdate on POST.
   */
  public DatabaseConfiguration database = new DatabaseConfiguration();

  private final MaintenanceModeDatabaseService databaseService;

  /**
   * Used only for the database service calls; when rootUsername is null, validateAndUpdate skips
   * the root connection test.
   */
  public String rootPassword;

  public String rootUsername;

  @Inject
  public MaintenanceModeDatabaseConfigurationAction(ZalvonoConfiguration configuration, MessageProvider messageProvider, MessageStore messageStore,
                                                    MaintenanceModeDatabaseService databaseService, ServletContext servletContext) {
    super(configuration, messageProvider, messageStore, servletContext);
    this.databaseService = databaseService;
  }

  public String get() {
    if (!"/maintenance-mode-database-configuration".equals(MaintenanceModeThreadSafeHelper.getStage(servletContext))) {
      // Not at this stage, move on
      return "success";
    }

    // Each GET produces a new random password, so reloading the page replaces the one shown
    // before.
    buildDatabaseConfiguration();

    return "input";
  }

  public String post() {
    if (!"/maintenance-mode-database-configuration".equals(MaintenanceModeThreadSafeHelper.getStage(servletContext))) {
      // Not at this stage, move on
      return "success";
    }

    // 1. Validate and then write the config
    if (!validateAndUpdate()) {
      return "input";
    }

    // 2. Determine the current status of the database
    var status = databaseService.determineDatabaseStatus(rootUsername, rootPassword, true);

    // 3. Handle any deterministic failed states first
    if (status.status == DatabaseStatus.BAD_CONNECTION
        || status.status == DatabaseStatus.DOWN
        || status.status == DatabaseStatus.MYSQL_DRIVER_MISSING) {
      addGeneralError("[" + status.status + "]", status.errorMessage);
      return "input";
    }

    // 4. Create database
    if (status.status == DatabaseStatus.NO_DATABASE) {
      var errorMessage = databaseService.createDatabase(rootUsername, rootPassword);
      // A non-null message means the step failed and the chain stops; null means success.
      if (errorMessage != null) {
        addGeneralError("[CREATE_DATABASE_FAILED]", errorMessage);
        return "input";
      }

      // 5. Another Check
      logger.info("[1] Request an update to the database status using root credentials.");
      // Re-querying lets one POST fall through several steps; for example, NO_DATABASE can become
      // ORDINARY_USER_MISSING here and enter the next block.
      status = databaseService.determineDatabaseStatus(rootUsername, rootPassword, true);
    }

    // 6. Create ordinary user next
    if (status.status == DatabaseStatus.ORDINARY_USER_MISSING) {
      var errorMessage = databaseService.createOrdinaryUser(rootUsername, rootPassword);
      if (errorMessage != null) {
        addGeneralError("[CREATE_USER_FAILED]", errorMessage);
        return "input";
      }

      // 7. Another Check
      logger.info("[2] Request an update to the database status using root credentials.");
      status = databaseService.determineDatabaseStatus(rootUsername, rootPassword, true);
    }

    // 8. Grant ordinary user to the user database if needed
    if (status.status == DatabaseStatus.ORDINARY_USER_CANNOT_CONNECT) {
      var errorMessage = databaseService.grantOrdinaryUser(rootUsername, rootPassword);
      if (errorMessage != null) {
        addGeneralError("[GRANT_USER_FAILED]", errorMessage);
        return "input";
      }

      // 9. Another Check
      logger.info("[3] Request an update to the database status using root credentials.");
      status = databaseService.determineDatabaseStatus(rootUsername, rootPassword, true);
    }

    // 10. Create the schema
    if (status.status == DatabaseStatus.NO_SCHEMA) {
      var errorMessage = databaseService.createSchema();
      if (errorMessage != null) {
        addGeneralError("[CREATE_SCHEMA_FAILED]", errorMessage);
        return "input";
      }

      // 11. Another Check
      logger.info("[4] Request an update to the database status using root credentials.");
      status = databaseService.determineDatabaseStatus(rootUsername, rootPassword, true);
    }

    // 12. Confirm again for unexpected responses
    if (status.status != DatabaseStatus.ACTIVE) {
      logger.error("Unexpected error is " + status.status);
      addGeneralError("[" + status.status + "]", status.errorMessage);
      return "input";
    }

    return "success";
  }

  @FormPrepareMethod
  public void prepareForm() {
    // Set the path of the configuration file on the screen.
    try {
      // toRealPath resolves links and needs the file to exist; if it throws IOException, the
      // absolute path is shown instead.
      database.configurationFile = configuration.configurationFile().toRealPath().toString();
    } catch (IOException e) {
      database.configurationFile = configuration.configurationFile().toAbsolutePath().toString();
    }
  }

  /**
   * Every required field is checked before returning, so all missing fields are flagged in one
   * pass; the configuration is written only when none are missing.
   */
  public boolean validateAndUpdate() {
    var hasErrors = false;
    if (database.host == null || database.host.isBlank()) {
      addFieldError("database.host", "[missing]database.host");
      hasErrors = true;
    }
    if (database.port == null) {
      addFieldError("database.port", "[missing]database.port");
      hasErrors = true;
    }
    if (database.database == null || database.database.isBlank()) {
      addFieldError("database.database", "[missing]database.database");
      hasErrors = true;
    }
    if (database.username == null || database.username.isBlank()) {
      addFieldError("database.username", "[missing]database.username");
      hasErrors = true;
    }
    if (database.password == null || database.password.isBlank()) {
      addFieldError("database.password", "[missing]database.password");
      hasErrors = true;
    }
    if (hasErrors) {
      return false;
    }

    var url = "jdbc:" + database.dbType + "://" + database.host + ":" + database.port + "/" + database.database;

    // Only mysql URLs get query parameters, so the ssl flag has no effect for other types.
    if (database.dbType.equals("mysql")) {
      url += "?serverTimezone=UTC";
      if (database.ssl) {
        url += "&useSSL=true&verifyServerCertificate=true&allowPublicKeyRetrieval=true";
      } else {
        url += "&useSSL=false&allowPublicKeyRetrieval=true";
      }
    }

    // The database.user key is removed if present, so only the database.username value written
    // below remains.
    String key = "database.user";
    if (configuration.properties().containsKey(key)) {
      configuration.delete(key);
    }

    var updates = new HashMap<String, String>();
    updates.put("database.url", url);
    updates.put("database.username", database.username);
    updates.put("database.password", database.password);
    // A false result means the configuration was not written, and the form is shown again with a
    // general error.
    if (!configuration.update(updates)) {
      addGeneralError("[configuration-error]");
      return false;
    }

    // The configuration has already been written by this point, so a failed root test still leaves
    // the new values saved.
    if (rootUsername != null && !databaseService.testRootConnection(rootUsername, rootPassword)) {
      addGeneralError("[connection-failed-superuser-credentials]");
      return false;
    }

    return true;
  }

  private void buildDatabaseConfiguration() {
    // 32 random bytes encode to a 43-character URL-safe string without padding.
    SecureRandom secureRandom = new SecureRandom(); // threadsafe
    Base64.Encoder base64Encoder = Base64.getUrlEncoder().withoutPadding(); // threadsafe
    byte[] randomBytes = new byte[32];
    secureRandom.nextBytes(randomBytes);
    database.password = base64Encoder.encodeToString(randomBytes);
    database.username = configuration.databaseUsername();

    var parsedURL = JDBCURL.create(configuration.databaseURL());
    // If the URL cannot be parsed, host, port, type and database name keep their current values.
    if (parsedURL != null) {
      database.port = parsedURL.port;
      database.host = parsedURL.host;
      database.dbType = parsedURL.dbType;
      database.database = parsedURL.database;
    }
  }

  /**
   * Form model; configurationFile is set only by prepareForm for display and is never written to
   * the configuration.
   */
  public static class DatabaseConfiguration {
    public String configurationFile;

    public String database;

    public String dbType;

    public String host;

    public String password;

    public Integer port;

    public boolean ssl;

    public String username;
  }
}
