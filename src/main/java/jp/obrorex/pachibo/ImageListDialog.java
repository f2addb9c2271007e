/*
 * Lets the user edit a list of image paths in a full-screen dialog. The paths list is shared by
 * reference with ImagePathAdapter, so addPath, onActivityResult and the removal confirmation
 * change it directly. refreshList only tells the list view to redraw. Row thumbnails come from a
 * ThumbnailLoader built without an application context, so it uses the disk cache but no in-memory
 * cache. Paths added before onCreateDialog show at once, and an empty list sends the user straight
 * to ImageManager.
 */
package jp.obrorex.pachibo;
import androidx.fragment.app.DialogFragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists image paths as thumbnails. A long press offers removal, the reference button adds paths
 * from ImageManager, and onDestroyView passes the current list to the listener if one is set.
 */
public class ImageListDialog extends DialogFragment
implements View.OnClickListener, AdapterView.OnItemClickListener, ListView.OnItemLongClickListener{
	public interface OnPathsChangedListener{
		void onPathsChanged(List<String> paths);
	}

	/**
	 * This list is public and shared with the adapter. Add entries before showing the dialog, or
	 * call refreshList after changing it while it is shown.
	 */
	public List<String> paths = new ArrayList<String>();
	int selectedIndex = 0;
	Bitmap placeholderBitmap;
	OnPathsChangedListener listener;
	Dialog dialog;
	ThumbnailLoader thumbnailLoader;
	Context context;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState){
		context = getActivity();
		// MODE_MAINLIST sizes thumbnails toward a third of the screen width.
		thumbnailLoader = new ThumbnailLoader(null, getActivity(), ThumbnailLoader.MODE_MAINLIST);
		dialog = new Dialog(getActivity());
		dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		dialog.setContentView(R.layout.dialog_image_list);
		super.onCreate(savedInstanceState);
		ListView listView = (ListView)dialog.findViewById(R.id.list);
		ImagePathAdapter adapter = new ImagePathAdapter(context, R.layout.list_cell_image, paths);
		listView.setSelector(new ColorDrawable(Color.TRANSPARENT));
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		listView.setOnItemLongClickListener(this);
		listView.setDividerHeight(0);
		((Button)dialog.findViewById(R.id.ok)).setOnClickListener(this);
		((Button)dialog.findViewById(R.id.reference)).setOnClickListener(this);

		// With nothing to show, the image picker opens as soon as the dialog is built.
		if (paths.size() == 0){
			openImageManager();
		}
		return dialog;
	}
	public void addPath(String path){
		paths.add(path);
	}
	void confirmRemove(final int index){
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		String path = paths.get(index);
		// The name shown is the text after the last '/'. A path with no '/' gets an empty name,
		// the same as in the rows.
		int slashIndex = path.lastIndexOf('/');
		String imageName = "";
		if (slashIndex != -1){
			imageName = path.substring(slashIndex + 1);
		}

		builder.setTitle("解除");
		builder.setMessage("\"" + imageName + "\"への参照を解除します。\nよろしいですか？");
		builder.setPositiveButton("はい", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Removing by position shifts later paths down by one. refreshList redraws so the
				// rows match the list again.
				paths.remove(index);
				refreshList();
			}
		});
		builder.setNegativeButton("いいえ", null);
		builder.show();
	}
	public void openImageManager(){
		Intent intent = new Intent();
		// The activity is found by class name in this class's own package. Request code 0 is the
		// only one used, and onActivityResult does not check it.
		intent.setClassName(getActivity().getPackageName(), getClass().getPackage().getName() + ".ImageManager");
		startActivityForResult(intent, 0);
	}
	void showItemMenu(final int index){
		String[] items = new String[]{"参照解除"};
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle("メニュー");
		builder.setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// The menu has a single entry, so index 0 is the removal.
				if (which == 0){
					confirmRemove(index);
				}
			}
		});
		builder.show();
	}

	class ImagePathAdapter extends ArrayAdapter<String>{
		int layoutRes;
		List<String> items;
		private LayoutInflater inflater;

		public ImagePathAdapter(Context context, int resource, List<String> items) {
			super(context, resource, items);
			this.layoutRes = resource;
			this.items = items;
			this.inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			
			if (view == null){
				view = inflater.inflate(layoutRes, null);
			}
			// Reads the shared paths field, which is the same list as items.
			String path = paths.get(position);
			int slashIndex = path.lastIndexOf('/');
			String imageName = "";
			if (slashIndex != -1){
				imageName = path.substring(slashIndex + 1);
			}
			
			TextView summaryText = (TextView)view.findViewById(R.id.name);
			summaryText.setText(imageName);
			
			ImageView imageView = (ImageView)view.findViewById(R.id.image);
			// The recycled ImageView is reset to placeholderBitmap first. This keeps it from
			// showing the previous row's thumbnail until this path's result arrives.
			imageView.setImageBitmap(placeholderBitmap);
			thumbnailLoader.load(path, imageView);
			
			return view;
		}
	}
	

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// A short tap only gives feedback; editing happens through the long press.
		AppUtils.vibrate2(context);
	}

	void refreshList(){
		ListView listView = (ListView)dialog.findViewById(R.id.list);
		if (listView != null){
			((ImagePathAdapter)listView.getAdapter()).notifyDataSetChanged();
		}
	}
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		showItemMenu(position);
		AppUtils.vibrate2(context);
		// Returning true consumes the long press, so the item click does not also fire.
		return true;
	}

	void setListener(OnPathsChangedListener listener){
		this.listener = listener;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent result){
		super.onActivityResult(requestCode, resultCode, result);
		
		// The extras hold "count" and the paths under "path0" up to "path" + (count - 1), which
		// are appended in order; for count 2 this reads path0 and path1. A missing count reads as
		// 0, and a missing path is added as an empty string.
		if (result != null){
			Bundle bundle = result.getExtras();
			int count = bundle.getInt("count");
			
			for (int i = 0;i < count;i ++){
				String path = bundle.getString("path" + i,  "");
				paths.add(path);
			}
			refreshList();
		}
	}
	
	public void onClick(View view) {
		if (view.getId() == R.id.ok){
			dismiss();
		}
		if (view.getId() == R.id.reference){
			openImageManager();
		}
		// Feedback is given for any click on the dialog's listened views, after the matching
		// action.
		AppUtils.vibrate2(getActivity());
	}
	
	@Override
	public void onDestroyView(){
		super.onDestroyView();
		// Stopping the worker also makes its handler drop any results still posted for these rows.
		// The listener then receives the same list object the dialog edited.
		thumbnailLoader.stopWorker();
		if (listener != null){
			listener.onPathsChanged(paths);
		}
	}
}
