/*
 * Shows IFTTT categories in a RecyclerView as rows, each with an image and a name inside a rounded
 * frame with a white outline. addCategories replaces the backing list and redraws it. A tap on a
 * row passes the category at that row's current position to IftttCategoryInteractListener.
 */
package com.velnovex.adapters;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.velnovex.blueroots.R;
import com.velnovex.data.models.IftttCategory;
import com.velnovex.utils.UiUtils;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class IftttCategoryAdapter extends RecyclerView.Adapter<IftttCategoryAdapter.IftttServiceHolder> {

    private ArrayList<IftttCategory> iftttCategories = new ArrayList<>();
    private IftttCategoryInteractListener mListener;


    public IftttCategoryAdapter(IftttCategoryInteractListener listener){
        mListener = listener;
    }

    /**
     * A null list leaves the rows as they are; any other list, empty included, replaces all of
     * them.
     */
    public void addCategories(List<IftttCategory> categories){
        if(categories != null){
            iftttCategories.clear();
            iftttCategories.addAll(categories);
            notifyDataSetChanged();
        }
    }


    @NonNull
    @Override
    public IftttServiceHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new IftttServiceHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_listitem_iftttt_service,parent,false));
    }

    @Override
    public void onBindViewHolder(@NonNull IftttServiceHolder holder, int position) {
        holder.bind(iftttCategories.get(position));
    }



    @Override
    public int getItemCount() {
        return iftttCategories.size();
    }



    public class IftttServiceHolder extends RecyclerView.ViewHolder{

        @BindView(R.id.img_service)
        ImageView imgService;
        @BindView(R.id.tv_name)
        TextView tvService;


        public IftttServiceHolder(@NonNull View itemView) {
            super(itemView);
            ButterKnife.bind(this,itemView);

            // Reads the position at click time, so the callback gets the category the row shows
            // now; taps on a row with NO_POSITION, such as one being removed, are dropped.
            itemView.setOnClickListener(view -> {
                int position = getAdapterPosition();
                if (position != RecyclerView.NO_POSITION) {
                    mListener.onClickCategory(iftttCategories.get(position));
                }
            });
        }

        public void bind(IftttCategory category){
            // Picasso loads the image asynchronously into imgService, so the icon can appear after
            // the row is already visible.
            Picasso.get().load(Uri.parse(category.getImageUrl())).into(imgService);

            tvService.setText(category.getCategoryName());

            // A new background drawable is built on every bind.
            itemView.setBackground(generateBackground(tvService.getContext()));
        }


        private GradientDrawable generateBackground(Context context){
            GradientDrawable drawable = new GradientDrawable();
            // The cast to int drops any fraction of 1 dp converted to pixels for the stroke width;
            // the corners use a 15 dp radius.
            drawable.setStroke((int)UiUtils.dpToPix(1,context), ContextCompat.getColor(context,R.color.white));
            drawable.setCornerRadius(UiUtils.dpToPix(15,context));
            return drawable;
        }
    }


    public interface IftttCategoryInteractListener{
        void onClickCategory(IftttCategory iftttCategory);
    }
}
