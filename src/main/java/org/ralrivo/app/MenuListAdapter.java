/*
 * Binds a list of web page records to grid cells, each showing the record's trimmed title and its
 * thumbnail from DatabaseManager, and reports taps by position to an OnClickHandler. Cells are
 * recycled through an ItemViews holder kept in the view's tag. Each bind attaches a fresh click
 * listener carrying that cell's current position. setWebPageDatas swaps the list and tells the
 * grid to redraw.
 */
package org.ralrivo.app;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import org.ralrivo.app.audio.AudioManager;
import org.ralrivo.app.model.DatabaseManager;
import org.ralrivo.app.model.WebPageData;

public class MenuListAdapter extends BaseAdapter {

    public interface OnClickHandler {
        public abstract void onMenuItemSelected(int index);
    }

    private LayoutInflater mInflater = null;
    private ArrayList<WebPageData> mList;
    private OnClickHandler mClickHandler;

    public MenuListAdapter(Activity parent, ArrayList<WebPageData> list, OnClickHandler clickHandler) {
        mList = list;
        mClickHandler = clickHandler;
        mInflater = (LayoutInflater) parent
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public void setWebPageDatas(ArrayList<WebPageData> list) {
        mList = list;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the position, not the record; callers look the record up in their own list.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView;
        ItemViews holder;
        // A new cell gets its holder once; recycled cells reuse the one in their tag and skip the
        // findViewById lookups.
        if (convertView == null) {
            rowView = mInflater.inflate(R.layout.menu_item, null);
            holder = new ItemViews();
            holder.text = (TextView) rowView.findViewById(R.id.text);
            holder.image = (ImageView) rowView.findViewById(R.id.image);
            rowView.setTag(holder);
        } else {
            holder = (ItemViews) rowView.getTag();
        }
        WebPageData model = mList.get(position);
        holder.text.setText(model.title.trim());
        holder.image.setImageBitmap(DatabaseManager.get().getBitmapThumbnail(model.getThumbnailImageName()));

        // A new listener on each bind, because a recycled cell may now stand for a different
        // position.
        rowView.setOnClickListener(new OnItemClickListener(mClickHandler, position));
        // The system click sound is off, since the listener plays the app's own tap sound instead.
        rowView.setSoundEffectsEnabled(false);
        return rowView;
    }

    public static class ItemViews {
        public TextView text;
        public ImageView image;
    }

    private static class OnItemClickListener implements View.OnClickListener {
        private OnClickHandler mClickHandler;
        private int mIndex;

        OnItemClickListener(OnClickHandler clickHandler, int index)
        {
            mClickHandler = clickHandler;
            mIndex = index;
        }

        @Override
        public void onClick(View view) {
            AudioManager.get().onTapForwards();
            mClickHandler.onMenuItemSelected(mIndex);
        }
    }
}
