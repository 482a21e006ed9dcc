/*
 * Previews a strip lighting effect on a loop of small square views placed around the edge of the
 * dialog. onCreate reads the speed, effect id, colour swatches and direction from the arguments.
 * Once the preview container has been laid out, generateViews builds cells to fit its measured
 * size, and StripEffectUtils animates them with those settings. The apply button reports to the
 * hosting activity if it implements EffectPreviewListener, and detaching cancels the running
 * effect.
 */
package com.velnovex.dialogs;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.fragment.app.DialogFragment;

import com.velnovex.activities.ConfigureScheduleActivity;
import com.velnovex.blueroots.R;
import com.velnovex.data.models.Swatch;
import com.velnovex.utils.FontUtil;
import com.velnovex.utils.ParcelableUtil;
import com.velnovex.utils.UiUtils;
import com.velnovex.widgets.StripEffectUtils;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class EffectPreviewDialog extends DialogFragment implements View.OnClickListener {

    private int speed;
    private int effectId;
    private List<Swatch> colors;
    private EffectPreviewListener mListener;
    /**
     * Filled by generateViews in the order the effect runs along the strip, reversed when
     * direction is 1; stays null until the container has a non-zero height.
     */
    private View[] views = null;
    private StripEffectUtils utils;
    private int direction = 0;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The listener can only be the hosting context; if it does not implement the interface,
        // apply clicks are ignored.
        if (context instanceof EffectPreviewListener)
            mListener = (EffectPreviewListener) context;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_FRAME, R.style.EditVelnovexDialogStyle);
        utils = new StripEffectUtils(getActivity());
        readExtras();
    }

    private void readExtras(){
        if(getArguments() != null){
            speed = getArguments().getInt("effect_speed");
            // The swatches arrive as one serialized string and ParcelableUtil rebuilds them into a
            // list.
            colors = ParcelableUtil.getListFromString(getArguments().getString("effect_data_list"), Swatch.class);
            effectId = getArguments().getInt("effect_index");
            direction = getArguments().getInt("strip_direction");
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.dialog_effect_preview, container, false);
        FontUtil.overrideFonts(inflater.getContext(), view);

        view.findViewById(R.id.close_button).setOnClickListener(this);
        ConstraintLayout previewContainer = view.findViewById(R.id.cl_preview);

        // The cells depend on the container's measured size, which is only known after layout, so
        // the work waits for the first global layout and removes the listener first so that it
        // runs once.
        previewContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                previewContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                int width = previewContainer.getMeasuredWidth();
                int height = previewContainer.getMeasuredHeight();
                generateViews(previewContainer, width, height);
                utils.applyEffect(views, effectId, colors, speed);
            }
        });

        TextView applyEffect = view.findViewById(R.id.btn_apply);

        // The apply button is hidden rather than removed when shown from
        // ConfigureScheduleActivity, so the layout keeps its shape.
        if(getActivity() instanceof ConfigureScheduleActivity) {
            applyEffect.setVisibility(View.INVISIBLE);
        }

        applyEffect.setOnClickListener(this);

        return view;
    }

    /**
     * Lays out the preview cells along the left edge (upwards), across the top
     * and back down the right edge of the container.
     */
    private void generateViews(ConstraintLayout container, int width, int height){

        // Cell size and the gap are both 20dp. For a 40px cell in an 800 by 600px container, n =
        // (800 - 80) / 40 = 18 and m = (600 - 120) / 40 = 12; halving to leave room for the gaps
        // gives newN = 9 cells per side column and newM = 6 across the top, 24 cells in all.
        int size = (int) UiUtils.dpToPix(20.0f, getContext());
        int margin = size;
        ConstraintSet set = new ConstraintSet();

        // A zero height means no real measurement yet, so no cells are made.
        if(height == 0) return;

        int n = (height - 2 * margin) / size;
        int m = ((width - (3 * margin)) / size);

        int newN = n / 2;
        int newM = m / 2;

        // The array length matches the cells created: one start cell, newN - 1 more up the left,
        // newM across the top, one corner cell and newN - 1 down the right.
        views = new View[newN + newN + newM];

        View view = new View(getContext());
        view.setLayoutParams(new ConstraintLayout.LayoutParams(size, size));
        // Each cell's id is 55555 plus its index, so each constraint can refer to the previous
        // cell through views[i - 1].getId().
        view.setId(55555);
        container.addView(view, 0);
        views[0] = view;

        set.clone(container);
        set.connect(view.getId(), ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM, margin);
        set.connect(view.getId(), ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START, margin);
        set.applyTo(container);

        int i = 1;

        // Each new cell sits one gap above the previous one on the left edge; i tracks the next
        // free index and ends at newN.
        for(int x = 0; x < newN - 1; x++) {
            set = new ConstraintSet();

            view = new View(getContext());
            view.setLayoutParams(new ConstraintLayout.LayoutParams(size, size));
            view.setId(x + 55556);
            container.addView(view);
            views[x + 1] = view;

            set.clone(container);
            set.connect(view.getId(), ConstraintSet.BOTTOM, views[x].getId(), ConstraintSet.TOP, margin);
            set.connect(view.getId(), ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START, margin);
            set.applyTo(container);

            i++;
        }

        for(int x = 0; x < newM; x++){
            view = new View(getContext());
            view.setLayoutParams(new ConstraintLayout.LayoutParams(size, size));
            view.setId(55555 + i);
            container.addView(view);
            views[i] = view;

            set.clone(container);

            // The first top cell sits just above the left column's last cell and half a gap to its
            // right, turning the corner; later cells align with the previous cell's top and step
            // right by a full gap.
            if(x == 0) {
                set.connect(view.getId(), ConstraintSet.BOTTOM, views[i - 1].getId(), ConstraintSet.TOP, 0);
                set.connect(view.getId(), ConstraintSet.START, views[i - 1].getId(), ConstraintSet.END, margin / 2);
            }else {
                set.connect(view.getId(), ConstraintSet.TOP, views[i - 1].getId(), ConstraintSet.TOP, 0);
                set.connect(view.getId(), ConstraintSet.START, views[i - 1].getId(), ConstraintSet.END, margin);
            }
            set.applyTo(container);

            i++;
        }

        view = new View(getContext());
        view.setLayoutParams(new ConstraintLayout.LayoutParams(size, size));
        view.setId(55555 + i);
        container.addView(view);
        views[i] = view;

        set.clone(container);
        // The corner cell drops one gap below the last top cell and sits half a gap to its right,
        // mirroring the left-hand turn.
        set.connect(view.getId(), ConstraintSet.TOP, views[i - 1].getId(), ConstraintSet.TOP, margin);
        set.connect(view.getId(), ConstraintSet.START, views[i - 1].getId(), ConstraintSet.END, margin / 2);
        set.applyTo(container);

        i++;

        for(int x = 0; x < newN - 1; x++) {
            set = new ConstraintSet();

            view = new View(getContext());
            view.setLayoutParams(new ConstraintLayout.LayoutParams(size, size));
            view.setId(55555 + i);
            container.addView(view);
            views[i] = view;

            set.clone(container);
            // Right-column cells hang one gap below the previous cell, aligned to its start; with
            // 9 cells per side they fill indices 16 to 23, the end of the 24-cell array.
            set.connect(view.getId(), ConstraintSet.TOP, views[i - 1].getId(), ConstraintSet.BOTTOM, margin);
            set.connect(view.getId(), ConstraintSet.START, views[i - 1].getId(), ConstraintSet.START, 0);
            set.applyTo(container);

            i++;
        }

        // Direction 1 reverses the run so the effect starts from the bottom right; Arrays.asList
        // writes the reversal straight into views.
        if(direction == 1) {
            List<View> list = Arrays.asList(views);
            Collections.reverse(list);
            list.toArray(views);
        }
    }

    @Override
    public void onClick(View view) {

        switch (view.getId()){
            case R.id.close_button:
                dismiss();
                break;
            case R.id.btn_apply:
                if(mListener != null)
                    mListener.onApply();
                break;
        }

    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Stops the effect that was started after layout once the fragment leaves its host.
        utils.cancelEffect();
    }

    public interface EffectPreviewListener{
        void onApply();
    }
}
