/*
 * Hosts the bridge WebView as a full-screen shell that loads the configured server URL and handles
 * orientation per page, back navigation, microphone access and load failures. Main-frame network
 * errors and 5xx responses hide the WebView behind a non-cancelable dialog. That dialog offers a
 * retry or bundled offline games, while a background executor tries to rediscover the origin and
 * recreates the activity on success. Back presses first ask a page JavaScript hook. At the start
 * page, exit goes through a second hook and completePlatformExit. Boolean flags keep the back,
 * exit, microphone and recovery flows from overlapping.
 */
package ir.garmevio.browser;

import android.Manifest;
import android.app.Dialog;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.webkit.PermissionRequest;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.activity.OnBackPressedCallback;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.BridgeWebChromeClient;
import com.getcapacitor.BridgeWebViewClient;
import com.getcapacitor.CapConfig;

import java.util.Arrays;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class MainActivity extends BridgeActivity {
  private WebView browser;
  private Dialog offlineDialog;
  private Dialog errorDialog;
  private String failedUrl;
  private String startUrl;
  /**
   * Written from outside the activity, hence volatile; while true, goBack ignores every back
   * press.
   */
  public volatile boolean appUpdateRequired = false;
  private GarmevioOrientationController orientationController;
  /**
   * Set while a back hook call is awaiting its result, so repeated presses do not stack
   * evaluateJavascript calls.
   */
  private boolean backInProgress;
  /**
   * Set while the page decides about exiting; completePlatformExit only acts while it is set.
   */
  private boolean exitPromptPending;
  private static final int MICROPHONE_REQUEST = 1;
  private PermissionRequest pendingMicrophone;
  /**
   * Only one system permission prompt at a time; further page requests are denied until its result
   * arrives.
   */
  private boolean microphonePromptInProgress;
  private boolean recoveryInProgress;
  /**
   * Once set, no new error dialog or retry runs on this instance; the recreated activity starts
   * with it false.
   */
  private boolean recoveryRestartPending;
  /**
   * Single thread, so origin discovery runs off the UI thread and never concurrently with itself.
   */
  private final ExecutorService recoveryExecutor = Executors.newSingleThreadExecutor();

  @Override
  public void onCreate(Bundle saved) {
    try {
      // Assigned before super.onCreate so the bridge is built from this configuration; if building
      // it throws, config is left unchanged.
      config = new CapConfig(getAssets(), GarmevioOriginRecovery.capacitorConfig(this));
    } catch (Exception e) {}
    // Plugins are registered before super.onCreate, which creates the bridge that loads them.
    registerPlugin(GarmevioAppUpdatePlugin.class);
    registerPlugin(NativeBillingPlugin.class);
    registerPlugin(GarmevioInstallationPlugin.class);
    registerPlugin(GarmevioGoogleAuthPlugin.class);
    super.onCreate(saved);
    GarmevioAnalytics.activity(this);
    // Remote WebView debugging is switched on only for debuggable builds.
    if ((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0)
      WebView.setWebContentsDebuggingEnabled(true);
    browser = bridge.getWebView();
    browser.setVerticalScrollBarEnabled(false);
    browser.setHorizontalScrollBarEnabled(false);
    browser.setOverScrollMode(View.OVER_SCROLL_NEVER);
    // May be null; then microphone grants are refused, origin recovery is skipped and a platform
    // exit finishes directly.
    startUrl = bridge.getConfig().getServerUrl();
    orientationController = new GarmevioOrientationController(
      this, browser, startUrl, getString(R.string.garmevio_screen_orientation));
    browser.setWebChromeClient(new BridgeWebChromeClient(bridge) {
      @Override
      public void onPermissionRequest(PermissionRequest request) {
        handleMicrophoneRequest(request);
      }

      @Override
      public void onPermissionRequestCanceled(PermissionRequest request) {
        // Cleared only when the canceled request is the stored one, so a later permission result
        // does not act on it.
        if (pendingMicrophone == request) pendingMicrophone = null;
      }
    });
    bridge.setWebViewClient(new BridgeWebViewClient(bridge) {
      @Override
      public void onPageStarted(WebView view, String url, Bitmap icon) {
        super.onPageStarted(view, url, icon);
        // Orientation is recomputed for each page that starts loading.
        orientationController.refresh(url);
      }

      @Override
      public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        // Failures of subresources leave the page as it is.
        if (request.isForMainFrame()) {
          showLoadError(request.getUrl().toString());
        }
      }

      @Override
      public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
        // Only 5xx responses count as load errors; 4xx pages stay visible.
        if (request.isForMainFrame() && errorResponse.getStatusCode() >= 500) {
          showLoadError(request.getUrl().toString());
        }
      }

      @Override
      public void onPageCommitVisible(WebView view, String url) {
        super.onPageCommitVisible(view, url);
        // showLoadError sets alpha 0 and failedUrl; the page becomes visible again only after a
        // retry has cleared failedUrl.
        if (failedUrl == null) view.setAlpha(1f);
      }
    });
    browser.getSettings().setJavaScriptEnabled(true);
    browser.getSettings().setDomStorageEnabled(true);
    // Media may start playing without a user gesture.
    browser.getSettings().setMediaPlaybackRequiresUserGesture(false);
    // The WebView must not read files via file:// or content:// URLs.
    browser.getSettings().setAllowFileAccess(false);
    browser.getSettings().setAllowContentAccess(false);
    // Keep the screen awake while the page is shown.
    browser.setKeepScreenOn(true);

    getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
      @Override
      public void handleOnBackPressed() {
        goBack();
      }
    });

    fullscreen();
    String resume = GarmevioOriginRecovery.takeResumeUrl();
    if (resume != null) browser.loadUrl(resume);
  }

  /**
   * Denies unless the start URL is https or has host localhost and the requesting origin matches
   * its scheme, host and effective port, asks for audio capture, and no prompt is pending. For
   * example, an https start URL without a port matches an origin on port 443.
   */
  private void handleMicrophoneRequest(PermissionRequest request) {
    Uri requestOrigin = request.getOrigin();
    if (startUrl == null) { request.deny(); return; }
    Uri expected = Uri.parse(startUrl);
    if ((!"https".equals(expected.getScheme()) && !"localhost".equals(expected.getHost()))
      || !expected.getScheme().equals(requestOrigin.getScheme())
      || !expected.getHost().equals(requestOrigin.getHost())
      || originPort(expected) != originPort(requestOrigin)
      || !Arrays.asList(request.getResources()).contains(PermissionRequest.RESOURCE_AUDIO_CAPTURE)
      || microphonePromptInProgress
    ) {
      request.deny();
      return;
    }
    // An existing runtime permission is granted at once; otherwise the request is parked until
    // onRequestPermissionsResult.
    if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
      grantMicrophone(request);
      return;
    }
    pendingMicrophone = request;
    microphonePromptInProgress = true;
    requestPermissions(new String[] { Manifest.permission.RECORD_AUDIO }, MICROPHONE_REQUEST);
  }

  /**
   * Uses the explicit port, else 443 for https and 80 for any other scheme, including a missing
   * one; an origin on port 3000 yields 3000.
   */
  private static int originPort(Uri uri) {
    if (uri.getPort() != -1) return uri.getPort();
    return "https".equals(uri.getScheme()) ? 443 : 80;
  }

  private static void grantMicrophone(PermissionRequest request) {
    // Only audio capture is granted, even if the page also asked for other resources.
    request.grant(new String[] { PermissionRequest.RESOURCE_AUDIO_CAPTURE });
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    if (requestCode != MICROPHONE_REQUEST) return;
    microphonePromptInProgress = false;
    PermissionRequest request = pendingMicrophone;
    pendingMicrophone = null;
    // Null when the page canceled the request while the prompt was open.
    if (request == null) return;
    // An empty result array, as after an interrupted prompt, counts as a denial.
    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
      grantMicrophone(request);
    } else {
      request.deny();
    }
  }

  private void showLoadError(String url) {
    if (isFinishing() || isDestroyed() || recoveryRestartPending) return;
    // Only one error dialog at a time; errors while it is open are ignored and failedUrl keeps the
    // first URL.
    if (errorDialog != null) return;
    failedUrl = url;
    // Hides the WebView so the failed page is not shown behind the dialog.
    browser.setAlpha(0f);
    errorDialog = new Dialog(this);
    errorDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    errorDialog.setContentView(R.layout.platform_connection_dialog);
    errorDialog.setCancelable(false);
    errorDialog.findViewById(R.id.platform_dialog_retry).setOnClickListener(v -> retryPage());
    errorDialog.findViewById(R.id.platform_dialog_offline).setOnClickListener(v -> showOfflineGames());
    errorDialog.show();
    Window window = errorDialog.getWindow();
    if (window != null) {
      window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
      window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
      window.setDimAmount(0.72f);
      // Width is 92% of the screen capped at 420dp: a 1080px screen at density 3 gives min(993,
      // 1260) = 993px, a 2560px screen at density 2 gives min(2355, 840) = 840px.
      int w = Math.min((int) (getResources().getDisplayMetrics().widthPixels * 0.92f), (int) (420 * getResources().getDisplayMetrics().density));
      window.setLayout(w, ViewGroup.LayoutParams.WRAP_CONTENT);
      // Copies the activity's system UI flags so showing the dialog does not bring the system bars
      // back.
      window.getDecorView().setSystemUiVisibility(getWindow().getDecorView().getSystemUiVisibility());
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && window.getInsetsController() != null) {
        window.getInsetsController().hide(WindowInsets.Type.systemBars());
        window.getInsetsController().setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
      }
    }
    // Called after the dialog exists, so recovery can disable its retry button.
    recoverOrigin(url);
  }

  /**
   * Opens at most one full-screen dialog with a back button over a WebView that loads bundled
   * offline content with network loads blocked.
   */
  private void showOfflineGames() {
    if (offlineDialog != null || isFinishing() || isDestroyed()) return;
    Dialog dialog = new Dialog(this, android.R.style.Theme_Material_NoActionBar);
    offlineDialog = dialog;
    LinearLayout root = new LinearLayout(this);
    root.setOrientation(LinearLayout.VERTICAL);
    Button back = new Button(this);
    back.setText("بازگشت");
    back.setOnClickListener(v -> dialog.dismiss());
    root.addView(back, new LinearLayout.LayoutParams(
      ViewGroup.LayoutParams.MATCH_PARENT,
      ViewGroup.LayoutParams.WRAP_CONTENT));
    WebView offline = new WebView(this);
    offline.getSettings().setJavaScriptEnabled(true);
    offline.getSettings().setBlockNetworkLoads(true);
    offline.getSettings().setAllowFileAccess(false);
    offline.getSettings().setAllowContentAccess(false);
    root.addView(offline, new LinearLayout.LayoutParams(
      ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
    dialog.setContentView(root);
    // Dismissal detaches and destroys the WebView and clears the field, allowing a new offline
    // dialog and a recovery restart.
    dialog.setOnDismissListener(ignored -> {
      root.removeView(offline);
      offline.destroy();
      offlineDialog = null;
    });
    dialog.show();
    offline.loadUrl("file:///android_asset/garmevio-offline/index.html");
  }

  /**
   * Only failures on the start URL's scheme, host and effective port start discovery; others leave
   * the dialog with retry enabled.
   */
  private void recoverOrigin(String url) {
    if (recoveryInProgress || startUrl == null) return;
    Uri failed = Uri.parse(url);
    Uri configured = Uri.parse(startUrl);
    if (!Objects.equals(failed.getScheme(), configured.getScheme())
      || !Objects.equals(failed.getHost(), configured.getHost())
      || originPort(failed) != originPort(configured)) return;
    recoveryInProgress = true;
    // Retry stays disabled while discovery runs.
    if (errorDialog != null) errorDialog.findViewById(R.id.platform_dialog_retry).setEnabled(false);
    recoveryExecutor.execute(() -> {
      boolean discovered = GarmevioOriginRecovery.discover(getApplicationContext(), url);
      runOnUiThread(() -> {
        // Reset before the lifecycle check so the flag never stays stuck.
        recoveryInProgress = false;
        if (isFinishing() || isDestroyed()) return;
        // A successful discovery forces a restart unless offline games are open; then, or on
        // failure, retry is re-enabled instead.
        if (discovered && offlineDialog == null) {
          retryPage(true);
        } else if (errorDialog != null) {
          errorDialog.findViewById(R.id.platform_dialog_retry).setEnabled(true);
        }
      });
    });
  }

  private void retryPage() {
    retryPage(false);
  }

  /**
   * A plain retry reloads the failed URL in place; a forced one marks a restart and recreates the
   * activity.
   */
  private void retryPage(boolean force) {
    if (recoveryRestartPending || isFinishing() || isDestroyed()) return;
    // Set before stopping the load so errors raised during teardown cannot open a new dialog.
    if (force) recoveryRestartPending = true;
    String target = failedUrl;
    browser.stopLoading();
    if (errorDialog != null) errorDialog.dismiss();
    // Cleared so a later failure can show a fresh dialog.
    errorDialog = null;
    // Clearing it lets onPageCommitVisible make the next page visible.
    failedUrl = null;
    // A forced retry recreates the activity instead of reloading the failed URL.
    if (force) {
      recreate();
    } else if (target != null) {
      browser.loadUrl(target);
    }
  }

  private void fullscreen() {
    // From Android R on the insets controller is used; older versions use the immersive sticky
    // flags.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      WindowInsetsController controller = getWindow().getInsetsController();
      if (controller != null) {
        // Hide the status and navigation bars; an edge swipe reveals them
        // temporarily.
        controller.hide(WindowInsets.Type.systemBars());
        controller.setSystemBarsBehavior(
          WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
      }
    } else {
      getWindow().getDecorView().setSystemUiVisibility(
        View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
          | View.SYSTEM_UI_FLAG_FULLSCREEN
          | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
          | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
          | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
          | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
      );
    }
  }

  @Override
  public void onWindowFocusChanged(boolean hasFocus) {
    super.onWindowFocusChanged(hasFocus);
    // Reapplied on regaining focus, since dialogs and swipes can leave the system bars showing.
    if (hasFocus) fullscreen();
  }

  /**
   * Compares scheme, host, effective port, path, query and fragment; false when either URL is
   * null, and a start URL differing only by fragment does not match.
   */
  private boolean atStartPage() {
    if (startUrl == null || browser.getUrl() == null) return false;
    Uri start = Uri.parse(startUrl);
    Uri current = Uri.parse(browser.getUrl());
    return Objects.equals(start.getScheme(), current.getScheme())
      && Objects.equals(start.getHost(), current.getHost())
      && originPort(start) == originPort(current)
      && Objects.equals(start.getPath(), current.getPath())
      && Objects.equals(start.getQuery(), current.getQuery())
      && Objects.equals(start.getFragment(), current.getFragment());
  }

  public void refreshActiveGameOrientation() {
    if (orientationController != null) {
      orientationController.refreshActivePage();
    }
  }

  /**
   * The page hook's result arrives as a JSON string, so only the text true keeps the prompt
   * pending for completePlatformExit.
   */
  private void requestPlatformExit() {
    if (startUrl == null) {
      finish();
      return;
    }
    if (exitPromptPending) return;
    exitPromptPending = true;
    browser.evaluateJavascript(
      "Boolean(window.garmevioBeforeExit && window.garmevioBeforeExit())",
      result -> {
        // Any answer other than true closes the app.
        if (!"true".equals(result)) {
          exitPromptPending = false;
          finish();
        }
      });
  }

  /**
   * Returns false without change unless an exit prompt is pending and the start page is still
   * shown; otherwise it ends the prompt and finishes when exit is true.
   */
  public boolean completePlatformExit(boolean exit) {
    if (!exitPromptPending || !atStartPage()) return false;
    exitPromptPending = false;
    if (exit) finish();
    return true;
  }

  /**
   * Order: the page hook, then the exit prompt at the start page, then history back, then loading
   * the start URL, then finishing.
   */
  private void goBack() {
    if (appUpdateRequired) return;
    if (browser == null || backInProgress) return;
    backInProgress = true;
    browser.evaluateJavascript(
      "Boolean(window.garmevioHandleBack && window.garmevioHandleBack())",
      result -> {
        // Cleared before the lifecycle check so a later press is never blocked.
        backInProgress = false;
        if (isFinishing() || isDestroyed()) return;
        if ("true".equals(result)) return;
        if (atStartPage()) {
          requestPlatformExit();
        } else if (browser.canGoBack()) {
          browser.goBack();
        } else if (startUrl != null) {
          browser.loadUrl(startUrl);
        } else {
          finish();
        }
      }
    );
  }

  @Override
  public void onResume() {
    super.onResume();
    // The orientation controller runs only while the activity is resumed.
    if (orientationController != null) orientationController.start();
  }

  @Override
  public void onPause() {
    if (orientationController != null) orientationController.stop();
    super.onPause();
  }

  @Override
  public void onDestroy() {
    // Interrupts a running discovery; its UI callback checks isDestroyed before acting.
    recoveryExecutor.shutdownNow();
    // The recovery session ends only when really finishing, not on the recreate used by a forced
    // retry.
    if (isFinishing()) GarmevioOriginRecovery.endSession();
    if (orientationController != null) orientationController.close();
    // Denies a parked microphone request so the page is not left waiting.
    if (pendingMicrophone != null) pendingMicrophone.deny();
    if (offlineDialog != null) offlineDialog.dismiss();
    if (errorDialog != null) errorDialog.dismiss();
    super.onDestroy();
  }
}
