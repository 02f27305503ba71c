/*
 * Shows a full-screen connect panel, starts a wallet login as soon as the activity is created, and
 * switches between a connecting view and a failure view. startConnect uses isConnecting to stop
 * two attempts running at once and passes the intent's user id to the login manager. On success it
 * stores the token and finishes; on failure it stores the error and shows the retry view. finish()
 * then reports the stored token, or else the stored error, to the SDK. The one action button
 * cancels while a connect is running and retries otherwise, and onResume can retry once on its own
 * after a wallet-not-installed failure.
 */
package io.fendario.wallet.sdk.activities;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.activity.ComponentActivity;

import io.fendario.wallet.sdk.AppConnectStatus;
import io.fendario.wallet.sdk.R;
import io.fendario.wallet.sdk.impl.VesselSdkImpl;
import io.fendario.wallet.sdk.managers.AppConnectLoginManager;
import io.fendario.wallet.sdk.models.AppConnectException;
import io.fendario.wallet.sdk.models.TokenObject;
import io.fendario.wallet.sdk.utils.Logger;
import io.fendario.wallet.sdk.utils.VesselAppUtils;

import java.util.concurrent.atomic.AtomicBoolean;

public class AppConnectActivity extends ComponentActivity {

    private static final String TAG = "ConnectAppActivity";
    /**
     * Intent extra read in startConnect on every attempt; if the extra is absent, getStringExtra
     * yields null and that null is what the login manager receives.
     */
    public static final String EXTRA_USER_ID = "io.fendario.extra.USER_ID";

    private AppConnectLoginManager connectManager;
    private VesselSdkImpl sdk;
    private Logger logger;

    /**
     * True from the moment startConnect wins its compareAndSet until the connect future completes
     * either way; it decides whether the action button or back press cancels or retries.
     */
    private final AtomicBoolean isConnecting = new AtomicBoolean();
    /**
     * Starts true and is cleared by the first automatic retry in onResume, so each activity
     * instance retries by itself at most once.
     */
    private final AtomicBoolean isAutoRetryAvailable = new AtomicBoolean(true);

    private Button actionButton;
    private ProgressBar progressBar;
    private View errorImage;
    private TextView titleLabel, subtitleLabel;

    private ViewGroup connectPanel;

    // the connect result or error
    private TokenObject connectResult;
    /**
     * Holds the latest failure; finish checks connectResult first, so a success after an earlier
     * failure is reported as a success.
     */
    private Throwable connectThrowable;

    /**
     * Returns Void so it can serve directly as the exceptionally handler of the connect future.
     * Clearing isConnecting makes the next button press start a new attempt instead of cancelling.
     */
    private Void handleConnectException(Throwable ex) {
        connectThrowable = ex;
        isConnecting.set(false);

        renderRetry(AppConnectException.toAppConnectStatus(ex));
        return null;
    }

    /**
     * Shared by the action button and onBackPressed, which passes a null view that this method
     * never reads.
     */
    private void onCancelOrRetryRequested(View buttonView) {
        if (isConnecting.get()) {
            logger.d(TAG, "Canceling connect operation");
            connectManager.cancel();
        } else {
            startConnect();
        }
    }

    /**
     * Cancels any running attempt before finishing; finish reports success only if a token was
     * already stored.
     */
    private void onCloseRequested(View closeButton) {
        logger.d(TAG, "Canceling connect operation and closing the activity");
        connectManager.cancel();
        runOnUiThread(this::finish);
    }

    private void renderConnecting() {
        runOnUiThread(() -> {
            actionButton.setText(R.string.cancel);
            actionButton.setTextColor(getColor(R.color.item_high));
            actionButton.setBackgroundResource(R.drawable.btn_secondary_background);

            progressBar.setVisibility(View.VISIBLE);
            errorImage.setVisibility(View.GONE);

            titleLabel.setText(R.string.connecting_wallet);
            subtitleLabel.setText(R.string.connecting_wallet_detail);
        });
    }

    /**
     * Runs on the UI thread because it is reached from the connect future's failure handler, not
     * only from the main thread.
     */
    private void renderRetry(AppConnectStatus status) {
        runOnUiThread(() -> {
            actionButton.setText(R.string.try_again);
            actionButton.setTextColor(getColor(R.color.item_on_accent));
            actionButton.setBackgroundResource(R.drawable.btn_negative_background);

            progressBar.setVisibility(View.GONE);
            errorImage.setVisibility(View.VISIBLE);

            titleLabel.setText(R.string.connection_failed);

            // Any status other than the three checked here gets the generic failure text.
            if (status == AppConnectStatus.ERROR_WALLET_NOT_INSTALLED) {
                subtitleLabel.setText(R.string.connection_failed_detail_wallet_not_installed);
            } else  if (status == AppConnectStatus.ERROR_CANCELED) {
                subtitleLabel.setText(R.string.connection_failed_detail_canceled);
            } else  if (status == AppConnectStatus.ERROR_DECLINED) {
                subtitleLabel.setText(R.string.connection_failed_detail_declined);
            } else {
                subtitleLabel.setText(R.string.connection_failed_detail_generic);
            }
        });
    }

    private void showConnectPanel() {
        logger.d(TAG, "Showing connect panel");
        // The slide-up animation starts before the panel is made visible, so the panel enters from
        // the bottom instead of flashing into place.
        Animation slideUp = AnimationUtils.loadAnimation(this, R.anim.slide_bottom_up);
        connectPanel.startAnimation(slideUp);
        connectPanel.setVisibility(View.VISIBLE);
    }

    private void startConnect() {
        // compareAndSet makes repeated taps, or an onResume retry during a running attempt, do
        // nothing.
        if (isConnecting.compareAndSet(false, true)) {
            renderConnecting();

            connectManager.connect(getIntent().getStringExtra(EXTRA_USER_ID))
                    .thenAccept(tokenObject -> {
                        connectResult = tokenObject;
                        isConnecting.set(false);

                        // connectResult is set before finish runs, so finish reports the token
                        // rather than an error.
                        runOnUiThread(this::finish);
                    })
                    .exceptionally(this::handleConnectException);
        }
    }

    /**
     * Reports on each call after closing: the token if a connect succeeded, otherwise
     * connectThrowable, which is still null if the screen closes before any failure.
     */
    @Override
    public void finish() {
        super.finish();

        if (connectResult != null)
            sdk.onAppConnected(connectResult);
        else
            sdk.onAppConnectionFailed(connectThrowable);
    }

    /**
     * Back acts like the action button, so it cancels or retries instead of closing the screen.
     */
    @Override
    public void onBackPressed() {
        onCancelOrRetryRequested(null);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Window features and flags are set before setContentView; the screen is kept on for as
        // long as the panel is shown.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow()
                .setFlags(
                        WindowManager.LayoutParams.FLAG_FULLSCREEN,
                        WindowManager.LayoutParams.FLAG_FULLSCREEN
                );
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.connect_app);

        // The SDK instance is fetched first because both the logger and the login manager are
        // taken from it.
        sdk = VesselSdkImpl.getInstance(this);
        logger = sdk.getLogger();

        connectManager = new AppConnectLoginManager(sdk);

        connectPanel = findViewById(R.id.connect_panel);

        Button closeButton = findViewById(R.id.btn_close);
        closeButton.setOnClickListener(this::onCloseRequested);

        actionButton = findViewById(R.id.btn_action);
        actionButton.setOnClickListener(this::onCancelOrRetryRequested);

        progressBar = findViewById(R.id.prg_progerss);
        errorImage = findViewById(R.id.img_error);

        titleLabel = findViewById(R.id.txt_title);
        subtitleLabel = findViewById(R.id.txt_subtitle);

        showConnectPanel();

        // Started last because renderConnecting writes to the views looked up above.
        startConnect();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Each resume during a running attempt asks the manager to check the connection state
        // right away.
        if (isConnecting.get()) {
            connectManager.forceCheckConnected();
        }

        // Auto-retry only after a wallet-not-installed failure, and only if the wallet is now
        // installed. The install check runs first, so the single chance is spent on the first
        // such resume that finds the wallet installed.
        if (connectThrowable != null
                && AppConnectException.toAppConnectStatus(connectThrowable)
                    == AppConnectStatus.ERROR_WALLET_NOT_INSTALLED
                && VesselAppUtils.isWalletInstalled(sdk.getContext(), logger)
                && isAutoRetryAvailable.compareAndSet(true, false)) {

            logger.i(TAG, "Auto-retrying connect because wallet is not installed");
            startConnect();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
}
