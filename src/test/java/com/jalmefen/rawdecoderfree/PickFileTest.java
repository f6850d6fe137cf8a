/*
 * Drives PickFile and ViewActivity under Robolectric, using files made in a temporary folder. It
 * covers listing order and navigation, the home list, back after recreation, thumbnails,
 * multi-select and batch conversion, the layout choice, favourites, and the dialogs and ads of the
 * free version. It also covers the storage permission and the viewer's paging, zoom and decode
 * threads. Static helpers open a folder as restored state, read labels from the adapter, click by
 * label, press back and poll with a bounded wait. The full version is faked by installing its
 * package name, which is all RawDecoder.isFull checks.
 */
package com.jalmefen.rawdecoderfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ActionMenuView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.elrelia.dcraw.DCRawDecoder;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Stack;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

@RunWith(RobolectricTestRunner.class)
public class PickFileTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Grants storage as a user would: a request left pending ends a recreated PickFile. */
	@Before
	public void setUp() {
		startNativeGraphics();
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
	}

	/**
	 * Sets up the host's native graphics (its JNI class table) on this thread, as Android has it
	 * from the start: set up lazily on an interrupted thumbnail thread, it aborts the JVM.
	 */
	static void startNativeGraphics() {
		// Copying the pixels into a 4-byte buffer, one ARGB pixel, pulls the native side in on the
		// test thread.
		Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).copyPixelsToBuffer(ByteBuffer.allocate(4));
	}

	/** Opens folder as after a recreation whose history is the home list, then folder. */
	static ActivityController<PickFile> start(File folder) {
		// The home list, stored as an empty string, sits under the folder. So one back from the
		// folder leads home and a second finishes the activity.
		Stack<String> history = new Stack<String>();
		history.push("");
		history.push(folder.getAbsolutePath());
		Bundle state = new Bundle();
		state.putString("folder", folder.getAbsolutePath());
		state.putSerializable("folderHistory", history);
		// setup(state) takes the activity through create, start, restore, post-create, resume and
		// visible, with the bundle as saved state, so PickFile restores rather than starting
		// fresh.
		return Robolectric.buildActivity(PickFile.class).setup(state);
	}

	static PickFile open(File folder) {
		return start(folder).get();
	}

	static GridView grid(PickFile activity) {
		return (GridView) activity.findViewById(R.id.files);
	}

	static List<String> labels(PickFile activity) {
		List<String> labels = new ArrayList<String>();
		for (int i = 0; i < grid(activity).getAdapter().getCount(); i++) {
			// Labels come from the adapter, not from the rows on screen, so they include items the
			// grid has not laid out.
			labels.add(((AbstractFile) grid(activity).getAdapter().getItem(i)).getName());
		}
		return labels;
	}

	static void click(PickFile activity, String label) {
		// The position is the label's index in the adapter; no row view is needed for the listener
		// to receive it.
		grid(activity).performItemClick(null, labels(activity).indexOf(label), 0);
	}

	static void back(PickFile activity) {
		// Both down and up are sent, since an activity handles back when the key is released.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}

	static void waitFor(BooleanSupplier done) throws InterruptedException {
		// Polls up to 400 times at 50 ms, about 20 seconds, idling the main looper each round so
		// work posted by background threads runs. The final assertion fails the test on timeout.
		for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(done.getAsBoolean());
	}

	static void installFullVersion() {
		PackageInfo full = new PackageInfo();
		full.packageName = "com.jalmefen.rawdecoder";
		// A package with the full version's name is all isFull looks for.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(full);
	}

	static void image(File file, int color, Bitmap.CompressFormat format) throws Exception {
		// The bitmap is 40x20 in one colour. The viewer test relies on this size to expect 20x40
		// after an EXIF turn.
		Bitmap bitmap = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(format, 90, out);
		}
	}

	static void dng(File file) throws Exception {
		Files.copy(new File("src/test/resources/raw6.dng").toPath(), file.toPath());
	}

	static View find(View view, Predicate<View> match) {
		if (match.test(view)) {
			return view;
		}
		// Depth-first search: the view itself first, then the children in order; the first match
		// wins.
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View found = find(((ViewGroup) view).getChildAt(i), match);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	static TextView findText(View root, String text) {
		return (TextView) find(root, v -> v instanceof TextView && ((TextView) v).getText().toString().contains(text));
	}

	static String dialogMessage() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Returns null once the latest dialog is dismissed, so a check cannot read the text of a
		// dialog already gone.
		return dialog.isShowing() ? shadowOf(dialog).getMessage().toString() : null;
	}

	@Test
	public void showsFolderSortedAndOpensSubfolder() throws Exception {
		File root = tmp.getRoot();
		new File(root, "zeta").mkdir();
		new File(root, "Alpha").mkdir();
		new File(root, "b.txt").createNewFile();
		new File(root, "A.png").createNewFile();
		new File(root, "Alpha/inner.jpg").createNewFile();

		PickFile activity = open(root);
		// Folders come before files, and each group is sorted ignoring case: Alpha before zeta,
		// A.png before b.txt.
		assertEquals(Arrays.asList("Alpha", "zeta", "A.png", "b.txt"), labels(activity));

		click(activity, "Alpha");
		assertEquals(Arrays.asList("inner.jpg"), labels(activity));
		// The title is the folder's absolute path followed by the app name.
		assertEquals(new File(root, "Alpha").getAbsolutePath() + " - Raw photo viewer", activity.getTitle().toString());
		assertEquals(View.GONE, activity.findViewById(R.id.noFiles).getVisibility());

		click(activity, "inner.jpg");
		// The viewer receives the file's absolute path in the file extra, which ViewActivity uses
		// to page through that file's folder.
		Intent viewer = shadowOf(activity).getNextStartedActivity();
		assertEquals(ViewActivity.class.getName(), viewer.getComponent().getClassName());
		assertEquals(new File(root, "Alpha/inner.jpg").getAbsolutePath(), viewer.getStringExtra("file"));
	}

	@Test
	public void homeListsStorageRootAndFavourites() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putStringSet("favorites", new HashSet<String>(Arrays.asList(tmp.getRoot().getAbsolutePath()))).commit();
		PickFile activity = Robolectric.buildActivity(PickFile.class).setup().get();
		List<String> labels = labels(activity);
		// Home lists the external storage root first and ends with Filesystem, followed here by
		// the single favourite under its folder name.
		assertEquals(Environment.getExternalStorageDirectory().getAbsolutePath(), labels.get(0));
		assertEquals(Arrays.asList("Filesystem", tmp.getRoot().getName()), labels.subList(labels.size() - 2, labels.size()));
		assertEquals("Raw photo viewer", activity.getTitle().toString());

		click(activity, "Filesystem");
		// The check below finds an AbstractFile made with the label "again", so AbstractFile
		// equality goes by the directory, not the label.
		assertTrue(labels(activity).contains("tmp"));
		// One volume listed twice is one entry.
		assertTrue(activity.getMountpoints().contains(new AbstractFile(Environment.getExternalStorageDirectory(), "again")));
	}

	@Test
	public void emptyOrUnlistableFolderShowsNotice() throws Exception {
		// An empty folder shows the noFiles notice and has no items.
		PickFile activity = open(tmp.newFolder("empty"));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.noFiles).getVisibility());
		assertEquals(0, labels(activity).size());

		File gone = tmp.newFolder("gone");
		new File(gone, "sub").mkdir();
		new File(gone, "sub/x.txt").createNewFile();
		activity = open(gone);
		click(activity, "sub");
		assertEquals(View.GONE, activity.findViewById(R.id.noFiles).getVisibility());
		// Sub and its parent are deleted while sub is shown, so back returns to a folder that can
		// no longer be listed. The notice appears, but the labels stay those of sub.
		new File(gone, "sub/x.txt").delete();
		new File(gone, "sub").delete();
		gone.delete();
		back(activity);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.noFiles).getVisibility());
		assertEquals(Arrays.asList("x.txt"), labels(activity));
	}

	@Test
	public void backGoesToPreviousFolderAlsoAfterRecreation() throws Exception {
		File root = tmp.getRoot();
		new File(root, "sub/deeper").mkdirs();
		ActivityController<PickFile> controller = start(root);
		click(controller.get(), "sub");
		Bundle state = new Bundle();
		// The state is taken after the first activity has opened sub, and then that activity is
		// torn down. The new one restores both the folder and its history from the bundle.
		controller.saveInstanceState(state).pause().stop().destroy();
		PickFile activity = Robolectric.buildActivity(PickFile.class).setup(state).get();
		assertEquals(Arrays.asList("deeper"), labels(activity));

		back(activity);
		assertEquals(Arrays.asList("sub"), labels(activity));
		back(activity);
		// Two backs from sub reach the home list; only the third finishes the activity.
		assertEquals(Environment.getExternalStorageDirectory().getAbsolutePath(), labels(activity).get(0));
		assertFalse(activity.isFinishing());
		back(activity);
		assertTrue(activity.isFinishing());
	}

	static ImageView icon(PickFile activity, int row) {
		return (ImageView) grid(activity).getChildAt(row).findViewById(R.id.icon_folder);
	}

	/**
	 * The icon's drawable is drawn at 48x48 and its centre pixel is read, so the check works for
	 * any drawable type.
	 */
	static int centre(ImageView icon) {
		Bitmap bitmap = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888);
		icon.getDrawable().setBounds(0, 0, 48, 48);
		icon.getDrawable().draw(new Canvas(bitmap));
		return bitmap.getPixel(24, 24);
	}

	@Test
	public void thumbnailsForImagesIconsForTheRest() throws Exception {
		File root = tmp.getRoot();
		new File(root, "dir").mkdir();
		image(new File(root, "b.jpg"), Color.RED, Bitmap.CompressFormat.JPEG);
		image(new File(root, "c.png"), Color.BLUE, Bitmap.CompressFormat.PNG);
		dng(new File(root, "d.dng"));
		new File(root, "e.txt").createNewFile();
		PickFile activity = open(root);
		// Loader threads are kept as each icon's tag. The wait ends when none of them is alive and
		// all five rows exist.
		waitFor(() -> {
			for (int i = 0; i < grid(activity).getChildCount(); i++) {
				if (icon(activity, i).getTag() instanceof Thread && ((Thread) icon(activity, i).getTag()).isAlive()) {
					return false;
				}
			}
			return grid(activity).getChildCount() == 5;
		});
		// Rows follow the sorted order: dir, b.jpg, c.png, d.dng, e.txt. The folder and the text
		// file show fixed colours and the PNG shows its own blue. Only the three images are
		// cropped to fill; the text file's icon is fitted inside.
		assertEquals(0xFFF2B134, centre(icon(activity, 0)));
		assertEquals(Color.BLUE, centre(icon(activity, 2)));
		for (int i = 1; i <= 3; i++) {
			assertEquals(ImageView.ScaleType.CENTER_CROP, icon(activity, i).getScaleType());
		}
		assertEquals(ImageView.ScaleType.CENTER_INSIDE, icon(activity, 4).getScaleType());
		assertEquals(0xFF607D8B, centre(icon(activity, 4)));
	}

	@Test
	public void selectsFilesOnlyAndConvertsSelectedRawFilesInFullVersion() throws Exception {
		File root = tmp.getRoot();
		new File(root, "dir").mkdir();
		image(new File(root, "b.jpg"), Color.RED, Bitmap.CompressFormat.JPEG);
		dng(new File(root, "d.dng"));
		PickFile activity = open(root);
		View decor = activity.getWindow().getDecorView();
		// A long press on d.dng starts the selection.
		View row = grid(activity).getChildAt(2);
		// A down, two seconds of looper time, then an up at the same point, so the long-press
		// timeout fires between them.
		long time = SystemClock.uptimeMillis();
		grid(activity).dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, row.getLeft() + 5, row.getTop() + 5, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		grid(activity).dispatchTouchEvent(MotionEvent.obtain(time, time + 2000, MotionEvent.ACTION_UP, row.getLeft() + 5, row.getTop() + 5, 0));
		assertNotNull(findText(decor, "1 selected"));

		// Row 0 is the folder dir. Tapping it during selection leaves the count at one, since only
		// files can be selected.
		grid(activity).performItemClick(null, 0, 0);
		assertNotNull(findText(decor, "1 selected"));
		Menu cab = ((ActionMenuView) find(decor, v -> v instanceof ActionMenuView
				&& ((ActionMenuView) v).getMenu().findItem(R.id.selectAll) != null)).getMenu();
		// Select all takes both files, b.jpg and d.dng, but not the folder.
		cab.performIdentifierAction(R.id.selectAll, 0);
		assertNotNull(findText(decor, "2 selected"));
		// A tap on a file that select all chose deselects it.
		grid(activity).performItemClick(null, 1, 0);
		assertNotNull(findText(decor, "1 selected"));
		grid(activity).performItemClick(null, 1, 0);
		assertNotNull(findText(decor, "2 selected"));

		// Converting is refused with the full-version dialog until the package is installed. With
		// it installed, one file is converted out of the two selected, and d.jpg appears in the
		// list.
		cab.performIdentifierAction(R.id.decodeAll, 0);
		assertEquals("This feature is in the full version.", dialogMessage());
		installFullVersion();
		cab.performIdentifierAction(R.id.decodeAll, 0);
		waitFor(() -> "1 files converted to JPEG".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(Arrays.asList("dir", "b.jpg", "d.dng", "d.jpg"), labels(activity));
	}

	@Test
	public void chooseLayoutInFullVersionRerendersAndIsRemembered() throws Exception {
		new File(tmp.getRoot(), "a.txt").createNewFile();
		PickFile activity = open(tmp.getRoot());
		shadowOf(activity).clickMenuItem(R.id.chooseLayout);
		assertEquals("This feature is in the full version.", dialogMessage());

		installFullVersion();
		shadowOf(activity).clickMenuItem(R.id.chooseLayout);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Three layouts are offered. The third makes each grid row a FrameLayout, and a newly
		// opened PickFile shows that layout too, so the choice outlives the activity.
		assertEquals(3, shadowOf(dialog).getAdapter().getCount());
		shadowOf(dialog).clickOnItem(2);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(grid(activity).getChildAt(0) instanceof FrameLayout);
		assertTrue(grid(open(tmp.getRoot())).getChildAt(0) instanceof FrameLayout);
	}

	@Test
	public void favouritesInFullVersionAndUpgradeInFreeVersion() throws Exception {
		File folder = tmp.newFolder("Holiday");
		PickFile activity = open(folder);
		Menu menu = shadowOf(activity).getOptionsMenu();
		// In the free version the upgrade item is visible, and its dialog's positive button opens
		// the store page of the full package.
		assertTrue(menu.findItem(R.id.upgrade).isVisible());
		shadowOf(activity).clickMenuItem(R.id.upgrade);
		assertEquals("This feature is in the full version.", dialogMessage());
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("market://details?id=com.jalmefen.rawdecoder", shadowOf(activity).getNextStartedActivity().getDataString());
		shadowOf(activity).clickMenuItem(R.id.addFavorite);
		assertEquals("This feature is in the full version.", dialogMessage());

		// A new activity is opened after installing, and its menu hides upgrade.
		installFullVersion();
		activity = open(folder);
		menu = shadowOf(activity).getOptionsMenu();
		assertFalse(menu.findItem(R.id.upgrade).isVisible());
		shadowOf(activity).clickMenuItem(R.id.addFavorite);
		// Adding a favourite toasts the folder path, and after the looper runs the menu swaps add
		// for remove. Back to the home list hides remove and lists the folder by name.
		assertEquals(folder + " added to favourites", ShadowToast.getTextOfLatestToast());
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(menu.findItem(R.id.addFavorite).isVisible());
		assertTrue(menu.findItem(R.id.removeFavorite).isVisible());
		back(activity);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(labels(activity).contains("Holiday"));
		assertFalse(menu.findItem(R.id.removeFavorite).isVisible());

		click(activity, "Holiday");
		// Removing the favourite takes the folder off the home list after the next back.
		shadowOf(activity).clickMenuItem(R.id.removeFavorite);
		back(activity);
		assertFalse(labels(activity).contains("Holiday"));
	}

	@Test
	public void aboutShowsLicenses() throws Exception {
		PickFile activity = open(tmp.getRoot());
		shadowOf(activity).clickMenuItem(R.id.licenses);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("About", shadowOf(dialog).getTitle().toString());
		// The About dialog's view is a WebView loading the licenses page from the app's assets.
		assertEquals("file:///android_asset/licenses.html", shadowOf((WebView) shadowOf(dialog).getView()).getLastLoadedUrl());
		assertTrue(new String(activity.getAssets().open("licenses.html").readAllBytes()).contains("LibRaw"));
	}

	@Test
	public void firstStartDialogsAndAdsInFreeVersion() throws Exception {
		new File(tmp.getRoot(), "one").mkdir();
		new File(tmp.getRoot(), "two").mkdir();
		PickFile activity = open(tmp.getRoot());
		// A first start in the free version shows two dialogs; the positive button of the latest
		// one opens a store page.
		assertEquals(2, ShadowDialog.getShownDialogs().size());
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("market://details?id=com.example.viewerapp", shadowOf(activity).getNextStartedActivity().getDataString());
		// The free version shows the filesAdmob view and hides filesAd.
		assertEquals(View.VISIBLE, activity.findViewById(R.id.filesAdmob).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.filesAd).getVisibility());

		activity = open(tmp.getRoot());
		// The list of shown dialogs builds up over the test. It staying at two on the second start
		// means the first-start dialogs appear only once.
		assertEquals("no dialog on the second start", 2, ShadowDialog.getShownDialogs().size());
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		// lastTime is set six minutes back. Entering one moves it forward, and entering two
		// straight after leaves it unchanged, so the step that writes lastTime waits for a gap:
		// six minutes is past it, a few milliseconds are not.
		long sixMinutesAgo = System.currentTimeMillis() - 6 * 60 * 1000;
		prefs.edit().putLong("lastTime", sixMinutesAgo).commit();
		click(activity, "one");
		long shown = prefs.getLong("lastTime", 0);
		assertTrue(shown > sixMinutesAgo);
		back(activity);
		click(activity, "two");
		assertEquals(shown, prefs.getLong("lastTime", 0));

		installFullVersion();
		activity = open(tmp.getRoot());
		// With the full version installed, both ad views are gone.
		assertEquals(View.GONE, activity.findViewById(R.id.filesAdmob).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.filesAd).getVisibility());
	}

	@Test
	public void storagePermissionDenialClosesPickFile() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// Storage is denied at first, so PickFile asks for it. Each pass answers that request, and
		// only a denial finishes the activity.
		for (int result : new int[] { PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED }) {
			PickFile activity = open(tmp.getRoot());
			ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
			assertEquals(Arrays.asList(Manifest.permission.WRITE_EXTERNAL_STORAGE), Arrays.asList(request.requestedPermissions));
			activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] { result });
			assertEquals(result == PackageManager.PERMISSION_DENIED, activity.isFinishing());
		}
	}

	@Test
	public void viewerPagesThroughFolderTurnedWatermarkedAndWithExif() throws Exception {
		File root = tmp.getRoot();
		image(new File(root, "a.png"), Color.BLUE, Bitmap.CompressFormat.PNG);
		File turned = new File(root, "b.jpg");
		image(turned, Color.RED, Bitmap.CompressFormat.JPEG);
		// Orientation 6 makes the 40x20 JPEG show as 20x40, and its page shows the EXIF
		// unavailable notice.
		ExifInterface exif = new ExifInterface(turned.getAbsolutePath());
		exif.setAttribute(ExifInterface.TAG_ORIENTATION, "6");
		exif.saveAttributes();
		dng(new File(root, "c.dng"));
		new File(root, "sub").mkdir();

		PickFile browser = open(root);
		click(browser, "b.jpg");
		// The viewer is built from the very intent PickFile started, so it opens on b.jpg between
		// a.png and c.dng.
		ViewActivity viewer = Robolectric.buildActivity(ViewActivity.class, shadowOf(browser).getNextStartedActivity()).setup().get();
		ViewPager pager = (ViewPager) viewer.findViewById(R.id.pager);
		waitFor(() -> "b.jpg 20x40".equals(viewer.getTitle().toString()) && findText(pager, "EXIF data unavailable") != null);

		pager.setCurrentItem(2);
		// The raw shows as 48x64 after its turn, and its page gets a line of camera settings.
		waitFor(() -> "c.dng 48x64".equals(viewer.getTitle().toString()));
		waitFor(() -> findText(pager, "TestCam 1 ISO 400 f/2.8 1/125 sec 50 mm") != null);
		Bitmap shown = ((ImageAdapter) pager.getAdapter()).getData(2).bitmap;
		// The page's bitmap differs from a plain decode of the same file, because the free version
		// watermarks what it shows.
		assertFalse(shown.sameAs(DCRawDecoder.decode(viewer, new File(root, "c.dng").getAbsolutePath(), false, 0, null)));

		// A pinch zooms the fitted image past both sides of the view.
		View preview = find(pager, v -> v instanceof TouchImageView && ((TouchImageView) v).getDrawable() != null
				&& ((BitmapDrawable) ((TouchImageView) v).getDrawable()).getBitmap() == shown);
		// Fitted, the image cannot scroll either way, so a surrounding pager would take a drag.
		assertFalse(preview.canScrollHorizontally(1) || preview.canScrollHorizontally(-1));
		// The pointers start 180 px apart, then spread to 240 and 300 px. The detector scales by
		// about 300/180 around the centre, past both sides of the view.
		preview.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 70, 200));
		// ACTION_POINTER_DOWN with index 1 shifted into the pointer-index bits marks the second
		// pointer as the one going down.
		preview.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 70, 200, 250, 200));
		preview.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 40, 200, 280, 200));
		preview.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 10, 200, 310, 200));
		assertTrue(preview.canScrollHorizontally(1) && preview.canScrollHorizontally(-1));
	}

	@Test
	public void pagesLeftWhileDecodingKeepNoBitmap() throws Exception {
		for (int i = 0; i < 5; i++) {
			dng(new File(tmp.getRoot(), "d" + i + ".dng"));
		}
		Intent intent = new Intent().putExtra("file", new File(tmp.getRoot(), "d0.dng").getAbsolutePath());
		ViewActivity viewer;
		ViewPager pager;
		// The decoder's class monitor, held here, stops each page's decode at its preview's turn:
		// pages 3 and 4 are left, and pages 0 and 1 come back, while their decodes run.
		synchronized (DCRawDecoder.class) {
			// Without smooth scrolling each setCurrentItem settles at once. With the pager's
			// default offscreen limit of one, pages 3 and 4 are built around page 4 and then
			// dropped for pages 0 and 1 around page 0.
			viewer = Robolectric.buildActivity(ViewActivity.class, intent).setup().get();
			pager = (ViewPager) viewer.findViewById(R.id.pager);
			pager.setCurrentItem(4, false);
			pager.setCurrentItem(0, false);
		}
		ImageAdapter adapter = (ImageAdapter) pager.getAdapter();
		// Waits until no live thread has a class nested in ImageAdapter, that is until every
		// page's decode has ended.
		waitFor(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getClass().getEnclosingClass() == ImageAdapter.class));
		waitFor(() -> "d0.dng 48x64".equals(viewer.getTitle().toString()));
		for (int page = 3; page <= 4; page++) {
			// A page left during its decode has either no data or a recycled bitmap. Each kept
			// page has a live bitmap that is still shown by some TouchImageView.
			assertTrue(adapter.getData(page) == null || adapter.getData(page).bitmap.isRecycled());
		}
		for (int page = 0; page <= 1; page++) {
			Bitmap kept = adapter.getData(page).bitmap;
			assertFalse(kept.isRecycled());
			assertNotNull(find(pager, v -> v instanceof TouchImageView && ((BitmapDrawable) ((TouchImageView) v).getDrawable()).getBitmap() == kept));
		}
	}

	static MotionEvent touch(int action, float... xy) {
		// xy holds one x, y pair per pointer, and the pointers get ids 0, 1 and so on in that
		// order.
		MotionEvent.PointerProperties[] ids = new MotionEvent.PointerProperties[xy.length / 2];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xy.length / 2];
		for (int i = 0; i < ids.length; i++) {
			ids[i] = new MotionEvent.PointerProperties();
			ids[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
		}
		long now = SystemClock.uptimeMillis();
		// Down time and event time are both now; the two ones are the x and y precision, and the
		// other fields are zero.
		return MotionEvent.obtain(now, now, action, ids.length, ids, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}
}
