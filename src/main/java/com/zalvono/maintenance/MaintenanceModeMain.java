/*
 * Runs the maintenance web server on Jetty with a Guice injector over the given configuration. A
 * request for the root goes to a small servlet that recomputes the stage, stores it through
 * MaintenanceModeThreadSafeHelper, and either redirects there or reports that maintenance is done.
 * Every other path goes to the front controller. The stage is also computed once at start, so it
 * is stored before the first request.
 */
package com.zalvono.maintenance;

import com.google.inject.AbstractModule;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.Provides;
import com.zalvono.configuration.ZalvonoConfiguration;
import com.zalvono.license.v2.LicenseManager;
import com.zalvono.license.v2.LicenseMetaDataManager;
import com.zalvono.license.v2.guice.LicenseServerURL;
import com.zalvono.maintenance.db.DatabaseStatus;
import com.zalvono.maintenance.db.MaintenanceModeDatabaseService;
import com.zalvono.maintenance.search.MaintenanceModeSearchService;
import com.zalvono.maintenance.search.MaintenanceModeSearchService.SearchStatus;

import java.io.IOException;
import java.nio.file.Path;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.primeframework.mvc.servlet.FrontControllerServlet;

/**
 * Starts the maintenance mode: MaintenanceModeMain CONFIGURATION_FILE PORT. GET / works out the
 * first page still to pass, from the statuses last determined, and redirects to it.
 */
public class MaintenanceModeMain {
  public static void main(String[] args) throws Exception {
    // join() keeps main waiting until the server stops.
    start(new ZalvonoConfiguration(Path.of(args[0])), Integer.parseInt(args[1])).join();
  }

  public static AbstractModule module(ZalvonoConfiguration configuration, ServletContext servletContext) {
    return new AbstractModule() {
      // This is an unscoped provider method, so each injection reads the setting as it is then,
      // including values set on properties() after startup.
      @Provides
      @LicenseServerURL
      public String licenseServerURL() {
        return configuration.properties().getProperty("license.server-url");
      }

      @Override
      protected void configure() {
        bind(ZalvonoConfiguration.class).toInstance(configuration);
        bind(ServletContext.class).toInstance(servletContext);
        // Code asking for the interface gets the singleton LicenseManager, which keeps the id in
        // the configuration.
        bind(LicenseMetaDataManager.class).to(LicenseManager.class);
      }
    };
  }

  public static Server start(ZalvonoConfiguration configuration, int port) throws Exception {
    var context = new ServletContextHandler();
    var servletContext = context.getServletContext();
    var injector = Guice.createInjector(module(configuration, servletContext));
    MaintenanceModeThreadSafeHelper.setStage(servletContext, stage(injector));
    // The empty mapping matches only the context root, while "/" below is the default mapping for
    // all other paths, so GET / never reaches the front controller.
    context.addServlet(new ServletHolder(new HttpServlet() {
      @Override
      protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
        var stage = stage(injector);
        MaintenanceModeThreadSafeHelper.setStage(servletContext, stage);
        if (stage == null) {
          response.getWriter().println("Maintenance is done.");
        } else {
          response.sendRedirect(stage);
        }
      }
    }), "");
    context.addServlet(new ServletHolder(new FrontControllerServlet(injector)), "/");
    var server = new Server(port);
    server.setHandler(context);
    server.start();
    return server;
  }

  private static String stage(Injector injector) {
    // Null root credentials and force false mean the cached database and search statuses decide,
    // so the stage moves on only after something rechecks with force.
    if (injector.getInstance(MaintenanceModeDatabaseService.class).determineDatabaseStatus(null, null, false).status != DatabaseStatus.ACTIVE) {
      return "/maintenance-mode-database-configuration";
    }
    if (injector.getInstance(MaintenanceModeSearchService.class).determineSearchStatus(false).status != SearchStatus.ACTIVE) {
      return "/maintenance-mode-search-configuration";
    }
    return injector.getInstance(LicenseMetaDataManager.class).lookup() == null ? "/maintenance-mode-missing-license-id" : null;
  }
}
