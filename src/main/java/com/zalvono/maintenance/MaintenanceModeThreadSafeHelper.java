package com.zalvono.maintenance;

import javax.servlet.ServletContext;

/**
 * Keeps the stage, the page a person must pass next, in the ServletContext.
 */
public final class MaintenanceModeThreadSafeHelper {
  private static final String STAGE = "maintenanceModeStage";

  public static synchronized String getStage(ServletContext servletContext) {
    return (String) servletContext.getAttribute(STAGE);
  }

  public static synchronized void setStage(ServletContext servletContext, String stage) {
    servletContext.setAttribute(STAGE, stage);
  }
}
