/*
 * Shows favourites as full-width cards. Each card has a colour swatch built from the favourite's
 * details, its name, and the number of detail groups found in the configuration. Selection is kept
 * twice, in mSelectedTheme and in each Item's isClicked flag. A tap updates both and reports the
 * favourite to the listener. setFavoriteItems and setSelectedFavoriteId re-derive the flags by
 * favourite id, so the highlight survives a list reload. The selected card is drawn scaled up and
 * raised.
 */
package com.velnovex.adapters;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.velnovex.blueroots.R;
import com.velnovex.data.managers.ConfigurationManager;
import com.velnovex.data.managers.WhitesManager;
import com.velnovex.data.models.ILColor;
import com.velnovex.data.models.ILFavorite;
import com.velnovex.data.models.ILFavoriteDetail;
import com.velnovex.data.models.ManagedObject;
import com.velnovex.models.OnItemClickListener;
import com.velnovex.utils.FontUtil;
import com.velnovex.utils.UiUtils;

import java.util.ArrayList;
import java.util.List;

public class SelectFavoriteAdapter extends RecyclerView.Adapter<SelectFavoriteAdapter.ViewHolder> {
	private List<Item> mFavorites = new ArrayList<>();
	private OnItemClickListener<ILFavorite> mOnItemClickListener;
	/**
	 * Zero means the value has not been computed yet. It is filled in by the first
	 * onCreateViewHolder call and reused after that.
	 */
	private int mSelectedHeight;
	/**
	 * Zero means the value has not been read yet. It is loaded from the general_margin dimension
	 * when the first holder is created.
	 */
	private int elevation;
	private ILFavorite mSelectedTheme;

  public SelectFavoriteAdapter(List<ILFavorite> favorites, int deviceType) {
    mFavorites.clear();
    List<ILFavorite> favorites1 = favorites;
    for (ILFavorite favorite : favorites1) {
      Item item = new Item(favorite);
      // mSelectedTheme is always null in the constructor, so every item starts unselected. No
      // notify is needed because the adapter has no observer yet.
      item.isClicked = mSelectedTheme != null && mSelectedTheme.getFavoriteId() == favorite.getFavoriteId();
      mFavorites.add(item);
    }
  }

	public void setFavoriteItems(@NonNull List<ILFavorite> favorites) {
		mFavorites.clear();
		for (ILFavorite favorite : favorites) {
			Item item = new Item(favorite);
			item.isClicked = mSelectedTheme != null && mSelectedTheme.getFavoriteId() == favorite.getFavoriteId();
			mFavorites.add(item);
		}
		notifyDataSetChanged();
	}

	@Override
	public void onViewAttachedToWindow(ViewHolder holder) {
		super.onViewAttachedToWindow(holder);
		holder.attachedToWindow(this);
	}

	@Override
	public void onViewDetachedFromWindow(ViewHolder holder) {
		holder.detachedFromWindow();
	}

	@NonNull
	@Override
	public ViewHolder onCreateViewHolder(@NonNull final ViewGroup parent, int viewType) {
		LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
		View inflate = layoutInflater.inflate(R.layout.layout_listitem_favorites, parent, false);
		if (0 == elevation) {
			elevation = (int) inflate.getResources().getDimension(R.dimen.general_margin);
		}
		FontUtil.overrideFonts(layoutInflater.getContext(), inflate);
		final ViewHolder holder = new ViewHolder(inflate);
		holder.itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Positions of -1 come from holders that are no longer bound to a row, so such
				// taps are dropped.
				if (-1 == holder.getAdapterPosition()) return;
				Item selectedItem = mFavorites.get(holder.getAdapterPosition());
				int pos = 0;
				// Clears every other item and notifies only the rows whose flag changed. For
				// example, with item 1 selected and item 3 tapped, rows 1 and 3 are notified, and
				// row 3 is notified again below.
				for (Item item : mFavorites) {
					boolean oldVal = item.isClicked;
					item.isClicked = item == selectedItem;
					if (oldVal != item.isClicked) {
						notifyItemChanged(pos);
					}
					pos++;
				}
				notifyItemChanged(holder.getAdapterPosition());
				// Stored so that setFavoriteItems can restore the highlight by favourite id after
				// the list is replaced.
				mSelectedTheme = selectedItem.favorite;
				if (null != mOnItemClickListener) {
					mOnItemClickListener.onItemClick(selectedItem.favorite);
				}
			}
		});
		if (0 == mSelectedHeight) {
			// The card height is the dashboard item height plus one general margin. It is computed
			// once from the parent's resources.
			mSelectedHeight = parent.getContext().getResources().getDimensionPixelSize(R.dimen.list_item_dashboard_height) + parent.getContext().getResources().getDimensionPixelSize(R.dimen.general_margin);
		}
		ViewGroup.LayoutParams layoutParams = holder.itemView.getLayoutParams();
		layoutParams.width = UiUtils.sScreenWidth;
		// Padding is added on top, so the content area itself keeps the computed height.
		layoutParams.height = mSelectedHeight + holder.itemView.getPaddingTop() + holder.itemView.getPaddingBottom();
		holder.itemView.setLayoutParams(layoutParams);
		return holder;
	}

	@Override
	public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
		holder.adapter = this;
		holder.item = mFavorites.get(position);
		// Both branches set scale and elevation, because a recycled holder may still carry the
		// selected look.
		if (holder.item.isClicked) {
			ViewCompat.setScaleX(holder.itemView, 1.15f);
			ViewCompat.setScaleY(holder.itemView, 1.15f);
			ViewCompat.setElevation(holder.itemView, elevation);
		} else {
			ViewCompat.setScaleX(holder.itemView, 1f);
			ViewCompat.setScaleY(holder.itemView, 1f);
			ViewCompat.setElevation(holder.itemView, 0);
		}
		holder.updateView();
	}

	@Override
	public int getItemCount() {
		return mFavorites.size();
	}

	public void setOnItemClickListener(OnItemClickListener<ILFavorite> onItemClickListener) {
		mOnItemClickListener = onItemClickListener;
	}

	public void setSelectedFavoriteId(ILFavorite theme) {
		mSelectedTheme = theme;
		for (Item item : mFavorites) {
			// Matches by favourite id rather than by object, so a reloaded favourite with the same
			// id is selected. A null argument clears every item.
			item.isClicked = theme != null && theme.getFavoriteId() == item.favorite.getFavoriteId();
		}
		notifyDataSetChanged();
	}

	public static class ViewHolder extends RecyclerView.ViewHolder {
		// favorites
		TextView favoritesDetail;
		TextView favoritesTitle;
		AppCompatEditText itemNameEditText;
		ImageView onOffIndicatorImageView;
		SelectFavoriteAdapter adapter;
		Item item;
		ImageView favoriteSwatchImage;
		ImageButton favoriteActionButton;
		View favoriteDividerView;
		Paint paint = new Paint();
		int circleSize;
		private boolean editing = false;
		private boolean editName = false;

		public ViewHolder(@NonNull View itemView) {
			super(itemView);
			paint.setStyle(Paint.Style.FILL);
			// 47dp converted to pixels. It is used as the size of the swatch oval and of the
			// multi-colour bitmap.
			circleSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 47, itemView.getResources().getDisplayMetrics());
			// favorites
			onOffIndicatorImageView = itemView.findViewById(R.id.on_off_indicator_imageview);
			favoriteSwatchImage = itemView.findViewById(R.id.favoriteSwatchImage);
			favoritesTitle = itemView.findViewById(R.id.favoritesTitle);
			itemNameEditText = itemView.findViewById(R.id.favoritesTitleEditText);
			favoritesDetail = itemView.findViewById(R.id.favoritesDetail);
			favoriteActionButton = itemView.findViewById(R.id.favoriteActionButton);
			favoriteDividerView = itemView.findViewById(R.id.divider_view);
		}

		public void attachedToWindow(SelectFavoriteAdapter adapter) {

		}

		public void detachedFromWindow() {

		}

		public void updateView() {
			ILColor color;
			// The indicator uses the first detail's colour, or white when the favourite has no
			// details.
			if (item.favorite.details.details.isEmpty()) {
				color = ILColor.whiteColor();
			} else {
				color = item.favorite.details.details.get(0).color;
			}
			onOffIndicatorImageView.setColorFilter(getUiColor(color), PorterDuff.Mode.MULTIPLY);
	        // While editing, the indicator is hidden and the divider and action button are shown.
	        // Otherwise the reverse applies.
	        if (editing) {
			    ViewCompat.setAlpha(onOffIndicatorImageView, 0f);
			    favoriteDividerView.setVisibility(View.VISIBLE);
			    favoriteActionButton.setVisibility(View.VISIBLE);
			} else {
			    ViewCompat.setAlpha(onOffIndicatorImageView, 1f);
			    favoriteDividerView.setVisibility(View.INVISIBLE);
			    favoriteActionButton.setVisibility(View.INVISIBLE);
			}
			itemNameEditText.setText(item.favorite.getDescript());
			if (editName) {
				favoritesTitle.setVisibility(View.GONE);
				favoritesDetail.setVisibility(View.GONE);
				itemNameEditText.setVisibility(View.VISIBLE);
				itemNameEditText.requestFocus();
				// The cursor is placed after the last character so that typing appends to the
				// name.
				itemNameEditText.setSelection(itemNameEditText.getText().length());
			} else {
				itemNameEditText.clearFocus();
				itemNameEditText.setVisibility(View.GONE);
				favoritesTitle.setVisibility(View.VISIBLE);
				favoritesDetail.setVisibility(View.VISIBLE);
			}
			ILFavorite favorite = item.favorite;
			// Only details whose groupId resolves to a group are counted. Details pointing at the
			// same group are counted once each.
			List<String> groupUids = new ArrayList<>();
			List<ILFavoriteDetail> details = favorite.details.details;
			for (ILFavoriteDetail detail : details) {
				ManagedObject group = ConfigurationManager.sharedInstance().configuration.groupByGroupID(detail.groupId);
				if (null != group) {
					groupUids.add(group.getUID());
				}
			}
			int numOfParts = details.size();
			// Spreads the detail colours evenly around a ring. With no details, neither swatch
			// branch below runs.
			float angle = 360f / numOfParts;
			float offset = 0;
			// A single detail is drawn as one solid oval of the full swatch size.
			if (details.size() == 1) {
				ILFavoriteDetail favoriteDetail = details.get(0);
				ShapeDrawable oval = new ShapeDrawable(new OvalShape());
				oval.getPaint().setColor(getUiColor(favoriteDetail.color));
				oval.setIntrinsicWidth(circleSize);
				oval.setIntrinsicHeight(circleSize);
				favoriteSwatchImage.setImageDrawable(oval);
			} else if (details.size() > 1) {
				int partSize;
				// Picks the dot radius from the number of colours. For example, with circleSize 94
				// px, 2 parts give (int)(94/4.5)=20, 3 parts give 18 starting at 30 degrees, and 4
				// parts give 94/5=18. The divisor stops growing at 8 parts.
				switch (numOfParts) {
					case 2:
						partSize = (int) (circleSize / 4.5F);
						break;
					case 3:
						partSize = circleSize / 5;
						offset = 30;
						break;
					default:
						partSize = circleSize / Math.min(8, numOfParts + 1);
						break;
				}
				Bitmap bitmap = Bitmap.createBitmap(circleSize, circleSize, Bitmap.Config.ARGB_4444);
				Canvas canvas = new Canvas(bitmap);
				// The ring radius is reduced by the dot radius so that dots stay inside the
				// bitmap. For example, 94/2-20 gives 27, so two dots at 0 and 180 degrees centre
				// at x=74 and x=20, both at y=47.
				int radius = (circleSize / 2) - partSize;
				for (ILFavoriteDetail favoriteDetail : details) {
					paint.setColor(getUiColor(favoriteDetail.color));
					// Canvas y grows downward, so increasing angles place the dots clockwise.
					canvas.drawCircle((int) (radius * Math.cos(Math.toRadians(offset))) + bitmap.getWidth() / 2, (int) (radius * Math.sin(Math.toRadians(offset))) + bitmap.getHeight() / 2, partSize, paint);
					offset += angle;
				}
				BitmapDrawable bitmapDrawable = new BitmapDrawable(itemView.getContext().getResources(), bitmap);
				favoriteSwatchImage.setImageDrawable(bitmapDrawable);
			}
			favoritesTitle.setText(favorite.getDescript());
			// The singular is used only for exactly one resolved group. Zero and every other count
			// get "group(s)".
			if (groupUids.size() == 1) {
				favoritesDetail.setText(groupUids.size() + " group");
			} else {
				favoritesDetail.setText(groupUids.size() + " group(s)");
			}

		}

        /**
         * The named whites are checked in order and the first match wins, giving a fixed display
         * colour. Anything else goes through UiUtils.getBgColorFromVelnovexColor.
         */
        private int getUiColor(ILColor color) {
		    if (WhitesManager.getColorFor("Cool White").isEqualToColor(color)) {
                return Color.rgb(188, 218, 245);
            } else if (WhitesManager.getColorFor("Daylight").isEqualToColor(color)) {
                return Color.rgb(208, 230, 251);
            } else if (WhitesManager.getColorFor("Sunlight").isEqualToColor(color)) {
                return Color.rgb(237, 246, 255);
            } else if (WhitesManager.getColorFor("Natural White").isEqualToColor(color)) {
                return Color.rgb(255, 255, 255);
            } else if (WhitesManager.getColorFor("Early Morning").isEqualToColor(color)) {
                return Color.rgb(255, 255, 239);
            } else if (WhitesManager.getColorFor("Sunrise").isEqualToColor(color)) {
                return Color.rgb(255, 247, 208);
            } else if (WhitesManager.getColorFor("Edison Bulb").isEqualToColor(color)) {
                return Color.rgb(255, 239, 175);
            } else if (WhitesManager.getColorFor("Candle Light").isEqualToColor(color)) {
                return Color.rgb(255, 228, 121);
            }
            return UiUtils.getBgColorFromVelnovexColor(color);
        }
    }

	/**
	 * Pairs a favourite with its selection flag. The click handler compares Items by identity, and
	 * the setters compare them by favourite id.
	 */
	private static class Item {
		ILFavorite favorite;
		boolean isClicked = false;

		public Item(ILFavorite favorite) {
			this.favorite = favorite;
			isClicked = false;
		}
	}
}
