/*
 * Shows up to eleven recent image files as rounded-corner thumbnails in a RecyclerView. The
 * constructor sorts the given files newest first and copies the head of that order. A tap builds a
 * content URI through the app's file provider and starts a viewer activity for that image.
 */
package com.weldalia.mykifamily.adapters;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.weldalia.mykifamily.R;
import com.weldalia.mykifamily.activities.MainActivity;
import com.weldalia.mykifamily.helpers.GenericFileProvider;
import com.weldalia.mykifamily.helpers.SquareGridViewItem;
import com.weldalia.mykifamily.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class RecentPhotosAdapter extends RecyclerView.Adapter<RecentPhotosAdapter.RecentPhotosItemHolder> {

    private final List<File> contents = new ArrayList<>();

    private final MainActivity mainActivity;

    /**
     * Sorts the caller's list in place before copying from it.
     */
    public RecentPhotosAdapter(MainActivity activity, List<File> input) {

        mainActivity = activity;
        contents.clear();

        // newest first
        Collections.sort(input, (f1, f2)-> Long.compare(f2.lastModified(), f1.lastModified()));

        for(int i=0; i<input.size(); i++) {

            contents.add(input.get(i));

            // The check comes after the add, so index 10 is still copied and at most eleven files
            // are kept.
            if (i >= 10)
                break;

        }

    }

    @Override
    public RecentPhotosAdapter.RecentPhotosItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // create a new view
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.recent_photo_item, parent, false);

        return new RecentPhotosAdapter.RecentPhotosItemHolder(v);

    }

    @Override
    public void onBindViewHolder(RecentPhotosItemHolder holder, int position) {

        // Each bind decodes the full file from disk; the 10 is passed to the rounding helper.
        holder.view.setImageBitmap(Utils.getRoundedCornerBitmap(BitmapFactory.decodeFile(contents.get(position).getAbsolutePath()), 10));
        holder.view.setOnClickListener(v -> {

            // The position captured at bind time is used to find the file when it is tapped.
            File parentFolder = contents.get(position).getParentFile();

            if(parentFolder != null) {

                Intent intent = new Intent(Intent.ACTION_VIEW);

                // Lets the receiving app read the URI.
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);

                intent.setDataAndType(GenericFileProvider.getUriForFile(mainActivity, mainActivity.getPackageName() + ".fileProvider", new File(parentFolder.getParent(), contents.get(position).getName())), "image/*");

                mainActivity.startActivity(intent);

            }

        });

    }

    @Override
    public int getItemCount() {

        return contents.size();

    }

    /**
     * The row's root view is itself the SquareGridViewItem that shows the image.
     */
    public static class RecentPhotosItemHolder extends RecyclerView.ViewHolder {

        public SquareGridViewItem view;

        public RecentPhotosItemHolder(View v) {

            super(v);

            view = (SquareGridViewItem) v;

        }

    }

}
