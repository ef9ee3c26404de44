/*
 * Feeds a list view one row per GDocListIteamPojo in the given list. Row views are reused through
 * a ViewHolder kept in the view tag, so findViewById runs only when a row is first inflated. Each
 * row shows a fixed music icon and the item's name, and its icon carries the item's ID and name as
 * a tag.
 */
package com.brivetec.basic;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

/**
 * @file : CustomAdapter.java
 * */
public class CustomAdapter extends BaseAdapter implements View.OnClickListener{
	private Context context;
	private List<GDocListIteamPojo> itemList;
	
	public static final String LOG_TAG = "BI::CA";
	public CustomAdapter(Context context, List<GDocListIteamPojo> itemList){
		this.context = context;
		this.itemList = itemList;
	}
	
	public int getCount() {
		return itemList.size();
	}

	public Object getItem(int position) {
		return itemList.get(position);
	}

	public long getItemId(int position) {
		// The position doubles as the ID, so IDs shift whenever the list changes order or size.
		return position;
	}
	
	static class ViewHolder{
		 ImageView imgageView;
		 TextView titleOneTV;
	}

	public View getView(int position, View convertView, ViewGroup parent){
		View rowView = convertView;
		
		LayoutInflater mInflater = LayoutInflater.from(context);
		GDocListIteamPojo item = itemList.get(position);
		ViewHolder viewHolder;
		
		// Fresh rows get a holder stored as the view tag and recycled rows read it back, so the
		// cast below holds only for rows built here.
		if (rowView == null) {
			viewHolder = new ViewHolder();
			rowView = mInflater.inflate(R.layout.gdoc_online_list, null);
			viewHolder.imgageView = (ImageView) rowView.findViewById(R.id.ImageView_Icon);
			viewHolder.titleOneTV = (TextView) rowView.findViewById(R.id.TextView_Music_Title_One);
			rowView.setTag(viewHolder);
		}else{
			viewHolder= (ViewHolder) rowView.getTag();
		}
		
		viewHolder.imgageView.setTag("Image Icon View");
		viewHolder.imgageView.setImageDrawable(this.context.getResources().getDrawable(R.drawable.music_sound));
		 
	    // The ID becomes text through string concatenation, so ID 7 with name Song gives the tag
	    // {"7", "Song"}; this replaces the text tag set two lines above.
	    String[] _pojo = { "" + item.pojoID, item.iteamName};
	    
	    viewHolder.imgageView.setTag(_pojo);
		viewHolder.titleOneTV.setTag("TextviewTitle-One");
	    viewHolder.titleOneTV.setText(item.iteamName);

	    if(position % 2 == 1) {
         }
		rowView.setBackgroundColor(Color.WHITE);
	
		return rowView;
	}
	
	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
	}
	
	public void onClick(View v) {
		Log.d("TAG", "onClick View :"+String.valueOf(v.getClass()) +"|"+ String.valueOf (v.getTag().getClass()));
	}
	
}
