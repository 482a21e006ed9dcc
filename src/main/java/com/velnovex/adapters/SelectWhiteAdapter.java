/*
 * Shows a list of white colour choices in which the one marked clicked row expands into a
 * brightness editor. Tapping a row marks only that item clicked, rebinds the rows whose state
 * changed and reports the colour to the listener. In the expanded row, holding an arrow button
 * steps the holder's brightness within 1..100, first after 250 ms and then every 16 ms. On each
 * step a runnable goes to MethodCallLimiter, and that runnable sends the listener call to
 * CommandDispatcherHandlerThread. The holder's runnables and adapter reference are created when it
 * attaches to the window and cleared when it detaches.
 */
package com.velnovex.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.velnovex.blueroots.R;
import com.velnovex.data.models.ILColor;
import com.velnovex.models.OnItemClickListener;
import com.velnovex.utils.CommandDispatcherHandlerThread;
import com.velnovex.utils.FontUtil;
import com.velnovex.utils.MethodCallLimiter;

import java.util.List;

public class SelectWhiteAdapter extends RecyclerView.Adapter<SelectWhiteAdapter.ViewHolder> implements View.OnClickListener {

	private List<Item> mWhitesList;
	private ILColor mSelectedColor;
	private int mNormalHeight;
	private OnItemClickListener<ILColor> mOnItemClickListener;
	private int mBrightness;
	/**
	 * Only onClick sets this, so it stays -1 until the first tap; getItemViewType reads it.
	 */
	private int mSelectedPosition = -1;
	/**
	 * Measured once, on the first onCreateViewHolder, and then reused as the raised elevation of
	 * the expanded row.
	 */
	private int elevation;

	public static class Item {
		public CharSequence title;
		public ILColor color;
		public boolean isClicked = false;
		public boolean animate;

		public Item(CharSequence title, ILColor color) {
			super();
			this.title = title;
			this.color = color;
		}

	}

	public SelectWhiteAdapter(Context context, List<Item> whitesList, int brightness) {
		super();
		mWhitesList = whitesList;
		mNormalHeight = context.getResources().getDimensionPixelSize(R.dimen.button_min_height);
		mBrightness = brightness;
	}

	public void setOnItemClickListener(OnItemClickListener<ILColor> onItemClickListener) {
		mOnItemClickListener = onItemClickListener;
	}

	/**
	 * Marks every item whose colour string equals the given colour's, so a null colour clears them
	 * all; unlike onClick it leaves mSelectedPosition unchanged.
	 */
	public void setSelectedWhite(ILColor color) {
		mSelectedColor = color;
		int count = mWhitesList.size();
		for (int i = 0; i < count; i++) {
			Item white = mWhitesList.get(i);
			white.isClicked = (mSelectedColor != null) && (white.color.getColorString().equals(
					mSelectedColor.getColorString()));
		}
		notifyDataSetChanged();
	}

	public void setSelectedBrightness(int brightness) {
		mBrightness = brightness;
		notifyDataSetChanged();
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int i) {
		LayoutInflater inflater = LayoutInflater.from(parent.getContext());
		View view = inflater.inflate(R.layout.layout_listitem_whites, parent, false);
		if (elevation == 0) {
			Resources r = view.getResources();
			elevation = (int) r.getDimension(R.dimen.general_margin);
		}
		FontUtil.overrideFonts(parent.getContext(), view);
		ViewHolder holder = new ViewHolder(view);
		holder.adapter = this;
		return holder;
	}

	@Override
	public void onBindViewHolder(ViewHolder holder, int position) {
		holder.adapter = this;
		holder.item = mWhitesList.get(position);
		holder.brightness = mBrightness;
		// Values of 1 or less are scaled by 100: 1 shows as 100 and 0 stays 0, while 50 is not
		// changed.
		if (holder.brightness * 100 <= 100) {
			holder.brightness = holder.brightness * 100;
		}
		holder.brightnessValueTextView.setText(String.valueOf(holder.brightness));
		holder.titleTextView.setText(holder.item.title);

		// Set on every bind so that rows recycled after setmRowHeight also take the new height.
		holder.rootView.getLayoutParams().height = mNormalHeight;
		// The expanded row drops its click listener, so tapping it again does not run onClick;
		// only the brightness arrows react.
		if (holder.item.isClicked) {
			holder.rootView.setOnClickListener(null);
			holder.rootView.setBackgroundResource(R.drawable.bg_whites_listitem_focused);
			holder.titleTextView.setVisibility(View.INVISIBLE);
			holder.brightnessTextView.setVisibility(View.VISIBLE);
			holder.brightnessValueTextView.setVisibility(View.VISIBLE);
			holder.increaseButton.setVisibility(View.VISIBLE);
			holder.decreaseButton.setVisibility(View.VISIBLE);
			holder.percentSignTextView.setVisibility(View.VISIBLE);
			ViewCompat.setScaleX(holder.itemView, 1.05f);
			ViewCompat.setScaleY(holder.itemView, 1.3f);
			ViewCompat.setElevation(holder.itemView, elevation);
		} else {
			// Holders are recycled, so every property the expanded branch changes is reset here.
			ViewCompat.setScaleX(holder.itemView, 1.0f);
			ViewCompat.setScaleY(holder.itemView, 1.0f);
			ViewCompat.setElevation(holder.itemView, 0.0f);
			holder.rootView.setOnClickListener(this);
			holder.rootView.setBackgroundColor(Color.TRANSPARENT);
			holder.titleTextView.setVisibility(View.VISIBLE);
			holder.brightnessTextView.setVisibility(View.INVISIBLE);
			holder.brightnessValueTextView.setVisibility(View.INVISIBLE);
			holder.increaseButton.setVisibility(View.INVISIBLE);
			holder.decreaseButton.setVisibility(View.INVISIBLE);
			holder.percentSignTextView.setVisibility(View.INVISIBLE);
			holder.rootView.setScaleX(1.0f);
			holder.rootView.setScaleY(1.0f);
		}
		// onClick reads this tag back to find which item was tapped.
		holder.rootView.setTag(position);
	}
	@Override
	public int getItemViewType(int position) {
		// Type 0 is used for the selected row and for the row just above it. Both types inflate
		// the same layout, so the split only keeps their holders in separate pools.
		return position == mSelectedPosition || (position+1) == mSelectedPosition  ? 0 : 1;
	}

	@Override
	public int getItemCount() {
		return mWhitesList.size();
	}

	@Override
	public void onClick(View view) {
		int position = ((Integer) view.getTag()).intValue();
		mSelectedColor = mWhitesList.get(position).color;
		int count = mWhitesList.size();
		for (int i = 0; i < count; i++) {
			Item white = mWhitesList.get(i);
			// Only the newly clicked row and any row that loses its clicked state are rebound;
			// other rows are left as they are.
			if (i == position) {
				if (!white.isClicked) {
					mSelectedPosition = position;
					white.animate = true;
					white.isClicked = true;
					notifyItemChanged(i);
				}
			} else {
				if (white.isClicked) {
					notifyItemChanged(i);
				}
				white.isClicked = false;
			}
		}

		if (mOnItemClickListener != null) {
			mOnItemClickListener.onItemClick(mSelectedColor);
		}
	}

	// to make sure all the items are same height
	public void setmRowHeight(int rowHeight) {
		// The height only grows, so the tallest measured row sets the height for all rows.
		if (mNormalHeight < rowHeight) {
			mNormalHeight = rowHeight;
		}
		notifyItemRangeChanged(0, getItemCount());
	}

	@Override
	public void onViewDetachedFromWindow(ViewHolder holder) {
		super.onViewDetachedFromWindow(holder);
		holder.detachedFromWindow();
	}

	@Override
	public void onViewAttachedToWindow(ViewHolder holder) {
		super.onViewAttachedToWindow(holder);
		holder.attachedToWindow(this);
	}

	static class ViewHolder extends RecyclerView.ViewHolder implements View.OnTouchListener, Runnable {
		View rootView;
		TextView brightnessTextView;
		TextView titleTextView;
		TextView percentSignTextView;
		ImageButton increaseButton;
		ImageButton decreaseButton;
		TextView brightnessValueTextView;
		boolean increment;
		SelectWhiteAdapter adapter;
		Item item;
		int brightness;
		private Runnable methodCallRunnable;
		private Runnable brightnessDispatchRunnable;

		public void attachedToWindow(SelectWhiteAdapter adapter) {
			this.adapter = adapter;
			// Copies the holder's stepped brightness into the adapter, then reports the selected
			// colour so the listener can read getBrightness. It checks adapter for null because
			// detachedFromWindow clears it.
			brightnessDispatchRunnable = new Runnable() {
				@Override
				public void run() {
					if (ViewHolder.this.adapter != null) {
						ViewHolder.this.adapter.mBrightness = ViewHolder.this.brightness;
						if (ViewHolder.this.adapter.mOnItemClickListener != null) {
							ViewHolder.this.adapter.mOnItemClickListener.onItemClick(ViewHolder.this.adapter.mSelectedColor);
						}
					}
				}
			};
			// Wraps the dispatch so that the listener call is sent through
			// CommandDispatcherHandlerThread.
			methodCallRunnable = new Runnable() {
				@Override
				public void run() {
					CommandDispatcherHandlerThread.sharedInstance().sendCommand(brightnessDispatchRunnable);
				}
			};
		}

		public void detachedFromWindow() {
			brightnessDispatchRunnable = null;
			methodCallRunnable = null;
			adapter = null;
		}

		public ViewHolder(View view) {
			super(view);
			rootView = view;
			titleTextView = (TextView) view.findViewById(R.id.title_textview);
			brightnessTextView = (TextView) view.findViewById(R.id.brightness_itextview);
			brightnessValueTextView = (TextView) view.findViewById(R.id.brightness_value_textview);
			percentSignTextView = (TextView) view.findViewById(R.id.percent_sign_textview);

			increaseButton = (ImageButton) view.findViewById(R.id.increase_imagebutton);
			// mutate() gives this button its own drawable copy, so the black SRC_ATOP filter is
			// not applied to other users of the same resource.
			Drawable mutateDrawable = ContextCompat.getDrawable(rootView.getContext(), R.drawable.control_right_arrow).mutate();
			mutateDrawable.setColorFilter(0xff000000, PorterDuff.Mode.SRC_ATOP);
			increaseButton.setImageDrawable(mutateDrawable);

			decreaseButton = (ImageButton) view.findViewById(R.id.decrease_imagebutton);
			mutateDrawable = ContextCompat.getDrawable(rootView.getContext(), R.drawable.control_left_arrow).mutate();
			mutateDrawable.setColorFilter(0xff000000, PorterDuff.Mode.SRC_ATOP);
			decreaseButton.setImageDrawable(mutateDrawable);

			increaseButton.setOnTouchListener(this);
			decreaseButton.setOnTouchListener(this);
		}

		@Override
		public void run() {
			updateText();
			brightnessValueTextView.postDelayed(this, 16L);
		}

		private void updateText() {
			if (increment) {
				// Brightness is clamped to 1..100 here: it stops rising at 100 and stops falling
				// at 1.
				if (brightness < 100) {
					brightness++;
				}
			} else {
				if (brightness > 1) {
					brightness--;
				}
			}
			// Called on every step with the brightness_item id and 500 ms; the listener is reached
			// only through methodCallRunnable.
			MethodCallLimiter.doWorkWithLimit(R.id.brightness_item, 500L, false, methodCallRunnable);
			brightnessValueTextView.setText(String.valueOf(brightness));
		}

		@Override
		public boolean onTouch(View view, MotionEvent event) {
			int action = event.getAction();
			// On press, the pressed button sets the direction, one step is applied at once, and
			// repeating starts after 250 ms.
			if (action == MotionEvent.ACTION_DOWN) {
				if (view == increaseButton) {
					increment = true;
				} else if (view == decreaseButton) {
					increment = false;
				}
				updateText();
				brightnessTextView.postDelayed(this, 250L);
			} else if (MotionEvent.ACTION_CANCEL == action || MotionEvent.ACTION_UP == action) {
				// On release or cancel, the reached value is stored in the adapter, and pending
				// repeats of this runnable are removed from brightnessValueTextView.
				if (adapter != null) {
					adapter.mBrightness = brightness;
				}
				brightnessValueTextView.removeCallbacks(this);
			}
			// Returning true consumes every touch event, so the buttons' own click handling does
			// not run.
			return true;
		}

	}

	public int getBrightness() {
		return mBrightness;
	}

}
