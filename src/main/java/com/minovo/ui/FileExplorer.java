/*
 * Directory picker that lists the current folder as a ".." row for its parent plus one row per
 * writable subdirectory. Each row is a map of icon, title and absolute path kept in mData. The row
 * button rebuilds the list for that path through produceFileTree. Tapping the row itself returns
 * that path in an Intent result under Consts.FILEEXPLORER and closes the screen. Browsing starts
 * at the root "/".
 */
package com.minovo.ui;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.minovo.R;
import com.minovo.util.Consts;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FileExplorer extends ListActivity {

	private List<Map<String, Object>> mData;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		produceFileTree("/");
	}
	/**
	 * Builds a fresh list for curFilePath; the parent row comes first, so at the root, which has
	 * no parent, the list holds only subdirectories.
	 */
	private List<Map<String, Object>> getData(String curFilePath) {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		File tmp=null;
		File curFile=new File(curFilePath);
		if(null!=curFile.getParentFile()){
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("img", R.drawable.player_exit);
			File parent=curFile.getParentFile();
			map.put("title","..");  
			map.put("href",parent.getAbsoluteFile());
			list.add(map);
		}
		// listFiles() gives null when the path is not a readable directory, and the list then has
		// only the parent row.
		File[] subFiles = curFile.listFiles();
		if(null!=subFiles){
			 for (int i = 0; i < subFiles.length; i++) {
				tmp = subFiles[i];
				// Plain files and read-only directories are left out, so only folders the app can
				// write to can be picked.
				if(tmp.isDirectory()&&tmp.canWrite()){
					Map<String, Object> map = new HashMap<String, Object>();
					map.put("img", R.drawable.icon);
					map.put("title",tmp.getName());  
					map.put("href",tmp.getAbsoluteFile());
					list.add(map);
				}
			 }
		}
		return list;
	}
	
	private void produceFileTree(String filePath)
	{
		// Swaps mData and installs a new adapter, so the list redraws for the new path.
		mData = getData(filePath);
		MyAdapter adapter = new MyAdapter(this);
		setListAdapter(adapter);
		getListView().setBackgroundResource(R.drawable.bg_portrait_notitle);
	}
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// The "href" value is a File; toString() gives its absolute path, which also covers the
		// ".." row as the parent's path.
		String str = mData.get(position).get("href").toString(); 
		Intent intent = new Intent("com.minovo.ui.NetworkSetting");
		Bundle bundle = new Bundle();  
		bundle.putString(Consts.FILEEXPLORER, str);
		intent.putExtras(bundle);  
		// The caller reads the path from the result Intent's extras; the Intent's action does not
		// matter for setResult.
		setResult(Consts.resultFileExplorer, intent);
		finish();
	}
	
	public final class ViewHolder{
		public TextView title;
		public ImageButton viewBtn;
	}
	
	
	public class MyAdapter extends BaseAdapter{

		private LayoutInflater mInflater;
		public MyAdapter(Context c){
			this.mInflater = LayoutInflater.from(c);
		}
		@Override
		public int getCount() {
			Log.v("MyListView4-click", "getCount");
			return mData.size();
		}
		
		@Override
		public Object getItem(int position) {
			Log.v("MyListView4-click", "getItem position="+position);
			return null;
		}
		@Override
		public long getItemId(int position) {
			Log.v("MyListView4-click", "getItemId position="+position);
			return 0;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;//Creates an item used to customize temporary storage variables
			
			// Rows are recycled: a new view is inflated only when none is offered, and its
			// ViewHolder is kept in the view's tag to avoid repeated findViewById calls.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.file_item, null); 
				holder.title = (TextView)convertView.findViewById(R.id.title);
				holder.viewBtn = (ImageButton)convertView.findViewById(R.id.view_btn);
				convertView.setTag(holder);//Custom attribute storage control
			}else {
				holder = (ViewHolder)convertView.getTag();
			}
	        holder.title.setText((String)mData.get(position).get("title"));
	        // The button carries its row's path in its tag, so a recycled view always navigates to
	        // the path of the row it now shows.
	        holder.viewBtn.setTag(mData.get(position).get("href"));
	        //listen for button click event of the control state operation
	        holder.viewBtn.setOnClickListener(new View.OnClickListener() {    
			    @Override    
			    public void onClick(View v) {   
			     // Get the value of the control attribute tag    
			     String str = v.getTag().toString();  
			     // Navigates into the directory in place, leaving the activity open; only a tap on
			     // the row returns a result.
			     produceFileTree(str);
			    }    
			   });
		return convertView;

		}
	}
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
	}
}
