/*
 * Shows the progress of schedule writes as a list, one row per schedule and device pair, using the
 * statuses held by the shared ScheduleWriteManager instance. updateList merges the manager's
 * current statuses into the adapter's own list and redraws everything, while itemChanged redraws
 * just the row that matches a status. Each ViewHolder turns a status code and operation into an
 * icon, a background tint and a description text. Tapping the status icon or the close button
 * flips a ViewSwitcher between the row and its description.
 */
package com.velnovex.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.velnovex.blueroots.R;
import com.velnovex.data.managers.ScheduleWriteManager;
import com.velnovex.utils.FontUtil;
import com.velnovex.utils.IconUtil;

import java.util.ArrayList;
import java.util.List;

public class SchedulingProgressAdapter extends RecyclerView.Adapter<SchedulingProgressAdapter.ViewHolder> {

	/**
	 * Rows keep the order in which they were first seen. updateList replaces an entry at its own
	 * index, and nothing in this class removes an entry, so the list only grows.
	 */
	private List<ScheduleWriteManager.ScheduleWriteStatus> mStatuses = new ArrayList<>();

	@NonNull
	@Override
	public SchedulingProgressAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
		LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
		View view = layoutInflater.inflate(R.layout.layout_listitem_scheduling_progress, parent, false);
		// Fonts are overridden once, when the view is inflated, so recycled rows keep the override
		// without redoing it on each bind.
		FontUtil.overrideFonts(layoutInflater.getContext(), view);
		return new ViewHolder(view);
	}

	@Override
	public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
		ScheduleWriteManager.ScheduleWriteStatus status = mStatuses.get(position);
		holder.updateView(status);
	}

	@Override
	public int getItemCount() {
		return mStatuses.size();
	}

	/**
	 * Merges rather than rebuilds. For example, if the list holds A,B and the manager returns
	 * B',C, the list becomes A,B',C, and A stays even though the manager no longer reports it. A
	 * full notify is used because one pass can both replace and append.
	 */
	public void updateList() {
		List<ScheduleWriteManager.ScheduleWriteStatus> scheduleWriteStatus = ScheduleWriteManager.sharedInstance().getScheduleWriteStatus();
		for (ScheduleWriteManager.ScheduleWriteStatus status : scheduleWriteStatus) {
			int positionFor = getPositionFor(status);
			if (-1 != positionFor) {
				// Removing and then inserting at the same index swaps in the new object without
				// moving any other row.
				mStatuses.remove(positionFor);
				mStatuses.add(positionFor, status);
			} else {
				mStatuses.add(status);
			}
		}
		notifyDataSetChanged();
	}

	/**
	 * Only locates the row. The row rebinds from the entry stored in mStatuses, not from this
	 * argument. A status that was never merged by updateList is ignored.
	 */
	public void itemChanged(ScheduleWriteManager.ScheduleWriteStatus status) {
		int positionFor = getPositionFor(status);
		if (-1 != positionFor) {
			notifyItemChanged(positionFor);
		}
	}

	/**
	 * Linear search that needs both the schedule uid and the device UID to match, so one schedule
	 * on two devices gives two rows. Returns -1 when there is no match, and callers check for it.
	 */
	private int getPositionFor(ScheduleWriteManager.ScheduleWriteStatus status) {
		int i = 0;
		for (ScheduleWriteManager.ScheduleWriteStatus s : mStatuses) {
			if (status.scheduleUid.equals(s.scheduleUid) && status.device.getUID().equals(s.device.getUID())) {
				return i;
			}
			i++;
		}
		return -1;
	}

	/**
	 * Code 235 is counted together with STATUS_WAITING. For example, the statuses WAITING, 235,
	 * ERROR and SUCCESS give 2.
	 */
	public int getNonWaitingItemsCount() {
		int nonWaiting = 0;
		for (ScheduleWriteManager.ScheduleWriteStatus status : mStatuses) {
			// 235 and 236 are the in-progress states
			if (status.getStatus() != ScheduleWriteManager.ScheduleWriteStatus.STATUS_WAITING && status.getStatus() != 235) {
				nonWaiting++;
			}
		}
		return nonWaiting;
	}

	public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
		// privates
		private ImageView bulbIconImageView;
		private ImageButton statusIconImageView;
		private ImageButton closeDescriptionImageView;
		private ViewSwitcher viewSwitcher;
		private AppCompatTextView bulbNameTextView;
		private AppCompatTextView scheduleNameTextView;
		private AppCompatTextView statusDescriptionTextView;
		private ImageView backgroundTintImageView;
		private int waitingTint;
		/**
		 * The three tints are read from resources once per holder, so a bind does not look them up
		 * again.
		 */
		private int failedTint;
		private int successTint;

		public ViewHolder(View itemView) {
			super(itemView);
			waitingTint = ContextCompat.getColor(itemView.getContext(), R.color.waiting_tint);
			failedTint = ContextCompat.getColor(itemView.getContext(), R.color.failed_tint);
			successTint = ContextCompat.getColor(itemView.getContext(), R.color.success_tint);
			bulbIconImageView = itemView.findViewById(R.id.bulb_icon_imageview);
			statusIconImageView = itemView.findViewById(R.id.status_icon_imagebutton);
			closeDescriptionImageView = itemView.findViewById(R.id.close_imagebutton);
			statusIconImageView.setOnClickListener(this);
			closeDescriptionImageView.setOnClickListener(this);
			backgroundTintImageView = itemView.findViewById(R.id.status_tint_imageview);
			bulbNameTextView = itemView.findViewById(R.id.bulb_name_textview);
			scheduleNameTextView = itemView.findViewById(R.id.schedule_title_textview);
			statusDescriptionTextView = itemView.findViewById(R.id.description_textview);
			viewSwitcher = itemView.findViewById(R.id.description_layout);
		}

		public void updateView(ScheduleWriteManager.ScheduleWriteStatus status) {
			bulbIconImageView.setImageResource(IconUtil.getOnBulbIcon(status.device));
			setStatusIcon(status.getStatus());
			bulbNameTextView.setText(status.device.getName());
			scheduleNameTextView.setText(getScheduleName(status.scheduleType));
			// The description is set on every bind, because a recycled holder still shows the
			// previous row's text.
			setDescription(status.device.getName(), status.scheduleType, status.getOperation(), status.getStatus());
		}

		/**
		 * Create and update share one set of texts, and every other operation uses the delete
		 * texts. A status outside the listed cases leaves the earlier text in place.
		 */
		private void setDescription(String deviceName, int scheduleType, int operation, int status) {
			if (ScheduleWriteManager.ScheduleWriteStatus.OP_CREATE == operation || ScheduleWriteManager.ScheduleWriteStatus.OP_UPDATE == operation) {
				switch (status) {
					case 235:
					case ScheduleWriteManager.ScheduleWriteStatus.STATUS_WAITING:
						statusDescriptionTextView.setText(statusDescriptionTextView.getContext().getString(R.string.schedule_in_progress_description, getScheduleName(scheduleType), deviceName));
						break;
					case ScheduleWriteManager.ScheduleWriteStatus.STATUS_ERROR:
						statusDescriptionTextView.setText(statusDescriptionTextView.getContext().getString(R.string.schedule_failed_description, deviceName));
						break;
					case ScheduleWriteManager.ScheduleWriteStatus.STATUS_SUCCESS:
						statusDescriptionTextView.setText(statusDescriptionTextView.getContext().getString(R.string.schedule_success_description, deviceName, getScheduleName(scheduleType)));
						break;
				}
			} else {
				switch (status) {
					case 235:
					case ScheduleWriteManager.ScheduleWriteStatus.STATUS_WAITING:
						statusDescriptionTextView.setText(statusDescriptionTextView.getContext().getString(R.string.schedule_delete_in_progress_description, getScheduleName(scheduleType), deviceName));
						break;
					case ScheduleWriteManager.ScheduleWriteStatus.STATUS_ERROR:
						statusDescriptionTextView.setText(statusDescriptionTextView.getContext().getString(R.string.schedule_failed_description, deviceName));
						break;
					case ScheduleWriteManager.ScheduleWriteStatus.STATUS_SUCCESS:
						statusDescriptionTextView.setText(statusDescriptionTextView.getContext().getString(R.string.schedule_delete_success_description, getScheduleName(scheduleType), deviceName));
						break;
				}
			}
		}

		/**
		 * A status outside these cases keeps the previous icon and tint, which on a recycled
		 * holder belong to another row.
		 */
		private void setStatusIcon(int status) {
			switch (status) {
				case 235:
				case ScheduleWriteManager.ScheduleWriteStatus.STATUS_WAITING:
					// mutate() gives this view its own drawable state, so tinting one row does not
					// recolour other rows that loaded the same drawable.
					backgroundTintImageView.getDrawable().mutate().setTint(waitingTint);
					statusIconImageView.setImageResource(R.drawable.ic_sched_status_in_progress);
					break;
				case ScheduleWriteManager.ScheduleWriteStatus.STATUS_ERROR:
					backgroundTintImageView.getDrawable().mutate().setTint(failedTint);
					statusIconImageView.setImageResource(R.drawable.ic_sched_status_error);
					break;
				case ScheduleWriteManager.ScheduleWriteStatus.STATUS_SUCCESS:
					backgroundTintImageView.getDrawable().mutate().setTint(successTint);
					statusIconImageView.setImageResource(R.drawable.ic_sched_status_success);
					break;
			}
		}

		@Override
		public void onClick(View view) {
			// The status icon shows the next child of the switcher and the close button shows the
			// previous one, so the two buttons undo each other.
			int id = view.getId();
			if (id == R.id.close_imagebutton) {
				viewSwitcher.showPrevious();
			} else if (id == R.id.status_icon_imagebutton) {
				viewSwitcher.showNext();
			}
		}

		/**
		 * Turns a schedule type code into the label used in the description strings. An unknown
		 * code yields an empty string and does not throw.
		 */
		private String getScheduleName(int scheduleType) {
			switch (scheduleType) {
				case 6:
					return "turn on";
				case 7:
					return "rise & shine";
				case 0:
					return "color";
				case 2:
					return "effect";
				case 5:
					return "turn off";
				case 3:
					return "preset";
				case 4:
					return "scene";
				case 1:
					return "white";
				default:
					return "";
			}
		}

	}
}
