/*
 * Holds GenericMyKiDevice objects twice: in a map keyed by device id and in a list sorted by name,
 * case-insensitively. The map decides which devices exist, and the list supplies adapter
 * positions. Adding a device replaces any entry with the same id, then rebuilds the list from the
 * map and sorts it again. The device set can also be exported as a JSON object keyed by id.
 */
package com.weldalia.mykifamily.adapters;

import android.content.Context;
import android.widget.ArrayAdapter;

import com.weldalia.mykifamily.helpers.devices.GenericMyKiDevice;
import com.weldalia.mykifamily.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public class MyKiGenericDeviceAdapter extends ArrayAdapter<GenericMyKiDevice> {

    /**
     * Authoritative store; the key is each device's getId().
     */
    private Map<String, GenericMyKiDevice> deviceList       = new HashMap<>();
    /**
     * Sorted mirror of the map values, used for position lookups.
     */
    private ArrayList<GenericMyKiDevice> deviceListSimple   = new ArrayList<>();

    public MyKiGenericDeviceAdapter(Context context, int layoutResourceId) {

        super(context, layoutResourceId);

    }

    /**
     * Swaps in new collections rather than emptying the old ones, so maps or lists obtained
     * earlier from the getters keep their old contents.
     */
    @Override
    public void clear() {

        deviceList          = new HashMap<>();
        deviceListSimple    = new ArrayList<>();

        super.clear();

    }

    @Override
    public int getCount() {

        // The count comes from the map, while getItem reads the list; both must hold the same
        // devices.
        return deviceList.size();

    }

    @Override
    public GenericMyKiDevice getItem(int position) {

        return deviceListSimple.get(position);

    }

    public void addDevice(String type, JSONObject device) {

        addDevice(GenericMyKiDevice.chooseDeviceByType(type, device));

    }

    /**
     * Rebuilding the whole list drops the replaced entry when an id is added a second time, so ids
     * stay unique in the list.
     */
    public void addDevice(GenericMyKiDevice device) {

        deviceList.put(device.getId(), device);
        deviceListSimple.clear();
        deviceListSimple.addAll(deviceList.values());

        sortDevicesByName();

    }

    public GenericMyKiDevice getDeviceById(String id) {

        // An unknown id yields a new empty device rather than null.
        GenericMyKiDevice device = deviceList.get(id);

        return device != null ? device : new GenericMyKiDevice();

    }

    public Set<String> getAllDeviceIDs() {

        // The map's live key view, so later adds and removals show up in it.
        return deviceList.keySet();

    }

    /**
     * Returns the id of the first device in name order, or "" when there are no devices.
     */
    public String getFirstDeviceID() {

        String result = "";

        for (GenericMyKiDevice d : deviceListSimple) {

            Utils.logData("First device: " + d);

            result = d.getId();

            break;

        }

        return result;

    }

    public void removeDevice(String id) {

        GenericMyKiDevice d = deviceList.get(id);

        if(d != null) {

            // Removing from a sorted list keeps it sorted, so no re-sort is needed here.
            deviceList.remove(id);
            deviceListSimple.remove(d);

        }

    }

    public void sortDevicesByName() {

        Collections.sort(deviceListSimple, (device1, device2) -> device1.getName().compareToIgnoreCase(device2.getName()));

    }

    public ArrayList<GenericMyKiDevice> getDeviceListSimple() {

        return deviceListSimple;

    }

    public Map<String, GenericMyKiDevice> getDeviceList() {

        return deviceList;

    }

    public JSONObject toJSONObject() {

        JSONObject result = new JSONObject();

        // An exception ends the loop, and the object is returned with only the devices written
        // before it.
        try {

            for(GenericMyKiDevice device : deviceList.values())
                result.put(device.getId(), device.toJSONObject());

        } catch (Exception ignored) {
        }

        return result;

    }

}
