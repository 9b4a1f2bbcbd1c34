package com.weldalia.mykifamily.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.weldalia.mykifamily.R;
import com.weldalia.mykifamily.activities.BaseActivity;
import com.weldalia.mykifamily.activities.MainActivity;
import com.weldalia.mykifamily.helpers.devices.GenericMyKiDevice;
import com.weldalia.mykifamily.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * A device picker list sorted by name, case-insensitive. Every getView call inflates a new row
 * with no convertView reuse.
 */
public class DeviceListAdapter extends ArrayAdapter<GenericMyKiDevice> {

    private final int resourceID;
    private final ArrayList<GenericMyKiDevice> deviceList;
    private final BaseActivity mContext;
    private final Map<String, Bitmap> bitmapList = new HashMap<>();
    private View initialsHolder;

    public DeviceListAdapter(BaseActivity context, int resource) {

        super(context, resource);
        resourceID = resource;
        mContext = context;
        deviceList = Utils.getDevicesAsArray();
        // The sort runs once at construction, so devices added later are not reflected until a new
        // adapter is built.
        Collections.sort(deviceList, (o1, o2) -> o1.getName().compareToIgnoreCase(o2.getName()));

    }

    public DeviceListAdapter setBitmapList(Map<String, Bitmap> list) {

        // This copies the entries into the adapter's own map so later changes to the caller's map
        // do not affect it, and it returns this for chaining.
        bitmapList.clear();
        for (String deviceID : list.keySet())
            bitmapList.put(deviceID, list.get(deviceID));

        return this;

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        long startAt = System.currentTimeMillis();

        final GenericMyKiDevice device = deviceList.get(position);
        Utils.logData("Device " + device.getName() + " display started. Device loaded in " + (System.currentTimeMillis() - startAt) + " ms");

        LayoutInflater layoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View item = layoutInflater.inflate(resourceID, parent, false);
        // The selected state drives the text colour, background, typeface and settings-icon tint
        // set below.
        item.setSelected(deviceList.get(position).getId().equals(Utils.getCurrentDeviceID()));
        item.setBackgroundResource(R.drawable.device_selector_item);
        ((TextView) item.findViewById(R.id.deviceName)).setText(device.getName());
        ((TextView) item.findViewById(R.id.deviceName)).setTextColor(mContext.getResources().getColor(item.isSelected() ? R.color.white : (MainActivity.isNight ? R.color.mainTextColorNight : R.color.mainTextColorLight)));
        item.findViewById(R.id.deviceHolder).setBackgroundColor(mContext.getResources().getColor(item.isSelected() ? (MainActivity.isNight ? R.color.primaryColourLight : R.color.primaryColour) : R.color.transparent));
        ((TextView) item.findViewById(R.id.deviceName)).setTypeface(null, item.isSelected() ? Typeface.BOLD : Typeface.NORMAL);

        // Devices without a cached bitmap get a rendered initials badge instead.
        if (bitmapList.get(device.getId()) != null)
            ((ImageView) item.findViewById(R.id.deviceIcon)).setImageBitmap(bitmapList.get(device.getId()));
        else {

            // One placeholder view is inflated lazily and reused for every device, and only its
            // text changes before it is rendered to a bitmap.
            if (initialsHolder == null)
                initialsHolder = ((LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.device_name_placeholder, parent, false);

            ((TextView) initialsHolder.findViewById(R.id.name_placeholder)).setText(Utils.getInitialsFromString(device.getName()));

            // A corner radius of half the width makes the initials bitmap round when it is square.
            Bitmap nameInitials = Utils.createDrawableFromView(mContext, initialsHolder);
            ((ImageView) item.findViewById(R.id.deviceIcon)).setImageBitmap(Utils.getRoundedCornerBitmap(nameInitials, nameInitials.getWidth() / 2f));

        }

        item.findViewById(R.id.deviceSharedWithMe).setVisibility(device.isOwnedByMe() ? View.GONE : View.VISIBLE);
        long imageLoaded = System.currentTimeMillis() - startAt;

        // The badge combines unread messages and friend requests and is hidden at zero or below.
        int unread = device.getUnreadMessages() + device.getFriendRequests();
        TextView unreadCount = item.findViewById(R.id.deviceUnread);
        unreadCount.setText(String.format(Locale.ENGLISH, "%d", unread));
        if (unread > 0)
            unreadCount.setVisibility(View.VISIBLE);
        else
            unreadCount.setVisibility(View.GONE);

        item.findViewById(R.id.deviceSettings).setOnClickListener(view -> mContext.openDeviceSettings(device.getId()));
        ((ImageView) item.findViewById(R.id.deviceSettings)).getDrawable().setTint(mContext.getResources().getColor(item.isSelected() ? R.color.white : (MainActivity.isNight ? R.color.mainTextColorNight : R.color.mainTextColorLight)));
        Utils.roundThisView(item.findViewById(R.id.deviceIcon));
        Utils.logData("Device " + device.getName() + " display complete in " + (System.currentTimeMillis() - startAt) + " ms total, image: " + imageLoaded + " ms");
        return item;

    }

    @Override
    public int getCount() {
        return deviceList.size();
    }

}
