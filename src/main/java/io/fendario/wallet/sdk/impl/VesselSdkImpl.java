/*
 * Acts as the process-wide SDK object. getInstance lazily builds one instance around the
 * application context, and the constructor wires up logging, key-value storage, networking, token
 * and app-connect managers, the wallet presenter and API URLs. Each of these receives this object,
 * so they reach one another through its getters. The chosen environment is saved to storage and
 * read back on the next construction. initialize starts app-connect for a user and tells the
 * listener when that finishes, whether it succeeded or failed, while incoming deep links are
 * offered to registered handlers in the order they were added.
 */
package io.fendario.wallet.sdk.impl;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import io.fendario.wallet.sdk.SdkConfiguration;
import io.fendario.wallet.sdk.VesselEnvironment;
import io.fendario.wallet.sdk.VesselSdk;
import io.fendario.wallet.sdk.VesselSdkListener;
import io.fendario.wallet.sdk.managers.AccessTokenManager;
import io.fendario.wallet.sdk.managers.InstallVerificationManager;
import io.fendario.wallet.sdk.managers.deeplink.AppConnectReturnDeeplinkHandler;
import io.fendario.wallet.sdk.managers.deeplink.DeeplinkHandler;
import io.fendario.wallet.sdk.models.TokenObject;
import io.fendario.wallet.sdk.network.NetworkService;
import io.fendario.wallet.sdk.repositories.KeyValueRepository;
import io.fendario.wallet.sdk.utils.Logger;
import io.fendario.wallet.sdk.utils.StringUtils;
import io.fendario.wallet.sdk.utils.UiHandlerUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

public class VesselSdkImpl implements VesselSdk {
  public static final String ACTION_CONNECT = "connect";
  public static final String ACTION_VERIFY = "verify";
  public static final String ACTION_PORTAL = "portal";
  public static final String ACTION_CONFIRM = "confirm";
  @NonNull private static final String TAG = "VesselSdk";
  @NonNull private static final VesselEnvironment DEFAULT_ENVIRONMENT = VesselEnvironment.PRODUCTION;
  /**
   * Storage key under which setEnvironment saves the environment name and the constructor reads it
   * back.
   */
  @NonNull private static final String KEY_ENVIRONMENT = "vessel.sdk.environment";

  /**
   * Created lazily by getInstance under sdkInstanceLock and never reset in this class.
   */
  private static volatile VesselSdkImpl sdkInstance = null;
  @NonNull private static final Object sdkInstanceLock = new Object();

  @NonNull private final InstallVerificationManager installVerificationManager;
  @NonNull private final NetworkService networkService;
  @NonNull private final KeyValueRepository keyValueRepository;
  @NonNull private final AccessTokenManager accessTokenManager;
  @NonNull private final AppConnectManagerImpl appConnectManager;
  @NonNull private final WalletPresenterImpl walletPresenter;
  @NonNull private final Logger logger;
  @NonNull private final ApiUrls apiUrls;
  @NonNull private final Context context;
  /**
   * Assigned true in the constructor and never changed afterwards, so the isEnabled guards here
   * and in the presenter pass.
   */
  private final boolean isEnabled;

  /**
   * Starts with a DEBUG minimum log level until setConfiguration replaces the whole configuration.
   */
  private SdkConfiguration configuration = createDefaultConfiguration();
  private VesselEnvironment vesselEnvironment;
  private VesselSdkListener sdkListener;
  /**
   * Handlers are asked in the order they were added, and the constructor adds the app-connect
   * return handler first.
   */
  @NonNull private final List<DeeplinkHandler> deeplinkHandlers = new ArrayList<>();

  /**
   * getInstance passes context.getApplicationContext() here, so the instance never holds the
   * caller's Activity.
   */
  VesselSdkImpl(@NonNull Context applicationContext) {
    if(applicationContext == null) {
      throw new IllegalArgumentException("No context type specified");
    }

    context = applicationContext;
    logger = new Logger(this);
    // The repository has to exist before the stored environment is read, because that read goes
    // through it.
    keyValueRepository = new KeyValueRepository(this);

    String environment = keyValueRepository.get(KEY_ENVIRONMENT, null);
    // On a first run nothing is stored, so null is passed to safeValueOf together with PRODUCTION
    // as the fallback.
    vesselEnvironment = VesselEnvironment.safeValueOf(environment, DEFAULT_ENVIRONMENT);
    installVerificationManager = new InstallVerificationManager(this);
    networkService = new NetworkService(this);

    accessTokenManager = new AccessTokenManager(this);
    appConnectManager = new AppConnectManagerImpl(this);
    // The presenter takes the app-connect manager directly, so that manager must be built on the
    // line before.
    walletPresenter = new WalletPresenterImpl(this, appConnectManager);

    apiUrls = new ApiUrls(this);

    isEnabled = true;

    registerDeeplinkHandler(new AppConnectReturnDeeplinkHandler(this));
  }

  @NonNull private static SdkConfiguration createDefaultConfiguration() {
    return SdkConfiguration.builder()
        .minLogLevel(SdkConfiguration.SdkLogLevel.DEBUG)
        .build();
  }

  /**
   * Uses double-checked locking. The volatile read skips the lock once the instance exists, and
   * the second check inside the lock stops two racing threads from each building one. Later calls
   * return the first instance and ignore their context argument, apart from the null check.
   */
  @NonNull public static VesselSdkImpl getInstance(@NonNull Context context) {
    if(context == null) {
      throw new IllegalArgumentException("No context specified");
    }

    if(sdkInstance == null) {
      synchronized (sdkInstanceLock) {
        if(sdkInstance == null) {
          sdkInstance = new VesselSdkImpl(context.getApplicationContext());
        }
      }
    }

    return sdkInstance;
  }

  private void notifyInitializeCompleted() {
    // The listener is copied into a local once, so a concurrent setListener between the null check
    // and the call cannot swap which listener runs.
    VesselSdkListener listenerReference = sdkListener;

    if(listenerReference != null) {
      UiHandlerUtils.runSafely(listenerReference::onInitialized);
    }
  }

  @NonNull public AccessTokenManager getAccessTokenManager() {
    return accessTokenManager;
  }

  @NonNull public ApiUrls getApiUrls() {
    return apiUrls;
  }

  @NonNull @Override
  public AppConnectManagerImpl getAppConnectManager() {
    return appConnectManager;
  }

  @NonNull public SdkConfiguration getConfiguration() {
    return configuration;
  }

  @NonNull public Context getContext() {
    return context;
  }

  @NonNull @Override
  public VesselEnvironment getEnvironment() {
    return vesselEnvironment;
  }

  @NonNull public InstallVerificationManager getInstallVerificationService() {
    return installVerificationManager;
  }

  @NonNull public KeyValueRepository getKeyValueRepository() {
    return keyValueRepository;
  }

  @NonNull public Logger getLogger() {
    return logger;
  }

  @NonNull public NetworkService getNetworkService() {
    return networkService;
  }

  @NonNull @Override
  public WalletPresenterImpl getWalletPresenter() {
    return walletPresenter;
  }

  @Override
  public boolean handleDeeplink(@Nullable String deeplink, @NonNull Activity activity) {
    // Null or invalid strings return false before any URI parsing or logging.
    if (!StringUtils.isValidString(deeplink)) {
      return false;
    }

    Uri uri = Uri.parse(deeplink);
    logger.d(TAG, "Handling '" + uri + "'...");

    // The first handler that returns true wins. If a handler throws, the error is logged and false
    // is returned at once, and the handlers after it are never asked.
    for(DeeplinkHandler handler : deeplinkHandlers) {
      try {
        if(handler.handleDeeplink(uri, activity)) {
          logger.d(TAG, "Handler " + handler + " handled '" + uri + "'");
          return true;
        }
      } catch (Throwable error) {
        logger.e(TAG, "Handler " + handler + " failed to handle '" + uri + "'", error);
        return false;
      }
    }

    return false;
  }

  @Override
  public void initialize(@NonNull String userId) {
    if(!isEnabled()) {
      logger.e(TAG, "Unable to initialize the SDK: SDK is not enabled");
      return;
    }

    // Unlike the disabled case, which only logs and returns, an invalid user ID throws
    // IllegalArgumentException to the caller.
    if (!StringUtils.isValidString(userId)){
      Logger.userError(TAG,"Invalid user ID: '"+userId+"'. Please provide non-null, non-empty user ID");
      throw new IllegalArgumentException("Invalid user ID: '"+userId+"'");
    }

    // allOf wraps the single app-connect future. The listener is notified on failure as well as on
    // success, so onInitialized fires either way. The exceptionally stage returns null, which lets
    // the chain complete normally.
    CompletableFuture.allOf(appConnectManager.initialize(userId))
        .thenAccept((result) -> {
          logger.i(TAG, "SDK initialized");
          notifyInitializeCompleted();
        })
        .exceptionally((error) -> {
          logger.e(TAG, "SDK initialization failed");
          notifyInitializeCompleted();
          return null;
        });
  }

  public boolean isEnabled() {
    return isEnabled;
  }

  public void onAppConnected(@NonNull TokenObject token) {
    appConnectManager.onAppConnected(token);
  }

  public Void onAppConnectionFailed(@Nullable Throwable ex) {
    return appConnectManager.onAppConnectionFailed(ex);
  }

  public void registerDeeplinkHandler(@NonNull DeeplinkHandler deeplinkHandler) {
    // There is no duplicate check, so a handler registered twice is asked twice.
    deeplinkHandlers.add(deeplinkHandler);
  }

  @Override
  public void setConfiguration(@NonNull SdkConfiguration configuration) {
    this.configuration = configuration;
  }

  @Override
  public void setEnvironment(@NonNull VesselEnvironment environment) {
    // The name is saved under KEY_ENVIRONMENT, so a later construction, for example in a new
    // process, starts in this environment.
    this.vesselEnvironment = environment;
    keyValueRepository.set(KEY_ENVIRONMENT, environment.toString());

    Logger.userInfo(TAG, "====== Environment updated to '" + environment + "' ====== ");
  }

  @Override
  public void setListener(@Nullable VesselSdkListener listener) {
    this.sdkListener = listener;
  }
}
