/*
 * Shows a catalogue of downloadable apps in three swipeable lists (Available, Installed, Updates)
 * and installs chosen packages through the system installer. On a first start, DownloadXML fetches
 * the catalogue XML, stores it through DbHandler and saves each icon to external storage;
 * startHandler then reads the database, matches rows against the installed packages by package id
 * and version code, and builds the three lists. A click on an item opens a confirm dialog that
 * starts DownloadAPK, which writes the APK to external storage and opens the installer. When the
 * installer returns, onActivityResult deletes the file and restarts the activity with the "first"
 * extra, so the catalogue is rebuilt from the database without downloading it again.
 */
package com.tornelia.androidstore;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

@SuppressLint("HandlerLeak")
public class MainList extends Activity {

	/**
	 * Context saved in onCreate so the no-SD-card dialog can be built from it.
	 */
	private Context mctx;
	private ListView availView;
	private ListView installView;
	private ListView updateView;
	/**
	 * Filled by startHandler. installList and updateList hold the same ItemMaster objects as
	 * availList; an item in updateList is always also in installList.
	 */
	private ArrayList<ItemMaster> installList, updateList, availList;
	/**
	 * Names kept alongside the item lists. The adapters and click listeners test status with
	 * contains() on these, so status is matched by app name, not by package id.
	 */
	private ArrayList<String> installListNames, availListNames, updateListName;
	/**
	 * Version codes of installed packages, filled by getInstalledApps at the same indexes as the
	 * package names it returns.
	 */
	private ArrayList<Integer> versions;

	/**
	 * External storage root, read once when the activity is constructed; onCreate checks that it
	 * exists and is writable.
	 */
	private final String SDCARD = Environment.getExternalStorageDirectory()
			.getPath();
	private TextView previousListTitle = null;
	private TextView currentListTitle = null;
	private TextView nextListTitle = null;
	private ImageView previousView = null;
	private ImageView nextView = null;
	private TextView listTextHeader = null;
	private GestureDetector detectChangeTab;
	private ListAdapter handler_adpt;
	/**
	 * Position used by displayRefresh, which selects row pos - 1; with the initial -1 that would
	 * be -2.
	 */
	private int pos = -1;
	/**
	 * Path of the APK most recently downloaded or offered to the installer. DownloadAPK sets it,
	 * and onActivityResult deletes that file when the value is not empty.
	 */
	private String filepath = "";

	/**
	 * True while a fling is being handled and for one second afterwards; every item click listener
	 * does nothing while it is set, so a swipe is not also read as a tap.
	 */
	private AtomicBoolean swyping = new AtomicBoolean(false);
	private GestureDetector swypeDetector;
	private View.OnTouchListener swypeListener;
	/**
	 * Which list the ViewFlipper shows. Swipes and the title-bar arrows move it in step with
	 * vf.showNext/showPrevious, and putElementsIntoTitleBar reads it.
	 */
	private EnumAppsLists currentAppsList = null;
	private Handler swypeDelayHandler = new Handler();
	private ViewFlipper vf;
	/**
	 * Set by the click listeners just before DownloadAPK runs; that task reads them to build the
	 * download URL, the local file path and the progress text.
	 */
	private String download_apkpath, download_apkname;
	private DownloadService downloadService;
	private ImageView searchView;

	/**
	 * Runs on the main thread once the catalogue is in the database, either after DownloadXML
	 * finishes or straight from onCreate. It fills the lists, only then calls setContentView and
	 * moves the three ListViews built in onCreate into the flipper, so it must run exactly once
	 * per activity instance, or addView would get views that already have a parent.
	 */
	@SuppressLint("HandlerLeak")
	Handler startHandler = new Handler() {

		@SuppressLint("HandlerLeak")
		@Override
		public void handleMessage(Message msg) {
			availView.setOnItemClickListener(availListener);
			installView.setOnItemClickListener(installListener);
			updateView.setOnItemClickListener(updateListener);

			// The cursor columns are read by position: 0 name, 1 APK path, 2 version name, 3
			// version code, 4 package id, 5 icon, 6 date. availListNames gets a row for every item
			// in the same order, so a list position indexes both lists.
			DbHandler db = new DbHandler(MainList.this);
			availList = new ArrayList<ItemMaster>();
			updateList = new ArrayList<ItemMaster>();
			installList = new ArrayList<ItemMaster>();
			availListNames = new ArrayList<String>();
			installListNames = new ArrayList<String>();
			updateListName = new ArrayList<String>();

			ArrayList<String> availListIcons = new ArrayList<String>();
			ArrayList<String> installListIcons = new ArrayList<String>();
			ArrayList<String> updateListIcons = new ArrayList<String>();

			Cursor c = db.getDetails();
			while (c.moveToNext()) {
				availListNames.add(c.getString(0));
				availListIcons.add(c.getString(5));
				ItemMaster item = new ItemMaster();

				item.setName(c.getString(0));
				item.setPath(c.getString(1));
				item.setVer(c.getString(2));
				item.setVercode(c.getString(3));
				item.setApkid(c.getString(4));
				item.setIcon(c.getString(5));
				item.setDate(c.getString(6));

				availList.add(item);
			}

			c.close();

			// Only packages with a versionName are returned. versions is refilled by this call, so
			// versions.get(i) is the code of installedApps.get(i).
			ArrayList<String> installedApps = getInstalledApps(false);

			// match installed packages against the available list
			for (int i = 0; i < installedApps.size(); i++) {

				// Each installed package is compared with every catalogue item, so a package id
				// that appears twice in the catalogue adds the item to installList twice.
				for (int j = 0; j < availList.size(); j++) {

					if (installedApps.get(i).equals(availList.get(j).getApkid())) {
						// The catalogue version code must be an integer string, or parseInt throws
						// and the handler stops. For example, catalogue "5" against installed 3
						// adds the item to updates, while "3" against 3 only marks it installed.
						if (Integer.parseInt(availList.get(j).getVercode()) > versions
								.get(i).intValue()) {

							updateList.add(availList.get(j));
							updateListName.add(availList.get(j).getName());
							updateListIcons.add(availList.get(j).getIcon());

						}

						installList.add(availList.get(j));
						installListNames.add(availList.get(j).getName());
						installListIcons.add(availList.get(j).getIcon());
					}
				}
			}

			// Every list gets its own adapter, but the status text in every row is taken from the
			// shared name lists, so the same row looks the same in all three lists.
			final listAdapter availAdpt = new listAdapter(availList);
			final listAdapter installAdpt = new listAdapter(installList);
			final listAdapter updateAdpt = new listAdapter(updateList);

			availView.setAdapter(availAdpt);
			installView.setAdapter(installAdpt);
			updateView.setAdapter(updateAdpt);

			availView.setOnItemClickListener(availListener);
			installView.setOnItemClickListener(installListener);
			updateView.setOnItemClickListener(updateListener);

			// The layout is inflated only here, so the findViewById calls below must come after
			// it. Touch and click setup on the ListViews above does not need the layout, because
			// those views were built in code.
			setContentView(R.layout.mainlist); 

			vf = (ViewFlipper) findViewById(R.id.list_flipper);
			previousListTitle = (TextView) findViewById(R.id.previous_title);
			currentListTitle = (TextView) findViewById(R.id.current_title);
			nextListTitle = (TextView) findViewById(R.id.next_title);

			// Every list sends touches to swypeDetector, so a horizontal fling over any list
			// changes the page.
			availView.setOnTouchListener(swypeListener);
			installView.setOnTouchListener(swypeListener);
			updateView.setOnTouchListener(swypeListener);

			availView.setBackgroundColor(android.graphics.Color.WHITE);
			availView.setCacheColorHint(android.graphics.Color.TRANSPARENT);
			installView.setBackgroundColor(android.graphics.Color.WHITE);
			installView.setCacheColorHint(android.graphics.Color.TRANSPARENT);
			updateView.setBackgroundColor(android.graphics.Color.WHITE);
			updateView.setCacheColorHint(android.graphics.Color.TRANSPARENT);

			// The title bar starts on Available with no previous list: the back arrow is invisible
			// and the previous title is gone until a page change shows them.
			nextListTitle.setText(getTitleName(EnumAppsLists
					.getNext(currentAppsList)));
			nextListTitle.setOnClickListener(new OnNextClickedListener());

			currentListTitle.setText(getTitleName(EnumAppsLists.Available));
			currentListTitle.setClickable(false);

			previousView = (ImageView) findViewById(R.id.previous);
			nextView = (ImageView) findViewById(R.id.next);
			previousView.setVisibility(View.INVISIBLE);
			previousView.setOnClickListener(new OnPreviousClickedListener());
			nextView.setOnClickListener(new OnNextClickedListener());

			previousListTitle.setVisibility(View.GONE);
			previousListTitle
					.setOnClickListener(new OnPreviousClickedListener());

			listTextHeader = (TextView) findViewById(R.id.textheader);
			listTextHeader.setVisibility(View.GONE);

			// The order of these addView calls must match the order EnumAppsLists uses for
			// getNext/getPrevious, because showNext/showPrevious step through children by index
			// while currentAppsList steps through the enum.
			vf.addView(availView);
			vf.addView(installView);
			vf.addView(updateView);

			// Gives the search button its pressed image on touch-down, and on touch-up puts the
			// normal image back and opens the search UI. Returning true takes every event, so the
			// button needs no click listener.
			View.OnTouchListener upDownListener = new View.OnTouchListener() {

				public boolean onTouch(View v, MotionEvent event) {
					int action = event.getAction();
					if (action == MotionEvent.ACTION_DOWN) {
						searchView
								.setImageResource(R.drawable.btsearchover);
					} else if (action == MotionEvent.ACTION_UP) {
						searchView.setImageResource(R.drawable.btsearch);
						onSearchRequested();
					}
					return true;
				}
			};

			searchView = (ImageView) findViewById(R.id.btsearch);
			searchView.setOnTouchListener(upDownListener);

		}
	};

	/**
	 * Puts handler_adpt on the available list in single-choice mode and scrolls to the row before
	 * pos.
	 */
	private Handler displayRefresh = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			availView.setAdapter(handler_adpt);
			availView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
			availView.setSelection(pos - 1);
		}
	};

	/**
	 * Builds the three ListViews and the swipe listener before anything else, because startHandler
	 * uses both. Either path below ends in startHandler, which is handled on the main looper after
	 * onCreate returns.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// A window feature has to be requested before content is added, so this comes before any
		// setContentView.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);

		availView = new ListView(this);
		availView.setFastScrollEnabled(true);

		installView = new ListView(this);

		updateView = new ListView(this);

		currentAppsList = EnumAppsLists.Available;
		mctx = this;
		swypeDetector = new GestureDetector(new SwypeDetector());

		swypeListener = new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {

				return swypeDetector.onTouchEvent(event);

			}
		};

		// A null extra means a normal launch: the catalogue is downloaded when a network is up.
		// Without a network the list is built from whatever the database already holds, after a
		// toast.
		String first = getIntent().getStringExtra("first");

		// "first" is only set when the activity restarts itself after an install
		if (first == null) {

			if (isNetworkAvailable()) {
				new DownloadXML().execute();
			} else {

				Toast.makeText(MainList.this, "Network Error", Toast.LENGTH_LONG).show();
				startHandler.sendEmptyMessage(0);

			}
		} else {
			startHandler.sendEmptyMessage(0);
		}

		// Checked at the same time as the catalogue load. If the storage root is missing or not
		// writable, a dialog is shown whose OK button finishes the activity, because icons and
		// APKs are written there.
		File sdcard_file = new File(SDCARD);
		if (!sdcard_file.exists() || !sdcard_file.canWrite()) {

			AlertDialog noSD_alrt = new AlertDialog.Builder(mctx).create();
			noSD_alrt.setIcon(android.R.drawable.ic_dialog_alert);
			noSD_alrt.setTitle(getText(R.string.remote_in_noSD_title));
			noSD_alrt.setMessage(getText(R.string.remote_in_noSD));
			noSD_alrt.setButton(getText(R.string.btn_ok),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							finish();
						}
					});

			noSD_alrt.show();
		}

	}

	/**
	 * Maps a list to its tab label; any other value gives an empty label.
	 */
	private CharSequence getTitleName(EnumAppsLists current) {

		String string;

		switch (current) {

		case Available:
			string = getString(R.string.tab_avail);
			break;

		case Installed:
			string = getString(R.string.tab_inst);
			break;

		case Updates:
			string = getString(R.string.tab_updt);
			break;

		default:
			string = "";
			break;
		}

		return string;
	}

	/**
	 * Page changes on the activity's own surface depend on detectChangeTab; while it is null,
	 * touches there are not consumed.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return (detectChangeTab == null) ? false : detectChangeTab
				.onTouchEvent(event);
	}

	protected void onPause() {
		super.onPause();

	}

	@Override
	@SuppressWarnings("deprecation")
	protected void onDestroy() {

		super.onDestroy();
	}

	// DETECT SWYPE

	class SwypeDetector extends GestureDetector.SimpleOnGestureListener {
		/**
		 * Limits in pixels and pixels per second. A fling counts only if it moves more than 80 px
		 * sideways at over 150 px/s, and stays within 250 px vertically.
		 */
		private static final int SWIPE_MIN_DISTANCE = 80;
		private static final int SWIPE_MAX_OFF_PATH = 250;
		private static final int SWIPE_THRESHOLD_VELOCITY = 150;

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {
			// A mostly vertical fling, for example 300 px up or down, is ignored here so the list
			// can still scroll.
			if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH) {
				return false;
			} else {
				// Set before the direction check, so even a fling too short to turn the page
				// blocks item clicks for the next second.
				swyping.set(true);
				// Finger moving right to left: for example, from x=400 to x=250 is 150 px > 80, so
				// this is treated as a move to the next list. If getNext returns the current list,
				// only a resist animation plays and nothing changes.
				if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE
						&& Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
					Log.d("Aptoide", "Swype right");
					if (EnumAppsLists.getNext(currentAppsList).equals(
							currentAppsList)) {
						vf.startAnimation(AnimationUtils.loadAnimation(
								MainList.this, R.anim.flip_resist_next));
					} else {
						vf.setOutAnimation(AnimationUtils.loadAnimation(
								MainList.this, R.anim.flip_out_next));
						vf.setInAnimation(AnimationUtils.loadAnimation(
								MainList.this, R.anim.flip_in_next));
						vf.showNext();
						currentAppsList = EnumAppsLists
								.getNext(currentAppsList);
						putElementsIntoTitleBar(currentAppsList);
					}
				} else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE
						&& Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
					// Finger moving left to right goes back one list, with the same resist
					// behaviour when getPrevious returns the current list.
					Log.d("Aptoide", "Swype left");
					if (EnumAppsLists.getPrevious(currentAppsList).equals(
							currentAppsList)) {
						vf.startAnimation(AnimationUtils.loadAnimation(
								MainList.this, R.anim.flip_resist_previous));
					} else {
						vf.setOutAnimation(AnimationUtils.loadAnimation(
								MainList.this, R.anim.flip_out_previous));
						vf.setInAnimation(AnimationUtils.loadAnimation(
								MainList.this, R.anim.flip_in_previous));
						vf.showPrevious();
						currentAppsList = EnumAppsLists
								.getPrevious(currentAppsList);
						putElementsIntoTitleBar(currentAppsList);
					}
				}

				// keep item clicks blocked for a second after a swype
				new Thread() {
					@Override
					public void run() {
						// The delayed reset is posted to swypeDelayHandler, which was created on
						// the main thread, so swyping is cleared on the UI thread one second after
						// the fling.
						swypeDelayHandler.postDelayed(new Runnable() {
							@Override
							public void run() {
								swyping.set(false);
							}
						}, 1000);
					};
				}.start();

			}
			// The result comes from the superclass, not from whether a page change happened.
			return super.onFling(e1, e2, velocityX, velocityY);

		}
	}

	/**
	 * Handles the next arrow and the next-title label. Unlike a swipe it plays no resist animation
	 * and does not check for the end; putElementsIntoTitleBar hides the arrow on Updates so it
	 * can't be pressed there.
	 */
	class OnNextClickedListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			Log.d("next title", "next title click");

			vf.setOutAnimation(AnimationUtils.loadAnimation(MainList.this,
					R.anim.flip_out_next));
			vf.setInAnimation(AnimationUtils.loadAnimation(MainList.this,
					R.anim.flip_in_next));
			vf.showNext();
			currentAppsList = EnumAppsLists.getNext(currentAppsList);
			putElementsIntoTitleBar(currentAppsList);
		}
	}

	/**
	 * Handles the back arrow and the previous-title label; both are hidden on Available by
	 * putElementsIntoTitleBar.
	 */
	class OnPreviousClickedListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			Log.d("previous title", "previous title click");

			vf.setOutAnimation(AnimationUtils.loadAnimation(MainList.this,
					R.anim.flip_out_previous));
			vf.setInAnimation(AnimationUtils.loadAnimation(MainList.this,
					R.anim.flip_in_previous));
			vf.showPrevious();

			currentAppsList = EnumAppsLists.getPrevious(currentAppsList);
			putElementsIntoTitleBar(currentAppsList);

		}
	}

	/**
	 * Refreshes the arrows and the three titles for the list now showing. The caller must update
	 * currentAppsList first, because the next title is worked out from that field rather than from
	 * the argument.
	 */
	public void putElementsIntoTitleBar(EnumAppsLists currentAppList) {

		switch (currentAppList) {
		case Available:
			nextView.setVisibility(View.VISIBLE);
			nextListTitle.setText(getTitleName(EnumAppsLists
					.getNext(currentAppsList)));
			previousView.setVisibility(View.GONE);
			previousListTitle.setVisibility(View.GONE);
			currentListTitle.setText(getTitleName(EnumAppsLists.Available));

			break;

		case Installed:
			nextView.setVisibility(View.VISIBLE);
			previousView.setVisibility(View.VISIBLE);

			currentListTitle.setText(getTitleName(EnumAppsLists.Installed));

			nextListTitle.setVisibility(View.VISIBLE);
			nextListTitle.setText(getTitleName(EnumAppsLists
					.getNext(currentAppsList)));

			previousListTitle.setVisibility(View.VISIBLE);
			previousListTitle.setText(getTitleName(EnumAppsLists
					.getPrevious(currentAppList)));

			listTextHeader.setVisibility(View.GONE);

			break;

		// On Updates the next arrow is removed and the next title made invisible, because no list
		// follows.
		case Updates:
			nextView.setVisibility(View.GONE);

			previousView.setVisibility(View.VISIBLE);
			currentListTitle.setText(getTitleName(EnumAppsLists.Updates));
			nextListTitle.setVisibility(View.INVISIBLE);

			previousListTitle.setText(getTitleName(EnumAppsLists
					.getPrevious(currentAppList)));

			listTextHeader.setText(R.string.no_updates);

			break;
		}
	}

	/**
	 * True only when there is an active network and it reports connected.
	 */
	private boolean isNetworkAvailable() {
		ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager
				.getActiveNetworkInfo();
		return activeNetworkInfo != null && activeNetworkInfo.isConnected();
	}

	/**
	 * Builds each row from an ItemMaster. getCount follows the list it was given, and the status
	 * text comes from the activity's name lists, not from the item.
	 */
	class listAdapter extends BaseAdapter {
		ArrayList<ItemMaster> list;

		public listAdapter(ArrayList<ItemMaster> list) {

			this.list = list;
		}

		@Override
		public int getCount() {

			return list.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// A new row is inflated on every call; convertView is not used.
			View rowview = getLayoutInflater().inflate(R.layout.list_row, null);
			TextView text = (TextView) rowview.findViewById(R.id.text);
			TextView installtext = (TextView) rowview
					.findViewById(R.id.installtext);
			TextView update = (TextView) rowview.findViewById(R.id.update);
			TextView date = (TextView) rowview.findViewById(R.id.date);

			ImageView image = (ImageView) rowview.findViewById(R.id.image);

			// An empty icon name gets the built-in store icon. Otherwise the file saved by
			// DownloadXML is loaded, and when it doesn't exist the image is left blank.
			if (list.get(position).getIcon().equals("")) {
				image.setBackgroundResource(R.drawable.tornelia_app_store);

			} else {

				File imgFile = new File(Environment
						.getExternalStorageDirectory()
						+ "/yamahastore/"
						+ list.get(position).getIcon());
				if (imgFile.exists()) {

					Drawable icon = Drawable.createFromPath(imgFile
							.getAbsolutePath());

					image.setBackgroundDrawable(icon);

				}

			}

			text.setText(list.get(position).getName());
			// "installed" plus "update available" or "updated" when the name is in the installed
			// list, else "available".
			if (installListNames.contains(list.get(position).getName())) {
				installtext.setText("installed");

				if (updateListName.contains(list.get(position).getName())) {
					update.setText("update available");
				} else
					update.setText("updated");

			} else
				installtext.setText("available");
			date.setText(list.get(position).getDate());

			return rowview;
		}

	};

	/**
	 * Position indexes updateList, because this listener is only set on the update ListView.
	 */
	AdapterView.OnItemClickListener updateListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View v, int position,
				long id) {

			// Clicks are dropped while a swipe's one-second block is active.
			if (!swyping.get()) {

				final AlertDialog alertDialog = new AlertDialog.Builder(
						MainList.this).create();

				alertDialog.setTitle("Update Application");
				alertDialog.setMessage("Do you want to update the "
						+ updateList.get(position).getName());

				alertDialog.setButton("YES",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								alertDialog.dismiss();

								ServiceConnection sc = new ServiceConnection() {
									@Override
									public void onServiceConnected(
											ComponentName className,
											IBinder serviceBinder) {
										// Runs only through a ServiceConnection passed to a bind
										// call. The installer is opened straight away if
										// DownloadService reports its download finished.
										DownloadService.DownloadQueueBinder binder = (DownloadService.DownloadQueueBinder) serviceBinder;
										downloadService = binder.getService();

										if (DownloadService.isDownloadComplete) {
											filepath = Environment
													.getExternalStorageDirectory()
													+ "/yamahastore/"
													+ updateList.get(position)
															.getPath();
											Intent intent = new Intent(
													Intent.ACTION_VIEW);
											File f = new File(filepath);
											intent.setDataAndType(
													Uri.fromFile(f),
													"application/vnd.android.package-archive");
											startActivityForResult(intent, 1);

										}
										Log.d("Aptoide",
												"DownloadQueueService bound to Aptoide");

									}

									@Override
									public void onServiceDisconnected(
											ComponentName className) {
										Log.d("Aptoide",
												"DownloadQueueService unbound from Aptoide");

									}
								};

								// The network is checked when the user confirms. The chosen item's
								// path and name go into the shared fields that DownloadAPK reads
								// in onPreExecute and doInBackground.
								if (isNetworkAvailable()) {

									download_apkpath = updateList.get(position)
											.getPath();
									download_apkname = updateList.get(position)
											.getName();
									new DownloadAPK().execute();

								} else {
									Toast.makeText(MainList.this,
											"Network Error", Toast.LENGTH_LONG)
											.show();
								}
							}
						});

				alertDialog.setButton2("NO",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								// just close the dialog
							}
						});

				alertDialog.show();

			}
		}

	};

	AdapterView.OnItemClickListener installListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View v, int position,
				long id) {
			if (!swyping.get()) {
				// clicking an installed application does nothing
			}
		}
	};
	/**
	 * Position indexes availListNames and availList together; both were filled row by row from the
	 * same cursor.
	 */
	AdapterView.OnItemClickListener availListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View v, int position,
				long id) {

			if (!swyping.get()) {

				// Only an app that is installed and has no update is turned away; otherwise the
				// dialog is titled Update or Install depending on whether the name is in the
				// update list.
				if (installListNames.contains(availListNames.get(position))
						&& !updateListName.contains(availListNames
								.get(position))) {

					Toast.makeText(MainList.this, "Application already installed..",
							Toast.LENGTH_LONG).show();

				} else {

					final AlertDialog alertDialog = new AlertDialog.Builder(
							MainList.this).create();

					if (updateListName.contains(availListNames.get(position))) {

						alertDialog.setTitle("Update "
								+ availListNames.get(position));
						alertDialog.setMessage("Do you want to update the "
								+ availList.get(position).getName());

					} else {
						alertDialog.setTitle("Install "
								+ availListNames.get(position));
						alertDialog.setMessage("Do you want to install the "
								+ availList.get(position).getName());

					}

					alertDialog.setButton("YES",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									alertDialog.dismiss();

									ServiceConnection sc = new ServiceConnection() {
										@Override
										public void onServiceConnected(
												ComponentName className,
												IBinder serviceBinder) {
											DownloadService.DownloadQueueBinder binder = (DownloadService.DownloadQueueBinder) serviceBinder;
											downloadService = binder
													.getService();

											if (DownloadService.isDownloadComplete) {
												filepath = Environment
														.getExternalStorageDirectory()
														+ "/yamahastore/"
														+ availList.get(
																position)
																.getPath();
												Intent intent = new Intent(
														Intent.ACTION_VIEW);
												File f = new File(filepath);
												intent.setDataAndType(
														Uri.fromFile(f),
														"application/vnd.android.package-archive");
												startActivityForResult(intent,
														1);

											}
											Log.d("Aptoide",
													"DownloadQueueService bound to Aptoide");

										}

										@Override
										public void onServiceDisconnected(
												ComponentName className) {
											Log.d("Aptoide",
													"DownloadQueueService unbound from Aptoide");

										}
									};

									// Same download path as an update: the shared fields are set,
									// and DownloadAPK downloads the file and opens the installer.
									if (isNetworkAvailable()) {

										download_apkpath = availList.get(
												position).getPath();
										download_apkname = availList.get(
												position).getName();
										new DownloadAPK().execute();

									} else {
										Toast.makeText(MainList.this,
												"Network Error",
												Toast.LENGTH_LONG).show();
									}
								}
							});

					alertDialog.setButton2("NO",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									// just close the dialog
								}
							});

					alertDialog.show();

				}

			}

		}
	};

	/**
	 * Returns package names of installed apps. When getSysPackages is false, any package without a
	 * versionName is skipped. The versions field is replaced on every call and keeps the same
	 * order as the result.
	 */
	private ArrayList<String> getInstalledApps(boolean getSysPackages) {
		ArrayList<String> res = new ArrayList<String>();
		versions = new ArrayList<Integer>();
		List<PackageInfo> packs = getPackageManager()
				.getInstalledPackages(0);
		for (int i = 0; i < packs.size(); i++) {
			PackageInfo packageInfo = packs.get(i);

			if ((!getSysPackages) && (packageInfo.versionName == null)) {
				continue;

			}

			res.add(packageInfo.packageName);
			versions.add(packageInfo.versionCode);

		}
		return res;
	}

	/**
	 * Loads the catalogue in the background behind a progress dialog. onPostExecute always sends
	 * startHandler's message, even after a failure, so the screen is then built from what the
	 * database holds.
	 */
	private class DownloadXML extends AsyncTask<Void, Void, Void> {
		private final ProgressDialog dialog = new ProgressDialog(
				MainList.this);

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			this.dialog.setMessage("Retrieving Application List...");
			this.dialog.show();
		}

		@Override
		protected Void doInBackground(Void... args) {

			try {
				// The current time is appended as a query string, so each request URL is
				// different; together with setUseCaches(false) this stops an earlier list being
				// reused.
				URL updateURL = new URL(getResources().getString(
						R.string.server_url)
						+ "repo/info.xml?" + System.currentTimeMillis());

				// Setup the connection
				HttpURLConnection urlConnection = (HttpURLConnection) updateURL
						.openConnection();
				urlConnection.setUseCaches(false);

				// Open the url connection //
				InputStream is = urlConnection.getInputStream();

				// Set up the XML parsing
				InputSource ins = new InputSource(is);

				SAXParserFactory spf = SAXParserFactory.newInstance();
				SAXParser sp = spf.newSAXParser();
				XMLReader xr = sp.getXMLReader();

				// ItemXMLHandler collects the items while the SAX parse streams the response;
				// getItemsList is read only after parse() returns.
				ItemXMLHandler myXMLHandler = new ItemXMLHandler();
				xr.setContentHandler(myXMLHandler);

				// Do the parsing //
				xr.parse(ins);
				is.close();

				ArrayList<ItemMaster> itemsList = myXMLHandler.getItemsList();

				DbHandler db = new DbHandler(MainList.this);

				// The parsed items go into the database before any icon is fetched, so a failed
				// icon download does not lose the catalogue rows.
				db.insertApk(itemsList);

				// create the folder
				File f = new File(Environment.getExternalStorageDirectory()
						+ "/yamahastore");
				// The store folder and its icons subfolder are created, the parent first, before
				// any icon file is written into them.
				if (!f.exists())
					f.mkdir();
				// create the icons folder
				f = new File(Environment.getExternalStorageDirectory()
						+ "/yamahastore/icons");
				if (!f.exists())
					f.mkdir();

				// download all logos
				for (int i = 0; i < itemsList.size(); i++) {
					// Each icon has its own try, so one failed download is logged and the loop
					// goes on to the next item.
					try {
						URL url = new URL(getResources().getString(
								R.string.server_url)
								+ "repo/"
								+ itemsList.get(i).getIcon());
						HttpURLConnection c = (HttpURLConnection) url
								.openConnection();
						c.setRequestMethod("GET");
						c.setDoInput(true);
						c.connect();

						// Get the location for the icon file on the SD-card //
						File iconFile = new File(Environment
								.getExternalStorageDirectory()
								+ "/yamahastore/"
								+ itemsList.get(i).getIcon());
						FileOutputStream fos = new FileOutputStream(iconFile);
						InputStream in = c.getInputStream();
						byte[] buffer = new byte[1024];
						int len = 0;
						// Copies 1 KB at a time until read returns 0 or -1.
						while ((len = in.read(buffer)) > 0) {
							fos.write(buffer, 0, len);
						}
						fos.close();
						in.close();

					} catch (Exception e) {
						Log.d("Downloader", String.valueOf(e.getMessage()));
					}

				}
			} catch (Exception e) {

				// Any failure fetching or parsing the list, or writing the database, lands here;
				// icons already written stay on disk.
				Log.d("Aptoide-Auto-Update",
						"Update connection failed!  Keeping current version.");

			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			if (this.dialog != null) {
				try {
					this.dialog.dismiss();

				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			startHandler.sendEmptyMessage(0);

		}

	}

	/**
	 * Downloads one APK named by download_apkpath and opens the installer on it. The request code
	 * 1 brings the installer's return to onActivityResult.
	 */
	private class DownloadAPK extends AsyncTask<Void, Void, Void> {
		private final ProgressDialog dialog = new ProgressDialog(
				MainList.this);

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			this.dialog.setMessage("Downloading Application "
					+ download_apkname);
			this.dialog.show();

			File f = new File(Environment.getExternalStorageDirectory()
					+ "/yamahastore");
			if (!f.exists())
				f.mkdir();
			// filepath is set on the UI thread before doInBackground runs, and the background copy
			// and onPostExecute both read it.
			filepath = Environment.getExternalStorageDirectory()
					+ "/yamahastore/" + download_apkpath;

		}

		@Override
		protected Void doInBackground(Void... args) {

			try {
				Log.v("", "downloading data");

				URL url = new URL(getResources().getString(
						R.string.server_url)
						+ "repo/"
						+ download_apkpath);

				URLConnection connection = url.openConnection();
				connection.connect();

				// The content length is only logged; the copy below reads until end of stream
				// whatever size the server reported.
				int lengthOfFile = connection.getContentLength();
				Log.v("", "lengthOfFile = " + lengthOfFile);

				InputStream is = url.openStream();
				FileOutputStream fos = new FileOutputStream(filepath);

				byte data[] = new byte[1024];
				int count;

				// read returns -1 at end of stream, so the whole body is written to filepath.
				while ((count = is.read(data)) != -1) {
					fos.write(data, 0, count);
				}

				is.close();
				fos.close();

				Log.v("", "downloading finished");

			} catch (Exception e) {

				// A partial file is deleted on failure, so the exists check in onPostExecute shows
				// the network error instead of opening the installer.
				new File(filepath).delete();
				Log.v("", "exception in downloadData");
				e.printStackTrace();

			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			if (this.dialog != null) {
				try {
					this.dialog.dismiss();

					// launches the package installer
					Intent intent = new Intent(Intent.ACTION_VIEW);
					File f = new File(filepath);
					intent.setDataAndType(Uri.fromFile(f),
							"application/vnd.android.package-archive");
					// The installer is opened only when the file is present; otherwise a network
					// error toast is shown.
					if (f.exists())
						startActivityForResult(intent, 1);
					else
						Toast.makeText(MainList.this, "Network Error",
								Toast.LENGTH_LONG).show();

				} catch (Exception e) {
					e.printStackTrace();
				}
			}

		}

	}

	/**
	 * Request code 1 means the installer has returned, whatever its result code. The APK is
	 * deleted and the activity restarts itself with the "first" extra, so onCreate skips the
	 * download and the three lists are rebuilt against the new package state.
	 */
	@SuppressWarnings("deprecation")
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		if (requestCode == 1) {

			// An empty filepath means nothing was downloaded, so there is no file to delete.
			if (!filepath.equals("")) {
				File f = new File(filepath);
				f.delete();

			}

			// restart the activity without downloading the list again
			finish();
			
			// A new instance is started after finish(); it builds a fresh set of lists and views
			// from the stored catalogue.
			Intent i=  new Intent(MainList.this, MainList.class);
		    i.putExtra("first","first");
			startActivity(i);
			

			super.onActivityResult(requestCode, resultCode, data);
		}
	}

}
