/*
 * Shows articles in a RecyclerView, each row with a title, summary text and image, and opens the
 * article's detail page when a row is tapped. Click handling is attached in onBindViewHolder only
 * if an OnItemClickLitener was set beforehand, so the listener has to be set before rows are
 * bound, or the data refreshed afterwards. A tap reports the layout position to the listener, then
 * builds the article URL from the application's article host and starts the detail screen.
 */
package com.alvitra.patient.activity.mall.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvitra.patient.MyApplication;
import com.alvitra.patient.R;
import com.alvitra.patient.activity.mall.MallArticleDetailActivity;
import com.alvitra.patient.model.mall.ArticleBean;
import com.alvitra.patient.utility.ImageManager;

import java.util.List;

public class RecyclerArticleAdapter extends RecyclerView.Adapter<RecyclerArticleAdapter.MyViewHolder>{

    private List<ArticleBean> mList;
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

    public RecyclerArticleAdapter(Context context, List<ArticleBean> datas)
    {
        mContext = context;
        mInflater = LayoutInflater.from(context);
        mList = datas;
    }

    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        MyViewHolder holder = new MyViewHolder(mInflater.inflate(
                R.layout.fragment_4_mall_recommend_listview_item, parent, false));
        return holder;
    }

    public void onBindViewHolder(final MyViewHolder holder, int position)
    {
        final ArticleBean recommendBean = mList.get(position);
        // The holder field price receives the title and priceOld the title content.
        holder.price.setText(recommendBean.getTitle());
        holder.priceOld.setText(recommendBean.getTitle_content());
        // A null image URL uses the default drawable directly, which also resets a recycled row's
        // image.
        if (recommendBean.getImgurl() != null){
            ImageManager.imageLoader(recommendBean.getImgurl(), holder.imageView, R.drawable.default_popular_science);
        } else {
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
                    // getLayoutPosition gives the position shown on screen at tap time rather than
                    // the one at bind time.
                    int pos = holder.getLayoutPosition();
                    mOnItemClickLitener.onItemClick(holder.itemView, pos);
                    // With aid 42 the URL is the article host followed by article/42; %d requires
                    // the aid to be an integer type.
                    String urlPath = MyApplication.getInstance().urlhostArticle +"article/%d";
                    String url = String.format(urlPath, recommendBean.getAid());
                    MallArticleDetailActivity.startActivity(mContext, recommendBean.getAid(), url, "科普文章");
                }
            });

            holder.itemView.setOnLongClickListener(new View.OnLongClickListener()
            {
                @Override
                public boolean onLongClick(View v)
                {
                    int pos = holder.getLayoutPosition();
                    mOnItemClickLitener.onItemLongClick(holder.itemView, pos);
                    // Returning false leaves the long press unconsumed, so the click listener
                    // above also runs when the finger lifts and opens the article.
                    return false;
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
    public void refreshData(List<ArticleBean> list){
        mList = list;
        notifyDataSetChanged();
    }

    class MyViewHolder extends RecyclerView.ViewHolder
    {
        TextView price;
        TextView priceOld;
        ImageView imageView;

        public MyViewHolder(View view)
        {
            super(view);
            price = (TextView) view.findViewById(R.id.recommend_list_item_title);
            priceOld = (TextView) view.findViewById(R.id.recommend_list_item_content);
            imageView = (ImageView) view.findViewById(R.id.recommend_list_item_image);
        }
    }

    /**
     * Removes from the caller's list in place and animates only that row; position must be within
     * the list or List.remove throws.
     */
    public void removeData(int position)
    {
        mList.remove(position);
        notifyItemRemoved(position);
    }
}
