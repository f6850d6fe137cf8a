/*
 * Opens PickFile under Robolectric, either as restored state on a given folder or as a fresh
 * start. It waits for the thumbnail loaders, prints the title and every label, and renders the
 * window to a PNG.
 */
package com.jalmefen.rawdecoderfree;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.FileOutputStream;
import java.util.Stack;

/**
 * The start: runs PickFile under Robolectric as Android does, on -Dfolder=DIR or else on the home
 * list, prints what it shows and writes target/screen.png. Left out of the plain test run:
 * mvn -B test -Dtest=Launcher -Dfolder=DIR
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
	@Test
	public void start() throws Exception {
		// Native graphics must be set up on this thread before any thumbnail thread starts.
		PickFileTest.startNativeGraphics();
		Bundle state = null;
		String folder = System.getProperty("folder");
		// The folder goes in as saved state with an empty history, the same keys that
		// PickFileTest.start uses but without the home list entry.
		if (folder != null) {
			state = new Bundle();
			state.putString("folder", new java.io.File(folder).getAbsolutePath());
			state.putSerializable("folderHistory", new Stack<String>());
		}
		ActivityController<PickFile> controller = Robolectric.buildActivity(PickFile.class);
		PickFile activity = (state == null ? controller.setup() : controller.setup(state)).get();
		GridView grid = PickFileTest.grid(activity);
		// The first idle lets the grid lay out its rows. Each icon whose tag is a Thread is a
		// thumbnail loader, joined for up to 20 seconds, and the second idle runs the main-looper
		// work queued meanwhile.
		shadowOf(Looper.getMainLooper()).idle();
		for (int i = 0; i < grid.getChildCount(); i++) {
			Object loader = grid.getChildAt(i).findViewById(R.id.icon_folder).getTag();
			if (loader instanceof Thread) {
				((Thread) loader).join(20000);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();

		System.out.println("Title: " + activity.getTitle());
		for (String label : PickFileTest.labels(activity)) {
			System.out.println("  " + label);
		}
		View root = activity.getWindow().getDecorView();
		// The decor view is drawn at its laid-out size into an ARGB bitmap and saved as PNG, which
		// is lossless and ignores the quality of 100.
		Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(screen));
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			screen.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screen: target/screen.png");
	}
}
