/*
 * Shows recommended products in a RecyclerView with name, price, a struck-through hospital price
 * and an image, and links each row to the product detail screen. Row clicks are wired in
 * onBindViewHolder only when an OnItemClickLitener is already set. A tap notifies the listener,
 * sends an analytics event through MobclickAgent and opens the detail screen by kkid. A long press
 * notifies the listener and then removes the row through removeData.
 */
package com.alvitra.patient.activity.mall.adapter;

import android.content.Context;
import android.graphics.Paint;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvitra.patient.R;
import com.alvitra.patient.activity.mall.MallCommodityDetailActivity;
import com.alvitra.patient.model.mall.RecommendBean;
import com.alvitra.patient.utility.ImageManager;
import com.umeng.analytics.MobclickAgent;

import java.util.List;

public class RecyclerRecommendAdapter extends RecyclerView.Adapter<RecyclerRecommendAdapter.MyViewHolder>{

    private List<RecommendBean> mList;
    private LayoutInflater mInflater;
    private Context mContext;
    public interface OnItemClickLitener
    {
        void onItemClick(View view, int position);
        void onItemLongClick(View view , int position);
    }

    private OnItemClickLitener mOnItemClickLitener;

    public void setOnItemClickLitener(OnItemClickLitener mOnItemClickLitener)
    {
        this.mOnItemClickLitener = mOnItemClickLitener;
    }

    public RecyclerRecommendAdapter(Context context, List<RecommendBean> datas)
    {
        mContext = context;
        mInflater = LayoutInflater.from(context);
        mList = datas;
    }

    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        MyViewHolder holder = new MyViewHolder(mInflater.inflate(
                R.layout.fragment_4_mall_recommend_viewpager_item, parent, false));
        return holder;
    }

    public void onBindViewHolder(final MyViewHolder holder, int position)
    {
        final RecommendBean recommendBean = mList.get(position);
        holder.itemName.setText(recommendBean.getName());
        holder.price.setText("￥" + recommendBean.getPrice());
        // Both prices are converted with Float.valueOf before comparing; price 80 with wholesale
        // 100 shows 医院价:￥100, while equal prices leave the field blank.
        if (Float.valueOf(recommendBean.getPrice()) < Float.valueOf(recommendBean.getWholesale_price())) {
            holder.priceOld.setText("医院价:￥" + recommendBean.getWholesale_price());
        } else {
            holder.priceOld.setText("");
        }
        // The strike flag is set on every bind, whether or not any text is shown.
        holder.priceOld.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
        if (recommendBean.getImages() != null){
            ImageManager.imageLoader(recommendBean.getImages(), holder.imageView, R.drawable.default_popular_science);
        }else{
            holder.imageView.setImageDrawable(mContext.getResources().getDrawable(R.drawable.default_popular_science));
        }

        // 如果设置了回调，则设置点击事件
        if (mOnItemClickLitener != null)
        {
            holder.itemView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Position is read at tap time, so it matches the row's current place after
                    // earlier long-press removals.
                    int pos = holder.getLayoutPosition();
                    mOnItemClickLitener.onItemClick(holder.itemView, pos);
                    MobclickAgent.onEvent(mContext, "Shop_Commodity_Click ");
                    MallCommodityDetailActivity.startActivity(mContext, recommendBean.getKkid());
                }
            });

            holder.itemView.setOnLongClickListener(new View.OnLongClickListener()
            {
                @Override
                public boolean onLongClick(View v)
                {
                    int pos = holder.getLayoutPosition();
                    mOnItemClickLitener.onItemLongClick(holder.itemView, pos);
                    // Removal happens after the listener returns, so the listener still finds the
                    // pressed item at pos in the list.
                    removeData(pos);
                    // Returning true consumes the long press.
                    return true;
                }
            });
        }
    }

    @Override
    public int getItemCount()
    {
        return mList.size();
    }

    /**
     * Swaps the list reference and rebinds all rows.
     */
    public void refreshData(List<RecommendBean> list){
        mList = list;
        notifyDataSetChanged();
    }

    class MyViewHolder extends RecyclerView.ViewHolder
    {
        TextView price;
        TextView priceOld;
        TextView itemName;
        ImageView imageView;

        public MyViewHolder(View view)
        {
            super(view);
            price = (TextView) view.findViewById(R.id.recommend_pager_item_price);
            priceOld = (TextView) view.findViewById(R.id.recommend_pager_item_price_old);
            itemName = ((TextView) view.findViewById(R.id.recommend_pager_item_name));
            imageView = (ImageView) view.findViewById(R.id.recommend_pager_item_usually_image);
        }
    }

    /**
     * Deletes from the caller's list and animates only that row, shifting later rows up one place;
     * position must be within the list or List.remove throws.
     */
    public void removeData(int position)
    {
        mList.remove(position);
        notifyItemRemoved(position);
    }
}
