/*
 * Robolectric tests that drive PermissionFactory's ask flow against a real Activity, answer the
 * system permission prompt by hand, and count how the shared IPermRequestCallBackExt ends, either
 * finished or cancelled. setUp clears BasePermissionMutual's static lastAskTime through reflection
 * before each test, because asks made within one second of the last one are dropped and that
 * static value outlives a single test. ask() creates a factory, starts the ask and drains the main
 * looper. answerPrompt() then takes the pending request intent, grants the permission in the
 * shadow app if asked to, and feeds the result back. The settings-dialog tests cycle the activity
 * controller to act out leaving for the system settings and coming back.
 */
package com.valderia.core.func.permission;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;
import android.widget.TextView;

import com.valderia.core.R;
import com.valderia.core.func.permission.bridging.mutual.BasePermissionMutual;
import com.valderia.core.func.permission.inteface.IPermRequestCallBackExt;
import com.valderia.core.func.permission.inteface.PermissionCallBack;
import com.valderia.core.func.permission.request.PermissionDelegateFragment;
import com.valderia.core.func.permission.request.PermissionUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PermissionFactoryTest {
    private static final String CAMERA = Manifest.permission.CAMERA;
    /**
     * Permission grants are made on this application's shadow, and the code under test reads them
     * from there.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<Activity> controller;
    private Activity activity;
    /**
     * Tests assert exact counts of onFinishPermissionAsk and onCancel calls, so a duplicate or
     * missing callback shows up as a wrong number.
     */
    private int finished;
    private int cancelled;
    /**
     * The same callback instance is passed to every ask in a test, so the counters add up across
     * asks.
     */
    private final IPermRequestCallBackExt callBack = new IPermRequestCallBackExt() {
        @Override
        public void onCancel() {
            cancelled++;
        }

        @Override
        public void onFinishPermissionAsk() {
            finished++;
        }
    };

    @Before
    public void setUp() throws Exception {
        // -1 makes the first ask of each test fall outside the one-second window, whatever an
        // earlier test left behind.
        setLastAskTime(-1);
        controller = Robolectric.buildActivity(Activity.class).setup();
        activity = controller.get();
    }

    private static void setLastAskTime(long time) throws Exception {
        // The field is private and static, so it is opened by reflection and set with a null
        // target.
        Field field = BasePermissionMutual.class.getDeclaredField("lastAskTime");
        field.setAccessible(true);
        field.set(null, time);
    }

    /**
     * Builds one bean per permission, all with the same purpose text, which the hint view and
     * dialogs are checked to contain.
     */
    private static PermissionPurposeBean[] beans(String... permissions) {
        PermissionPurposeBean[] beans = new PermissionPurposeBean[permissions.length];
        for (int i = 0; i < permissions.length; i++) {
            beans[i] = new PermissionPurposeBean("拍照记心情", permissions[i]);
        }
        return beans;
    }

    private static void idle() {
        // Work posted to the main thread, such as showing the hint or starting the prompt, runs
        // only once the looper is drained.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void ask(PermissionPurposeBean[] purposes) {
        // The two-argument create is expected to show the inline hint view rather than an
        // explanation dialog first; compare the dialog form tested below.
        PermissionFactory.create(activity, purposes).askPermission(activity, callBack);
        idle();
    }

    /** Answers the pending system prompt as the system does, and gives the asked permission. */
    private String answerPrompt(boolean grant) {
        // Robolectric records a runtime permission request as a started-for-result intent that
        // carries the requested names.
        ShadowActivity.IntentForResult prompt = shadowOf(activity).getNextStartedActivityForResult();
        String[] names = prompt.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        // Exactly one name per prompt is how these tests check that permissions are asked one at a
        // time.
        assertEquals(1, names.length);
        if (grant) {
            // Granting before the result is delivered means any permission check made inside the
            // callback already sees the new state.
            shadowOf(app).grantPermissions(names);
        }
        Intent data = new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS,
                        new int[]{grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
        // The result is routed to the requester as if the system had answered, and the looper is
        // drained so the follow-up steps run before the caller asserts.
        shadowOf(activity).receiveResult(prompt.intent, Activity.RESULT_OK, data);
        idle();
        return names[0];
    }

    @Test
    public void allGrantedFinishesWithoutPrompt() {
        // Already granted, the ask is expected to finish at once and start no prompt at all.
        shadowOf(app).grantPermissions(CAMERA);
        ask(beans(CAMERA));
        assertEquals(1, finished);
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void cameraAskedAndGrantedFinishes() {
        ask(beans(CAMERA));
        // While the prompt is pending, a hint view is shown with a fixed prefix followed by the
        // bean's purpose text.
        TextView hint = activity.findViewById(R.id.tv_hint_content);
        assertEquals("申请用途：拍照记心情", hint.getText().toString());
        assertEquals(0, finished);
        // The finish count stays at zero until the prompt is answered, then rises to exactly one.
        assertEquals(CAMERA, answerPrompt(true));
        assertEquals(1, finished);
        assertEquals(0, cancelled);
    }

    @Test
    public void deniedShowsSettingsDialogWhoseButtonOpensSettingsAndReturnFinishes() throws Exception {
        ask(beans(CAMERA));
        answerPrompt(false);
        // A denial brings up a settings dialog whose title names the permission and whose message
        // carries the purpose text.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("需要相机权限", shadowOf(dialog).getTitle().toString());
        assertTrue(shadowOf(dialog).getMessage().toString().contains("拍照记心情"));

        // The positive button opens the app-details settings screen for this package; nothing is
        // finished yet.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + app.getPackageName(), settings.getDataString());
        assertEquals(0, finished);
        // Back from the settings without the permission, the user presses the button again.
        controller.pause().stop().restart().start().resume();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // This time the permission is granted before the return, so the resume finishes exactly
        // once and dismisses the dialog.
        shadowOf(app).grantPermissions(CAMERA);
        controller.pause().stop().restart().start().resume();
        assertEquals(1, finished);
        assertFalse(dialog.isShowing());
        // Runs main-looper work queued up to one second ahead before the second ask starts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        // A later ask that ends in the settings again is finished by its own dialog alone.
        shadowOf(app).denyPermissions(CAMERA);
        // The wall clock has not moved a second ahead, so the window is reset again or this ask
        // would be dropped.
        setLastAskTime(-1);
        ask(beans(CAMERA));
        answerPrompt(false);
        AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
        again.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(app).grantPermissions(CAMERA);
        controller.pause().stop().restart().start().resume();
        // The total is 2, not 3: the first ask's dialog does not report a second finish on this
        // return.
        assertEquals(2, finished);
        assertFalse(again.isShowing());
    }

    @Test
    public void aReusedDelegateReportsOnlyItsOwnDenials() {
        // The delegate is added directly, so one fragment instance serves both requests below.
        PermissionDelegateFragment delegate = new PermissionDelegateFragment();
        activity.getFragmentManager().beginTransaction().add(android.R.id.content, delegate).commitNow();
        List<Object> outcomes = new ArrayList<>();
        PermissionCallBack recorder = new PermissionCallBack() {
            public void onDenied(List<String> list) {
                // Copied so that a later change to the passed list can't alter the recorded
                // outcome.
                outcomes.add(new ArrayList<>(list));
            }

            public void onGranted() {
                outcomes.add("granted");
            }
        };
        delegate.request(activity, recorder, beans(CAMERA));
        answerPrompt(false);
        delegate.request(activity, recorder, beans(CAMERA));
        answerPrompt(true);
        // The first request reports only its own denial and the second reports granted, with no
        // leftover denial from the first.
        assertEquals(List.of(List.of(CAMERA), "granted"), outcomes);
    }

    @Test
    public void anAnswerAfterTheActivityIsRebuiltIsTakenQuietly() {
        ask(beans(CAMERA));
        // The answer is fed through the rebuilt activity; the original ask is expected to report
        // nothing and raise nothing.
        activity = controller.recreate().get();
        answerPrompt(true);
        assertEquals(0, finished);
    }

    @Test
    public void settingsDialogNegativeButtonCancels() {
        ask(beans(CAMERA));
        answerPrompt(false);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The negative button cancels exactly once, never finishes, and closes the dialog.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertEquals(1, cancelled);
        assertEquals(0, finished);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void dialogFormExplainsAndAllowAsksThenLoopsToSettingsOnDenial() {
        // This create form shows an explanation dialog first and starts no prompt until its
        // positive button is pressed.
        PermissionFactory.create(activity, true, true, beans(CAMERA)).askPermission(activity, callBack);
        AlertDialog explanation = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("需要相机权限", shadowOf(explanation).getTitle().toString());
        // The message joins a fixed header and the purpose text with a CRLF.
        assertEquals("申请以下权限用于：\r\n拍照记心情", shadowOf(explanation).getMessage().toString());
        assertNull(shadowOf(activity).peekNextStartedActivityForResult());

        explanation.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // A denial after the explanation opens a new settings dialog, and neither callback fires
        // while it is showing.
        assertEquals(CAMERA, answerPrompt(false));
        AlertDialog settings = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(settings != explanation && settings.isShowing());
        assertEquals("去设置", settings.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        assertEquals(0, finished + cancelled);
    }

    @Test
    public void undeclaredPermissionThrows() {
        try {
            // READ_SMS is missing from the manifest, so create throws, naming the permission;
            // fail() catches the case where nothing is thrown.
            PermissionFactory.create(activity, beans(CAMERA, Manifest.permission.READ_SMS));
            fail();
        } catch (IllegalStateException e) {
            assertEquals("Please declare <uses-permission android:name=\"android.permission.READ_SMS\"/>"
                    + " in AndroidManifest.xml", e.getMessage());
        }
    }

    @Test
    public void grantedPermissionsAreSkippedAndTheRestAskedOneAtATime() {
        shadowOf(app).grantPermissions(CAMERA);
        // CAMERA is already granted and skipped; the other two are prompted in the given order,
        // and the ask finishes only after the last one.
        ask(beans(CAMERA, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE));
        assertEquals(Manifest.permission.READ_PHONE_STATE, answerPrompt(true));
        assertEquals(0, finished);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, answerPrompt(true));
        assertEquals(1, finished);
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void refusalIsRememberedUntilTheNextCreate() {
        ask(beans(CAMERA));
        answerPrompt(false);
        // After a denial, PermissionUtils records the refusal, and noneGranted reports false while
        // that record stands.
        assertTrue(PermissionUtils.isPermissionRefused(activity, CAMERA));
        assertTrue(PermissionUtils.hasRefusedBefore(activity));
        assertFalse(PermissionUtils.noneGranted(activity, beans(CAMERA)));

        // A create alone, with no ask, clears the record, so noneGranted turns true again.
        PermissionFactory.create(activity, beans(CAMERA));
        assertFalse(PermissionUtils.isPermissionRefused(activity, CAMERA));
        assertTrue(PermissionUtils.noneGranted(activity, beans(CAMERA)));
    }

    @Test
    public void asksWithinOneSecondAreDropped() throws Exception {
        shadowOf(app).grantPermissions(CAMERA);
        ask(beans(CAMERA));
        // The second ask comes within the same second and is dropped, so the finish count stays at
        // 1.
        ask(beans(CAMERA));
        assertEquals(1, finished);

        // Backdating the last ask by 1000 ms is enough for the next ask to run.
        setLastAskTime(System.currentTimeMillis() - 1000);
        ask(beans(CAMERA));
        assertEquals(2, finished);
    }
}
