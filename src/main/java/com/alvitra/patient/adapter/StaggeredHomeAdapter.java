/*
 * Binds a list of Commodity objects to the cells of a RecyclerView laid out by a
 * StaggeredGridLayoutManager, with an optional header before them. getItemViewType, getItemCount
 * and onBindViewHolder all shift by one when the header is set, so they must stay in agreement.
 * setHeaderView and refreshData replace that state and redraw every item. Each cell shows the
 * first carousel picture, the name, the original amount divided by 100 and the reward count, and
 * passes clicks to an optional listener.
 */
package com.alvitra.patient.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvitra.patient.R;
import com.alvitra.patient.model.Commodity;
import com.alvitra.patient.utility.ImageManager;

import java.util.List;

/**
 * Commodity cells of the shop's staggered grid. A header view, once set, takes position 0 across
 * all columns, so commodity i sits at position i + 1.
 */
public class StaggeredHomeAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * The header type is only ever returned for position 0.
     */
    private static final int TYPE_HEADER = 0;
    private static final int TYPE_COMMODITY = 1;

    /**
     * Held by reference, not copied; refreshData swaps in a new list.
     */
    private List<Commodity> mList;
    private LayoutInflater mInflater;
    /**
     * Null means no header; once set, every commodity moves down one position.
     */
    private View mHeaderView;

    public interface OnItemClickLitener {
        void onItemClick(View view, int position);

        void onItemLongClick(View view, int position);
    }

    /**
     * Null until set, and clicks are wired only at bind time, so setting it later affects only
     * cells bound after that.
     */
    private OnItemClickLitener mOnItemClickLitener;

    public void setOnItemClickLitener(OnItemClickLitener mOnItemClickLitener) {
        this.mOnItemClickLitener = mOnItemClickLitener;
    }

    public StaggeredHomeAdapter(Context context, List<Commodity> datas) {
        mInflater = LayoutInflater.from(context);
        mList = datas;
    }

    public void setHeaderView(View headerView) {
        mHeaderView = headerView;
        // A full redraw is needed because every position moves by one when the header appears.
        notifyDataSetChanged();
    }

    public void refreshData(List<Commodity> list) {
        mList = list;
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        return (mHeaderView != null && position == 0) ? TYPE_HEADER : TYPE_COMMODITY;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == TYPE_HEADER) {
            // Full span stretches the header across all columns instead of one column cell.
            StaggeredGridLayoutManager.LayoutParams params = new StaggeredGridLayoutManager.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.setFullSpan(true);
            mHeaderView.setLayoutParams(params);
            // An anonymous subclass because RecyclerView.ViewHolder is abstract; the header needs
            // no further setup.
            return new RecyclerView.ViewHolder(mHeaderView) {
            };
        }
        return new MyViewHolder(mInflater.inflate(R.layout.item_4_fragment_commodity, parent, false));
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, int position) {
        if (getItemViewType(position) == TYPE_HEADER) {
            // The header has nothing to bind.
            return;
        }
        final MyViewHolder holder = (MyViewHolder) viewHolder;
        // Maps layout position to list index: with a header, position 3 reads mList.get(2).
        Commodity commodity = mList.get(mHeaderView == null ? position : position - 1);

        // Only the first carousel picture is shown.
        if (commodity.getCarouselPicUrls().size() > 0) {
            ImageManager.imageLoader(commodity.getCarouselPicUrls().get(0), holder.commodityPicImg);
        }
        holder.commodityTitleView.setText(commodity.getName());
        // Amounts are in fen; 12999 shows as 市场价 ￥129.
        holder.commodityPriceView.setText(String.format("市场价 ￥%d", commodity.getOriginalAmount() / 100));
        // Integer division truncates, so a reward of 25 shows as 2个.
        holder.commodityRecommendAwardView.setText((commodity.getRewardAmount() / 10) + "个");

        if (mOnItemClickLitener != null) {
            // Set on every bind, so a recycled cell's listeners from an earlier commodity are
            // replaced.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // getLayoutPosition counts the header, so with a header the listener must use
                    // position - 1 to reach the commodity.
                    mOnItemClickLitener.onItemClick(holder.itemView, holder.getLayoutPosition());
                }
            });
            holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    mOnItemClickLitener.onItemLongClick(holder.itemView, holder.getLayoutPosition());
                    // Returning false leaves the long press unconsumed.
                    return false;
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        // Example: 10 commodities plus a header give 11 items.
        return mList.size() + (mHeaderView == null ? 0 : 1);
    }

    /**
     * Finds the four views once, when the holder is created, so binding does no lookups.
     */
    class MyViewHolder extends RecyclerView.ViewHolder {
        ImageView commodityPicImg;
        TextView commodityTitleView;
        TextView commodityPriceView;
        TextView commodityRecommendAwardView;

        public MyViewHolder(View view) {
            super(view);
            commodityPicImg = (ImageView) view.findViewById(R.id.commodity_pic_img);
            commodityTitleView = (TextView) view.findViewById(R.id.commodity_title_tv);
            commodityPriceView = (TextView) view.findViewById(R.id.commodity_price_tv);
            commodityRecommendAwardView = (TextView) view.findViewById(R.id.commodity_recommend_award_tv);
        }
    }
}
