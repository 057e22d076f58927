package com.cyvodor.btsidol;

import android.Manifest;
import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Image Gallery screen
 * <p>
 * This activity is responsible for displaying a gallery of images to the user
 * and the user can tap any image to see an enlarged version
 * on a separate details screen {@link Gallery170943_Content}
 * 
 **/
public class Gallery170943 extends AndromoActivity implements ItemClickListener {
	
	/** flag indicating whether share is enabled for this screen */
	private static boolean shareEnabled = true;

	/** flag indicating whether the user can set wallpaper images on a device screen */
	private static boolean wallpaperEnabled = !DeviceUtils.isWallpaperUnsupported();
	
	/** a {@link ParentChecker} instance responsible for validating parent launch reachability to this activity */
	private static ParentChecker parentChecker = new ParentChecker();
	
	/** the id ShareHelper gives for what this screen shares (set during onCreate) */
	int shareId = -1;
	
	/** request code used when asking for the storage permission */
	int requestCode;
	
	/** the currently selected item index position */
	private int selectedIndex = -1;
	
	/** set while our image is being applied as wallpaper (a completion toast is shown once it is) */
	private boolean wallpaperPending = false;
	
	/** {@link android.content.BroadcastReceiver BroadcastReceiver} instance for handling ACTION_WALLPAPER_CHANGED intent messages sent by the system */
	private final BroadcastReceiver wallpaperReceiver = new WallpaperReceiver();
	
	/**
	 * private {@link android.content.BroadcastReceiver BroadcastReceiver} class for handling ACTION_WALLPAPER_CHANGED
	 * intent messages broadcast by the OS (shows a toast once our pending wallpaper is set)
	 */
	private final class WallpaperReceiver extends BroadcastReceiver {

		@Override
		public final void onReceive(Context context, Intent intent) {
			// The toast appears only for a change this screen started. Wallpaper changes made by
			// other apps are ignored.
			if (wallpaperPending) {
				Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
				// The flag is reset so that one request shows the toast only once.
				wallpaperPending = false;
			}
		}
	}
	
	
	/** onCreate calculated value for thumbnail image size */
	private int thumbnailSize = 0;
	
	/** onCreate set this to indicate the size of the column count */
	private int columnCount = 0;
	
	/** recycler view showing the photo thumbnails */
    protected RecyclerView recyclerView;
    
    /** The layout manager for the recycler view (linear or grid) */
    protected RecyclerView.LayoutManager layoutManager;
    
    /** the recycler view adapter containing the list of images */
    PhotoAdapter adapter;
    
    /** the current layout type (0 - linear, 1 - grid) */
    private int layoutType = 1;
   
	/**
	 * copies the asset at the given position to the public Pictures folder
	 * and returns a file {@link Uri} for the copy
	 * 
	 * @param position index target position to prepare image Uri
	 * @param calledFromWallpaper is caller setting a wallpaper image?
	 *            (the copy is then named "wallpaper")
	 * @return Uri reference to the file created or null if the path was missing or empty
	 */
    private Uri prepareImageUri(int position, boolean calledFromWallpaper) {
		String assetPath = getPhotoPath(position);
		
		/* always return when assetPath is missing to not fail on an invalid Uri later */
		if (assetPath == "") return null;
		
		// Now prepare Uri for image by filename
		Uri uri = Uri.parse(assetPath);	
		if (uri == null)
			return null;  /* invalid Uri */
		
		String filename = null;
		String name = null;
		String ext = null;
		
		filename = uri.getLastPathSegment();
		name = filename;
		// The extension keeps its leading dot; for example, "a.png" yields ".png".
		ext = filename.substring(filename.lastIndexOf("."));
		
		// A wallpaper copy is always named "wallpaper" plus the asset's extension. Any other copy
		// keeps the asset's own file name.
		if (calledFromWallpaper) {
			if (filename != null && !"".equals(filename)) {
				name = "wallpaper";
				ext = filename.substring(filename.lastIndexOf("."));
			} else { /* just use a default name/extension combo w/ an empty filename */
				name = "wallpaper";
				ext = ".jpg";
			}
		} else {
			// fall back to a JPG name when the asset has no file name
			if (filename == null || "".equals(filename)) {
				name = "image";
				ext = ".jpg";
			}
		}
		

		/*
		 * the copy goes into the public Pictures folder
		 */
	    File picturesDir;
	    // Below FROYO (API 8) the public Pictures directory call does not exist. The same folder
	    // is then built by hand under external storage.
	    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.FROYO) {
	        picturesDir = new File(Environment.getExternalStoragePublicDirectory(
	                Environment.DIRECTORY_PICTURES), File.separator + "BTS New");
	    } else {
	        picturesDir = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + "BTS New");
	    }
	    if(!picturesDir.exists()) {
	        picturesDir.mkdirs();
	    }

	    /* pick a unique file in the target folder */
		File f = null; String path = picturesDir.getAbsolutePath();
		if (path != null) {
			path = uniqueFilePath(path, name, ext);
		}
		if (path != null) {
			// The path is turned back into a Uri here. The same Uri is returned and used for the
			// media scan broadcast.
			uri = Uri.parse(path);
			if (uri != null)
				f = new File(uri.getPath()); // need a file object
		} else {
			 uri = null;
		}
		
		
		// copy the assets file to external storage as-is
		// and have the media scanner pick up the new file
		if (f != null) {
			AssetFileDescriptor afd;		
			try {
				// AssetFileDescriptor can only be opened for assets stored uncompressed in the
				// package. Otherwise openFd throws IOException, the trace is logged, and the Uri
				// built above is still returned.
				afd = getResources().getAssets().openFd(assetPath);
				copyAssetToFile(afd, f);
				// The scan broadcast makes the new file visible to gallery apps and the
				// MediaStore.
				sendBroadcast(new Intent(
						Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri));
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		return uri;
	}    

    
	/**
	 * used by prepareImageUri() creates unique filepath name in a given target directory
	 * 
	 * @param directory base directory path (no final slash)
	 * @param fileName the filename base-name (filenames are appended 'name', 'name1', 'name2', etc.)
	 * @param extension a suffix to append, e.g., ".jpg"
	 * @return the url of the unique file path
	 */
	private static String uniqueFilePath(String directory, String fileName, String extension) {
		String path;		
		String file = fileName + extension;

		// if path exists form a unique name ...
		File userFile = new File(directory, file);
		int count;
		// Existing files are never overwritten. If "wallpaper.jpg" exists, the loop tries
		// "wallpaper1.jpg", then "wallpaper2.jpg", and so on until a free name is found.
		for (count = 1; userFile.exists(); count++) {
			file = fileName + count + extension;
			userFile = new File(directory, file);
		}
		
		// Return the new unique file path now ...
		path = directory;
		path += File.separator + file;
		
		return "file://" + path;
	}
	
	/**
	 * copy an AssetFileDescriptor to an on-disk file (synchronous call - may block caller)
	 * 
	 * @param afd source asset file descriptor
	 * @param fileWrite destination file write
	 * @throws IOException on errors accessing files (external)
	 */
	private static void copyAssetToFile(AssetFileDescriptor afd, File fileWrite) throws IOException {
		BufferedInputStream bis = null;
		BufferedOutputStream bos = null;
    	try {
    		byte[] buff = new byte[8192]; /* 8k buff */
    		bis = new BufferedInputStream(afd.createInputStream());
    		bos = new BufferedOutputStream(new FileOutputStream(fileWrite));
    		
			int bytesRead;

			// Only bytesRead bytes are written, so a short final read does not append stale buffer
			// data.
			while ((bytesRead = bis.read(buff)) != -1) {
				bos.write(buff, 0, bytesRead);
			}
		} catch (IOException e) {
			e.printStackTrace();
			throw(e); /* rethrow e for caller to try to recover */
		} finally {
			// Closing the buffered output stream flushes its last bytes to disk. A failure while
			// closing is rethrown like a copy failure.
			try {
				if (bis != null)
					bis.close();
				if (bos != null)
					bos.close();
			} catch (IOException e) {
				e.printStackTrace();
				throw(e); /* rethrow e for caller to try to recover */
			}
		}
		
		return; /* success */		
    }
	
	/**
	 * Gets the asset path of the content at the given array index
	 * 
	 * Note: relies on the resources key array "Gallery170943_photo_files" <br />
	 * Note: 0 based reference to array (1st element has index 0, 2nd has 1, etc.)
	 * Note: @ index i, path is 'Gallery170943/gallery_846651_702461_170943/' + array[i]
	 * @param index the gallery item entry id
	 * @return the asset path of the entry, or "" if the entry is empty
	 */
    private String getPhotoPath(int index) {
    	// The position comes from the adapter, which counts entries of
    	// Gallery170943_photo_index_files, but here it indexes Gallery170943_photo_files. Both
    	// arrays must list the same images in the same order, and this one must be at least as
    	// long.
    	String array[] = getResources().getStringArray(R.array.Gallery170943_photo_files);
    	
    	String photoFile;
		// An empty array entry yields "", and every caller checks for "" before using the path.
		if (!"".equals(array[index]))
			photoFile = "Gallery170943/gallery_846651_702461_170943" + "/" + array[index];
		else
			photoFile = "";
		
		return photoFile;
	}
	
	/** Set wallpaper using a given catalog item (adapter array index)
	 * 
	 * @param index the position in the array of the selected item (0 based system, 0 .. n-1) */
    private void applyWallpaper(int index) {
		// Because of this early return, the else-if branch below is always taken when the first
		// test fails.
		if (!wallpaperEnabled)
			return;
		
		// The stream is written directly only on API levels below 9 without chooser support. Every
		// other case goes through the "Set As" chooser.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD && !WallpaperUtils.isChooserSupported()) {
			/* older devices: set the wallpaper straight from the asset stream */
			String assetPath = getPhotoPath(index);
			if (assetPath != "") {				
				InputStream stream;
				try {
					// The flag must be set before setStream, because the system broadcast follows
					// the change. It is cleared again on failure.
					wallpaperPending = true; /* flag for receiver to display Toast on receipt */
					
					stream = getResources().getAssets().open(assetPath);
					
					WallpaperManager.getInstance(Gallery170943.this).setStream(stream);
					stream.close();
					getActivityTitleForAnalytics();
				} catch (IOException e) {
					wallpaperPending = false;
					Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
				}
			}
		} else if (wallpaperEnabled) {
			// use the Intent API to set image with "Set As" chooser
			
			final String filename = getPhotoPath(index);
			if (filename != "") {
				/* copy the asset to external storage so another app can read it */
				Uri uri = prepareImageUri(index, wallpaperEnabled);
				
				File imageFile = null; String path = null; String mimeType = null; Uri result = null;
				imageFile = new File(uri.getPath());
				if (imageFile != null) {
					path = imageFile.getAbsolutePath();
					String[] projection = new String[] { MediaStore.Images.ImageColumns._ID };
					String selection = MediaStore.Images.ImageColumns.DATA + "=? ";
					String[] selectionArgs = new String[] { path };
					Cursor c = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, selection, selectionArgs, null);
					
					/* if path already exists in the MediaStore its ID is used,
					 * otherwise the path is inserted
					 */
				    if (c != null && c.moveToFirst()) {
					    int id = c.getInt(c.getColumnIndex(MediaStore.Images.ImageColumns._ID));
					    result = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
				    } else if (imageFile.exists()) {
						ContentValues intentValues = new ContentValues();
						intentValues.put(MediaStore.Images.ImageColumns.DATA, path);
						result = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, intentValues);
					}
				    if (c != null)
				    	c.close();
				    mimeType = "image/*";
				}
			
				if (result != null) {
					final Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
					intent.setDataAndType(result, mimeType);
					intent.putExtra("mimeType", mimeType);
					// The grant flags let the app picked in the chooser read the content Uri.
					intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
					final Intent chooser = Intent.createChooser(intent,
							getString(R.string.set_as_chooser_title));
					// The chooser is started in a new task.
					chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

					getActivityTitleForAnalytics();

                    // If no activity can handle the chooser, an alternative picker is tried first.
                    // When there is none, the asset stream is written directly, as on old devices.
                    try {
                        wallpaperPending = true; /* flag for receiver to display Toast on receipt */
                        startActivity(chooser);
                    } catch (ActivityNotFoundException e) {
                        /* try the other approach ... */
                        if (WallpaperUtils.hasAlternativePicker())
                            WallpaperUtils.showAlternativePicker(Gallery170943.this);
                        else try {
                            if (filename != "") {
                                InputStream stream;
                                try {
                                    wallpaperPending = true;

                                    stream = getResources().getAssets().open(filename);

									WallpaperManager.getInstance(Gallery170943.this).setStream(stream);
                                    stream.close();
                                    getActivityTitleForAnalytics();
								} catch (IOException e2) {
                                    wallpaperPending = false;
                                    Toast.makeText(Gallery170943.this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
								}
							}
						} catch (NullPointerException e2) {
							/* assure nothing bad happens ... */
						}
					}
				}
			}
		}
	}
	
	/** Handles selecting index/image from the photo gallery 
	 * 
	 * @param dataPosition the position in the active adapter array of the selected item (0 <= position < n)
	 **/
	
	@Override
	public final void onItemClick(int dataPosition) {
		Class<?> cls;
		try {
			// The details class is looked up by name. If it cannot be found, the tap does nothing.
			cls = Class.forName("com.cyvodor.btsidol.Gallery170943_Content");
			Intent i = new Intent(this, cls);
			
			// Clear any currently activated Content Activities on screen
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			
			// we pass data so we can reference and display image in next screen
			i.putExtra("index_position", dataPosition);
			
			ActivityNavigator.start(this, i);
		} catch (ClassNotFoundException e) {
			return;
		}
	}
	
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Gallery170943_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Photo Index";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.check(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onBackPressed()
	 */
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onContextItemSelected(android.view.MenuItem)
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id carries the adapter position, because onCreateContextMenu adds each entry
		// with the position as its id. The group id selects the action: 1 is wallpaper, 3 is
		// share.
		int position = item.getItemId();
		// getAdapterPosition returns -1 (NO_POSITION) when the holder no longer maps to an item.
		// Such entries are passed to the superclass unhandled.
		if (position != RecyclerView.NO_POSITION) {
			switch (item.getGroupId()) {
			case 1: /* wallpaper group id */
				if (wallpaperEnabled) {
					// The request code and position are kept in fields because the permission
					// result arrives later in onRequestPermissionsResult. That callback reads
					// pendingPosition, and its case 2 must match this value.
					requestCode = 2; /* wallpaper set requestCode */
					pendingPosition = position;
					
					if (android.support.v4.content.ContextCompat.checkSelfPermission(
							this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
							!= PackageManager.PERMISSION_GRANTED) {
						/* explain why the permission is needed before asking again */
						if (ActivityCompat.shouldShowRequestPermissionRationale(this,
								Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
							
						      /* asks for the permission once the positive button is clicked */
					         DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
					            public void onClick(DialogInterface dialog, int which) {
					               switch (which){
					               case DialogInterface.BUTTON_POSITIVE:
					                  ActivityCompat.requestPermissions(Gallery170943.this,
					    						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					    						requestCode);
					                  break;
					               }
					            }
					         };
					         
					         new android.support.v7.app.AlertDialog.Builder(this)
					         .setMessage(getString(R.string.file_save_permission_request))
					         .setPositiveButton(android.R.string.ok, buttonListener)
					         .setNegativeButton(android.R.string.cancel, buttonListener)
					         .create().show();
						} else	ActivityCompat.requestPermissions(this,
						   new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						   requestCode);
					} else /* already have permission, let implementation set the wallpaper */
							applyWallpaper(pendingPosition);
				}
				break;
			case 2:
				break;
			case 3: /* share group id */
				if (shareEnabled) {
					Intent intent = null;
					if (shareEnabled) {
						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("image/jpeg");

				    	String filename = getPhotoPath(position);
						if (filename != "") {						
							// The shared stream is a content Uri, with the asset path appended
							// after the provider authority.
							intent.putExtra(Intent.EXTRA_STREAM , Uri.parse("content://com.example.btsidol.provider.FileAssetProvider/" + filename));
							intent = Intent.createChooser(intent,
									getString(R.string.share_using)); 	 

						} else	intent = null;
					}
					
					if (intent != null) {
						startActivity(intent); /* show the share chooser */							
					} return true;
				}
				break;
			default:
				return super.onContextItemSelected(item);
			}
		} else return super.onContextItemSelected(item);
		
		return true;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		/* filter for receiving wallpaper change broadcasts from the OS */
		IntentFilter wallpaperFilter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
		// This registration is paired with unregisterReceiver in onDestroy. Moving only one of the
		// two calls either leaks the receiver or makes unregister throw.
		registerReceiver(wallpaperReceiver, wallpaperFilter);
		
		// read the share id value on first use
		if (shareId == -1) {
			// The share id is read only while it still holds the -1 default.
			shareId = ShareHelper.getShareId(this);
		}
		
		setToolbarTitle(R.string.Gallery170943_activity_title); // set actionbar text

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
        if (recyclerView != null) {
			// Define responsive columns based on screen width
			WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
			Display display = wm.getDefaultDisplay();
			// Thumbnails start at a third of the shorter screen side, so at least three fit across
			// either orientation. For example, 1920x1080 gives min(640, 360) = 360.
			thumbnailSize = Math.min(display.getWidth() / 3, display.getHeight() / 3);
			// Integer division rounds the column count down. With the 1920x1080 example, 1920 /
			// 360 = 5.
			columnCount = display.getWidth() / thumbnailSize;
			// The count is rounded up whenever the width doesn't divide evenly. In the example, 5
			// < 5.33, so there are 6 columns. An exact fit like 1080 / 360 = 3 stays at 3.
			if (columnCount < ((double) display.getWidth() / (double) thumbnailSize))
				columnCount++;
			
			// The size is recomputed from the final column count so the thumbnails fill the width
			// exactly. In the example, 1920 / 6 = 320 px each, which is a little smaller than the
			// first estimate.
			thumbnailSize = display.getWidth() / columnCount;
			
	        recyclerView.setHasFixedSize(true);
	        
			// Layout type 1 uses a grid with the computed column count. Any other value falls back
			// to a single-column list.
			switch (layoutType) {
	        case 0 /* LINEAR */ :
	        	layoutManager = new LinearLayoutManager(this);
	        	break;
	        case 1 /* GRIDVIEW */ :
	        	layoutManager = new GridLayoutManager(this, columnCount);
	        	break;
			default :
				layoutManager = new LinearLayoutManager(this);
				break;
			} // selection layout type
			
			recyclerView.setLayoutManager(layoutManager);

            adapter = new PhotoAdapter(this, thumbnailSize, this);
            // Spacing is added only in grid mode. There the column count already fixes each cell's
            // width.
            if (layoutType == 1 /* Grid type, not linear */) {
            	recyclerView.addItemDecoration(new SpacingItemDecoration(this, 4.0F));
			}
            recyclerView.setAdapter(adapter);
        }
				
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}


	/* (non-Javadoc)
	 * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onDestroy()
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		// This must match the registration in onCreate for the same receiver instance.
		unregisterReceiver(wallpaperReceiver);
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}
	
	


	/** position of pending wallpaper request while waiting for permission */
	private int pendingPosition;	
	 /* @see android.app.Activity#onPause()
	 */
	@Override
	protected void onPause() {
		super.onPause();
	}

	/* (non-Javadoc)
	 * @see android.support.v4.app.ActivityCompat.OnRequestPermissionsResultCallback#onRequestPermissionsResult(int, java.lang.String[], int[])
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String permissions[], int[] grantResults) {

		switch (requestCode) {
		case 2: // Permission for WRITE_EXTERNAL_STORAGE (wallpaper operations)
		{
			// grantResults can be empty when the permission request is interrupted. That case
			// counts as not granted.
			if (grantResults.length > 0
		            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

				// This applies the wallpaper for the position saved when the context menu item was
				// chosen.
				applyWallpaper(pendingPosition);
			} /* else -- denied, nothing to do */
			return;
		}
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.photo_index_main);
	}

	/**
     * Adapter supplying the photo thumbnails of the index
     */
	public final static class PhotoAdapter extends RecyclerView.Adapter {
		
		/**
		 * {@link RecyclerView.ViewHolder} for PhotoAdapter entries
		 * 
		 * This internal class holds the thumbnail and handles view events (click, context menu) for photo display items.
		 */
        public final static class PhotoViewHolder extends RecyclerView.ViewHolder 
        implements View.OnClickListener, View.OnCreateContextMenuListener
        {
            /** thumbnail image view */
            ImageView thumbnail = null;
            
            /** listener to forward received click events to listening activity */
            private ItemClickListener clickListener;
            
            /**
             * Create a PhotoViewHolder using the given view instance
             * 
             * @param view source view
             * @param size thumbnail width and height
             * @param itemClickListener the click handler to register click events with on view clicks
             */
            public PhotoViewHolder(View view, int size, ItemClickListener itemClickListener) {
                super(view);
                
                clickListener = itemClickListener;
                view.setOnClickListener(this);
                // The context menu is attached only if at least one of its actions is enabled.
                // Otherwise a long press would open an empty menu.
                if (wallpaperEnabled || shareEnabled)
                	view.setOnCreateContextMenuListener(this);
                thumbnail = (ImageView) view.findViewById(R.id.thumbnail);

                if(thumbnail != null) { // size of thumbnail
					// Each thumbnail is forced to a square of the computed size.
					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
					thumbnail.setLayoutParams(params);
				}
            }

            /** Handle click events on ViewHolder instance by calling the click handler */
            @Override
            public final void onClick(View view) {
                if (clickListener != null) {
                    // The position is read at click time, so it reflects the current adapter order
                    // rather than the order at bind time.
                    final int position = getAdapterPosition();
                    clickListener.onItemClick(position);
                }
            }

			@Override
			public final void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
				final int position = getAdapterPosition();
				menu.setHeaderTitle(R.string.photo_context_menu_title);
				if (wallpaperEnabled)
					menu.add(1, position, 0, R.string.photo_context_menu_wallpaper);
				if (shareEnabled)
					menu.add(3, position, 0, R.string.photo_context_menu_share);
			}
        }
		
        /* support data structures for PhotoAdapter implementation ... */
        private ImageCache imageCache = null;
        private final LayoutInflater inflater;

        /** resource id of the string array listing the index images */
        int indexFilesArrayId = R.array.Gallery170943_photo_index_files;
        
        /** Array of photo index entries */
        String[] photoFiles;
        
        /** listener notified when an entry is clicked */
        private ItemClickListener itemClickListener;

        /** target image size for scaled bitmap thumbnails */
        private int thumbnailSize;

        Resources resources;
		
        /**
         * initialize the data model for this adapter and register the activity to receive click events
         *
         * @param context the screen's context
         * @param size the thumbnail dimension (x, y)
         * @param itemClickListener the application's item click listener
         */
        public PhotoAdapter(Context context, int size, ItemClickListener itemClickListener) {
            inflater = LayoutInflater.from(context);
            imageCache = ImageCache.getInstance(context);
            
            resources = context.getResources();
            photoFiles = resources.getStringArray(indexFilesArrayId);

            thumbnailSize = size;

            this.itemClickListener = itemClickListener;
        }

        /* (non-Javadoc)
         * @see android.support.v7.widget.RecyclerView.Adapter#getItemCount()
         */
        @Override
        public final int getItemCount() {
            // The number of entries comes from the index (thumbnail) array only.
            return photoFiles.length;
        }
        
        /* (non-Javadoc)
         * @see android.support.v7.widget.RecyclerView.Adapter#onBindViewHolder(android.support.v7.widget.RecyclerView.ViewHolder, int)
         */
        @Override
        public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        	PhotoViewHolder viewHolder = (PhotoViewHolder) holder;
        	
        	if (viewHolder != null && viewHolder.thumbnail != null) {
				// This builds the same asset folder prefix as getPhotoPath, but reads the
				// thumbnail (index) array. A change to the folder name must be made in both
				// places.
				final String filename = "Gallery170943" + "/gallery_" +
							"846651_702461_" +
							"170943" + "/" + photoFiles[position];
					
				//
				// Get the image from the image cache
				//
				ImageLoadTask task = new ImageLoadTask(viewHolder.thumbnail, filename); // build the task and set the ImageView called below
				// The tag records which file this recycled view is waiting for. It is cleared when
				// the cache hands back the drawable immediately.
				viewHolder.thumbnail.setTag(filename);			
				BitmapDrawable d = imageCache.getDrawable(filename, task);
				if (d != null) {
					viewHolder.thumbnail.setImageDrawable(d);
					viewHolder.thumbnail.setTag(null);
				}
			}
        }

        /**
         * Create a new ViewHolder instance for this adapter
         *
         * @param parentView the parent view
         * @param viewType not used, all entries share one layout
         * @return the new instance
         */
        @Override
        public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parentView, int viewType) {
        	Context context = parentView.getContext();
			LayoutInflater inflater = LayoutInflater.from(context);
			// attachToRoot is false because RecyclerView attaches item views itself.
			View view = inflater.inflate(R.layout.index_grid_entry, parentView, false);
            return new PhotoViewHolder(view, thumbnailSize, itemClickListener);
        }
    }
	
}
