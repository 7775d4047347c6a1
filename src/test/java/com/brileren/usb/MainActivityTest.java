/*
 * Drives MainActivity under Robolectric against a simulated USB camera. One UsbDevice, built
 * before each test, is either added to the shadow UsbManager or delivered by broadcast, while the
 * stub UVCCamera's static fields decide which sizes, formats, controls and open result the camera
 * offers. Helpers launch the activity through the package's launch intent, hand its TextureView a
 * surface, then join the activity's camera-starting thread and read its private uvcCamera field by
 * reflection. Tests then check the status text, background colour, FAB, toolbar menu and bottom
 * sheet. Because those static fields are shared by every test, restoreCamera puts back the values
 * captured when each test instance was built.
 */
package com.brileren.usb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.ColorDrawable;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.support.design.widget.BottomSheetBehavior;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.TextureView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.serenegiant.usb.Size;
import com.serenegiant.usb.UVCCamera;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Menu items the tests expect hidden while no camera runs; fullscreen is listed with the four
     * controls, so with a running camera it is expected visible like any supported control.
     */
    private static final int[] CAMERA_ITEMS = {R.id.action_camera_brightness, R.id.action_camera_contrast,
            R.id.action_camera_saturation, R.id.action_camera_sharpness, R.id.action_camera_fullscreen};
    /**
     * JUnit builds a new instance per test, so these hold the static values from before the test
     * changed them; restoring references only works because tests replace UVCCamera.sizes and
     * frameFormats instead of mutating these objects.
     */
    private final List<Size> sizes = UVCCamera.sizes;
    private final Set<Integer> frameFormats = UVCCamera.frameFormats;
    private final int supportFlags = UVCCamera.supportFlags;
    private Context context;
    private UsbManager usbManager;
    private UsbDevice device;
    private ActivityController<MainActivity> controller;

    @Before
    public void makeCamera() {
        context = RuntimeEnvironment.getApplication();
        usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        // This single device object is what broadcasts carry and what the shadow UsbManager lists,
        // so the stub monitor's device equality check on detach matches it.
        device = new UsbDevice.Builder("/dev/bus/usb/001/002", 1, 2, 239, 2, 1, "maker", "camera", "1.0",
                new UsbConfiguration[0], "1", false, false, false, false, true).build(new IUsbSerialReader.Default());
    }

    @After
    public void restoreCamera() {
        UVCCamera.sizes = sizes;
        UVCCamera.frameFormats = frameFormats;
        UVCCamera.supportFlags = supportFlags;
        // openResult is not captured like the others; 0 is the value the stub treats as a
        // successful open, so later tests open normally.
        UVCCamera.openResult = 0;
    }

    /** Starts the launcher activity of the manifest, as Android's launcher does. */
    private MainActivity launch() {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // Each call replaces the stored controller, so controller.get() always refers to the
        // latest launch, which tests that launch twice rely on.
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        idle();
        return controller.get();
    }

    private static void idle() {
        // Runs main-looper work due within one second of fake time, such as broadcast deliveries
        // and UI updates the activity posts; without it those would not have happened before the
        // asserts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private void sendUsb(String action, boolean permission) {
        // Both extras go on every action; the stub monitor reads the permission flag only for
        // actions that are neither attach nor detach.
        context.sendBroadcast(new Intent(action).putExtra(UsbManager.EXTRA_DEVICE, device)
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, permission));
        idle();
    }

    /** Gives the camera view its surface, as the display does, and waits for the preview's start. */
    private static UVCCamera showSurface(MainActivity activity) throws InterruptedException {
        TextureView view = activity.findViewById(R.id.camera_view);
        SurfaceTexture surface = new SurfaceTexture(0);
        view.setSurfaceTexture(surface);
        // Calling the listener stands in for the display's callback; 640x480 is only the surface
        // size, since the connect test still expects a 1280x720 preview.
        view.getSurfaceTextureListener().onSurfaceTextureAvailable(surface, 640, 480);
        return awaitPreview(activity);
    }

    private static UVCCamera awaitPreview(MainActivity activity) throws InterruptedException {
        // The activity starts the camera on this background thread; joining it first, then idling,
        // lets the main-thread work it posts run, and a null field means there is nothing to wait
        // for.
        Thread starting = ReflectionHelpers.getField(activity, "startingCameraThread");
        if (starting != null) {
            starting.join();
        }
        idle();
        // Null when the camera was dropped or failed to open, as the fallback test expects.
        return ReflectionHelpers.getField(activity, "uvcCamera");
    }

    /** Launches the activity with a camera plugged in whose use is permitted, and starts its preview. */
    private UVCCamera launchWithCamera() throws InterruptedException {
        // Granting permission up front makes the stub's requestPermission open the device
        // directly, with no permission broadcast.
        shadowOf(usbManager).addOrUpdateUsbDevice(device, true);
        return showSurface(launch());
    }

    private static String status(MainActivity activity) {
        return ((TextView) activity.findViewById(R.id.text)).getText().toString();
    }

    private static int background(MainActivity activity) {
        // Assumes the background is a plain ColorDrawable, so its colour can be compared with the
        // colour resources.
        return ((ColorDrawable) activity.findViewById(R.id.camera_background).getBackground()).getColor();
    }

    private static Menu menu(MainActivity activity) {
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
    }

    @Test
    public void startShowsConnectCamera() {
        MainActivity activity = launch();
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        assertEquals("", toolbar.getTitle().toString());
        assertNotNull(toolbar.getNavigationIcon());
        assertEquals(activity.getString(R.string.connect_camera), status(activity));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.icon).getVisibility());
        assertEquals(activity.getColor(R.color.red), background(activity));
        assertEquals(View.GONE, activity.findViewById(R.id.fab).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.camera_view).getVisibility());
        for (int id : CAMERA_ITEMS) {
            assertFalse(menu(activity).findItem(id).isVisible());
        }
    }

    @Test
    public void startWithoutUsbHostShowsTheError() {
        ((ShadowContextImpl) Shadow.extract(RuntimeEnvironment.getApplication().getBaseContext())).removeSystemService(Context.USB_SERVICE);
        MainActivity activity = launch();
        assertEquals(activity.getString(R.string.camera_error), status(activity));
    }

    @Test
    public void attachAsksForPermissionAndTheFabAsksAgain() {
        MainActivity activity = launch();
        // Without permission the stub's requestPermission asks the system instead of opening, so
        // the activity stays waiting.
        shadowOf(usbManager).addOrUpdateUsbDevice(device, false);
        sendUsb(UsbManager.ACTION_USB_DEVICE_ATTACHED, false);
        assertEquals(activity.getString(R.string.link_camera), status(activity));
        assertEquals(activity.getColor(R.color.blue), background(activity));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.fab).getVisibility());

        // A refused permission broadcast reaches onCancel in the stub; status and FAB must stay as
        // they were, so the user can ask again.
        sendUsb(context.getPackageName() + ".USB_PERMISSION", false);
        assertEquals(activity.getString(R.string.link_camera), status(activity));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.fab).getVisibility());

        // Granting now lets the FAB's request open at once; the status is linking_camera rather
        // than a preview because no surface exists yet.
        shadowOf(usbManager).addOrUpdateUsbDevice(device, true);
        activity.findViewById(R.id.fab).performClick();
        assertEquals(activity.getString(R.string.linking_camera), status(activity));
    }

    @Test
    public void connectStartsThePreviewAndShowsTheSupportedControls() throws InterruptedException {
        // Sharpness is left out, so the loop below expects every item but sharpness visible.
        UVCCamera.supportFlags = UVCCamera.PU_BRIGHTNESS | UVCCamera.PU_CONTRAST | UVCCamera.PU_SATURATION;
        shadowOf(usbManager).addOrUpdateUsbDevice(device, true);
        MainActivity activity = launch();
        assertEquals(activity.getString(R.string.linking_camera), status(activity));
        // No camera exists before a surface appears: opening waits for the TextureView.
        assertNull(ReflectionHelpers.getField(activity, "uvcCamera"));

        UVCCamera camera = showSurface(activity);
        assertTrue(camera.previewing);
        assertNotNull(camera.previewDisplay);
        // The default stub sizes are 640x480 and 1280x720; the larger, 1280x720, is taken, with
        // MJPEG.
        assertEquals(1280, camera.previewWidth);
        assertEquals(720, camera.previewHeight);
        assertEquals(UVCCamera.FRAME_FORMAT_MJPEG, camera.previewFormat);
        assertEquals(View.GONE, activity.findViewById(R.id.text).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.camera_view).getVisibility());
        // The title carries the current value, here the stub's starting brightness of 50.
        assertEquals("Brightness: 50", menu(activity).findItem(R.id.action_camera_brightness).getTitle().toString());
        for (int id : CAMERA_ITEMS) {
            assertEquals(id != R.id.action_camera_sharpness, menu(activity).findItem(id).isVisible());
        }
    }

    @Test
    public void previewTakesTheLargestListedSizeOr640x480() throws InterruptedException {
        // 1920x1200 has the largest area, 2,304,000 against 2,073,600 for 1920x1080, and sits
        // last, so the pick cannot rest on list order or on width alone.
        UVCCamera.sizes = Arrays.asList(new Size(1920, 1080), new Size(640, 480), new Size(1920, 1200));
        UVCCamera camera = launchWithCamera();
        assertEquals(1920, camera.previewWidth);
        assertEquals(1200, camera.previewHeight);

        // With no sizes listed the stub accepts any size, and the activity is expected to fall
        // back to 640x480.
        UVCCamera.sizes = Collections.emptyList();
        camera = launchWithCamera();
        assertEquals(640, camera.previewWidth);
        assertEquals(480, camera.previewHeight);
    }

    @Test
    public void previewFallsBackToTheDefaultModeAndDropsACameraThatRefusesBothOrFailsToOpen() throws InterruptedException {
        // Only the default mode is accepted, so the stub's setPreviewSize throws for MJPEG and the
        // activity must retry with DEFAULT_PREVIEW_MODE.
        UVCCamera.frameFormats = Collections.singleton(UVCCamera.DEFAULT_PREVIEW_MODE);
        assertEquals(UVCCamera.DEFAULT_PREVIEW_MODE, launchWithCamera().previewFormat);

        // With no format accepted both attempts throw; the camera is dropped and no control item
        // may show.
        UVCCamera.frameFormats = Collections.emptySet();
        assertNull(launchWithCamera());
        for (int id : CAMERA_ITEMS) {
            assertFalse(menu(controller.get()).findItem(id).isVisible());
        }

        // Formats are restored so that only the open fails; any non-zero openResult makes the
        // stub's open throw.
        UVCCamera.frameFormats = frameFormats;
        UVCCamera.openResult = -1;
        assertNull(launchWithCamera());
        assertEquals(controller.get().getString(R.string.camera_not_supported), status(controller.get()));
    }

    @Test
    public void unplugReleasesTheCamera() throws InterruptedException {
        UVCCamera camera = launchWithCamera();
        MainActivity activity = controller.get();
        // A direct onDisconnect with no control block and no detach: the device stays listed, so
        // the FAB can reconnect it.
        activity.onDisconnect(device, null);
        idle();
        assertTrue(camera.closed);
        assertTrue(camera.destroyed);
        assertEquals(activity.getString(R.string.link_camera), status(activity));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.fab).getVisibility());

        activity.findViewById(R.id.fab).performClick();
        // The surface is still available, so the FAB's reconnect starts a new preview without
        // another showSurface.
        camera = awaitPreview(activity);
        // In the stub, a detach of the open device closes its connection and reports onDisconnect,
        // then onDettach; the status returns to connect_camera on red.
        sendUsb(UsbManager.ACTION_USB_DEVICE_DETACHED, false);
        assertTrue(camera.closed);
        assertTrue(camera.destroyed);
        assertNull(ReflectionHelpers.getField(activity, "uvcCamera"));
        assertEquals(activity.getString(R.string.connect_camera), status(activity));
        assertEquals(activity.getColor(R.color.red), background(activity));
    }

    @Test
    public void closeReleasesTheCameraAndTheUsbMonitor() throws InterruptedException {
        UVCCamera camera = launchWithCamera();
        controller.pause().stop().destroy();
        assertTrue(camera.closed);
        assertTrue(camera.destroyed);
        // An empty list shows destroy unregistered the monitor's receiver and left no other
        // receiver behind.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().isEmpty());
    }

    @Test
    public void infoIconOpensTheInfoDialogAndCancelClosesIt() {
        MainActivity activity = launch();
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        // The navigation icon has no id to look up, so each ImageButton child of the toolbar is
        // clicked.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }
        idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ArrayList<View> info = new ArrayList<>();
        // Exactly one view in the dialog must show the info text.
        dialog.getWindow().getDecorView().findViewsWithText(info, activity.getString(R.string.info), View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, info.size());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(dialog.isShowing());
    }

    private static BottomSheetBehavior<View> openSheet(MainActivity activity, int item) {
        // Runs the same handler as choosing the item from the toolbar menu.
        menu(activity).performIdentifierAction(item, 0);
        idle();
        return BottomSheetBehavior.from(activity.findViewById(R.id.b_camera));
    }

    @Test
    public void controlSheetSetsTheCameraAndResetRestoresIt() throws InterruptedException {
        UVCCamera camera = launchWithCamera();
        MainActivity activity = controller.get();
        BottomSheetBehavior<View> sheet = openSheet(activity, R.id.action_camera_brightness);
        SeekBar bar = activity.findViewById(R.id.camera_seekBar);
        TextView value = activity.findViewById(R.id.camera_value);
        assertEquals(BottomSheetBehavior.STATE_EXPANDED, sheet.getState());
        assertEquals(activity.getString(R.string.brightness), ((TextView) activity.findViewById(R.id.camera_name)).getText().toString());
        assertEquals("50", value.getText().toString());
        assertEquals(50, bar.getProgress());

        // A key press changes progress as a user would, with fromUser true, so the listener writes
        // the camera and updates the value text and menu title.
        bar.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        assertEquals(51, camera.brightness);
        assertEquals("51", value.getText().toString());
        assertEquals("Brightness: 51", menu(activity).findItem(R.id.action_camera_brightness).getTitle().toString());

        // Cancel writes back the value read when the sheet opened, 50, and hides the sheet.
        activity.findViewById(R.id.camera_cancel).performClick();
        idle();
        assertEquals(50, camera.brightness);
        assertEquals("Brightness: 50", menu(activity).findItem(R.id.action_camera_brightness).getTitle().toString());
        assertEquals(BottomSheetBehavior.STATE_HIDDEN, sheet.getState());

        openSheet(activity, R.id.action_camera_brightness);
        // A tap on the background also hides an open sheet.
        activity.findViewById(R.id.camera_background).performClick();
        idle();
        assertEquals(BottomSheetBehavior.STATE_HIDDEN, sheet.getState());
    }

    @Test
    public void resetWithoutAMoveLeavesTheCameraAlone() throws InterruptedException {
        UVCCamera camera = launchWithCamera();
        MainActivity activity = controller.get();
        BottomSheetBehavior<View> sheet = openSheet(activity, R.id.action_camera_contrast);
        // Changed behind the activity's back after the sheet opened; the cancel must keep 80, so
        // reset writes only after a move.
        camera.contrast = 80;
        activity.findViewById(R.id.camera_cancel).performClick();
        idle();
        assertEquals(80, camera.contrast);
        assertEquals(BottomSheetBehavior.STATE_HIDDEN, sheet.getState());
    }

    @Test
    public void fullscreenHidesTheBarsUntilABackgroundTapOrBack() throws InterruptedException {
        launchWithCamera();
        MainActivity activity = controller.get();
        // The sharpness sheet is opened first so the test can show that fullscreen hides an open
        // sheet.
        BottomSheetBehavior<View> sheet = openSheet(activity, R.id.action_camera_sharpness);
        openSheet(activity, R.id.action_camera_fullscreen);
        assertFalse(activity.getSupportActionBar().isShowing());
        assertEquals(BottomSheetBehavior.STATE_HIDDEN, sheet.getState());
        assertTrue((activity.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY) != 0);
        activity.findViewById(R.id.camera_background).performClick();
        assertTrue(activity.getSupportActionBar().isShowing());

        openSheet(activity, R.id.action_camera_fullscreen);
        // The first back only leaves fullscreen and keeps the activity; the second finishes it.
        activity.onBackPressed();
        assertTrue(activity.getSupportActionBar().isShowing());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
