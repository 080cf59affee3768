/*
 * Screen that shows a fixed set of seven device images in a grid. The inner adapter serves each
 * image resource id by position, and it reuses item views through a holder stored in each view's
 * tag.
 */
package com.mitabex.ijme.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import app.base.BaseActivity;

import com.mitabex.ijme.R;

public class DeviceActivity extends BaseActivity {
    public void onBack(View v) {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device);
        GridView gridView = findViewById(R.id.ijme_device_grid_view);
        gridView.setAdapter(new DeviceAdapter(this));
    }

    /**
     * The layout id 0 passed to super is never used, because getCount and getView are overridden
     * to work from imageIds alone.
     */
    private class DeviceAdapter extends ArrayAdapter {
        int[] imageIds = new int[] {R.mipmap.ijme_device_1, R.mipmap.ijme_device_2,
                R.mipmap.ijme_device_3, R.mipmap.ijme_device_4,
                R.mipmap.ijme_device_5, R.mipmap.ijme_device_6,
                R.mipmap.ijme_device_7};

        public DeviceAdapter(Context context) {
            super(context, 0);
        }

        @Override
        public int getCount() {
            return imageIds.length;
        }

        @Override
        public Object getItem(int position) {
            // Returns the drawable resource id, boxed as an Integer.
            return imageIds[position];
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ItemHolder itemHolder = null;

            // A null convertView means there is no recycled row, so one is inflated and its holder
            // stored in the tag. A recycled view already carries its holder, so findViewById runs
            // once per view.
            if (convertView == null) {
                convertView = LayoutInflater.from(DeviceActivity.this)
                        .inflate(R.layout.item_browse_file, parent, false);
                itemHolder = new ItemHolder();
                itemHolder.thumb = convertView.findViewById(R.id.item_browse_file_thumb);
                convertView.setTag(itemHolder);
            } else {
                itemHolder = (ItemHolder) convertView.getTag();
            }

            itemHolder.thumb.setImageResource(imageIds[position]);
            return convertView;
        }

        private class ItemHolder {
            private ImageView thumb;
        }
    }
}
