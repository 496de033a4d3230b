package com.zalvono.maintenance.action;

import com.google.inject.Inject;
import com.zalvono.configuration.ZalvonoConfiguration;
import com.zalvono.license.v2.LicenseManager;
import com.zalvono.license.v2.LicenseMetaDataManager;
import com.zalvono.license.v2.domain.LicenseMetaData;
import com.zalvono.license.v2.domain.LicenseResult;
import com.zalvono.license.v2.guice.LicenseServerURL;
import com.zalvono.license.v2.network.DefaultNetworkLicenseSystem;
import com.zalvono.license.v2.network.NetworkLicenseSystem;
import com.zalvono.maintenance.MaintenanceModeThreadSafeHelper;
import com.zalvono.maintenance.license.LicenseStatus;
import com.zalvono.maintenance.license.MaintenanceModeLicenseService;

import java.util.Map;

import javax.servlet.ServletContext;

import org.primeframework.mvc.action.annotation.Action;
import org.primeframework.mvc.message.MessageStore;
import org.primeframework.mvc.message.l10n.MessageProvider;

/**
 * Prompt for a licenseId if one is not present. This will make sure that a valid license id is present.
 */
@Action(overridable = true)
public class MaintenanceModeMissingLicenseIdAction extends BaseMaintenanceModeAction {
  private final LicenseManager licenseManager;

  private final LicenseMetaDataManager licenseMetaDataManager;

  private final String licenseServerURL;

  private final MaintenanceModeLicenseService licenseService;

  public String licenseId;

  @Inject
  public MaintenanceModeMissingLicenseIdAction(ZalvonoConfiguration configuration, MessageProvider messageProvider, MessageStore messageStore,
                                               ServletContext servletContext, LicenseMetaDataManager licenseMetaDataManager,
                                               LicenseManager licenseManager, MaintenanceModeLicenseService licenseService,
                                               @LicenseServerURL String licenseServerURL) {
    super(configuration, messageProvider, messageStore, servletContext);
    this.licenseMetaDataManager = licenseMetaDataManager;
    this.licenseManager = licenseManager;
    this.licenseService = licenseService;
    this.licenseServerURL = licenseServerURL;
  }

  /**
   * Shows the form only while the stored stage is this page; any other stage returns success.
   */
  public String get() {
    if (!"/maintenance-mode-missing-license-id".equals(MaintenanceModeThreadSafeHelper.getStage(servletContext))) {
      // Not at this stage, move on
      return "success";
    }

    return "input";
  }

  public String post() {
    if (!"/maintenance-mode-missing-license-id".equals(MaintenanceModeThreadSafeHelper.getStage(servletContext))) {
      // Not at this stage, move on
      return "success";
    }

    // Blank input is rejected before any network call is made.
    if (licenseId == null || licenseId.isBlank()) {
      addFieldError("licenseId", "[missing]licenseId");
      return "input";
    }

    LicenseStatus status = validateLicense();

    if (status != LicenseStatus.VALID_LICENSE_ID) {
      addFieldError("licenseId", "[invalid]licenseId");
      return "input";
    }

    return "success";
  }

  /**
   * The download uses a throwaway meta-data manager that only supplies the submitted licenseId.
   * Nothing is persisted until the downloaded license has been validated.
   */
  private LicenseStatus validateLicense() {
    // Download the license using a temporary meta-data manager that supplies the submitted licenseId.
    try {
      NetworkLicenseSystem networkLicenseSystem = new DefaultNetworkLicenseSystem(new LicenseMetaDataManager() {
        @Override
        public LicenseMetaData lookup() {
          return new LicenseMetaData(licenseId, Map.of());
        }

        @Override
        public void update(LicenseMetaData metaData) {
          // Any attempt by the download to store meta-data fails here, so storage happens only
          // below, after validation.
          throw new IllegalStateException();
        }
      }, licenseServerURL);

      LicenseResult result = networkLicenseSystem.download();

      // All three must hold: a successful download, a non-null container, and a license the
      // service accepts.
      if (result.success() && result.container() != null && licenseService.validateLicense(result.container().license())) {
        // This is valid. Store the licenseId in the meta-data first, then store the license.
        licenseMetaDataManager.update(new LicenseMetaData(licenseId, Map.of()));
        // The meta-data is already stored when this runs, so if this update throws, the catch
        // reports an invalid licenseId with the meta-data still saved.
        licenseManager.update(result.container().text());
      } else {
        // This is not valid, and nothing has been stored yet.
        return LicenseStatus.INVALID_LICENSE_ID;
      }
    } catch (Exception e) {
      // Any failure while downloading or storing the license is treated as an invalid licenseId.
      return LicenseStatus.INVALID_LICENSE_ID;
    }

    return LicenseStatus.VALID_LICENSE_ID;
  }
}
