/*
 * Lets the user pick one of six built-in avatars from a grid, or open a picture picker from a
 * final "add" cell, and returns the chosen picture as a Bitmap in the "data" extra with result
 * code 10. AvatarAdapter holds the selected position: the grid's item click sets it, getView reads
 * it to draw a stroke around the chosen cell, and onClick reads it to pick the drawable. A photo
 * returned by PicSelectPopupWindow is relayed straight to this activity's caller. Back, or finish
 * with no built-in avatar selected, closes without a result.
 */
package com.baidu.fangmi.pi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.baidu.fangmi.R;
import com.baidu.fangmi.util.Utils;

public class AvatarActivity extends Activity implements View.OnClickListener {

    AvatarAdapter mAdapter;

    /**
     * The last entry is the add cell, so indexes 0 to 5 are avatars and index 6 (length - 1) opens
     * the picker; the checks below compare against length - 1 to tell them apart.
     */
    private int[]    mAvatarIcons = {R.drawable.fm_avatar1,
                                     R.drawable.fm_avatar2, 
                                     R.drawable.fm_avatar3,
                                     R.drawable.fm_avatar4,
                                     R.drawable.fm_avatar5,
                                     R.drawable.fm_avatar6,
                                     R.drawable.fm_avatar_add};
                                     
    private View      mBackButton;
    private View      mFinishButton;
    private GridView  mGridView;
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The picker's reply is handled only when it arrives as RESULT_CANCELED with an Intent;
        // then a "data" Bitmap, if extras exist, is relayed with code 10 and this screen closes
        // too, otherwise the grid stays open.
        if (resultCode == Activity.RESULT_CANCELED && data != null) {
            Bundle extras = data.getExtras();
            if (extras != null) {
                Bitmap photo = extras.getParcelable("data");
                Intent intent = new Intent();
                intent.putExtra("data", photo);
                setResult(10, intent);
            }
            finish();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.fm_back_btn) {
            finish();
        } else if (v.getId() == R.id.fm_finish_btn) {
            // Index -1 means nothing was chosen and the last index is the add cell, so both close
            // without a result; with seven icons only 0 to 5 pass.
            if (mAdapter.getCurrentIndex() >= 0 && mAdapter.getCurrentIndex() < mAvatarIcons.length - 1) {
                Intent intent = new Intent();
                // Converting to a Bitmap gives the caller the same "data" extra type as a photo
                // from the picker.
                Bitmap photo = Utils.drawableToBitmap(getResources().getDrawable(mAvatarIcons[mAdapter.getCurrentIndex()]));
                intent.putExtra("data", photo);
                setResult(10, intent);
            }
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fm_avatar);
        
        mGridView = (GridView) findViewById(R.id.fm_gridview_avatar);
        mAdapter = new AvatarAdapter(this);
        mGridView.setAdapter(mAdapter);
        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The index is stored before the add-cell check, so tapping the add cell also
                // moves the selection there; notifyDataSetChanged redraws so the stroke follows.
                mAdapter.setCurrentIndex(position);
                mAdapter.notifyDataSetChanged();
                
                if (position == mAdapter.getCount() - 1) {
                    Intent intent = new Intent(AvatarActivity.this, PicSelectPopupWindow.class);
                    startActivityForResult(intent, 0);
                }
            }
        });
        
        mBackButton = findViewById(R.id.fm_back_btn);
        mBackButton.setOnClickListener(this);
        mFinishButton = findViewById(R.id.fm_finish_btn);
        mFinishButton.setOnClickListener(this);
    }

    
    class AvatarAdapter extends BaseAdapter {

        /**
         * -1 matches no grid position, so no stroke is drawn until the user taps a cell.
         */
        private int mCurrentIndex = -1;
        
        private LayoutInflater mInflater;
        private Context context;

        public AvatarAdapter(Context context) {
            this.context = context;
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            // The count follows the icon array, so the add cell is always the last grid position.
            return mAvatarIcons.length;
        }

        public int getCurrentIndex() {
            return mCurrentIndex;
        }

        @Override
        public Object getItem(int position) {
            // No item objects are used; getView reads mAvatarIcons by position directly.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            if (convertView == null) {
                // With a null parent the item layout's own root parameters are not applied, which
                // is why size is set below with AbsListView parameters.
                convertView = mInflater.inflate(R.layout.fm_avatar_item, null);
                holder = new ViewHolder();
                holder.avatar = (ImageView) convertView.findViewById(R.id.fm_avatar);
                holder.avatarStroke = (ImageView) convertView.findViewById(R.id.fm_avatar_stroke);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            holder.avatar.setImageResource(mAvatarIcons[position]);
            // The stroke appears only on the selected cell and never on the add cell, even when
            // the add cell holds the selection.
            if (position != mCurrentIndex || position == getCount() - 1) {
                holder.avatarStroke.setVisibility(View.INVISIBLE);
            } else {
                holder.avatarStroke.setVisibility(View.VISIBLE);
            }

            // Each dimension is cast to int before doubling; e.g. spacing 10px, margin 15px and a
            // 1080px screen give padding 50 and cells (1080 - 50) / 3 = 343px square, three per
            // row.
            int padding = (int) context.getResources().getDimension(R.dimen.avatar_gridview_horizontal_spacing) * 2 +
                          (int) context.getResources().getDimension(R.dimen.avatar_gridview_margin) * 2;
            int width = (Utils.getScreenWidth(context) - padding) / 3;
            convertView.setLayoutParams(new AbsListView.LayoutParams(width, width));
            
            return convertView;
        }

        public void setCurrentIndex(int index) {
            mCurrentIndex = index;
        }

        public final class ViewHolder {
            public ImageView avatar;
            public ImageView avatarStroke;
        }
    }
}
