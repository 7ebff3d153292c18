/*
 * Binds recharge rules to tiles laid out with the horizontal item layout, each showing the bonus
 * and the amount. A rule with is_hot equal to 1 gets the highlighted background and white text,
 * and the tile at mSelection gets the chosen icon. Click handlers are attached while binding, and
 * only if a listener has been set by then. The caller reacts to clicks and pushes the new
 * selection back through refreshItem or refreshData, which rebind every tile.
 */
package com.alvitra.patient.activity.recharge.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alvitra.patient.R;
import com.alvitra.patient.activity.recharge.model.RechargeRuleBean;

import java.util.List;

public class RecyclerHorizontalAdapter extends RecyclerView.Adapter<RecyclerHorizontalAdapter.MyViewHolder>
{

    /**
     * click event listener
     */
    public interface OnItemClickLitener
    {
        /**
         * Gets the position read when the click happens and the bean captured when the row was
         * bound.
         */
        void onItemClick(View view, int position, RechargeRuleBean ruleBean);

        /**
         * The adapter returns false after this call, so the long press is not consumed and the
         * ordinary click can also fire when the finger lifts.
         */
        void onItemLongClick(View view, int position);
    }

    /**
     * Checked during binding, so rows bound before it is set get no click handlers until they are
     * bound again.
     */
    private OnItemClickLitener mOnItemClickLitener;

    public void setOnItemClickLitener(OnItemClickLitener mOnItemClickLitener)
    {
        this.mOnItemClickLitener = mOnItemClickLitener;
    }

    private LayoutInflater mInflater;
    private List<RechargeRuleBean> mList;
    private Context mContext;
    /**
     * Position of the chosen tile; a value that matches no position, such as -1, leaves every tile
     * unmarked.
     */
    private int mSelection;

    public RecyclerHorizontalAdapter(Context context, List<RechargeRuleBean> datas, int selection)
    {
        this.mContext = context;
        mInflater = LayoutInflater.from(context);
        mList = datas;
        mSelection = selection;
    }

    /**
     * Looks up the four child views once per holder so binding does not search the view tree
     * again.
     */
    class MyViewHolder extends RecyclerView.ViewHolder
    {
        TextView price;
        ImageView selectIcon;
        TextView zengsong;
        LinearLayout item;

        public MyViewHolder(View view)
        {
            super(view);
            item = (LinearLayout) view.findViewById(R.id.member_mine_item);
            price = (TextView) view.findViewById(R.id.member_mine_item_money);
            zengsong = (TextView) view.findViewById(R.id.member_mine_money_item_zengsong);
            selectIcon = (ImageView) view.findViewById(R.id.member_mine_item_selecticon);
        }
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        MyViewHolder holder = new MyViewHolder(mInflater.inflate(
                R.layout.activity_4_recharge_mine_item_horizontal, parent, false));
        return holder;
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, int position)
    {

        final RechargeRuleBean ruleBean = mList.get(position);

        // Bonus line; for example re_cash 20 gives "赠20元".
        holder.zengsong.setText("赠" + ruleBean.getRe_cash() + "元");
        holder.price.setText(Html.fromHtml("&yen").toString() + ruleBean.getAmount_money() + "");
        // Both branches set the background and both text colors, so a recycled holder never keeps
        // the styling of the rule it showed before.
        if (ruleBean.getIs_hot() == 1) {
            holder.item.setBackgroundResource(R.drawable.recharge_chongzhi_btn_select);
            holder.zengsong.setTextColor(mContext.getResources().getColor(R.color.text_white));
            holder.price.setTextColor(mContext.getResources().getColor(R.color.text_white));
        } else {
            holder.item.setBackgroundResource(R.drawable.recharge_chongzhi_btn);
            holder.zengsong.setTextColor(mContext.getResources().getColor(R.color.text_black));
            holder.price.setTextColor(mContext.getResources().getColor(R.color.text_black));
        }

        // Compared with the bind-time position, so a selection change shows only after a rebind,
        // which refreshItem triggers for all tiles.
        if (mSelection == position) {
            holder.selectIcon.setImageDrawable(mContext.getResources().getDrawable(
                    R.drawable.xuanze_h_icon));
        } else {
            holder.selectIcon.setImageDrawable(mContext.getResources().getDrawable(
                    R.drawable.recharge_choose_icon));
        }

        if (mOnItemClickLitener != null)
        {
            holder.itemView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // The layout position is read at click time, so it stays correct after
                    // removeData shifts rows that have not been rebound.
                    int pos = holder.getLayoutPosition();
                    mOnItemClickLitener.onItemClick(holder.itemView, pos, ruleBean);
                }
            });
            holder.itemView.setOnLongClickListener(new View.OnLongClickListener()
            {
                @Override
                public boolean onLongClick(View v)
                {
                    int pos = holder.getLayoutPosition();
                    mOnItemClickLitener.onItemLongClick(holder.itemView, pos);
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
     * Replaces the list reference and the selection together, then rebinds every tile.
     */
    public void refreshData(List<RechargeRuleBean> list, int selection)
    {
        mList = list;
        mSelection = selection;
        notifyDataSetChanged();
    }

    public void refreshItem(int selection)
    {
        mSelection = selection;
        notifyDataSetChanged();
    }

    /**
     * The list must be mutable; only the removed row is notified, so other rows keep their old
     * bound positions until rebound.
     */
    public void removeData(int position)
    {
        mList.remove(position);
        notifyItemRemoved(position);
    }
}
