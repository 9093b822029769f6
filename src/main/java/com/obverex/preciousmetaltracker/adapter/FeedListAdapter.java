/*
 * Shows a list of NewsFeed entries as rows, each with the entry's trimmed name and, when it has
 * one, its icon bitmap. The list view asks getCount for the number of rows and then calls getView
 * for each visible position. getView reads the entry at that position from the list given to the
 * constructor and fills a row built from the newsfeeditem layout.
 */
package com.obverex.preciousmetaltracker.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.obverex.preciousmetaltracker.R;
import com.obverex.preciousmetaltracker.pojo.NewsFeed;

import java.text.SimpleDateFormat;
import java.util.List;

public class FeedListAdapter extends BaseAdapter {	 
    private LayoutInflater inflater=null; 
    private List<NewsFeed> list = null;
    private String currentDate = "";
    private Activity activity;
    private SimpleDateFormat inputDateFormat = new SimpleDateFormat("yyyy-MM-dd");
    private SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, MMM dd, yyyy");
 
    public FeedListAdapter(Activity a, List<NewsFeed> newsFeedList) {
        activity = a;
        list = newsFeedList;         
        // Obtained once from the activity and reused by every getView call to build rows.
        inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }
 
    @Override
    public int getCount() {
        // A null list counts as zero rows, so getView is not called and list.get is never reached.
        return (list != null ? list.size() : 0);
    }
 
    @Override
    public Object getItem(int position) {
        // Returns the position itself as an Integer, not the NewsFeed at that position.
        return position;
    }
 
    @Override
    public long getItemId(int position) {
        return position;
    }
 
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        NewsFeed newsFeed = list.get(position);
             
        // Every call inflates a fresh row from newsfeeditem; convertView is not read.
        View vi = inflater.inflate(R.layout.newsfeeditem, null);
             
        ViewHolder holder = new ViewHolder();
     
        holder.feedName = (TextView)vi.findViewById(R.id.item_title);
        holder.image = (ImageView) vi.findViewById(R.id.item_image);
        
        vi.setTag(holder);
     
        holder.feedName.setText(newsFeed.getName().trim());
        
        // With no icon, the image view keeps whatever the layout gives it.
        if (newsFeed.getIcon() != null) {
        	holder.image.setImageBitmap(newsFeed.getIcon());
        }             
     
        return vi;
    }
    
    /**
     * Tagged onto its row so the row's title and image views can be fetched from the view without
     * another findViewById.
     */
    public static class ViewHolder{
        public TextView feedName;
        public ImageView image;
        public TextView newsCount;
    }
}
