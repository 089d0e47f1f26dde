/*
 * Robolectric tests of the three-page list screen. They cover downloading and storing the
 * catalogue, matching it against installed packages, moving between pages, the no-storage alert
 * and the search button. setUp starts the local server and registers two packages: mail at version
 * code 30, and timesheet at version code 10 with no version name. The static helpers open, list
 * and install are shared with InstallTest. list picks flipper page 0, 1 or 2, whose titles read
 * Available, Installed and Updates.
 */
package com.tornelia.androidstore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import java.io.File;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainListTest {

	private Context context;

	@Before
	public void setUp() throws Exception {
		RunningStore.serve();
		context = RuntimeEnvironment.getApplication();
		install("com.tornelia.mail", 30, "3.0");
		install("com.tornelia.timesheet", 10, null);
	}

	@Test
	public void catalogueIsDownloadedStoredWithItsIconsOrTakenFromStoreWithoutNetwork() throws Exception {
		// Opening without the extra downloads the catalogue. The test expects three stored rows
		// and each icon file to match the size of the server's copy.
		open(MainList.class, null);
		Cursor c = new DbHandler(context).getDetails();
		assertEquals(3, c.getCount());
		c.close();
		for (String icon : new String[] { "store", "mail", "timesheet" })
			assertEquals(new File("stubs/store/repo/icons/" + icon + ".png").length(),
					new File(Environment.getExternalStorageDirectory(), "yamahastore/icons/" + icon + ".png").length());

		// An entry with an empty icon is stored directly and the network is removed, so the
		// reopened first page must come from storage alone and show just that entry.
		storeOneAppWithoutIcon();
		shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		MainList list = open(MainList.class, null);
		assertEquals("Network Error", ShadowToast.getTextOfLatestToast());
		assertEquals(1, list(list, 0).getAdapter().getCount());
	}

	@Test
	public void listsMatchTheCatalogueAgainstInstalledPackages() throws Exception {
		MainList list = open(MainList.class, null);
		// Expected counts per page: all three catalogue entries, then two installed, then one with
		// an update.
		assertEquals(3, list(list, 0).getAdapter().getCount());
		assertEquals(2, list(list, 1).getAdapter().getCount());
		assertEquals(1, list(list, 2).getAdapter().getCount());
		// The row columns are name, install state, update state and date.
		assertRow(list(list, 2), 0, "Tornelia App Store", "installed", "update available", "2026-11-20");
		assertRow(list(list, 0), 1, "Company Mail", "installed", "updated", "2026-10-02");
		View row = assertRow(list(list, 0), 2, "Timesheet", "available", "", "2026-09-15");
		// A row whose icon file exists gets a background image. The entry with an empty icon is
		// expected to fall back to the app's own drawable.
		assertNotNull(row.findViewById(R.id.image).getBackground());

		storeOneAppWithoutIcon();
		// With the extra set, row 0 is expected to be the entry stored just before.
		row = assertRow(list(open(MainList.class, "first"), 0), 0, "Notes", "available", "", "2026-12-01");
		assertEquals(R.drawable.tornelia_app_store,
				shadowOf(row.findViewById(R.id.image).getBackground()).getCreatedFromResId());
	}

	@Test
	public void titlesArrowsAndSwipesMoveBetweenTheLists() throws Exception {
		// Page 0 hides both the previous arrow and the previous title. The last page hides the
		// next arrow and makes the next title invisible, which leaves its last text showing.
		MainList list = open(MainList.class, "first");
		ViewFlipper vf = (ViewFlipper) list.findViewById(R.id.list_flipper);

		list.findViewById(R.id.next).performClick();
		assertTitles(list, 1, "Available", "Installed", "Updates");
		list.findViewById(R.id.next_title).performClick();
		assertTitles(list, 2, "Installed", "Updates", "Updates");
		assertEquals(View.GONE, list.findViewById(R.id.next).getVisibility());
		assertEquals(View.INVISIBLE, list.findViewById(R.id.next_title).getVisibility());
		// A right-to-left swipe on the last page must not move, though the flipper still receives
		// an animation.
		swipe(list(list, 2), 400, 100);
		assertTitles(list, 2, "Installed", "Updates", "Updates");
		assertNotNull(vf.getAnimation());

		list.findViewById(R.id.previous).performClick();
		assertTitles(list, 1, "Available", "Installed", "Updates");
		// A left-to-right swipe goes back one page.
		swipe(list(list, 1), 100, 400);
		assertTitles(list, 0, null, "Available", "Installed");
		// Cleared so that the next check shows a new animation set by the swipe on page 0, which
		// moves nothing.
		vf.clearAnimation();
		swipe(list(list, 0), 100, 400);
		assertEquals(0, vf.getDisplayedChild());
		assertNotNull(vf.getAnimation());
		swipe(list(list, 0), 400, 100);
		assertTitles(list, 1, "Available", "Installed", "Updates");
	}

	@Test
	public void withoutExternalStorageTheAlertShowsAndOkCloses() throws Exception {
		// External storage points at a folder that does not exist. The test expects the no-card
		// alert, and its OK button to finish the activity.
		ShadowEnvironment.setExternalStorageDirectory(new File(context.getCacheDir(), "no-card").toPath());
		Intent intent = new Intent(context, MainList.class).putExtra("first", "first");
		MainList list = Robolectric.buildActivity(MainList.class, intent).setup().get();
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(context.getText(R.string.remote_in_noSD), shadowOf(alert).getMessage());
		alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		RunningStore.idleUntil(list::isFinishing);
	}

	@Test
	public void searchButtonShowsItsStatesAndAsksForSearch() throws Exception {
		Searching list = open(Searching.class, "first");
		ImageView search = (ImageView) list.findViewById(R.id.btsearch);
		// ACTION_DOWN is expected to show the pressed image. ACTION_UP should bring back the
		// normal image, and only the release asks for search.
		search.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
		assertEquals(R.drawable.btsearchover, shadowOf(search.getDrawable()).getCreatedFromResId());
		assertEquals(false, list.searched);
		search.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 5, 5, 0));
		assertEquals(R.drawable.btsearch, shadowOf(search.getDrawable()).getCreatedFromResId());
		assertEquals(true, list.searched);
	}

	/**
	 * Records that onSearchRequested was called, then keeps the platform behaviour by calling
	 * super.
	 */
	public static class Searching extends MainList {
		boolean searched;

		@Override
		public boolean onSearchRequested() {
			searched = true;
			return super.onSearchRequested();
		}
	}

	/**
	 * A null first leaves the extra out entirely. The method returns only once the flipper is
	 * found, which may take main-looper work.
	 */
	static <T extends MainList> T open(Class<T> activity, String first) throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), activity);
		if (first != null)
			intent.putExtra("first", first);
		T list = Robolectric.buildActivity(activity, intent).setup().get();
		RunningStore.idleUntil(() -> list.findViewById(R.id.list_flipper) != null);
		return list;
	}

	/**
	 * Casts the flipper's child directly, so which must be 0 to 2 and every child must be a
	 * ListView.
	 */
	static ListView list(MainList list, int which) {
		return (ListView) ((ViewFlipper) list.findViewById(R.id.list_flipper)).getChildAt(which);
	}

	private static View assertRow(ListView view, int position, String name, String installed, String update,
			String date) {
		// Builds a fresh row view from the adapter, apart from whatever the ListView has laid out.
		View row = view.getAdapter().getView(position, null, view);
		assertEquals(name, ((TextView) row.findViewById(R.id.text)).getText().toString());
		assertEquals(installed, ((TextView) row.findViewById(R.id.installtext)).getText().toString());
		assertEquals(update, ((TextView) row.findViewById(R.id.update)).getText().toString());
		assertEquals(date, ((TextView) row.findViewById(R.id.date)).getText().toString());
		return row;
	}

	/**
	 * A null previous stands for the first page, where both the previous title and its arrow must
	 * be GONE.
	 */
	private static void assertTitles(MainList list, int shown, String previous, String current, String next) {
		assertEquals(shown, ((ViewFlipper) list.findViewById(R.id.list_flipper)).getDisplayedChild());
		if (previous == null) {
			assertEquals(View.GONE, list.findViewById(R.id.previous_title).getVisibility());
			assertEquals(View.GONE, list.findViewById(R.id.previous).getVisibility());
		} else
			assertEquals(previous, ((TextView) list.findViewById(R.id.previous_title)).getText().toString());
		assertEquals(current, ((TextView) list.findViewById(R.id.current_title)).getText().toString());
		assertEquals(next, ((TextView) list.findViewById(R.id.next_title)).getText().toString());
	}

	/**
	 * Sends down, a move halfway across, then up at y=100 over 20 ms. For example, 400 to 100
	 * passes through 250, a right-to-left swipe.
	 */
	private static void swipe(View view, float fromX, float toX) {
		long down = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, fromX, 100, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(down, down + 10, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 100, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(down, down + 20, MotionEvent.ACTION_UP, toX, 100, 0));
	}

	/**
	 * Stores a single entry with an empty icon name through DbHandler.insertApk.
	 */
	private void storeOneAppWithoutIcon() {
		ItemMaster item = new ItemMaster();
		item.setName("Notes");
		item.setPath("notes.apk");
		item.setVer("1.0");
		item.setVercode("1");
		item.setApkid("com.tornelia.notes");
		item.setIcon("");
		item.setDate("2026-12-01");
		ArrayList<ItemMaster> stored = new ArrayList<ItemMaster>();
		stored.add(item);
		new DbHandler(context).insertApk(stored);
	}

	/**
	 * Registers the package with Robolectric's package manager so the app sees it as installed;
	 * versionName may be null.
	 */
	static void install(String packageName, int versionCode, String versionName) {
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		info.versionCode = versionCode;
		info.versionName = versionName;
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
	}
}
