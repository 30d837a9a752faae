/*
 * Supplies the district grid's cells from a list of maps with "id" and "name" entries. Each cell
 * carries the id and a chosen flag as view tags for AreaActivity's click handler. Selection is
 * matched by name against the array fetched from GetSelectState on every getView, so cells keep
 * their chosen style after scrolling or refreshData.
 */
package com.baidu.fangmi.pi.auth.expert;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.baidu.fangmi.R;

import java.util.ArrayList;
import java.util.HashMap;

public class AreaAdapter extends BaseAdapter{
	
private Context mContext;
private ArrayList<HashMap<String, Object>>  mInfo;
private int mResource;
private GetSelectState mGetSelectState;
/**
 * The constructor's value is replaced by the callback's array on the first getView.
 */
private String[]mSelectNames;
	
public AreaAdapter(Context context,ArrayList<HashMap<String, Object>>  info,int layout,String []selectNames,GetSelectState getSelectState) {
this.mContext = context;
this.mInfo = info;
this.mResource=layout;
this.mSelectNames = selectNames;
this.mGetSelectState=getSelectState;
	}
@Override
public int getCount() {
	return mInfo.size();
}

@Override
public Object getItem(int position) {
	return null;
}

@Override
public long getItemId(int position) {
	return 0;
}

@Override
public View getView(int position, View convertView, ViewGroup parent) {
	LayoutInflater inflater = LayoutInflater.from(mContext);
	// Each call inflates a fresh view, so no style or tag carries over from another row.
	View view = inflater.inflate(mResource, null);
	view.setTag(R.id.id, mInfo.get(position).get("id"));
	boolean choice=false;
	// Defaults to false and is overwritten with true only when the name matches a selected one.
	view.setTag(R.id.is_choice,choice);
	TextView textView = (TextView)view.findViewById(R.id.text); 
	String name = mInfo.get(position).get("name").toString();
	mSelectNames=mGetSelectState.getSelectState();
	choice= setSelectState(name, textView);
	if(choice) {
	view.setTag(R.id.is_choice,choice);			
	}
	textView.setText(name);
	return view;
}
/**
 * Replaces the list reference and asks the grid to redraw.
 */
public void refreshData(ArrayList<HashMap<String, Object>> list) {
	this.mInfo=list;
	this. notifyDataSetChanged();
	}


/**
 * Returns true and styles the cell red when name matches a selected one. Empty slots are skipped.
 */
private boolean setSelectState(String name,TextView textView) {
	for(int i=0; i<mSelectNames.length; i++) {
		String selectName = mSelectNames[i];
		if(mSelectNames[i]==null) {
			continue;
		}
		if (selectName.equals(name)) {
			textView.setTextColor(Color.parseColor("#ff5a37"));
			textView.setTextSize(17);
			textView.setBackgroundResource(R.drawable.fm_shanchang_red);
			return true;
		}
	}
	return false;
} 



/**
 * Implemented by AreaActivity to expose its current selected names.
 */
public interface GetSelectState {
	
	public String[] getSelectState();
}	
}
