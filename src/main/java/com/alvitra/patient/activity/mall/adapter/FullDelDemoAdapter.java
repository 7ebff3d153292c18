/*
 * Binds a list of cart entries to a RecyclerView with two row layouts: entries whose product is
 * active get an editable row with quantity buttons, a selection icon and swipe buttons, and the
 * rest get a reduced row with a similar-item link and swipe buttons. getItemViewType picks the
 * layout, onCreateViewHolder inflates it into FullDelDemoVH or RightViewHolder, and
 * onBindViewHolder fills the row and wires its clicks. Apart from quantity changes, row actions
 * leave the list untouched and go to the single onSwipeListener set through setOnDelListener,
 * which receives the holder's current adapter position and the entry.
 */
package com.alvitra.patient.activity.mall.adapter;

import android.content.Context;
import android.graphics.Paint;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvitra.patient.R;
import com.alvitra.patient.activity.mall.MallCommodityDetailActivity;
import com.alvitra.patient.model.mall.ProductCartBean;
import com.alvitra.patient.utility.ImageManager;
import com.alvitra.patient.utility.ResUtil;

import java.util.List;

public class FullDelDemoAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {


    private Context mContext;
    private LayoutInflater mInfalter;
    private List<ProductCartBean> mDatas;

    /**
     * Keeps the caller's list by reference and creates the inflater once from the given context.
     */
    public FullDelDemoAdapter(Context context, List<ProductCartBean> data) {
        mContext = context;
        mInfalter = LayoutInflater.from(context);
        this.mDatas = data;
    }

    /**
     * Swaps the list reference and rebinds every row; a null list shows zero rows because
     * getItemCount guards it.
     */
    public void refreshData (List<ProductCartBean> data){
        mDatas = data;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return mDatas != null ? mDatas.size() : 0;
    }


    @Override
    public int getItemViewType(int position) {
        // Active flag 1 maps to ITEM_TYPE_LEFT's ordinal 0 and any other value to
        // ITEM_TYPE_RIGHT's ordinal 1, so active 0 gives type 1 and the reduced row; each entry
        // needs a non-null product info here.
        return mDatas.get(position).getP_info().getActive()==1 ? ITEM_TYPE.ITEM_TYPE_LEFT.ordinal() : ITEM_TYPE.ITEM_TYPE_RIGHT.ordinal();
    }

    /**
     * The ordinals of these constants are the view-type integers passed between getItemViewType
     * and onCreateViewHolder.
     */
    public enum ITEM_TYPE {
        ITEM_TYPE_LEFT,
        ITEM_TYPE_RIGHT
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Only ordinal 0 gets the editable layout; every other viewType falls through to the
        // reduced layout.
        if (viewType == ITEM_TYPE.ITEM_TYPE_LEFT.ordinal()) {
            return new FullDelDemoVH(mInfalter.inflate(R.layout.item_cst_swipe, parent, false));
        } else {
            return new RightViewHolder(mInfalter.inflate(R.layout.item_cst_swipe_shixiao, parent, false));
        }

    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {

        // The entry is captured as final so the click listeners below act on this bound entry,
        // while the position they report is read from the holder at click time.
        final ProductCartBean productBean = mDatas.get(position);
        if (holder instanceof FullDelDemoVH){
            ((FullDelDemoVH)holder).content.setText(productBean.getP_info().getName());
            // An empty or null attribute string sets empty text so a recycled row doesn't keep a
            // previous entry's value.
            if (!TextUtils.isEmpty(productBean.getProduct_attribute_string())){
                ((FullDelDemoVH)holder).guige.setText("规格："+productBean.getProduct_attribute_string());
            }else{
                ((FullDelDemoVH)holder).guige.setText("");
            }
            ((FullDelDemoVH)holder).price.setText("￥"+productBean.getP_info().getPrice());
            // The wholesale price appears only when it is higher than the selling price: price 80
            // with wholesale 100 shows ￥100 struck through, while equal prices leave the field
            // blank.
            if (productBean.getP_info().getPrice() < productBean.getP_info().getWholesale_price()) {
                ((FullDelDemoVH) holder).priceDelete.setText("￥" + productBean.getP_info().getWholesale_price());
            } else {
                ((FullDelDemoVH) holder).priceDelete.setText("");
            }
            ((FullDelDemoVH)holder).priceDelete.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
            // A null cover image falls back to the default profile drawable, set directly rather
            // than through the image loader.
            if (productBean.getP_info().getCover_img() != null){
                ImageManager.imageLoaderNoUrlMap(productBean.getP_info().getCover_img(), ((FullDelDemoVH)holder).imgView, R.drawable.settings_default_profile);
            }else{
                ((FullDelDemoVH)holder).imgView.setImageDrawable(mContext.getResources().getDrawable(R.drawable.settings_default_profile));
            }
            ((FullDelDemoVH)holder).txtNum.setText(String.valueOf(productBean.getQuantity()));
            // Hides the minus button when the bound quantity is 1 or less.
            refreshButNum(((FullDelDemoVH)holder).imgReduce, productBean.getQuantity());
            // Selection flag 1 shows the highlighted icon and any other value the plain one; both
            // branches set an image so recycled rows are reset.
            if (productBean.getSelected() == 1){
                ((FullDelDemoVH)holder).imgSelect.setImageDrawable(ResUtil.getResources().getDrawable(R.drawable.xuanze_h_icon));
            }else{
                ((FullDelDemoVH)holder).imgSelect.setImageDrawable(ResUtil.getResources().getDrawable(R.drawable.xuanze_icon));
            }

            ((FullDelDemoVH)holder).content.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    Log.d("TAG", "onLongClick() called with: v = [" + v + "]");
                    // Returning false leaves the long press unconsumed; the handler only writes a
                    // log line.
                    return false;
                }
            });

            ((FullDelDemoVH)holder).imgView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.d("TAG", "onClick() called with: v = [" + v + "]");
                    // Opens the product detail screen by the product's kkid.
                    MallCommodityDetailActivity.startActivity(mContext, productBean.getP_info().getKkid());
                }
            });

            ((FullDelDemoVH) holder).btnDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mOnSwipeListener != null) {
                        // getAdapterPosition is read at click time so the callback gets the row's
                        // current position after earlier insertions or removals, or
                        // RecyclerView.NO_POSITION if the row is leaving the list; nothing is
                        // removed here.
                        mOnSwipeListener.onDelete(holder.getAdapterPosition(),productBean);
                    }
                }
            });

            ((FullDelDemoVH) holder).btnTop.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mOnSwipeListener != null) {
                        // The editable row's top button reports onSimilar, the same callback the
                        // reduced row's similar link uses.
                        mOnSwipeListener.onSimilar(holder.getAdapterPosition(), productBean);
                    }
                }
            });

            ((FullDelDemoVH)holder).imgAdd.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The count is read from the entry, not the text view, so repeated taps build
                    // on the stored value: quantity 1 becomes 2, the label shows 2 and the minus
                    // button becomes visible.
                    int selectNum = productBean.getQuantity();
                    selectNum++;
                    ((FullDelDemoVH)holder).txtNum.setText(String.valueOf(selectNum));
                    refreshButNum(((FullDelDemoVH)holder).imgReduce, selectNum);
                    // The entry is updated before the callback so the listener sees the new
                    // quantity; the row's views were changed directly without notifying the
                    // adapter.
                    productBean.setQuantity(selectNum);
                    if (mOnSwipeListener != null) {
                        mOnSwipeListener.onCartAdd(holder.getAdapterPosition(), productBean);
                    }
                }
            });
            ((FullDelDemoVH)holder).imgReduce.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int selectNum = productBean.getQuantity();
                    // Tapping minus at quantity 2 gives 1, which hides the minus button, so
                    // further taps on this row can't lower the count below 1.
                    selectNum--;
                    ((FullDelDemoVH)holder).txtNum.setText(String.valueOf(selectNum));
                    refreshButNum(((FullDelDemoVH)holder).imgReduce, selectNum);
                    productBean.setQuantity(selectNum);
                    if (mOnSwipeListener != null) {
                        mOnSwipeListener.onCartReduce(holder.getAdapterPosition(), productBean);
                    }
                }
            });
            ((FullDelDemoVH)holder).imgSelect.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The icon is not toggled here; it only changes when the entry's selected flag
                    // has been updated and the row is bound again.
                    if (mOnSwipeListener != null) {
                        mOnSwipeListener.onSelect(holder.getAdapterPosition(), productBean);
                    }
                }
            });
        }else if (holder instanceof RightViewHolder){
            ((RightViewHolder)holder).content.setText(productBean.getP_info().getName());
            ((RightViewHolder)holder).price.setText("￥" + productBean.getP_info().getPrice());
            // Same rule as the editable row: the struck wholesale price shows only when it exceeds
            // the selling price.
            if (productBean.getP_info().getPrice() < productBean.getP_info().getWholesale_price()) {
                ((RightViewHolder) holder).priceDelete.setText("￥" + productBean.getP_info().getWholesale_price());
            } else {
                ((RightViewHolder)holder).priceDelete.setText("");
            }
            ((RightViewHolder)holder).priceDelete.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
            if (productBean.getP_info().getCover_img() != null){
                ImageManager.imageLoaderNoUrlMap(productBean.getP_info().getCover_img(), ((RightViewHolder)holder).imgView, R.drawable.settings_default_profile);
            }else{
                ((RightViewHolder)holder).imgView.setImageDrawable(mContext.getResources().getDrawable(R.drawable.settings_default_profile));
            }

            ((RightViewHolder)holder).imgView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.d("TAG", "onClick() called with: v = [" + v + "]");
                    MallCommodityDetailActivity.startActivity(mContext, productBean.getP_info().getKkid());
                }
            });
            ((RightViewHolder)holder).similar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mOnSwipeListener != null) {
                        mOnSwipeListener.onSimilar(holder.getAdapterPosition(), productBean);
                    }
                }
            });
            ((RightViewHolder) holder).btnTop.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mOnSwipeListener != null) {
                        // On the reduced row both the similar link and the top button report
                        // onSimilar.
                        mOnSwipeListener.onSimilar(holder.getAdapterPosition(), productBean);
                    }
                }
            });
            ((RightViewHolder) holder).btnDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mOnSwipeListener != null) {
                        // Delete goes through the same callback for both row kinds.
                        mOnSwipeListener.onDelete(holder.getAdapterPosition(),productBean);
                    }
                }
            });


        }
    }

    /**
     * INVISIBLE, unlike GONE, keeps the button's space in the layout; quantity 1 hides it and 2
     * shows it.
     */
    private void refreshButNum(View view,int selectNum) {
        if (selectNum <= 1){
            view.setVisibility(View.INVISIBLE);
        }else{
            view.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Callbacks for row actions, each given the adapter position at click time and the bound
     * entry; any change to the list itself is left to the implementer.
     */
    public interface onSwipeListener {
        void onDelete(int pos, ProductCartBean productBean);
        void onSimilar(int pos,ProductCartBean productBean);
        void onCartAdd(int pos,ProductCartBean productBean);
        void onCartReduce(int pos,ProductCartBean productBean);
        void onSelect(int pos,ProductCartBean productBean);
    }

    /**
     * Null until setOnDelListener is called; every click checks it, so without a listener the plus
     * and minus taps still update the label and the entry but report nothing.
     */
    private onSwipeListener mOnSwipeListener;

    public onSwipeListener getOnDelListener() {
        return mOnSwipeListener;
    }

    public void setOnDelListener(onSwipeListener mOnDelListener) {
        this.mOnSwipeListener = mOnDelListener;
    }

    /**
     * Holds the editable row's views, looked up once when the row is inflated and reused on every
     * rebind.
     */
    class FullDelDemoVH extends RecyclerView.ViewHolder  {
        Button btnDelete,btnUnRead,btnTop;
        TextView content,guige,price,priceDelete,txtNum;
        ImageView imgView,imgReduce,imgAdd,imgSelect;

        public FullDelDemoVH(View itemView) {
            super(itemView);
            btnDelete = (Button) itemView.findViewById(R.id.btnDelete);
            btnUnRead = (Button) itemView.findViewById(R.id.btnUnRead);
            btnTop = (Button) itemView.findViewById(R.id.btnTop);
            content = (TextView) itemView.findViewById(R.id.shopcart_item_title);
            guige = (TextView) itemView.findViewById(R.id.shopcart_item_standard);
            price = (TextView) itemView.findViewById(R.id.shopcart_item_price);
            priceDelete = ((TextView) itemView.findViewById(R.id.shopcart_item_price_shixiao));
            imgView = (ImageView) itemView.findViewById(R.id.shopcart_item_img);
            txtNum = (TextView) itemView.findViewById(R.id.item_setmeal_listpage_txtnum);
            imgReduce = (ImageView) itemView.findViewById(R.id.shopcart_item_reduce);
            imgAdd = (ImageView) itemView.findViewById(R.id.shopcart_item_add);
            imgSelect = (ImageView) itemView.findViewById(R.id.shopcart_item_select_icon);
        }
    }

    /**
     * Holds the reduced row's views; unlike the editable row it binds no quantity or selection
     * controls.
     */
    public class RightViewHolder extends RecyclerView.ViewHolder{
        Button btnDelete,btnUnRead,btnTop;
        public TextView content,price,priceDelete;
        public TextView similar;
        ImageView imgView;

        public RightViewHolder(View itemView) {
            super(itemView);
            btnDelete = (Button) itemView.findViewById(R.id.btnDelete);
            btnUnRead = (Button) itemView.findViewById(R.id.btnUnRead);
            btnTop = (Button) itemView.findViewById(R.id.btnTop);
            content = (TextView) itemView.findViewById(R.id.shopcart_item_title);
            price = (TextView) itemView.findViewById(R.id.shopcart_item_price);
            priceDelete = ((TextView) itemView.findViewById(R.id.shopcart_item_price_shixiao));
            imgView = (ImageView) itemView.findViewById(R.id.shopcart_item_img);
            similar = (TextView) itemView.findViewById(R.id.shopcart_item_similar);

        }
    }


}
