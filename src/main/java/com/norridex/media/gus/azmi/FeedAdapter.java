/*
 * Fills one row per cursor row with a thumbnail loaded by Glide, a title and a date shown in the
 * device's medium date format. A tap opens the video's watch URL through an ACTION_VIEW intent.
 * The owner supplies the rows through swapCursor, and the list stays empty until it does.
 */
package com.norridex.media.gus.azmi;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.util.Date;

/** The feed's videos, a row each (thumbnail, title, date); a tap opens the video's watch page. */
public class FeedAdapter extends RecyclerView.Adapter<FeedAdapter.ViewHolder> {
    private final Context context;
    private Cursor cursor;

    public FeedAdapter(Context context) {
        this.context = context;
    }

    /** Shows another cursor's rows and returns the previous cursor, which the caller closes if it must. */
    public Cursor swapCursor(Cursor newCursor) {
        Cursor oldCursor = cursor;
        cursor = newCursor;
        // Every row is rebound, since nothing maps the old cursor's rows to the new one's.
        notifyDataSetChanged();
        return oldCursor;
    }

    @Override
    public int getItemCount() {
        // Returning 0 without a cursor also keeps onBindViewHolder from being called on a null
        // cursor.
        return cursor == null ? 0 : cursor.getCount();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.youtube_row, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // All rows read from one shared cursor, so it is moved to this row before each read.
        // getColumnIndexOrThrow throws if the query lacks any of the four columns.
        cursor.moveToPosition(position);
        // The video id is copied into a final local so the click listener keeps it, because the
        // cursor will have moved on before the tap.
        final String videoId = cursor.getString(cursor.getColumnIndexOrThrow("video_id"));
        holder.title.setText(cursor.getString(cursor.getColumnIndexOrThrow("title")));
        Date date = DateUtils.parse(cursor.getString(cursor.getColumnIndexOrThrow("pubdate")));
        // A pubdate that doesn't start with a date makes DateUtils.parse return null, and the row
        // then shows no date.
        holder.date.setText(date == null ? "" : DateFormat.getMediumDateFormat(context).format(date));
        Glide.with(context).load(cursor.getString(cursor.getColumnIndexOrThrow("thumb"))).into(holder.thumb);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                context.startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse(context.getString(R.string.youtube_watch_url, videoId))));
            }
        });
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final AspectRatioImageView thumb;
        final TextView title;
        final TextView date;

        ViewHolder(View itemView) {
            super(itemView);
            thumb = itemView.findViewById(R.id.thumb);
            title = itemView.findViewById(R.id.title);
            date = itemView.findViewById(R.id.date);
        }
    }
}
