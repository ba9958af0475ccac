/*
 * Shows a list of stored snapshot and video files under a per-server media folder on external
 * storage, and lets the user move between folders, open a file in FileViewerActivity, share it or
 * delete it. onCreate fixes the filters and start folder, then init builds the state in a set
 * order: path first, then its components, then the list contents, then the adapter that wraps that
 * list, then the buttons and list view that use the adapter. Every later move (item click, up
 * button, back key, delete) changes path, refills fileList in place and calls
 * notifyDataSetChanged. The up button and back key stop at base_path.
 */
package com.selsalin.ui.gui.media;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.selsalin.avapi.support.SelsalinGlobals;
import com.selsalin.avapi.support.SelsalinUtils;
import com.selsalin.core.VipdroidApplication;
import com.selsalin.remotevip.R;
import com.selsalin.ui.gui.SelsalinUIMain;
import com.selsalin.ui.gui.UiUnitSettings;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class FileBrowserActivity extends Activity{

	/**
	 * Wraps fileList directly, so fileList must be cleared and refilled in place, never replaced,
	 * or the list view would keep showing the old entries.
	 */
	ArrayAdapter<Item> adapter;
	/**
	 * Path components of the current folder; for "/a/b" it holds "", "a" and "b", and the last
	 * entry is removed when going up.
	 */
	ArrayList<String> pathDirsList = new ArrayList<String>();
	private String chosenFile;

	private List<Item> fileList = new ArrayList<Item>();
	private File base_path=null;
	private File path = null;
	private boolean showHiddenFilesAndDirs = true;

	/**
	 * True when the list holds only the "Directory is empty" placeholder, so clicks and shares on
	 * that row are ignored.
	 */
	private boolean directoryShownIsEmpty = false;
	private String filterImgExtension = null;
	private String filterVidExtension = null;

	public final static String INTENT_ACTION_SELECT_DIR = "com.selsalin.comelitvip.ui.gui.media.SELECT_DIRECTORY_ACTION";
	public final static String INTENT_ACTION_SELECT_FILE = "com.selsalin.comelitvip.ui.gui.media.SELECT_FILE_ACTION";

	private static final int SELECT_DIRECTORY = 1;
	private static final int SELECT_FILE = 2;

	/**
	 * Static, so the value set by the last onCreate is what the filter in loadFileList reads.
	 */
	private static int currentAction = -1;
	private static final String LOGTAG = "SelsalinVipDroid";

	/**
	 * Set true in onCreate and false only by the close button.
	 */
	public static boolean is_shown = false;

	//entry point of the activity
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(LOGTAG, "[BROWSER] FileBrowserActivity onCreate");
		setContentView(R.layout.filebrowser_layout);

		// Start folder is external storage, then the media folder, then the server name, ending in
		// a separator.
		String base_path = 
				Environment.getExternalStorageDirectory() + File.separator + SelsalinGlobals.base_media_url + File.separator + 
						UiUnitSettings.getServerName() + File.separator;

		is_shown = true;

		currentAction = SELECT_FILE;
		showHiddenFilesAndDirs = false;
		filterImgExtension = "jpg";
		filterVidExtension = "mp4";


		init(base_path);



	}

	/**
	 * Order matters: loadFileList needs path, createFileListAdapter needs the filled fileList, and
	 * initializeFileListView needs the adapter.
	 */
	private void init(String startDir) {
		setInitialDirectory(startDir); 
		parseDirectoryPath();
		loadFileList();
		createFileListAdapter();
		initializeButtons();
		initializeFileListView();
		updateCurrentDirectoryTextView();
		Log.d(LOGTAG, path.getAbsolutePath());
	}

	@Override
	protected void onStart() {
		super.onStart();
		Log.d(LOGTAG, "[BROWSER] FileBrowserActivity onStart");
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.d(LOGTAG, "[BROWSER] FileBrowserActivity onResume");
		VipdroidApplication.activityResumed(false);
	}

	@Override
	public void onStop() {
		super.onStop();
		Log.d(LOGTAG, "[BROWSER] FileBrowserActivity onStop");
		VipdroidApplication.activityPaused();
		
		// The browser is closed whenever it stops being visible, so coming back to it always runs
		// onCreate again and reloads from the start folder.
		finish();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.d(LOGTAG, "[BROWSER] FileBrowserActivity onDestroy");
	}

	/*
	 * sets the initial directory to be shown when the browser is launched
	 */
	private void setInitialDirectory(String requestedStartDir) {
		// Creates the requested folder if missing and adopts it only if it is then a directory;
		// otherwise falls back to external storage when it is readable, or to "/". In the fallback
		// cases base_path stays null, so the up button remains disabled and back always leaves the
		// activity.
		if (requestedStartDir!= null && requestedStartDir.length()>0){
			File tempFile = new File(requestedStartDir);
			if(!tempFile.exists()){
				if (!tempFile.mkdirs()){
					Log.w(LOGTAG, "[VEDO] Error creating path:"+tempFile);

					Toast.makeText(
							SelsalinGlobals.appContext, 
							SelsalinGlobals.appContext.getResources().getText(R.string.error_create_rootdir),
							Toast.LENGTH_SHORT).show();
				};

			}

			if(tempFile.isDirectory())

			{
				path = tempFile;
				this.base_path = new File(requestedStartDir);
			}
		}

		if (path == null) {
			if (Environment.getExternalStorageDirectory().isDirectory() && Environment.getExternalStorageDirectory().canRead()) {
				path = Environment.getExternalStorageDirectory();
			} else {
				path = new File("/");
			}
		}
	}

	// splits the current path into its directory components
	private void parseDirectoryPath() {
		pathDirsList.clear();
		String pathString = path.getAbsolutePath();
		String[] parts = pathString.split("/");
		int i = 0;
		while(i < parts.length) {
			pathDirsList.add(parts[i]);
			i++;
		}
	}

	private void initializeButtons() {
		Button upDirButton = (Button) this.findViewById(R.id.upDirectoryButton);
		upDirButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Same step order as onBackPressed: move path up, refill the shared list, redraw
				// it, then refresh the button state.
				loadDirectoryUp();
				loadFileList();
				adapter.notifyDataSetChanged();
				updateCurrentDirectoryTextView();
			}
		});
		upDirButton.setEnabled(false);
		
		Button closeButton = (Button) this.findViewById(R.id.closeBrowserButton);
		closeButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Log.d(LOGTAG,"onclick for closeButton");
				finish();
				is_shown = false;
			}
		});
	}

	// when pressing UP button, to go to parent directory
	private void loadDirectoryUp() {
		// present directory removed from list
		String s = pathDirsList.remove(pathDirsList.size() - 1);
		// path modified to exclude present directory
		path = new File(path.toString().substring(0,path.toString().lastIndexOf(s)));
		// Clears the list at once so a redraw before loadFileList runs does not show rows from the
		// folder just left.
		fileList.clear();
	}

	// enables the UP button unless the base directory is being shown
	private void updateCurrentDirectoryTextView() {
		// File.compareTo compares pathnames, so the button is enabled only when path differs from
		// base_path; with either one null, res stays 0 and the button is disabled.
		int res = 0;
		if (path!=null && base_path!=null)
			res =path.compareTo(base_path);

		Button bupDirectory = (Button)findViewById(R.id.upDirectoryButton);
		bupDirectory.setEnabled(res!=0);
	}

	// shows a long toast message
	private void showToast(String message) {
		Toast.makeText(
				SelsalinUIMain.mContext, 
				message,
				Toast.LENGTH_LONG).show();
	}

// initializes the main ListView of the component
	private void initializeFileListView() {
		ListView lView = (ListView)this.findViewById(R.id.fileListView);
		LinearLayout.LayoutParams lParam = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.FILL_PARENT);
		lParam.setMargins(15, 5, 15, 5);
		lView.setAdapter(this.adapter);

		lView.setOnItemClickListener(new AdapterView.OnItemClickListener() 
		{
			public void onItemClick(
					AdapterView<?> parent, 
					View view, 
					int position, 
					long id) 
			{
				// The clicked row's name is joined onto the current folder; the placeholder row
				// also lands here, but it is not a real directory, so it falls through to the file
				// branch, where directoryShownIsEmpty stops it.
				chosenFile = fileList.get(position).file;
				File sel = new File(path + "/" + chosenFile);
				Log.d(LOGTAG, "Clicked:"+chosenFile);
				if (sel.isDirectory()) {
					if (sel.canRead()) {
						// Adds chosen directory to list
						pathDirsList.add(chosenFile);
						path = new File(sel + "");
						Log.d(LOGTAG, "Just reloading the list");
						loadFileList();
						adapter.notifyDataSetChanged();
						updateCurrentDirectoryTextView();
						Log.d(LOGTAG, path.getAbsolutePath());
					}
					else {
						{
							showToast("Path does not exist or cannot be read");
						}
					}
				}

				// a file was picked: open it in the viewer

				else {

					Log.d(LOGTAG, "item clicked");
					if (! directoryShownIsEmpty) {
						Log.d(LOGTAG, "File selected:"+ chosenFile);

						String fullFilePath=sel.getAbsolutePath();							
						showMediaFile(fullFilePath, SelsalinUtils.getFileDetails(fileList.get(position).file));
					}
				}
			}
		});

		lView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
		{
			// when long tapping on a file

			public boolean onItemLongClick(
					AdapterView<?> parent, 
					View view, 
					final int position, 
					long id) 
			{

				AlertDialog.Builder b = new AlertDialog.Builder(FileBrowserActivity.this);
				b.setTitle(R.string.action_choice)
				.setItems(R.array.actions_on_files_array, new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						// Index 0 of the actions array shares the file and index 1 deletes it; any
						// other index is only logged.
						switch (which) {
						case 0:
							chosenFile = fileList.get(position).file;
							File sel = new File(path + "/" + chosenFile);
							Log.d(LOGTAG, "Sharing:"+chosenFile);
							if (sel.isFile()) 
							{
								Log.d(LOGTAG, "item clicked");
								if (!directoryShownIsEmpty) {
									Log.d(LOGTAG, "File selected:"+ chosenFile);
									// share the file through a chooser

									if (SelsalinUIMain.mContext!=null){
										Intent  shareIntent = new Intent(android.content.Intent.ACTION_SEND);
										Uri itemUri = Uri.fromFile(sel);

										// The MIME type is chosen by suffix alone: a name ending
										// in ".mp4" is sent as video, anything else as a JPEG
										// image.
										if (chosenFile.endsWith(".mp4")){
											shareIntent.setType("video/mp4");
										} else {
											shareIntent.setType("image/jpg");
										}

										shareIntent.putExtra(Intent.EXTRA_STREAM, itemUri);

										SelsalinUIMain.mContext.startActivity(Intent.createChooser(shareIntent, 
												SelsalinGlobals.appContext.getText(R.string.share_title)));
									}
								}
							}
							break;
						case 1:
							chosenFile = fileList.get(position).file;
							sel = new File(path + "/" + chosenFile);
							Log.d(LOGTAG, "Deleting:"+chosenFile);
							if (sel.isFile()) 
							{
								// The toast only when the file is really gone.
								if (sel.delete())
									Toast.makeText(
											SelsalinGlobals.appContext, 
											SelsalinGlobals.appContext.getResources().getText(R.string.file_deleted),
											Toast.LENGTH_SHORT).show();
								// The list is reloaded whether or not the delete succeeded, so the
								// view always matches what is on disk.
								loadFileList();
								adapter.notifyDataSetChanged();
								updateCurrentDirectoryTextView();

							}

							break;
						default:
							Log.w(LOGTAG, "Chosen item "+ which);
							break;
						}

					}
				});
				AlertDialog ad = b.create();
				ad.show();

				return true;
			}
		});

	}

	// creates the player activity calling the appropriate activity according to the file extension
	private void showMediaFile(String fullFilePath, String details) {
		Intent fileViewerIntent = new Intent(SelsalinGlobals.appContext, FileViewerActivity.class);
		// The intent is launched through SelsalinUIMain.mContext rather than this activity. This
		// flag lets the start succeed from a context that is not an activity.
		fileViewerIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		// Only one of the two extras is set, which tells FileViewerActivity whether to show a
		// video or an image.
		if (fullFilePath.endsWith(".mp4")){
			fileViewerIntent.putExtra(FileViewerActivity.INTENT_ACTION_VIDEO, fullFilePath);
		} else {
			fileViewerIntent.putExtra(FileViewerActivity.INTENT_ACTION_IMAGE, fullFilePath);
		}
		fileViewerIntent.putExtra(FileViewerActivity.INTENT_ACTION_DETAILS, details);

		SelsalinUIMain.mContext.startActivity(fileViewerIntent);

	}

// loads the list of files to be shown with the selected filters
	private void loadFileList() {
		try{
			// Recreates the current folder if it has gone missing, so the browser still opens on
			// an empty folder instead of failing.
			path.mkdirs();
		}
		catch(SecurityException e){
			Log.e(LOGTAG, "unable to write on the sd card ");
		}
		fileList.clear();

		if(path.exists() && path.canRead()) {
			FilenameFilter filter = new FilenameFilter() {
				public boolean accept(File dir, String filename) {
					File sel = new File(dir, filename);
					// With showHiddenFilesAndDirs false, only readable entries are kept.
					boolean showReadableFile = showHiddenFilesAndDirs || sel.canRead();

					// only directories appear on the directory selection list
					if (currentAction == SELECT_DIRECTORY) {
						return sel.isDirectory() && showReadableFile;
					}

					if (currentAction == SELECT_FILE) 
					{
						// only files matching a particular extension appear on the FILE selection list

						if ( sel.isFile() &&  filterVidExtension!=null && filterImgExtension!=null)
						{
							// Files must end in "jpg" or "mp4"; directories skip this test and are
							// kept if readable, then narrowed further in the loop below.
							return (showReadableFile && ( sel.getName().endsWith(filterImgExtension)	|| sel.getName().endsWith(filterVidExtension)));
						}
						else return showReadableFile;
					}

					return true;
				}
			};
			
			String[] fList = path.list(filter);
			
			directoryShownIsEmpty = false;
			
			int fin_i=0;
			
			for (int i = 0; i < fList.length; i++) {
				File sel = new File(path, fList[i]);
				
				// Icon by suffix: "jpg" gets the eye icon, "mp4" the camera icon, other names the
				// generic file icon, and a directory always gets the folder icon.
				int drawableID = R.drawable.file_icon;
				
				if (sel.getName().endsWith("jpg")){
					drawableID=R.drawable.eye_v;
				} else if (sel.getName().endsWith("mp4")){
					drawableID=R.drawable.camera_v;					
				}
				
				boolean isDir = sel.isDirectory();
				
				if (sel.isDirectory()) {
					drawableID=R.drawable.folder_icon;					
					// Only the snapshot and video subfolders are listed; every other directory is
					// skipped.
					if(!(sel.getPath().endsWith(SelsalinGlobals.base_snap_url) || sel.getPath().endsWith(SelsalinGlobals.base_video_url))) {
						continue;
					}					
				} 
				
				fileList.add(fin_i, new Item(fList[i], drawableID, isDir));
				fin_i++;					
			}
			
			// An empty result gets one placeholder row with icon -1, which the adapter shows with
			// no image; otherwise rows are sorted by name ignoring case.
			if (fileList.size() == 0) {
				directoryShownIsEmpty = true;
				fileList.add(0, new Item("Directory is empty", -1, true));
			} else {
				Collections.sort(fileList, new ItemFileNameComparator());
			}

		}
		else {
			Log.e(LOGTAG, "path does not exist or cannot be read");
		}
	}

	// sets the adapter used to build the main file selection list
	// it includes adapting the preview of files and the sizes of the objects
	private void createFileListAdapter() {
		if (SelsalinUIMain.mContext ==null){
			Log.w(LOGTAG, "SelsalinUIMain.mContext is null");
		} else {

			// The adapter is created only when SelsalinUIMain.mContext is set; otherwise adapter
			// stays null.
			adapter = new ArrayAdapter<Item>(SelsalinUIMain.mContext, 
					R.layout.filebrowser_item, R.id.mediaItemTitle, fileList) {

				@Override
				public View getView(int position, View convertView, ViewGroup parent) {

					// Each row is inflated fresh rather than reusing convertView.
					View view = ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.filebrowser_item, null);
					TextView textView = (TextView) view.findViewById(R.id.mediaItemTitle);

					int drawableID = 0;
					if (fileList.get(position).icon != -1) {
						drawableID = fileList.get(position).icon;
					}

					textView.setText(fileList.get(position).file);

					if (! fileList.get(position).is_dir) 

					{
						// A file row shows the camera name from SelsalinUtils when it is
						// non-empty, otherwise the raw file name; a folder row shows the snapshot
						// or memo label for the two known folders.
						String cam = SelsalinUtils.getFileCamera( fileList.get(position).file);
						if (cam.length()>0)
							textView.setText( cam ); 
					}

					if (! fileList.get(position).is_dir ) 
					{
						
					}
					// label or description displayed
					else {
						if (fileList.get(position).file.equals (SelsalinGlobals.base_snap_url)){

							textView.setText(getResources().getString(R.string.snap_txt));
						} else if (fileList.get(position).file.equals (SelsalinGlobals.base_video_url)){

							textView.setText(getResources().getString(R.string.memo_txt));
						}
					}

					ImageView img = (ImageView) view.findViewById(R.id.imageItem);
					img.setImageResource(drawableID);

					if (! fileList.get(position).is_dir )  {
						TextView TVdate = (TextView) view.findViewById(R.id.mediaItemDetails);
						TVdate.setVisibility(View.VISIBLE);
						TVdate.setText(SelsalinUtils.getFileDetails(fileList.get(position).file));
					} 

					textView.setEllipsize(null);

					// set object properties
					final float scale = SelsalinUIMain.mContext.getResources().getDisplayMetrics().density;
					// Converts 3 dp to pixels, rounding to nearest: at density 2.0 it is 3*2+0.5 =
					// 6.5, truncated to 6 px.
					int dp3 = (int) ( 3 * scale + 0.5f);
					textView.setCompoundDrawablePadding(dp3);

					return view;
				}
			};
		}

	}

	/**
	 * One list row: the name relative to the current folder, a drawable resource id (-1 for no
	 * image) and whether it counts as a folder.
	 */
	private class Item {
		public String file;
		public int icon;
		public boolean is_dir;

		public Item(String file, Integer icon, boolean isDir) {
			this.file = file;
			this.icon = icon;
			this.is_dir = isDir;
		}

		@Override
		public String toString() {
			return file;
		}
	}

	//class allowing to compare the items of the list according to the filename
	private class ItemFileNameComparator implements Comparator<Item> {
		@SuppressLint("DefaultLocale")
		public int compare(Item lhs, Item rhs) {			
			// Both names are lower-cased before comparing, so "B.jpg" sorts after "a.jpg".
			return lhs.file.toLowerCase().compareTo(rhs.file.toLowerCase());
		}
	}

	// returns the spare space (in bytes) available on the file system of the given path
	public static long getFreeSpace(String path)
	{
		StatFs stat = new StatFs(path);
		// The int block count is cast to long before multiplying so large sizes do not overflow:
		// 1,000,000 blocks of 4096 bytes give 4,096,000,000, more than an int can hold.
		long availSize = (long) stat.getAvailableBlocks()*stat.getBlockSize();
		return availSize;
	}    

	@Override
	public void onBackPressed() {

		int res = 0;
		if (path!=null && base_path!=null)
			res =path.compareTo(base_path);

		// Back moves up one folder until the base folder is reached, and only there closes the
		// activity.
		if (res!=0) {

			loadDirectoryUp();
			loadFileList();
			adapter.notifyDataSetChanged();
			updateCurrentDirectoryTextView();

		} else {
			super.onBackPressed();
		}
	}
}
