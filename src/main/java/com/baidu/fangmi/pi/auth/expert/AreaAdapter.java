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

/**
 * Grid of districts. Whether a cell is highlighted is decided by name against the activity's
 * current selection.
 */
public class AreaAdapter extends BaseAdapter{
	
private Context mContext;
private ArrayList<HashMap<String, Object>>  mImfo;
private int mResurce;
private GetSelectState mGetSelectState;
private String[]mSelectNames;
	
public AreaAdapter(Context context,ArrayList<HashMap<String, Object>>  imfo,int layout,String []selectNames,GetSelectState getSelectState) {
this.mContext = context;
this.mImfo = imfo;
this.mResurce=layout;
this.mSelectNames = selectNames;
this.mGetSelectState=getSelectState;
	}
@Override
public int getCount() {
	return mImfo.size();
}

@Override
public Object getItem(int arg0) {
	return null;
}

@Override
public long getItemId(int arg0) {
	return 0;
}

/**
 * Inflates a new view on each call without reusing convertView. The id and is_choice tags are read
 * back by AreaActivity.onItemClick.
 */
@Override
public View getView(int arg0, View convertView, ViewGroup arg2) {
	LayoutInflater inflater = LayoutInflater.from(mContext);
	View view = inflater.inflate(mResurce, null);
	view.setTag(R.id.id, mImfo.get(arg0).get("id"));
	boolean b=false;
	view.setTag(R.id.is_choice,b);
	TextView textView = (TextView)view.findViewById(R.id.text); 
	String mOnfig = mImfo.get(arg0).get("name").toString();
	// Fetched on every call, so highlighting follows selections made after construction.
	mSelectNames=mGetSelectState.getSelectState();
	b= setSelectState(mOnfig, textView);
	if(b) {
	view.setTag(R.id.is_choice,b);			
	}
	textView.setText(mOnfig);
	return view;
}
/**
 * Replaces the held list reference and redraws.
 */
public void refreshData(ArrayList<HashMap<String, Object>> list) {
	this.mImfo=list;
	this. notifyDataSetChanged();
	}


/**
 * Returns true and styles the cell red when s matches a selected name. Empty slots are skipped.
 */
private boolean setSelectState(String s,TextView textView) {
	for(int i=0; i<mSelectNames.length; i++) {
		String mStringName = mSelectNames[i];
		if(mSelectNames[i]==null) {
			continue;
		}
		if (mStringName.equals(s)) {
			textView.setTextColor(Color.parseColor("#ff5a37"));
			textView.setTextSize(17);
			textView.setBackgroundResource(R.drawable.fm_shanchang_red);
			return true;
		}
	}
	return false;
} 



public interface GetSelectState {
	
	public String[] getSelectState();
}	
}
