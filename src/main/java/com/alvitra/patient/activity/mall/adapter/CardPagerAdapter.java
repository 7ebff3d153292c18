/*
 * Feeds a ViewPager with one inflated page per ProductImageInfo in a list the caller supplies and
 * can later swap or extend. Each page is built in instantiateItem, which shows the item's image or
 * a default drawable, adds the page to the container and returns the page view itself as the page
 * key. isViewFromObject and destroyItem both depend on that key being the view.
 */
package com.alvitra.patient.activity.mall.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvitra.patient.R;
import com.alvitra.patient.model.mall.ProductImageInfo;
import com.alvitra.patient.utility.ImageManager;

import java.util.List;

public class CardPagerAdapter extends PagerAdapter {

    private List<ProductImageInfo> mList;
    private float mBaseElevation;
    private Context mContext;

    public CardPagerAdapter(Context context ,List<ProductImageInfo> data) {
        mList = data;
        this.mContext = context;
    }

    public CardPagerAdapter() {
    }

    /**
     * Replaces the list reference and asks the pager to rebuild its pages from the new list.
     */
    public void refreashData(List<ProductImageInfo> data){
        mList = data;
        notifyDataSetChanged();
    }

    /**
     * Appends to the same list object the adapter reads, so the caller's list grows too; the pager
     * only learns the new count after notifyDataSetChanged.
     */
    public void addCardItem(ProductImageInfo item) {
        mList.add(item);
    }

    public float getBaseElevation() {
        return mBaseElevation;
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object o) {
        // Identity comparison works because instantiateItem returns the page view as its key.
        return view == o;
    }



    @Override
    public Object instantiateItem(ViewGroup container, int pos) {
        View view = LayoutInflater.from(container.getContext())
                .inflate(R.layout.fragment_4_mall_commoditydetail_viewpager_item, container, false);
        final ProductImageInfo item = mList.get(pos);
        final TextView titleTextView = (TextView) view.findViewById(R.id.titleTextView);
        final TextView contentTextView = (TextView) view.findViewById(R.id.contentTextView);
        final ImageView imageView = (ImageView) view.findViewById(R.id.iteam_usually_image);
        // With no image URL the default drawable is set straight from mContext's resources, so
        // this branch needs the context given to the two-argument constructor.
        if (item.getId_product_kkh_url() != null) {
            ImageManager.imageLoaderNoUrlMap(item.getId_product_kkh_url(), imageView, R.drawable.default_popular_science);
        }else{
            imageView.setImageDrawable(mContext.getResources().getDrawable(R.drawable.default_popular_science));
        }

        container.addView(view);
        return view;
    }


    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

}
