/*
 * Shows one image per entry of a typed resource array, mapping each position to the drawable
 * resource id stored at that index. getItem and getItemId both return that same id, and an entry
 * that is not a resource yields 0. Each getView call inflates the item layout and loads the id
 * into its image view.
 */
package com.weldalia.mykifamily.adapters;

import android.content.res.TypedArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.weldalia.mykifamily.R;

public class EmojiAdapter extends BaseAdapter {

    TypedArray emojiList;

    public EmojiAdapter(TypedArray emojiList) {
        this.emojiList = emojiList;
    }

    public int getCount() {
        return emojiList.length();
    }

    public Object getItem(int position) {
        return emojiList.getResourceId(position, 0);
    }

    public long getItemId(int position) {
        return emojiList.getResourceId(position, 0);
    }

    public View getView(int position, View convertView, ViewGroup parent) {

        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_emoji, parent, false);

        ImageView imageView = itemView.findViewById(R.id.daEmo);
        imageView.setImageResource(emojiList.getResourceId(position, 0));

        return imageView;
    }

}
