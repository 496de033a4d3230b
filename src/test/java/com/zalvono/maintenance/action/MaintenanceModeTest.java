/*
 * Drives the maintenance page actions through the same Guice module the server uses, each test
 * object with its own empty temporary settings file. The action helper sets the stage before
 * fetching an action, and httpServer starts a local JDK server that answers every request with one
 * fixed status, used as licence or search server. Results are checked through the returned
 * outcome, the collected messages and what was saved to the file.
 */
package com.zalvono.maintenance.action;

import com.google.inject.Guice;
import com.google.inject.Injector;
import com.sun.net.httpserver.HttpServer;
import com.zalvono.configuration.ZalvonoConfiguration;
import com.zalvono.maintenance.MaintenanceModeMain;
import com.zalvono.maintenance.MaintenanceModeThreadSafeHelper;
import com.zalvono.maintenance.db.DatabaseStatus;
import com.zalvono.maintenance.db.MaintenanceModeDatabaseService;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.util.List;

import javax.servlet.ServletContext;

import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.junit.Test;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The jobs, on the servers that .ci/run starts (root's password is its name).
 */
public class MaintenanceModeTest {
  private final ZalvonoConfiguration configuration;

  private final Injector injector;

  private final ServletContext servletContext = new ServletContextHandler().getServletContext();

  public MaintenanceModeTest() throws IOException {
    // createTempFile makes an empty file, so the configuration starts empty, and any later size
    // above zero means something was saved.
    configuration = new ZalvonoConfiguration(Files.createTempFile("zalvono", ".properties"));
    injector = Guice.createInjector(MaintenanceModeMain.module(configuration, servletContext));
  }

  @Test
  public void databaseConfiguration() throws IOException {
    databaseConfiguration("postgresql", 5432, "postgres");
    databaseConfiguration("mysql", 3306, "root");
  }

  @Test
  public void missingLicenseId() throws IOException {
    // A licence server that answers 404 makes every download fail.
    var refusingServer = httpServer(404);
    configuration.properties().setProperty("license.server-url", "http://localhost:" + refusingServer.getAddress().getPort());
    var action = action(MaintenanceModeMissingLicenseIdAction.class, "/maintenance-mode-missing-license-id");
    assertEquals("input", action.post());
    action.licenseId = "some-id";
    assertEquals("input", action.post());
    refusingServer.stop(0);
    // There is one message per failed post: the first for the missing id, the second for an id the
    // server rejected.
    assertEquals(List.of("licenseId: [missing]licenseId", "licenseId: [invalid]licenseId"), action.messageStore.get());
    assertEquals(0, Files.size(configuration.configurationFile()));
    // With the stage set to another page, get() on the licence page is expected to return success.
    assertEquals("success", action(MaintenanceModeMissingLicenseIdAction.class, "/maintenance-mode-search-configuration").get());
  }

  @Test
  public void searchConfiguration() throws IOException {
    var searchServer = httpServer(200);
    var action = action(MaintenanceModeSearchConfigurationAction.class, "/maintenance-mode-search-configuration");
    action.search.servers = "http://localhost:" + searchServer.getAddress().getPort();
    assertEquals("success", action.post());
    // Reloading from disk shows that the successful post saved the servers.
    assertEquals(action.search.servers, new ZalvonoConfiguration(configuration.configurationFile()).properties().getProperty("search.servers"));
    searchServer.stop(0);
    // The server now refuses connections, so the same setting fails the check.
    assertEquals("input", action.post());
    action.search.servers = "ftp://host";
    assertEquals("input", action.post());
    assertEquals("search.servers: [invalid]search.servers", action.messageStore.get().get(1));
    assertTrue(action.messageStore.get().get(0).startsWith("[SERVER_NOT_RUNNING]"));
  }

  @Test
  public void start() throws Exception {
    // Port 0 lets Jetty pick a free port, which is read back from the connector.
    var server = MaintenanceModeMain.start(configuration, 0);
    var connection = new URL("http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/").openConnection();
    var page = new String(connection.getInputStream().readAllBytes());
    server.stop();
    // The connection followed the redirect from /, so its final URL is the stage page that an
    // empty configuration leads to.
    assertEquals("/maintenance-mode-database-configuration", connection.getURL().getPath());
    assertTrue(page.contains("<input name=database.host"));
  }

  private <T> T action(Class<T> type, String stage) {
    MaintenanceModeThreadSafeHelper.setStage(servletContext, stage);
    return injector.getInstance(type);
  }

  private void databaseConfiguration(String dbType, int port, String root) throws IOException {
    // nanoTime keeps database and user names apart between runs on the same servers.
    var name = "zalvono" + System.nanoTime();
    var action = action(MaintenanceModeDatabaseConfigurationAction.class, "/maintenance-mode-database-configuration");
    action.database.database = name;
    action.database.dbType = dbType;
    action.database.password = "secret";
    action.database.port = port;
    action.database.username = name;
    action.rootUsername = root;
    // Fails first for the missing host; the wrong root password then adds the credentials error,
    // and both messages accumulate in the same store.
    assertEquals("input", action.post());
    action.database.host = "localhost";
    action.rootPassword = "wrong";
    assertEquals("input", action.post());
    assertEquals(List.of("database.host: [missing]database.host", "[connection-failed-superuser-credentials]"), action.messageStore.get());

    action.rootPassword = root;
    assertEquals("success", action.post());
    // force makes the service recheck instead of returning an earlier cached status.
    assertEquals(DatabaseStatus.ACTIVE, injector.getInstance(MaintenanceModeDatabaseService.class).determineDatabaseStatus(null, null, true).status);
    var saved = new ZalvonoConfiguration(configuration.configurationFile()).properties();
    assertTrue(saved.getProperty("database.url").startsWith("jdbc:" + dbType + "://localhost:" + port + "/" + name));
    assertEquals(List.of(name, "secret"), List.of(saved.getProperty("database.username"), saved.getProperty("database.password")));
  }

  private HttpServer httpServer(int status) throws IOException {
    var server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
    server.createContext("/", exchange -> {
      // A length of -1 sends the status with no body.
      exchange.sendResponseHeaders(status, -1);
      exchange.close();
    });
    server.start();
    return server;
  }
}
