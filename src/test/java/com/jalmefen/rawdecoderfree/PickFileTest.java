package com.jalmefen.rawdecoderfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Stack;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class PickFileTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** As after the user granted it: a pending request would end a recreated PickFile. */
	@Before
	public void grantStorage() {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
	}

	/** Opens folder as after a recreation whose history is the home list, then folder. */
	static ActivityController<PickFile> start(File folder) {
		Stack<String> history = new Stack<String>();
		history.push("");
		history.push(folder.getAbsolutePath());
		Bundle state = new Bundle();
		state.putString("folder", folder.getAbsolutePath());
		state.putSerializable("folderHistory", history);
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
			labels.add(((AbstractFile) grid(activity).getAdapter().getItem(i)).getName());
		}
		return labels;
	}

	static void click(PickFile activity, String label) {
		grid(activity).performItemClick(null, labels(activity).indexOf(label), 0);
	}

	static void back(PickFile activity) {
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}

	static void waitFor(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(done.getAsBoolean());
	}

	static void installFullVersion() {
		PackageInfo full = new PackageInfo();
		full.packageName = "com.jalmefen.rawdecoder";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(full);
	}

	static void image(File file, int color, Bitmap.CompressFormat format) throws Exception {
		Bitmap bitmap = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(format, 90, out);
		}
	}

	static void dng(File file) throws Exception {
		Files.copy(new File("src/test/resources/raw6.dng").toPath(), file.toPath());
	}

	static TextView findText(View view, String text) {
		if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
			return (TextView) view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			TextView found = findText(((ViewGroup) view).getChildAt(i), text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	static String dialogMessage() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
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
		assertEquals(Arrays.asList("Alpha", "zeta", "A.png", "b.txt"), labels(activity));

		click(activity, "Alpha");
		assertEquals(Arrays.asList("inner.jpg"), labels(activity));
		assertEquals(new File(root, "Alpha").getAbsolutePath() + " - Raw photo viewer", activity.getTitle().toString());
		assertEquals(View.GONE, activity.findViewById(R.id.noFiles).getVisibility());

		click(activity, "inner.jpg");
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
		assertEquals(Environment.getExternalStorageDirectory().getAbsolutePath(), labels.get(0));
		assertEquals(Arrays.asList("Filesystem", tmp.getRoot().getName()), labels.subList(labels.size() - 2, labels.size()));
		assertEquals("Raw photo viewer", activity.getTitle().toString());

		click(activity, "Filesystem");
		assertTrue(labels(activity).contains("tmp"));
		// One volume listed twice is one entry.
		assertTrue(activity.getMountpoints().contains(new AbstractFile(Environment.getExternalStorageDirectory(), "again")));
	}

	@Test
	public void emptyOrUnlistableFolderShowsNotice() throws Exception {
		PickFile activity = open(tmp.newFolder("empty"));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.noFiles).getVisibility());
		assertEquals(0, labels(activity).size());

		File gone = tmp.newFolder("gone");
		new File(gone, "sub").mkdir();
		new File(gone, "sub/x.txt").createNewFile();
		activity = open(gone);
		click(activity, "sub");
		assertEquals(View.GONE, activity.findViewById(R.id.noFiles).getVisibility());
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
		controller.saveInstanceState(state).pause().stop().destroy();
		PickFile activity = Robolectric.buildActivity(PickFile.class).setup(state).get();
		assertEquals(Arrays.asList("deeper"), labels(activity));

		back(activity);
		assertEquals(Arrays.asList("sub"), labels(activity));
		back(activity);
		assertEquals(Environment.getExternalStorageDirectory().getAbsolutePath(), labels(activity).get(0));
		assertFalse(activity.isFinishing());
		back(activity);
		assertTrue(activity.isFinishing());
	}
}
