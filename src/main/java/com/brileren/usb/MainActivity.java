/*
 * Shows a live preview from a USB camera and lets the user adjust its brightness, contrast,
 * saturation and sharpness. USBMonitor callbacks drive the flow: attach shows a ready state and
 * asks for permission, connect releases any old camera and runs startPreview on a worker thread,
 * or defers it until the TextureView's surface exists, and detach or disconnect release the camera
 * and bring back a status screen. updateStatus shows that screen and hides the menu items; a
 * started preview hides the status, and updateActions reveals the items the camera supports. Each
 * item opens a bottom sheet whose seek bar writes straight to the camera.
 */
package com.brileren.usb;

import android.graphics.SurfaceTexture;
import android.hardware.usb.UsbDevice;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.Space;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.MutableBoolean;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.serenegiant.usb.Size;
import com.serenegiant.usb.USBMonitor;
import com.serenegiant.usb.UVCCamera;

import java.util.Collections;
import java.util.List;

public class MainActivity extends AppCompatActivity implements USBMonitor.OnDeviceConnectListener,
        TextureView.SurfaceTextureListener {
    private MenuItem fullScreen;
    private MenuItem contrast;
    private MenuItem saturation;
    private MenuItem sharpness;
    private MenuItem brightness;
    private UsbDevice currentUsbDevice;
    /**
     * Each default field holds the camera's value read when its bottom sheet was opened, so the
     * sheet's reset button can restore it.
     */
    private int defaultBrightness;
    private int defaultContrast;
    private int defaultSaturation;
    private int defaultSharpness;

    private RelativeLayout backgroundLayout;
    private TextView bottomCameraValue;
    private TextView bottomCameraName;
    private SeekBar bottomSeekBar;
    private BottomSheetBehavior<RelativeLayout> bottomSheet;
    private Button bottomReset;

    private TextureView cameraView;
    private TextView text;
    private ImageView icon;
    private FloatingActionButton fab;
    private Space space;

    private UVCCamera uvcCamera;
    private USBMonitor usbMonitor;
    private Thread startingCameraThread;
    private Surface previewSurface;
    private USBMonitor.UsbControlBlock currentUsbBlock;
    /**
     * Guards only the release of the camera and monitor in onDestroy.
     */
    private final Object lock = new Object();
    /**
     * isSurfaceReady and shouldStartPreview hand off a connect that arrives before the
     * TextureView's surface exists; isHidden tracks full screen mode.
     */
    private boolean isSurfaceReady = false, shouldStartPreview = false, isHidden= false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        AppBarLayout appBarLayout = findViewById(R.id.app_bar_layout);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) appBarLayout.getLayoutParams();
        // Pushes the app bar below the status bar, since show() lays the content out under it.
        params.setMargins(0, getStatusBarHeight(), 0, 0);
        appBarLayout.setLayoutParams(params);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationIcon(R.drawable.ic_info_outline_white_24px);
        toolbar.setNavigationOnClickListener(v -> showInfoDialog());

        cameraView = findViewById(R.id.camera_view);
        cameraView.setSurfaceTextureListener(this);

        backgroundLayout = findViewById(R.id.camera_background);
        RelativeLayout bottomLayout = findViewById(R.id.b_camera);
        bottomSheet = BottomSheetBehavior.from(bottomLayout);
        // Posted so it runs after layout: with peek height 0 and collapsed state the sheet starts
        // fully out of view.
        bottomLayout.post(() -> {
            bottomSheet.setPeekHeight(0);
            bottomSheet.setState(BottomSheetBehavior.STATE_COLLAPSED);
        });

        bottomCameraValue = bottomLayout.findViewById(R.id.camera_value);
        bottomCameraName = bottomLayout.findViewById(R.id.camera_name);
        bottomSeekBar = bottomLayout.findViewById(R.id.camera_seekBar);
        bottomReset = bottomLayout.findViewById(R.id.camera_cancel);

        backgroundLayout.setOnClickListener(this::onBackgroundClick);
        space = findViewById(R.id.space);
        text = findViewById(R.id.text);
        icon = findViewById(R.id.icon);
        fab = findViewById(R.id.fab);
        fab.setOnClickListener(this::onClick);
        // The not connected state is shown first; if the monitor cannot start, startUsbMonitor
        // replaces it with an error state.
        showNotConnected();
        startUsbMonitor();
    }

    private void showInfoDialog() {
        new AlertDialog.Builder(this)
                .setView(R.layout.dialog_info)
                .setNegativeButton(android.R.string.cancel, (dialog, which) -> dialog.dismiss())
                .show();
    }

    private int getStatusBarHeight() {
        // Fallback heights, used only when the platform's status_bar_height dimension is not found
        // (getIdentifier returns 0 then).
        int result = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? 48 : 50;
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) result = getResources().getDimensionPixelSize(resourceId);
        return result;
    }

    /**
     * In full screen a tap leaves it; otherwise it closes an expanded sheet. Called with null from
     * onOptionsItemSelected, so the view is not used.
     */
    private void onBackgroundClick(View view) {
        if (isHidden) {
            show();
        } else {
            hideBottomSheet();
        }
    }

    private void hideBottomSheet() {
        // Making the sheet hideable first is needed because paintBottomSheet turns hiding off
        // after expanding.
        if (bottomSheet.getState() == BottomSheetBehavior.STATE_EXPANDED) {
            bottomSheet.setHideable(true);
            bottomSheet.setState(BottomSheetBehavior.STATE_HIDDEN);
        }
    }

    /**
     * Shows the sheet for one camera property, with value as the seek bar's starting position,
     * onChange applied on each user move and onReset run from the reset button.
     */
    private void paintBottomSheet(int name, int value, Runnable onReset, final Consumer<Integer> onChange) {
        // Held in a mutable box so the anonymous listener can set it; it records whether the user
        // moved the bar since this sheet was painted.
        MutableBoolean reset = new MutableBoolean(false);
        bottomCameraName.setText(name);
        bottomCameraValue.setText(String.valueOf(value));
        // The onProgressChanged call this triggers has fromUser false, so it neither touches the
        // camera nor sets reset.
        bottomSeekBar.setProgress(value);
        bottomSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    bottomCameraValue.setText(String.valueOf(progress));
                    // For example, brightness opened at 50 and dragged to 70 calls
                    // setBrightness(70) and sets reset; pressing reset then calls
                    // setBrightness(50) and hides the sheet.
                    onChange.accept(progress);
                    reset.value = true;
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {/* no op */}

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {/* no op */}
        });
        bottomReset.setOnClickListener(v -> {
            // Without a user move the camera already has the default value, so onReset is skipped.
            if (reset.value) {
                onReset.run();
            }

            hideBottomSheet();
        });

        // Posted so it runs after the current UI work; turning off hiding after expanding keeps
        // the user from swiping the sheet away.
        backgroundLayout.post(() -> {
            bottomSheet.setState(BottomSheetBehavior.STATE_EXPANDED);
            bottomSheet.setHideable(false);
        });
    }

    private void startUsbMonitor() {
        try {
            usbMonitor = new USBMonitor(this, this);
            usbMonitor.register();
        } catch (Exception e) {
            // This message prefix marks a camera that is not supported; every other failure shows
            // the generic error.
            if (e instanceof UnsupportedOperationException && e.getMessage() != null
                    && e.getMessage().startsWith("open failed:result=")) {
                updateStatus(R.color.red, R.drawable.ic_camera_diaphragm, R.string.camera_not_supported, false);
            } else {
                updateStatus(R.color.red, R.drawable.ic_camera_diaphragm, R.string.camera_error, false);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.action_bar_camera, menu);
        // Keeping these items lets updateStatus and updateActions toggle them; before this runs
        // brightness is null, which both methods check.
        brightness = menu.findItem(R.id.action_camera_brightness);
        contrast = menu.findItem(R.id.action_camera_contrast);
        saturation = menu.findItem(R.id.action_camera_saturation);
        sharpness = menu.findItem(R.id.action_camera_sharpness);
        fullScreen = menu.findItem(R.id.action_camera_fullscreen);
        return true;
    }

    @Override
    public void onAttach(UsbDevice usbDevice) {
        currentUsbDevice = usbDevice;
        runOnUiThread(this::showReadyToConnect);
        // Asks for permission at once; the ready state's button makes the same request again.
        onClick(null);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Leaves full screen or closes an open sheet before acting on the item.
        onBackgroundClick(null);
        switch (item.getItemId()) {
            case R.id.action_camera_brightness:
                // These items become visible only in updateActions, after uvcCamera is set, so
                // uvcCamera is expected to be non-null here. The value is read again on every
                // opening, so reset returns to the value at that moment.
                defaultBrightness = uvcCamera.getBrightness();
                paintBottomSheet(R.string.brightness, defaultBrightness, this::onBrightnessReset, this::setBrightness);
                break;
            case R.id.action_camera_contrast:
                defaultContrast = uvcCamera.getContrast();
                paintBottomSheet(R.string.contrast, defaultContrast, this::onContrastReset, this::setContrast);
                break;
            case R.id.action_camera_saturation:
                defaultSaturation = uvcCamera.getSaturation();
                paintBottomSheet(R.string.color_saturation, defaultSaturation, this::onSaturationReset, this::setSaturation);
                break;
            case R.id.action_camera_sharpness:
                defaultSharpness = uvcCamera.getSharpness();
                paintBottomSheet(R.string.sharpness, defaultSharpness, this::onSharpnessReset, this::setSharpness);
                break;
            case R.id.action_camera_fullscreen:
                hide();
                break;
        }

        // Every selection is also passed to the superclass, so its return value is the result.
        return super.onOptionsItemSelected(item);
    }

    private void hide() {
        isHidden = true;
        getSupportActionBar().hide();
        hideBottomSheet();
        // Hides the bars and lets content fill the screen; sticky immersive mode brings the bars
        // back only briefly on a swipe.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LOW_PROFILE);
    }

    private void show() {
        isHidden = false;
        getSupportActionBar().show();
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
    }

    /**
     * Each setter writes to the camera and rewrites its menu title with the new value through the
     * camera_property format.
     */
    private void setBrightness(int value) {
        uvcCamera.setBrightness(value);
        brightness.setTitle(getString(R.string.camera_property, getString(R.string.brightness), value));
    }

    private void onBrightnessReset() {
        setBrightness(defaultBrightness);
    }

    private void setContrast(int value) {
        uvcCamera.setContrast(value);
        contrast.setTitle(getString(R.string.camera_property, getString(R.string.contrast), value));
    }

    private void onContrastReset() {
        setContrast(defaultContrast);
    }

    private void setSharpness(int value) {
        uvcCamera.setSharpness(value);
        sharpness.setTitle(getString(R.string.camera_property, getString(R.string.sharpness), value));
    }

    private void onSharpnessReset() {
        setSharpness(defaultSharpness);
    }

    private void setSaturation(int value) {
        uvcCamera.setSaturation(value);
        saturation.setTitle(getString(R.string.camera_property, getString(R.string.color_saturation), value));
    }

    private void onSaturationReset() {
        setSaturation(defaultSaturation);
    }

    @Override
    public void onDettach(UsbDevice usbDevice) {
        releaseCamera();
        runOnUiThread(this::showNotConnected);
    }

    @Override
    public void onConnect(UsbDevice usbDevice, USBMonitor.UsbControlBlock usbControlBlock, boolean flag) {
        // Stored so a deferred start in onSurfaceTextureAvailable can open the same device.
        currentUsbBlock = usbControlBlock;
        shouldStartPreview = false;
        runOnUiThread(() -> updateStatus(R.color.colorAccent, R.drawable.ic_camera_diaphragm, R.string.linking_camera, false));
        runOnUiThread(() -> cameraView.setVisibility(View.VISIBLE));
        // Any camera from an earlier connection is closed before opening this one.
        releaseCamera();
        // Without an available surface the start is only recorded; onSurfaceTextureAvailable runs
        // it later.
        if (!cameraView.isAvailable() && !isSurfaceReady) {
            shouldStartPreview = true;
        } else {
            // A start still running is interrupted and its field cleared before a new thread is
            // made.
            if (startingCameraThread != null) {
                startingCameraThread.interrupt();
                startingCameraThread = null;
            }
            startingCameraThread = new Thread(() -> startPreview(usbControlBlock));
            startingCameraThread.start();
        }
    }

    /**
     * Runs on a worker thread: opens the camera, picks the largest size, sets the preview format
     * and draws into the TextureView's surface, posting all view changes to the UI thread.
     */
    private void startPreview(USBMonitor.UsbControlBlock usbControlBlock) {
        UVCCamera camera = new UVCCamera();
        try {
            camera.open(usbControlBlock);
        } catch (Exception e) {
            // The same rule as in startUsbMonitor: this message prefix means "camera not supported".
            boolean notSupported = e instanceof UnsupportedOperationException && e.getMessage() != null
                    && e.getMessage().startsWith("open failed:result=");
            runOnUiThread(() -> updateStatus(R.color.red, R.drawable.ic_camera_diaphragm,
                    notSupported ? R.string.camera_not_supported : R.string.camera_error, false));
            // A camera that failed to open is destroyed here, since it was never stored in
            // uvcCamera and releaseCamera would not reach it.
            camera.destroy();
            return;
        }
        // Drops a surface left from an earlier preview before a new one is made.
        if (previewSurface != null) {
            previewSurface.release();
            previewSurface = null;
        }

        List<Size> supportedSizes = camera.getSupportedSizeList();
        // Sorts by width, then height, both descending, so index 0 is the largest: 1280x720,
        // 1920x1080 and 1920x1200 become 1920x1200, 1920x1080, 1280x720.
        Collections.sort(supportedSizes, (s1, s2) -> {
            int compare = Integer.compare(s2.width, s1.width);
            if (compare == 0) compare = Integer.compare(s2.height, s1.height);
            return compare;
        });

        // 640x480 is kept when the list is empty, its first entry is null or a dimension is 0.
        int width = 640, height = 480;
        if (!supportedSizes.isEmpty()) {
            Size size = supportedSizes.get(0);
            if (size != null) {
                width = size.width != 0 ? size.width : width;
                height = size.height != 0 ? size.height : height;
            }
        }

        try {
            // MJPEG is tried first; if the camera rejects it the default mode is tried, and if
            // that fails too the camera is destroyed and the linking status stays on screen.
            camera.setPreviewSize(width, height, UVCCamera.FRAME_FORMAT_MJPEG);
        } catch (IllegalArgumentException e) {
            try {
                camera.setPreviewSize(width, height, UVCCamera.DEFAULT_PREVIEW_MODE);
            } catch (IllegalArgumentException e1) {
                camera.destroy();
                return;
            }
        }

        SurfaceTexture st = cameraView.getSurfaceTexture();
        // With no SurfaceTexture the camera is still stored, but no preview is started and the
        // status stays visible.
        if (st != null) {
            previewSurface = new Surface(st);
            camera.setPreviewDisplay(previewSurface);
            hideStatus();
            camera.startPreview();
        }

        // Stored only after setup, so the menu handlers and updateActions see a configured camera.
        uvcCamera = camera;
        runOnUiThread(this::updateActions);
        startingCameraThread = null;
    }

    @Override
    public void onDisconnect(UsbDevice usbDevice, USBMonitor.UsbControlBlock usbControlBlock) {
        releaseCamera();
        // Resets the background at once, so the following ready state animates from colorPrimary
        // to blue; runOnUiThread keeps the two steps in order.
        runOnUiThread(() -> backgroundLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.colorPrimary)));
        runOnUiThread(this::showReadyToConnect);
    }

    @Override
    public void onCancel(UsbDevice usbDevice) {/* no op */}

    @Override
    public void onDestroy() {
        // Releases the camera and destroys the monitor under the lock, then nulls the monitor.
        synchronized (lock) {
            releaseCamera();
            if (usbMonitor != null) {
                usbMonitor.destroy();
                usbMonitor = null;
            }
        }

        cameraView = null;
        if (uvcCamera != null) {
            uvcCamera.stopPreview();
        }

        if (usbMonitor != null) {
            usbMonitor.unregister();
            usbMonitor = null;
        }

        // Clears the deferred start handoff so nothing is left pending after destruction.
        isSurfaceReady = shouldStartPreview = false;
        super.onDestroy();
    }

    /**
     * Releases the camera and its preview surface; the fields are nulled, so a second call does
     * nothing.
     */
    private void releaseCamera() {
        if (uvcCamera != null) {
            try {
                // Callbacks are cleared before close and destroy, and any exception is swallowed
                // so the surface below is still released.
                uvcCamera.setStatusCallback(null);
                uvcCamera.setButtonCallback(null);
                uvcCamera.close();
                uvcCamera.destroy();
            } catch (Exception ignore) {
                // errors while releasing the camera are ignored
            }

            uvcCamera = null;
        }

        if (previewSurface != null) {
            previewSurface.release();
            previewSurface = null;
        }
    }

    private void showNotConnected() {
        hideBottomSheet();
        // Leaves full screen so the status text and app bar are visible again.
        if (isHidden) {
            show();
        }
        updateStatus(R.color.red, R.drawable.ic_camera_diaphragm, R.string.connect_camera, false);
    }

    private void showReadyToConnect() {
        updateStatus(R.color.blue, R.drawable.ic_camera_diaphragm, R.string.link_camera, true);
    }

    /**
     * Shows a status screen with a background color, icon and text, and hides the preview and
     * every camera menu item; showFab also controls the spacer next to the button.
     */
    private void updateStatus(int color, int icon, int text, boolean showFab) {
        // Only brightness is checked because onCreateOptionsMenu sets all five items together, and
        // updateStatus already runs from onCreate before the menu exists.
        if (brightness != null) {
            brightness.setVisible(false);
            contrast.setVisible(false);
            sharpness.setVisible(false);
            saturation.setVisible(false);
            fullScreen.setVisible(false);
        }

        cameraView.setVisibility(View.INVISIBLE);
        this.text.setVisibility(View.VISIBLE);
        this.icon.setVisibility(View.VISIBLE);
        fab.setVisibility(showFab ? View.VISIBLE : View.GONE);
        space.setVisibility(showFab ? View.VISIBLE : View.GONE);
        AnimationUtility.colorAnimation(backgroundLayout, color, this);
        this.text.setText(text);
        this.icon.setImageResource(icon);

        // A pending preview start is interrupted whenever a status screen replaces it.
        if (startingCameraThread != null) {
            startingCameraThread.interrupt();
            startingCameraThread = null;
        }
    }

    /**
     * Called from startPreview's worker thread, hence the post; the camera view was already made
     * visible in onConnect.
     */
    private void hideStatus() {
        runOnUiThread(() -> {
            text.setVisibility(View.GONE);
            icon.setVisibility(View.GONE);
            fab.setVisibility(View.GONE);
        });
    }

    /**
     * Shows each property item only when the camera reports support for it, titled with its
     * current value; the full screen item is shown whenever the menu exists.
     */
    private void updateActions() {
        if (brightness != null) {
            if (checkSupportFlag(UVCCamera.PU_BRIGHTNESS)) {
                brightness.setTitle(getString(R.string.camera_property, getString(R.string.brightness), uvcCamera.getBrightness()));
                brightness.setVisible(true);
            } else {
                brightness.setVisible(false);
            }

            if (checkSupportFlag(UVCCamera.PU_CONTRAST)) {
                contrast.setTitle(getString(R.string.camera_property, getString(R.string.contrast), uvcCamera.getContrast()));
                contrast.setVisible(true);
            } else {
                contrast.setVisible(false);
            }

            if (checkSupportFlag(UVCCamera.PU_SATURATION)) {
                saturation.setTitle(getString(R.string.camera_property, getString(R.string.color_saturation), uvcCamera.getSaturation()));
                saturation.setVisible(true);
            } else {
                saturation.setVisible(false);
            }

            if (checkSupportFlag(UVCCamera.PU_SHARPNESS)) {
                sharpness.setTitle(getString(R.string.camera_property, getString(R.string.sharpness), uvcCamera.getSharpness()));
                sharpness.setVisible(true);
            } else {
                sharpness.setVisible(false);
            }

            fullScreen.setVisible(true);
        }
    }

    /**
     * Also called with null from onAttach; currentUsbDevice is the device last seen attached.
     */
    private void onClick(View view) {
        usbMonitor.requestPermission(currentUsbDevice);
    }

    private boolean checkSupportFlag(final int flag) {
        // False while no camera is open, so updateActions hides every property item then.
        return uvcCamera != null && uvcCamera.checkSupportFlag(flag);
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        // Runs the start that onConnect deferred, using the control block it stored.
        isSurfaceReady = true;
        if (shouldStartPreview) {
            if (startingCameraThread != null) {
                startingCameraThread.interrupt();
                startingCameraThread = null;
            }
            startingCameraThread = new Thread(() -> startPreview(currentUsbBlock));
            startingCameraThread.start();
            shouldStartPreview = false;
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {/* no op */}

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        // Returning true lets the TextureView release the SurfaceTexture; the camera and the
        // preview Surface made from it are released in releaseCamera.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {/* no op */}

    @Override
    public void onBackPressed() {
        // Back first leaves full screen; only in normal mode does it close the activity.
        if (isHidden) {
            show();
        } else {
            super.onBackPressed();
        }
    }
}
