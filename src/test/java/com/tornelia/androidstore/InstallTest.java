/*
 * Robolectric tests of installing from the catalogue. They cover tapping list rows, the confirm
 * dialog, the APK download into the store folder on external storage, the installer intent that
 * follows, and what happens when that intent returns. Each test starts the local HTTP server
 * through RunningStore and registers the mail package as installed at version code 30. The helpers
 * at the end tap a row and check the dialog title, press the positive button, and wait for and
 * then check the installer intent.
 */
package com.tornelia.androidstore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.widget.ListView;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class InstallTest {

	private Context context;

	@Before
	public void setUp() throws Exception {
		RunningStore.serve();
		context = RuntimeEnvironment.getApplication();
		MainListTest.install("com.tornelia.mail", 30, "3.0");
	}

	@Test
	public void tappingAnAppAsksThenDownloadsItAndOpensTheInstaller() throws Exception {
		MainList list = MainListTest.open(MainList.class, null);
		ListView available = MainListTest.list(list, 0);
		// Row 1 is the package registered in setUp, so tapping it is expected to give a toast
		// instead of a dialog.
		available.performItemClick(null, 1, 0);
		assertEquals("Application already installed..", ShadowToast.getTextOfLatestToast());

		AlertDialog dialog = tap(available, 2, "Install Timesheet");
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		// The negative button must close the dialog and start nothing; the check waits until the
		// dialog is gone.
		RunningStore.idleUntil(() -> !dialog.isShowing());
		assertNull(shadowOf(list).getNextStartedActivityForResult());

		answerYes(tap(available, 2, "Install Timesheet"));
		assertInstallerOpened(list, "timesheet.apk");
		// Row 0 of the first page and row 0 of the updates page both lead to store.apk, each with
		// its own dialog title.
		answerYes(tap(available, 0, "Update Tornelia App Store"));
		assertInstallerOpened(list, "store.apk");
		answerYes(tap(MainListTest.list(list, 2), 0, "Update Application"));
		assertInstallerOpened(list, "store.apk");
	}

	@Test
	public void afterTheInstallerTheApkIsDeletedAndTheListsRebuiltFromStore() throws Exception {
		MainList list = MainListTest.open(MainList.class, null);
		answerYes(tap(MainListTest.list(list, 0), 2, "Install Timesheet"));
		IntentForResult installer = assertInstallerOpened(list, "timesheet.apk");

		// Returning RESULT_OK for the installer request is expected to delete the downloaded file,
		// finish the activity, and start a restart intent carrying first="first".
		shadowOf(list).receiveResult(installer.intent, Activity.RESULT_OK, null);
		assertFalse(new File(installer.intent.getData().getPath()).exists());
		assertTrue(list.isFinishing());
		Intent restart = shadowOf(list).getNextStartedActivity();
		assertEquals("first", restart.getStringExtra("first"));

		// Dialogs are counted before the restart so the test can show that the rebuilt list, read
		// from storage, opens no new dialog.
		int dialogs = ShadowDialog.getShownDialogs().size();
		MainList restarted = Robolectric.buildActivity(MainList.class, restart).setup().get();
		assertEquals(3, MainListTest.list(restarted, 0).getAdapter().getCount());
		assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
	}

	@Test
	public void downloadServiceSavesTheApkThenOpensTheInstallerWhenBound() throws Exception {
		// Set to true first, so the assertion after the refused path shows that the path resets it
		// to false.
		DownloadService.isDownloadComplete = true; // as an earlier download leaves it
		// Log items record the thread name in place of a time, which lets a later check see which
		// thread wrote them.
		ShadowLog.setTimeSupplier(() -> Thread.currentThread().getName());
		File store = new File(Environment.getExternalStorageDirectory(), "yamahastore");
		NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

		// An apkpath containing .. must not write outside the store folder, post a notification or
		// count as complete.
		Intent outside = new Intent(context, DownloadService.class).putExtra("apkpath", "../mail.apk").putExtra("appname", "Mail");
		Robolectric.buildService(DownloadService.class, outside).create().startCommand(0, 1);
		assertFalse(new File(store.getParentFile(), "mail.apk").exists());
		assertEquals(0, shadowOf(notifications).size());
		assertFalse(DownloadService.isDownloadComplete);

		// The server answers 404 for a file it lacks; the test waits for the logged exception and
		// expects no notification.
		Intent missing = new Intent(context, DownloadService.class).putExtra("apkpath", "missing.apk").putExtra("appname", "Missing");
		Robolectric.buildService(DownloadService.class, missing).create().startCommand(0, 2);
		RunningStore.idleUntil(() -> logged("exception in downloadData") != null);
		assertEquals(0, shadowOf(notifications).size());

		Intent intent = new Intent(context, DownloadService.class).putExtra("apkpath", "mail.apk").putExtra("appname", "Mail");
		DownloadService service = Robolectric.buildService(DownloadService.class, intent).create().startCommand(0, 3).get();
		RunningStore.idleUntil(() -> DownloadService.isDownloadComplete);
		// A logged thread name that differs from this thread's shows that the download ran off the
		// test thread.
		assertNotEquals(Thread.currentThread().getName(), logged("downloading data").timeString);
		File apk = new File(store, "mail.apk");
		// Comparing the size with the server's copy under stubs/store/repo shows that the whole
		// file arrived.
		assertEquals(new File("stubs/store/repo/mail.apk").length(), apk.length());
		assertEquals(0, shadowOf(notifications).size());

		// Binding to the service and giving it this activity as its current context is what is
		// expected to open the installer, from that activity.
		Activity host = Robolectric.buildActivity(Login.class).setup().get();
		((DownloadService.DownloadQueueBinder) service.onBind(intent)).getService().setCurrentContext(host);
		Intent installer = shadowOf(host).getNextStartedActivity();
		assertEquals(Uri.fromFile(apk), installer.getData());
		assertEquals("application/vnd.android.package-archive", installer.getType());
	}

	/**
	 * Returns the first log item whose message matches exactly, or null. It serves both as a wait
	 * condition and as a way to read the item's thread name.
	 */
	private static ShadowLog.LogItem logged(String message) {
		return ShadowLog.getLogs().stream().filter(item -> message.equals(item.msg)).findFirst().orElse(null);
	}

	private static AlertDialog tap(ListView view, int position, String title) {
		view.performItemClick(null, position, 0);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(title, shadowOf(dialog).getTitle().toString());
		return dialog;
	}

	private static void answerYes(AlertDialog dialog) {
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	}

	/**
	 * Waits within RunningStore's limit for a startActivityForResult and consumes it. It then
	 * checks request code 1, a view intent on the file in the store folder with the APK MIME type,
	 * and a size equal to the server's copy.
	 */
	private static IntentForResult assertInstallerOpened(MainList list, String path) throws Exception {
		RunningStore.idleUntil(() -> shadowOf(list).peekNextStartedActivityForResult() != null);
		IntentForResult installer = shadowOf(list).getNextStartedActivityForResult();
		File apk = new File(Environment.getExternalStorageDirectory(), "yamahastore/" + path);
		assertEquals(1, installer.requestCode);
		assertEquals(Intent.ACTION_VIEW, installer.intent.getAction());
		assertEquals(Uri.fromFile(apk), installer.intent.getData());
		assertEquals("application/vnd.android.package-archive", installer.intent.getType());
		assertEquals(new File("stubs/store/repo/" + path).length(), apk.length());
		return installer;
	}
}
