/*
 * Shows a list of News items as rows, each with the item's trimmed title and its publication date
 * text. The list view takes its row count from getCount and calls getView for each visible
 * position. getView reads the News at that position, builds a row from the newsitem layout and
 * fills both text views. Each item and its row holder are written to the log as the row is built.
 */
package com.obverex.preciousmetaltracker.adapter;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.obverex.preciousmetaltracker.R;
import com.obverex.preciousmetaltracker.pojo.News;

import java.text.SimpleDateFormat;
import java.util.List;

public class NewsListAdapter extends BaseAdapter {	 
    /**
     * The inflater of this adapter's own activity.
     */
    private LayoutInflater inflater=null; 
    private List<News> list = null;
    private String currentDate = "";
    private Activity activity;
    private SimpleDateFormat inputDateFormat = new SimpleDateFormat("yyyy-MM-dd");
    private SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, MMM dd, yyyy");
 
    public NewsListAdapter(Activity a, List<News> newsList) {
        activity = a;
        list = newsList;         
        // Fetched once in the constructor; every getView call uses it to create rows.
        inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }
 
    @Override
    public int getCount() {
        // A null list is reported as zero rows, so getView is never asked for a position.
        return (list != null ? list.size() : 0);
    }
 
    @Override
    public Object getItem(int position) {
        // Returns the position as an Integer rather than the News object.
        return position;
    }
 
    @Override
    public long getItemId(int position) {
        return position;
    } 
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        News news = list.get(position);
        
        Log.i("NewsListAdapter", "news " + news);
        
        // A new row view is inflated for every position; convertView is not used.
        View vi = inflater.inflate(R.layout.newsitem, null);
             
        ViewHolder holder = new ViewHolder();
        
        holder.newsName = (TextView)vi.findViewById(R.id.item_title);
        holder.pubDate = (TextView)vi.findViewById(R.id.item_pubdate);
        
        // A missing date sets empty text instead of calling trim on null, so the row still shows
        // no old date.
        if (news.getPubDate() != null) {
        	Log.i("NewsListAdapter", "holder pubdate: " + holder.pubDate);
        	holder.pubDate.setText(news.getPubDate().trim());
        } else {
        	holder.pubDate.setText("");
        }
        
        vi.setTag(holder);
     
        // The title is trimmed with no null check, so each News in the list needs a non-null title
        // or getView throws.
        holder.newsName.setText(news.getTitle().trim());
     
        return vi;
    }
    
    /**
     * Holds the row's title and date views and is stored as the row's tag.
     */
    public static class ViewHolder{
        public TextView newsName;
        public TextView pubDate;
    }
}
