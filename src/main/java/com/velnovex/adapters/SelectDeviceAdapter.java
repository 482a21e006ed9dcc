/*
 * Lists devices from the configuration's non-deleted groups so that one can be picked with radio
 * buttons. The category passed to the constructor or to prepareDeviceList decides which group kind
 * and device kind are collected. Only devices not yet marked astro-updated are included. A tap on
 * a row moves the single selection index, and getSelectedDevices reads the device at that index.
 */
package com.velnovex.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.recyclerview.widget.RecyclerView;

import com.velnovex.blueroots.R;
import com.velnovex.data.managers.ConfigurationManager;
import com.velnovex.data.models.Device;
import com.velnovex.data.models.Group;
import com.velnovex.utils.FontUtil;

import java.util.ArrayList;
import java.util.List;

public class SelectDeviceAdapter extends RecyclerView.Adapter<SelectDeviceAdapter.ViewHolder> {

	private List<Device> devices = new ArrayList<>();
	/**
	 * Index into devices. It starts at 0, so the first device is preselected whenever the list is
	 * not empty.
	 */
	private int selectedDevicePos = 0;

	public SelectDeviceAdapter(int category) {
		prepareDeviceList(category);
	}

	/**
	 * Rebuilds the list and resets the selection to 0, so the index is valid for the new contents.
	 * A device listed in two matching groups would appear twice.
	 */
	public void prepareDeviceList(int category) {
		devices.clear();
		selectedDevicePos = 0;
		if (category == 0) { // Astronomical Timer
			for (Group group : ConfigurationManager.sharedInstance().configuration.nonDeletedGroups()) {
				if (group.isAstroTimer()) {
					for (Device device : group.devices) {
						// A device qualifies only when its own kind matches the group kind and it
						// is not yet astro-updated.
						if (device.isAstronomicalTimer() && !device.isAstroUpdated()) devices.add(device);
					}
				}
			}
		} else if (category == 1) { // Meshtek Street Light
			for (Group group : ConfigurationManager.sharedInstance().configuration.nonDeletedGroups()) {
				if (group.isMeshtekStreetLight()) {
					for (Device device : group.devices) {
						if (device.isMeshtekStreetLight() && !device.isAstroUpdated()) devices.add(device);
					}
				}
			}
		} else {
			// Any category other than 0 or 1 ends up here.
			for (Group group : ConfigurationManager.sharedInstance().configuration.nonDeletedGroups()) {
				if (group.isAcPwm()) {
					for (Device device : group.devices) {
						if (device.isAcPwm() && !device.isAstroUpdated()) devices.add(device);
					}
				}
			}
		}
		notifyDataSetChanged();
	}

	@NonNull
	@Override
	public SelectDeviceAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
		LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
		View inflate = layoutInflater.inflate(R.layout.layout_listitem_groups, parent, false);
		FontUtil.overrideFonts(parent.getContext(), inflate);
		final ViewHolder vh = new ViewHolder(inflate);
		vh.rootView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Ignores taps while the holder has no adapter position and ignores taps on the
				// row that is already selected. The full notify rebinds every row so the
				// previously checked radio button clears.
				if (vh.getAdapterPosition() != RecyclerView.NO_POSITION && selectedDevicePos != vh.getAdapterPosition()) {
					selectedDevicePos = vh.getAdapterPosition();
					notifyDataSetChanged();
				}
			}
		});
		return vh;
	}

	@Override
	public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
		Device device = devices.get(position);
		holder.device = device;
		holder.groupRadioButton.setText(device.getName());
		// The checked state is derived from the position on every bind, because holders are
		// recycled.
		holder.groupRadioButton.setChecked(position == selectedDevicePos);
	}

	@Override
	public int getItemCount() {
		return devices.size();
	}

	public Device getSelectedDevices() {
		// Returns null for an empty list. Otherwise it returns the device at the selection index,
		// which is 0 unless a row was tapped.
		return devices.size() == 0 ? null : devices.get(selectedDevicePos);
	}

	class ViewHolder extends RecyclerView.ViewHolder {
		Device device;
		View rootView;
		AppCompatRadioButton groupRadioButton;

		public ViewHolder(View itemView) {
			super(itemView);
			rootView = itemView;
			groupRadioButton = itemView.findViewById(R.id.group_name_radiobutton);
		}
	}
}
