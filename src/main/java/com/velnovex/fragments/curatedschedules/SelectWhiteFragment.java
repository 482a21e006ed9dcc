/*
 * Shows a list of preset whites in a RecyclerView and lets the user pick one, passing the pick and
 * its brightness to the hosting activity through OnWhitesInteractionListener. The selected color
 * and brightness live in mColor and mBrightness. They are pulled from the host's data store on
 * attach and on every resume, and restored from saved state when the view is rebuilt. They are
 * pushed back to the host on each row click and again in onNext before the host is told to
 * advance. Two static helpers reuse the same preset list to translate between a color and its
 * display name.
 */
package com.velnovex.fragments.curatedschedules;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import co.velnovex.logger.Log;

import com.velnovex.adapters.SelectWhiteAdapter;
import com.velnovex.blueroots.R;
import com.velnovex.data.models.ILColor;
import com.velnovex.fragments.TitleProvider;
import com.velnovex.models.DataProviderInterface;
import com.velnovex.models.NextActionProvider;
import com.velnovex.models.OnItemClickListener;
import com.velnovex.utils.DividerItemDecoration;
import com.velnovex.utils.FontUtil;
import com.velnovex.widgets.CenteredLeftDrawableButton;

import java.util.ArrayList;
import java.util.List;

/**
 * The hosting context must implement OnWhitesInteractionListener, or attaching throws. The
 * fragment acts as the adapter's row-click listener only between onResume and onPause.
 */
public class SelectWhiteFragment extends Fragment implements TitleProvider, NextActionProvider, OnItemClickListener<ILColor> {

	/**
	 * ARGS_COLOR and ARGS_BRIGHTNESS key the saved-state bundle, not the fragment arguments; only
	 * ARGS_IS_WHITE_ONLY is read from arguments.
	 */
	private static final String ARGS_COLOR = "ARGS_COLOR";
	private static final String ARGS_BRIGHTNESS = "ARGS_BRIGHTNESS";
	private static final String ARGS_IS_WHITE_ONLY = "ARGS_IS_WHITE_ONLY";
	private static final String KEY_TOP_PADDING = "KEY_TOP_PADDING";
	private static final String KEY_SHOW_DONE_BUTTON = "KEY_SHOW_DONE_BUTTON";

	/**
	 * Set in attachListener and cleared in onDetach, so every use is null-checked.
	 */
	private OnWhitesInteractionListener mListener;

	private SelectWhiteAdapter mWhitesAdapter;

	private CenteredLeftDrawableButton mAddToFavoriteButton, mSetDefaultButton, mDoneButton;
	private View mSeperatorView;

	/**
	 * A value of -1 means "leave the layout's own top padding". In this class it only changes
	 * through saved state.
	 */
	private int mTopPadding = -1;
	private boolean mShowDoneInPlaceOfBottomBar = false;

	/**
	 * Stays null until the host supplies a color or the user clicks a row; onNext will not advance
	 * while it is null.
	 */
	private ILColor mColor = null;
	private int mBrightness = 100;
	private boolean mIsWhiteOnly = false;

	public SelectWhiteFragment() {
		// Required empty public constructor
	}

	public static SelectWhiteFragment newInstance(boolean isWhiteOnly) {
		SelectWhiteFragment fragment = new SelectWhiteFragment();
		Bundle args = new Bundle();
		args.putBoolean(ARGS_IS_WHITE_ONLY, isWhiteOnly);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null) {
			// A missing key reads as false, giving the full list including the two optional
			// entries.
			mIsWhiteOnly = getArguments().getBoolean(ARGS_IS_WHITE_ONLY);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_whites, container, false);
		FontUtil.overrideFonts(inflater.getContext(), v);

		if (savedInstanceState != null) {
			mTopPadding = savedInstanceState.getInt(KEY_TOP_PADDING, -1);
			mShowDoneInPlaceOfBottomBar = savedInstanceState.getBoolean(KEY_SHOW_DONE_BUTTON, false);
			if (savedInstanceState.containsKey(ARGS_COLOR)) {
				// Round-trips through getColorString in onSaveInstanceState and the String
				// constructor of ILColor.
				mColor = new ILColor(savedInstanceState.getString(ARGS_COLOR));
			}
			if (savedInstanceState.containsKey(ARGS_BRIGHTNESS)) {
				mBrightness = savedInstanceState.getInt(ARGS_BRIGHTNESS);
			}
		}
		// Applied only for non-negative values, so the -1 default keeps the inflated padding.
		if(mTopPadding >= 0) {
			v.setPadding(v.getPaddingLeft(), mTopPadding, v.getPaddingRight(), v.getPaddingBottom());
		}

		// Without white-only mode the list has 13 entries; with it, 11.
		List<SelectWhiteAdapter.Item> initialItems = getWhitesList(v.getContext(), mIsWhiteOnly);


		RecyclerView whitesRecyclerView = (RecyclerView) v.findViewById(R.id.whites_recyclerview);


		mWhitesAdapter = new SelectWhiteAdapter(v.getContext(), initialItems, mBrightness);
		whitesRecyclerView.setLayoutManager(new LinearLayoutManager(v.getContext()));
		// With no item animator, rows rebound after a selection change are redrawn at once instead
		// of animating.
		whitesRecyclerView.setItemAnimator(null);
		whitesRecyclerView.addItemDecoration(
				new DividerItemDecoration(ContextCompat.getDrawable(inflater.getContext(), R.drawable.ic_black_divider)) {
					@Override
					public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
						final int left = parent.getPaddingLeft();
						final int right = parent.getWidth() - parent.getPaddingRight();
						final int childCount = parent.getChildCount();
						// Stops one short of childCount, so the last attached child never gets a
						// divider even if its view type is 1.
						for (int i = 0; i < childCount - 1; i++) {
							final View child = parent.getChildAt(i);
							final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
							// The view type is looked up by adapter position, because child index
							// i is only the position among views currently laid out.
							final int adapterPosition =  params.getViewAdapterPosition();
							int whitesType = parent.getAdapter().getItemViewType(adapterPosition);
							// only draw the divider below rows of view type 1
							if(1 == whitesType) {
								// The divider starts just below the child plus its bottom margin
								// and is the drawable's intrinsic height tall. mDivider comes from
								// DividerItemDecoration.
								final int top = child.getBottom() + params.bottomMargin;
								final int bottom = top + mDivider.getIntrinsicHeight();
								mDivider.setBounds(left, top, right, bottom);
								mDivider.draw(c);
							}

						}
					}
				});
		whitesRecyclerView.setAdapter(mWhitesAdapter);

		whitesRecyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				// Each row gets one ninth of the list's measured height, truncated. For example,
				// 905 px gives 100 px rows.
				int rowHeight = whitesRecyclerView.getMeasuredHeight() / 9;
				Log.v("WhitesFragment", "whitesRecyclerView.getMeasuredHeight(): " + whitesRecyclerView.getMeasuredHeight() + ", rowHeight: " + rowHeight);
				// The listener removes itself, so the row height is set once after the first
				// layout pass.
				whitesRecyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				mWhitesAdapter.setmRowHeight(rowHeight);
			}
		});

		// Seeds the new adapter with whatever selection attach or saved state produced before the
		// view existed.
		mWhitesAdapter.setSelectedWhite(mColor);
		mWhitesAdapter.setSelectedBrightness(mBrightness);

		mAddToFavoriteButton = (CenteredLeftDrawableButton) v.findViewById(R.id.add_to_favorite_button);
		mSetDefaultButton = (CenteredLeftDrawableButton) v.findViewById(R.id.set_default_button);
		mDoneButton = (CenteredLeftDrawableButton) v.findViewById(R.id.done_button);
		mSeperatorView = v.findViewById(R.id.seperator_view);

		if (savedInstanceState != null) {
			mShowDoneInPlaceOfBottomBar = savedInstanceState.getBoolean(KEY_SHOW_DONE_BUTTON, false);
		}

		if (mShowDoneInPlaceOfBottomBar) {
			mDoneButton.setVisibility(View.VISIBLE);
			mAddToFavoriteButton.setVisibility(View.GONE);
			mSetDefaultButton.setVisibility(View.GONE);
			mSeperatorView.setVisibility(View.GONE);
		} else {
			mDoneButton.setVisibility(View.GONE);
			mAddToFavoriteButton.setVisibility(View.VISIBLE);
			mSetDefaultButton.setVisibility(View.VISIBLE);
			mSeperatorView.setVisibility(View.VISIBLE);
		}

		// Whichever branch ran above, the separator and the whole bottom controls container end up
		// hidden.
		mSeperatorView.setVisibility(View.GONE);
		v.findViewById(R.id.bottom_controls_layout).setVisibility(View.GONE);

		return v;
	}

	/**
	 * Builds the presets in display order, each a title and a four-component ILColor. The two
	 * lookup helpers below depend on this same list and order, since they return the first match.
	 */
	private static List<SelectWhiteAdapter.Item> getWhitesList(Context context, boolean isWhiteOnly) {
		List<SelectWhiteAdapter.Item> items = new ArrayList<>();
		// White-only mode drops this first entry and the candle-light entry further down.
		if(!isWhiteOnly) {
			items.add(new SelectWhiteAdapter.Item(
					context.getString(R.string.listitem_whites_cool_white),
					new ILColor(0f, 0.26666668f, 0.43529412f, 1f)));
		}
		items.add(new SelectWhiteAdapter.Item(
				context.getString(R.string.listitem_whites_daylight),
				new ILColor(0f, 0.27058825f, 0.3254902f, 1f)));
		items.add(new SelectWhiteAdapter.Item(
				context.getString(R.string.listitem_whites_incandescent),
				new ILColor(0f, 0.1254902f, 0.12941177f, 1f)));

		items.add(new SelectWhiteAdapter.Item(
				context.getString(R.string.listitem_whites_natural_white),
				new ILColor(0.08627451f, 0f, 0.06666667f, 1f)));
		items.add(new SelectWhiteAdapter.Item(
				context.getString(R.string.listitem_whites_early_morning),
				new ILColor(0.3254902f, 0.29411766f, 0f, 1f)));
		items.add(new SelectWhiteAdapter.Item(
				context.getString(R.string.listitem_whites_sunrise),
				new ILColor(0.41960785f, 0f, 0f, 1f)));
		items.add(new SelectWhiteAdapter.Item(
				context.getString(R.string.listitem_whites_edison_bulb),
				new ILColor(0.6862745f, 0.7058824f, 0f, 0.24705882f)));
		if(!isWhiteOnly) {
			items.add(new SelectWhiteAdapter.Item(
					context.getString(R.string.listitem_whites_candle_light),
					new ILColor(1f, 0.74509805f, 0f, 0.11372549f)));
		}
		items.add(new SelectWhiteAdapter.Item(
				context.getString(R.string.listitem_whites_meshtek_nugget_warm),
				new ILColor(1f, 0.50980395f, 0.078431375f, 0f)));
		items.add(new SelectWhiteAdapter.Item(
				context.getString(R.string.listitem_whites_c9_pure_white),
				new ILColor(1f, 0.78431374f, 0.78431374f, 0f)));
		items.add(new SelectWhiteAdapter.Item(
				context.getString(R.string.listitem_whites_c9_warm),
				new ILColor(1f, 0.36862746f, 0.05490196f, 0f)));
		items.add(new SelectWhiteAdapter.Item(
				context.getString(R.string.listitem_whites_nugget_warm),
				new ILColor(1f, 0.3764706f, 0.0627451f, 0f)));
		items.add(new SelectWhiteAdapter.Item(
				context.getString(R.string.listitem_whites_mr16_warm),
				new ILColor(1f, 0.7058824f, 0.0627451f, 0.6627451f)));
		return items;
	}

	/**
	 * Re-reads the host's stored color and brightness on every resume, so a value set elsewhere
	 * while this fragment was paused is reflected. The host must return a non-null Integer for
	 * 894, because the cast result is unboxed into an int.
	 */
	@Override
	public void onResume() {
		super.onResume();
		if (mListener != null) {
			mListener.setNextButtonText(R.string.button_next);
			mListener.setBackgroundResource(R.drawable.bg_whites);
		}

		if (mWhitesAdapter != null) {
			// Click handling is wired only while resumed; onPause clears it again.
			mWhitesAdapter.setOnItemClickListener(this);
		}

		if (mWhitesAdapter != null && mListener != null) {
			mColor = (ILColor) mListener.getDataFor(9856);
			mBrightness = (Integer) mListener.getDataFor(894);
			if (mWhitesAdapter != null) {
				mWhitesAdapter.setSelectedWhite(mColor);
				mWhitesAdapter.setSelectedBrightness(mBrightness);
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		if (mListener != null) {
			// Undoes the background that onResume asked the host to set.
			mListener.restoreBackgroundResource();
		}
		if (mWhitesAdapter != null) {
			mWhitesAdapter.setOnItemClickListener(null);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		if (outState == null) {
			outState = new Bundle();
		}
		// Without a selection the color key is left out, and onCreateView then keeps mColor as it
		// was.
		if (mColor != null) {
			outState.putString(ARGS_COLOR, mColor.getColorString());
		}
		outState.putInt(ARGS_BRIGHTNESS, mBrightness);
		outState.putInt(KEY_TOP_PADDING, mTopPadding);
		outState.putBoolean(KEY_SHOW_DONE_BUTTON, mShowDoneInPlaceOfBottomBar);

		super.onSaveInstanceState(outState);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Both onAttach overloads route here, so the same listener lookup and selection load run
		// from either.
		attachListener(activity);
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		attachListener(context);
	}

	/**
	 * Stores the host as listener and loads its current selection. The selection is pushed into
	 * the adapter only if the view already exists; otherwise onCreateView applies it. A context
	 * that is not an OnWhitesInteractionListener causes a RuntimeException.
	 */
	private void attachListener(Context queryContext) {
		if (queryContext instanceof OnWhitesInteractionListener) {
			mListener = (OnWhitesInteractionListener) queryContext;

			// 9856 holds the selected white, 894 its brightness
			mColor = (ILColor) mListener.getDataFor(9856);
			mBrightness = (Integer) mListener.getDataFor(894);
			if (mWhitesAdapter != null) {
				mWhitesAdapter.setSelectedWhite(mColor);
				mWhitesAdapter.setSelectedBrightness(mBrightness);
			}

		} else {
			throw new RuntimeException(queryContext.toString()
					+ " must implement OnWhitesInteractionListener");
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		mListener = null;
	}

	@Override
	public CharSequence getTitle(Context context) {
		return context.getString(R.string.title_whites);
	}

	@Override
	public void onNext() {
		// A long toast asks the user to choose and the flow stays on this screen.
		if(mColor == null) {
			Toast.makeText(getActivity(), R.string.select_white, Toast.LENGTH_LONG).show();
			return;
		}
		if (mListener != null) {
			mListener.setDataFor(9856, mColor);
			// Brightness is read from the adapter at this moment rather than from mBrightness, so
			// a change made in the adapter after the last row click is still stored.
			mListener.setDataFor(894, mWhitesAdapter.getBrightness());
			mListener.onIntroductionScreenNextButton();
		}
	}

	@Override
	public void onItemClick(ILColor clickedColor) {
		// While detached the click is dropped entirely: neither mColor nor the host's data
		// changes.
		if (mListener != null) {
			mColor = clickedColor;
			mBrightness = mWhitesAdapter.getBrightness();
			mListener.setDataFor(9856, mColor);
			mListener.setDataFor(894, mBrightness);
		}
	}

	/**
	 * This interface must be implemented by activities that contain this
	 * fragment to allow an interaction in this fragment to be communicated
	 * to the activity and potentially other fragments contained in that
	 * activity.
	 */
	public interface OnWhitesInteractionListener extends DataProviderInterface {
		/**
		 * Host callbacks used across the lifecycle: the background is set on resume and restored
		 * on pause, the next button label is set on resume, and the final method advances the flow
		 * after onNext stores the data.
		 */
		void setBackgroundResource(int whitesBackgroundRes);

		void restoreBackgroundResource();

		void setNextButtonText(int nextButtonTextRes);

		void onIntroductionScreenNextButton();
	}

	/**
	 * Searches the full list, including entries hidden in white-only mode, and returns the first
	 * title whose color passes isEqualToColor, or null if none match. The color must be non-null,
	 * since isEqualToColor is called on it.
	 */
	public static String getWhiteNameFor(Context context, ILColor color) {
		List<SelectWhiteAdapter.Item> items = getWhitesList(context, false);
		for (SelectWhiteAdapter.Item item : items) {
			if (color.isEqualToColor(item.color)) {
				return item.title.toString();
			}
		}
		return null;
	}

	public static ILColor getWhiteFromName(Context context, String name) {
		List<SelectWhiteAdapter.Item> items = getWhitesList(context, false);
		for (SelectWhiteAdapter.Item item : items) {
			// Both sides lose all whitespace and are compared ignoring case, so a title "A b"
			// matches the name "AB". The name must be non-null, and the result is null when
			// nothing matches.
			if (item.title.toString().replaceAll("\\s+", "").equalsIgnoreCase(name.replaceAll("\\s+", ""))) {
				return item.color;
			}
		}
		return null;
	}
}
