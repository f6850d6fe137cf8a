package com.jalmefen.rawdecoderfree;

import static org.junit.Assert.assertEquals;

import android.os.Bundle;
import android.widget.GridView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Stack;

@RunWith(RobolectricTestRunner.class)
public class PickFileTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	static PickFile open(File folder) {
		Bundle state = new Bundle();
		state.putString("folder", folder.getAbsolutePath());
		state.putSerializable("folderHistory", new Stack<String>());
		return Robolectric.buildActivity(PickFile.class).setup(state).get();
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
	}
}
