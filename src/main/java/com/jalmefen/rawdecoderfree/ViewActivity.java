package com.jalmefen.rawdecoderfree;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.view.ViewPager;

import java.io.File;
import java.util.Arrays;

/**
 * Pages through the files of the folder of the "file" extra, opened at that file. The title is
 * the current file's name, with the decoded size once it is known.
 */
public class ViewActivity extends Activity {
	private ViewPager pager;
	private ImageAdapter adapter;
	private File[] files;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pager);

		File file = new File(getIntent().getStringExtra("file"));
		files = PickFile.orderFiles(file.getParentFile(), true);
		adapter = new ImageAdapter(this, files, new Runnable() {
			@Override
			public void run() {
				updateTitle();
			}
		});
		pager = (ViewPager) findViewById(R.id.pager);
		pager.setAdapter(adapter);
		pager.setCurrentItem(Arrays.asList(files).indexOf(file));
		pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				updateTitle();
			}
		});
		updateTitle();
	}

	private void updateTitle() {
		int current = pager.getCurrentItem();
		ImageData data = adapter.getData(current);
		String title = files[current].getName();
		if (data != null && data.bitmap != null) {
			title += " " + data.bitmap.getWidth() + "x" + data.bitmap.getHeight();
		}
		setTitle(title);
	}
}
