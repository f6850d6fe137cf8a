/*
 * Presents a browsable grid of folders and image files, starting from a home list of storage mount
 * points, the filesystem root and saved favorite folders. The folder on screen lives in file,
 * where null means the home list, and showList rebuilds the adapter for it, optionally pushing its
 * path onto history. The back key pops that history, and the history survives recreation through
 * the saved instance state. The inner FileAdapter loads thumbnails on background threads and keeps
 * a map of selected positions, which the multi-choice action mode reads to batch-decode files.
 * Ads, one-time dialogs, favorites and the layout choice are driven by the default shared
 * preferences.
 */
package com.jalmefen.rawdecoderfree;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.elrelia.dcraw.DCRawDecoder;
import com.elrelia.dcraw.DecoderHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Stack;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class PickFile extends Activity {

	/**
	 * Folder on screen; null selects the home list built by getMountpoints.
	 */
	File file;
	/**
	 * Entries shown by the grid, assigned by the FileAdapter constructor, so adapter positions
	 * index into this list.
	 */
	List<AbstractFile> files;
	/**
	 * Lower-case extensions for which getView starts a thumbnail thread, compared against
	 * getFileEnding.
	 */
	String[] SUPPORTED_FORMATS = { "jpg", "png", "jpeg", "3fr", "cr2", "crw","arw", "dng", "erf", "iiq", "nef", "orf", "mpo", "raw", "pef", "srw", "rw2" };
	/**
	 * Back stack of visited folder paths, with "" standing for the home list; its top is the
	 * folder on screen.
	 */
	private Stack<String> history = new Stack<String>();
	private FileAdapter adapter;
	private InterstitialAd mInterstitialAd = new InterstitialAd(this);
	private static final String PHOTO_MATE_URI = "market://details?id=com.example.viewerapp";
	// maximum ad display frequency
	private static final double AD_TIME_MINUTES = 5;

	/**
	 * Set to this activity in onCreate and used by listeners, dialogs and worker threads that need
	 * a Context.
	 */
	private Context con;

	/**
	 * Returns the text after the last dot, lower-cased, e.g. "IMG_01.CR2" gives "cr2". A name
	 * without a dot yields the whole name lower-cased, and split drops trailing empty parts, so
	 * "name." gives "name".
	 */
	public static String getFileEnding(File f) {
		String[] sp = f.getName().split("\\.");
		return sp[sp.length - 1].toLowerCase();
	}

	/**
	 * Tries four sources, each only if the previous gave null: the embedded EXIF thumbnail, a
	 * sampled platform decode, the raw decoder's JPEG preview and finally a full raw decode.
	 * Errors in the EXIF step, e.g. a file with no thumbnail leaving buf null, are swallowed so
	 * the next source is tried.
	 */
	private static Bitmap getAnyThumb(Context context, String path,BitmapFactory.Options options) {
		Bitmap b = null;
		try {
			ExifInterface ei = new ExifInterface(path);
			byte[] buf = ei.getThumbnail();
			b = BitmapFactory.decodeByteArray(buf, 0, buf.length);
		} catch (Throwable e) {
		}
		if (b == null) {
			b = BitmapFactory.decodeFile(path, options);
		}
		if (b == null) {
			b = DCRawDecoder.getJpgBitmap(path, MAX_THUMB_SIZE);
		}
		if (b == null) {
			b = DCRawDecoder.decode(context, path,false,0,null);
		}
		return b;
	}

	/**
	 * Builds the home list in this order: primary external storage, mount points read from the
	 * mount table, the filesystem root, then each saved favorite.
	 */
	public List<AbstractFile> getMountpoints() {
		List<AbstractFile> paths = new ArrayList<AbstractFile>();
		paths.add(new AbstractFile(new File(Environment.getExternalStorageDirectory().getAbsolutePath()),true));
		try {
			// Reads this process's mount table; on each line the field at index 4 of the space
			// split is the mount point.
			Process cmd = Runtime.getRuntime().exec("cat /proc/self/mountinfo");
			BufferedReader in = new BufferedReader(new InputStreamReader(cmd.getInputStream()));
			String line;
			while ((line = in.readLine()) != null) {
				// Skips lines for storage views and self-links, then keeps only FUSE or /storage
				// mounts that are not emulated.
				if (line.contains("default/") || line.contains("read/") || line.contains("write/") || line.contains("/storage/self") ) continue;
				if (!line.contains("/dev/fuse") && !line.contains("/storage/")) continue;
				if (line.contains("emulated")) continue;

				String[] words = line.split(" ");
				File f = new File(words[4]);
				AbstractFile af = new AbstractFile(f,true);

				// contains uses AbstractFile equality, so a mount point listed on several lines is
				// added once.
				if (!paths.contains(af)) paths.add(af);
			}
			in.close();
			cmd.destroy();
		} catch (Throwable e) {
			e.printStackTrace();
		}
		paths.add(new AbstractFile(ROOT_PATH,getString(R.string.filesystem)));
		// read favorites
		Set<String> favorites = PreferenceManager.getDefaultSharedPreferences(con).getStringSet("favorites", new HashSet<String>());
		for(String favorite : favorites) {
			paths.add(new AbstractFile(favorite));
		}
		return paths;
	}

	/**
	 * Columns that fit the grid's current width for the chosen layout, e.g. 1080 px over a
	 * preferred 360 px gives 3; before layout the width is 0, giving 0.
	 */
	public int getNumColumns(GridView g){
		int s = PreferenceManager.getDefaultSharedPreferences(this).getInt("layout", 0);
		int w = ChooseLayoutAdapter.getPreferredWidthForLayout(s);
		int v = g.getWidth();
		return v/w;
	}
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Saves the back stack and the current folder, "" for the home list, which onCreate reads
		// back.
		outState.putSerializable("folderHistory", history);
		if (file == null) outState.putString("folder", "");else
		outState.putString("folder", file.getAbsolutePath());
		super.onSaveInstanceState(outState);

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {

			// With one entry or fewer the key gets default handling. Otherwise both pops remove
			// the current and the previous folder, and showList(true) pushes the previous one
			// again: ["", "/sdcard", "/sdcard/DCIM"] becomes ["", "/sdcard"] with /sdcard shown.
			if (history.size() <= 1) {
				return super.onKeyDown(keyCode, event);
			} else {
				history.pop();
				String newHistory = history.pop();

				if (newHistory.equals("")) {
					file = null;
				} else {
					file = new File(newHistory);
				}
				
				showList(true);
				return true;
			}
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	/**
	 * Opens the store page of the promoted app through an ACTION_VIEW market URI.
	 */
	public void openAd() {
		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(PHOTO_MATE_URI)));
	}
	/**
	 * Starts loading the interstitial; showAdIfPossible later shows it once isLoaded reports true.
	 */
	public void prepareAdMob() {
		mInterstitialAd.setAdUnitId("YOUR_INTERSTITIAL_AD_UNIT_ID");

		mInterstitialAd.setAdListener(new AdListener() {
			public void onAdClosed() {
			}
		});
		mInterstitialAd.loadAd(RawDecoder.getAdRequest());

		mInterstitialAd.setAdListener(new AdListener() {
			@Override
			public void onAdLoaded() {
				super.onAdLoaded();
			}
		});
	}

	
	/**
	 * Non-cancelable banner dialog: the positive button opens the store page, the negative one
	 * only dismisses.
	 */
	public void showPhotoMate() {
		AlertDialog.Builder b = new AlertDialog.Builder(con);
		b.setCancelable(false);
		
		ImageView imgView = new ImageView(con);
		imgView.setAdjustViewBounds(true);
		imgView.setImageResource(R.drawable.banner_rawdecoder);
		b.setView(imgView);
		b.setPositiveButton(R.string.checkOut, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				openAd();
			}
		});
		b.setNegativeButton(R.string.noThanks, null);
		b.show();

	}

	protected void onResume() {

		super.onResume();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,String[] permissions, int[] grantResults) {
		switch (requestCode) {
		// An empty result, as from a cancelled request, or a denial closes the activity.
		case REQUEST_EXTERNAL_STORAGE: {
			if (grantResults.length > 0&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			} else {
				finish();
			}
		}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		SharedPreferences share = PreferenceManager.getDefaultSharedPreferences(this);
		// The flag is committed before the dialog is shown, so the premium info appears on the
		// first launch only.
		if (!share.getBoolean("freePremiumInfo", false)){
			share.edit().putBoolean("freePremiumInfo", true).commit();
			RawDecoder.showFreePremium(this);
		}

		con = this;

		setContentView(R.layout.folder_list);
		// Same one-time flag pattern for the promotion dialog.
		if (!share.getBoolean("photoMateAd", false)) {
			share.edit().putBoolean("photoMateAd", true).commit();
			showPhotoMate();
		}

		// The full version hides both banner views; the free version loads the banner and prepares
		// the interstitial.
		if (RawDecoder.isFull(this)) {
			findViewById(R.id.filesAd).setVisibility(View.GONE);
			findViewById(R.id.filesAdmob).setVisibility(View.GONE);
		} else {

			AdView mAdView = (AdView) findViewById(R.id.filesAdmob);
			int admob = Calendar.getInstance().get(Calendar.HOUR_OF_DAY) % 3;
			findViewById(R.id.filesAd).setVisibility(View.GONE);

			MobileAds.initialize(getApplicationContext(),
					"YOUR_ADMOB_APP_ID");

			mAdView.loadAd(RawDecoder.getAdRequest());

			prepareAdMob();
			findViewById(R.id.filesAd).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					showPhotoMate();
				}
			});

		}

		GridView v = (GridView) findViewById(R.id.files);
		// A long press starts an action mode whose checked items are mirrored into the adapter's
		// selection map.
		v.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
		v.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {

			
			private void updateTitle(ActionMode mode) {
				// Puts the adapter's selection count in place of "%1" in the title string;
				// invalidate then reruns onPrepareActionMode.
				mode.setTitle(getString(R.string.selectedCount).replace("%1", ""+adapter.getSelectedCount()));
				mode.invalidate();
			}

			@Override
			public void onItemCheckedStateChanged(ActionMode mode, int position,
					long id, boolean checked) {
				// track the selection and update the title in the CAB
				if (checked) adapter.setNewSelection(position, checked); else
					adapter.removeSelection(position);
				updateTitle(mode);
			}

			@Override
			public boolean onCreateActionMode(ActionMode mode, Menu menu) {
				// Inflate the menu for the CAB
				MenuInflater inflater = getMenuInflater();
				inflater.inflate(R.menu.selection, menu);
				return true;
			}

			@Override
			public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
				// Decode appears only while at least one file is selected, since updateTitle's
				// invalidate calls this after each change.
				menu.findItem(R.id.decodeAll).setVisible(adapter.getSelectedCount()> 0);
				return false;
			}

			@Override
			public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
				// Respond to clicks on the actions in the CAB
				if (item.getItemId() == R.id.selectAll) {
					adapter.selectAll();
					updateTitle(mode);
					return true;
				}
				if (item.getItemId() == R.id.decodeAll) {
					// Batch decoding is for the full version; the free version gets the upgrade
					// prompt.
					if (RawDecoder.isFull(con)) {
						decodeAll();
					} else {
						RawDecoder.showFullVersion(con);
					}
					return true;
				}
				return false;
			}

			@Override
			public void onDestroyActionMode(ActionMode mode) {
				// Leaving the action mode drops every selection.
				adapter.clearSelection();
			}
		});
		try {
			// Asks for storage write access at runtime when not yet granted; the answer arrives in
			// onRequestPermissionsResult.
			if (ContextCompat.checkSelfPermission(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
				ActivityCompat
						.requestPermissions(
								this,
								new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE },
								REQUEST_EXTERNAL_STORAGE);		}
		} catch (Throwable e) {
		}
		String oldPath = "";
		if (savedInstanceState != null){
			// Restores the back stack, whose top is already the current folder, so showList below
			// does not push it again.
			history.addAll((Collection<? extends String>) savedInstanceState.getSerializable("folderHistory"));
			oldPath = savedInstanceState.getString("folder");
			if (oldPath == null) oldPath = "";
		}
		
		if (oldPath.equals("")) {
			file = null;
		} else {
			file = new File(oldPath);
		}
		// A fresh start pushes the first folder onto history; a restore does not, since the
		// restored stack already holds it.
		showList(savedInstanceState == null);
	}

	
	/**
	 * Decodes the selected files on a worker thread, counting each non-null result from decodeRaw
	 * as converted. The progress maximum is the selection count and every file advances it by one
	 * on the UI thread, whether or not decoding worked. At the end the dialog closes, a toast
	 * reports the count and the list is rebuilt without a history push so new output files appear.
	 */
	private void decodeAll() {
		final ProgressDialog dialog = new ProgressDialog(this);
		dialog.setTitle(R.string.decodingRaw);
		dialog.setMessage(getString(R.string.decodingRawInfo));
		dialog.setMax(adapter.getSelectedCount());
		dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		dialog.setCancelable(false);
		dialog.show();
		
		new Thread() {
			public void run() {
				int converted = 0;
				for (File f : adapter.getSelectedFiles()) {
					converted += DecoderHelper.decodeRaw(con, f, true) != null?1:0;
					

					runOnUiThread(new Runnable() {
						public void run() {
							dialog.setProgress(dialog.getProgress()+1);
						}
					});
				}
				
				final int convertedC = converted;
				
				runOnUiThread(new Runnable() {
					public void run() {
						dialog.cancel();
						Toast.makeText(con, getString(R.string.convertResult).replace("%1", ""+convertedC), Toast.LENGTH_LONG).show();
						showList(false);
					}
				});
			};
		}
		.start();
	}

	/**
	 * Shows the home list when file is null, otherwise the folder's entries with directories
	 * first. If listing the folder fails, only the noFiles view is shown and the old adapter and
	 * title stay.
	 */
	public void showList(boolean updateHistory){
		if (updateHistory){
			history.add(file == null?"":file.getAbsolutePath());
		}
		// This local list is the one the new FileAdapter stores in the field, so click positions
		// and adapter positions match.
		List<AbstractFile> files = file == null?getMountpoints():AbstractFile.fromArray(orderFiles(file,false));
		if (files == null){
			findViewById(R.id.noFiles).setVisibility(View.VISIBLE);
			return;
		}
		if (file == null) {
			setTitle(R.string.app_name);
		} else {
			setTitle(file.getAbsolutePath() + " - " + getString(R.string.app_name));
		}
		adapter = new FileAdapter(this,R.id.files,files);
		GridView lv = (GridView) findViewById(R.id.files);
		// Posted so it runs after layout; layout 0 gets a column twice the thumbnail size.
		lv.post(new Runnable() {
			@Override
			public void run() {
				int s = PreferenceManager.getDefaultSharedPreferences(con).getInt("layout", 0);
				lv.setColumnWidth(getResources().getDimensionPixelSize(R.dimen.imageThumbSize)*(s==0?2:1));
			}
		});
		lv.setAdapter(adapter);
		 
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {


			@Override
			public void onItemClick(AdapterView<?> adapter, View view,
					int position, long id) {
				File f = files.get(position).getFile();

				if (f.isDirectory()) {
					file = f;
					Log.d("new folder", file.toString());
					showList(true);
					// Entering a folder is the point where an interstitial may appear, throttled
					// by showAdIfPossible.
					showAdIfPossible();
				} else {
					openRaw(f);
				}
			}
		});
		// An empty folder shows the noFiles view in place of the grid.
		findViewById(R.id.noFiles).setVisibility(
				(files != null && files.size() > 0) ? View.GONE : View.VISIBLE);
		

		Log.d("rawdecoder",(file==null?"home":file.toString())+" "+files.size()+" files");
		// Refreshes the favorite menu items for the folder now on screen.
		invalidateOptionsMenu();
	}

	/**
	 * The first call only stores the current time, so the first ad waits a full interval. An ad
	 * shows only when loaded and at least 300000 ms (5 minutes) have passed since the stamp, e.g.
	 * 240000 ms elapsed skips it; showing resets the stamp.
	 */
	private void showAdIfPossible() {
		SharedPreferences share = PreferenceManager
				.getDefaultSharedPreferences(this);
		if (!share.contains("lastTime")) {
			share.edit().putLong("lastTime", System.currentTimeMillis())
					.commit();
		}

		long lastTimeShown = share.getLong("lastTime",System.currentTimeMillis());
		long timeElapsed = System.currentTimeMillis() - lastTimeShown;
		Log.d("ad", "ready " + mInterstitialAd.isLoaded()+" "+timeElapsed);
		if (mInterstitialAd.isLoaded()
				&& (timeElapsed >= AD_TIME_MINUTES*60*1000)) {
				SharedPreferences.Editor e = share.edit();
				e.putLong("lastTime", System.currentTimeMillis());
				e.commit();
				mInterstitialAd.show();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Shows the bundled licenses page from the app's assets in a WebView.
		if (item.getItemId() == R.id.licenses) {
			AlertDialog.Builder alert = new AlertDialog.Builder(this);
			alert.setTitle(R.string.About);
			WebView wv = new WebView(con);
			wv.loadUrl("file:///android_asset/licenses.html");
			alert.setView(wv);
			alert.setPositiveButton(R.string.close, null);
			alert.setCancelable(true);
			alert.show();
			return true;
		}
		// Full version only; the chosen index is saved as "layout", which FileAdapter maps through
		// LAYOUT and showList uses for column width, then the list is rebuilt without a history
		// push.
		if (item.getItemId() == R.id.chooseLayout) {
			if (!RawDecoder.isFull(this)) {
				RawDecoder.showFullVersion(this);
				return true;
			}
			AlertDialog.Builder b = new AlertDialog.Builder(this);
			b.setTitle(R.string.chooseLayout);
			b.setAdapter(new ChooseLayoutAdapter(this),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							SharedPreferences s = PreferenceManager
									.getDefaultSharedPreferences(con);
							SharedPreferences.Editor e = s.edit();
							e.putInt("layout", which);
							e.commit();
								showList(false);
						}
					});
			b.show();
			return true;
		}
		SharedPreferences share = PreferenceManager.getDefaultSharedPreferences(con);
		// copy, since the set returned by the preferences must not be modified
		Set<String> favorites  = new HashSet<String>(share.getStringSet("favorites", new HashSet<String>()));
		if (item.getItemId() == R.id.upgrade){
			RawDecoder.showFullVersion(this);
			return true;
		}
		// Reachable only with a folder open, as onPrepareOptionsMenu hides it on the home list;
		// the stored path string is turned back into an entry by getMountpoints.
		if (item.getItemId() == R.id.addFavorite){
			if (!RawDecoder.isFull(this)) {
				RawDecoder.showFullVersion(this);
				return true;
			}
			favorites.add(file.toString());
			share.edit().putStringSet("favorites", favorites).commit();
			Toast.makeText(con, getString(R.string.folderAdded).replace("%1", file.toString()), Toast.LENGTH_LONG).show();
			invalidateOptionsMenu();
			return true;
		}
		if (item.getItemId() == R.id.removeFavorite){
			favorites.remove(file.toString());
			share.edit().putStringSet("favorites", favorites).commit();
			invalidateOptionsMenu();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Compares file.toString() with the stored strings; on the home list both favorite items
		// are hidden.
		boolean isFavorite = file != null && PreferenceManager.getDefaultSharedPreferences(con).getStringSet("favorites",new HashSet<String>()).contains(file.toString());
		menu.findItem(R.id.addFavorite).setVisible(file != null && !isFavorite);
		menu.findItem(R.id.removeFavorite).setVisible(file != null && isFavorite);
		// The upgrade item is visible only in the free version.
		menu.findItem(R.id.upgrade).setVisible(!RawDecoder.isFull(this));
		return super.onPrepareOptionsMenu(menu);
	}

	/* Creates the menu items */
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.gallery, menu);
		return super.onCreateOptionsMenu(menu);
	}

	private static Lock renderLock = new ReentrantLock();
	private static final int MAX_THUMB_SIZE = 20000;
	/**
	 * Filesystem root, added to the home list by getMountpoints.
	 */
	private static final File ROOT_PATH = new File("/");

	/**
	 * Array adapter over AbstractFile entries that also tracks selection by position; a new
	 * adapter is built on every showList, so a rebuild starts with nothing selected.
	 */
	private class FileAdapter extends ArrayAdapter {
		private final int layout;

		/**
		 * Only key presence counts: getView, getSelectedCount and getSelectedFiles test keys, and
		 * removeSelection deletes the key.
		 */
		private HashMap<Integer, Boolean> mSelection = new HashMap<Integer, Boolean>();
		
		/**
		 * Marks every non-directory entry both in the map and in the grid.
		 */
		public void selectAll() {
			GridView grid = (GridView) findViewById(R.id.files);
			for (int i=0;i<getCount();i++) {
				if (!files.get(i).getFile().isDirectory()) {
					mSelection.put(i, true);
					// The grid's own state too, so a later tap on the item clears it.
					grid.setItemChecked(i, true);
				}
			}
			notifyDataSetChanged();
		}

		public boolean setNewSelection(int position, boolean value) {
			// Directories are refused and leave the map unchanged, returning false.
			if (files.get(position).getFile().isDirectory()) return false;
			mSelection.put(position, value);
			notifyDataSetChanged();
			return true;
		}

		public boolean isPositionChecked(int position) {
			Boolean result = mSelection.get(position);
			return result == null ? false : result;
		}

		public Set<Integer> getCurrentCheckedPosition() {
			return mSelection.keySet();
		}

		public boolean removeSelection(int position) {
			boolean result = (mSelection.remove(position) != null);
			notifyDataSetChanged();
			return result;
		}

		public void clearSelection() {
			// A new map replaces the old one, so a key set taken earlier from
			// getCurrentCheckedPosition still shows the old keys.
			mSelection = new HashMap<Integer, Boolean>();
			notifyDataSetChanged();
		}

		/**
		 * Stores the entry list in the outer files field and picks the item layout from the saved
		 * "layout" index.
		 */
		public FileAdapter(Context context, int textViewResourceId,
				List<AbstractFile> objects) {
			super(context, textViewResourceId, objects);
			clearSelection();
			files = objects;
			int i = PreferenceManager.getDefaultSharedPreferences(getContext()).getInt("layout", 0);
			layout = ChooseLayoutAdapter.LAYOUT[i];
		}

		ExecutorService executor = Executors.newFixedThreadPool(4);

		/**
		 * Recycled views may still show another item, so background and image are reset before
		 * this position is drawn; selected items get a highlight color.
		 */
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			View v = convertView;
			if (v == null) {
				LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				
				v = vi.inflate(layout, null);
			}

			v.setBackgroundColor(Color.TRANSPARENT);
			if (mSelection.get(position) != null) {
				v.setBackgroundColor(0xFF0C8FBA);
			}

			final ImageView iv = (ImageView) v.findViewById(R.id.icon_folder);
			iv.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

			iv.setImageBitmap(null);
			// The tag holds the thread started for the item this view showed before; interrupting
			// it lets that thread drop its result.
			if (iv.getTag() != null) {
				((Thread) iv.getTag()).interrupt();
			}
			if (files.get(position).getFile().isDirectory()) {
				iv.setImageResource(R.drawable.folder_empty);
			} else {
				// The generic file icon stays as placeholder; a thumbnail thread starts only for
				// supported extensions.
				iv.setImageResource(R.drawable.file);

				if (Arrays.asList(SUPPORTED_FORMATS).contains(
						getFileEnding(files.get(position).getFile()))) {
					Thread t = new Thread() {
						public void run() {
							final Bitmap b;
							BitmapFactory.Options options = new BitmapFactory.Options();
							// inSampleSize 4 decodes a quarter of width and height, e.g. 4000x3000
							// to 1000x750; only the platform decode step uses these options.
							options.inSampleSize = SAMPLE_SIZE;
							Bitmap full = null;
							try {
								full = getAnyThumb(con,
										files.get(position).getFile()
												.getAbsolutePath(), options);
							} catch (Throwable e) {
							}
							// Skips posting when the view was rebound to another item in the
							// meantime.
							if (this.isInterrupted())
								return;
							b = full;

							runOnUiThread(new Runnable() {
								public void run() {
									// Crops only when a bitmap arrived; a null result clears the
									// image and keeps CENTER_INSIDE.
									if (b != null) {
										iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
									}
									iv.setImageBitmap(b);

								}
							});
						}
					};
					t.start();
					iv.setTag(t);
				}

			}

			TextView tt = (TextView) v.findViewById(R.id.name_folder);
			tt.setText(files.get(position).getName());
			return v;
		}

		public int getSelectedCount() {
			return mSelection.size();
		}

		/**
		 * Walks positions in order, so the result follows grid order, not the order in which items
		 * were checked.
		 */
		public List<File> getSelectedFiles() {
			List<File> res = new ArrayList<File>();
			for (int i=0;i<getCount();i++) {
				if (mSelection.containsKey(i)) {
					res.add(files.get(i).getFile());
				}
			}
			return res;
		}

	}

	/**
	 * Lists a folder's entries, or only plain files when filesOnly is set, and sorts directories
	 * first, then by case-insensitive name: "b.jpg", "A/", "a.CR2" becomes "A/", "a.CR2", "b.jpg".
	 * Returns null when listing fails.
	 */
	public static File[] orderFiles(File path, final boolean filesOnly) {
		File[] files = path.listFiles(new FileFilter() {
			
			@Override
			public boolean accept(File pathname) {
				if (!filesOnly) return true;
				return pathname.isFile();
			}
		});

		if (files == null)
			return null;

		Arrays.sort(files, new Comparator<File>() {
			public int compare(File first, File second) {
				if (first.isDirectory() == second.isDirectory())
					return first.getName().toLowerCase()
							.compareTo(second.getName().toLowerCase());
				else if (first.isDirectory() != second.isDirectory()) {
					if (first.isDirectory()) {
						return -1;
					} else {
						return 1;
					}
				} else {
					return 0;
				}
			}
		});

		return files;
	}

	/**
	 * Opens the viewer with the absolute path in the "file" extra.
	 */
	private void openRaw(File file) {
		Intent i = new Intent(this, ViewActivity.class);
		i.putExtra("file", file.getAbsolutePath());
		startActivity(i);
	}

	/**
	 * Used as inSampleSize for the platform decode of thumbnails.
	 */
	private static int SAMPLE_SIZE = 4;
    
    /**
     * Request code that onRequestPermissionsResult matches to handle the storage permission
     * answer.
     */
    private static final int REQUEST_EXTERNAL_STORAGE = 1;
}
