/*
 * Binds a list of doctor search results to list rows showing name, hospital, department and a
 * round photo. getView reuses recycled rows through a ViewHolder kept in the view's tag and fills
 * the texts from the item at that position. It loads the photo URL through ImageManager, or shows
 * a default drawable when the URL is blank, and then applies the app theme and system typeface.
 */
package com.alvitra.patient.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.salesuite.saf.utils.StringHelper;

import com.alvitra.patient.R;
import com.alvitra.patient.domain.SearchDoctorResponse;
import com.alvitra.patient.ui.RoundedImageView;
import com.alvitra.patient.utility.ImageManager;
import com.alvitra.patient.utility.ThemeUtil;

import java.util.List;

public class DoctorAdapter extends BaseAdapter {
    private Context mContext;
    private LayoutInflater mInflater;
    private List<SearchDoctorResponse.Doctor> mItems;
    private ViewHolder holder;

    /**
     * Keeps the caller's list object itself, so later changes to that list show after
     * notifyDataSetChanged. A null list leaves mItems null, which getCount reports as zero rows.
     */
    public DoctorAdapter(Context context, List<SearchDoctorResponse.Doctor> items) {
        this.mContext = context;
        if (items != null) {
            this.mItems = items;
        } else {
            if (this.mItems != null) {
                this.mItems.clear();
            }
        }
        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return mItems == null ? 0 : mItems.size();
    }

    @Override
    public Object getItem(int arg0) {
        return mItems != null ? mItems.get(arg0) : null;
    }

    @Override
    public long getItemId(int arg0) {
        // The row position serves as the id, so an id stays tied to a doctor only while the list
        // order is unchanged.
        return arg0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row already carries its ViewHolder in its tag, so the findViewById lookups
        // run only once per inflated row.
        if (convertView != null) {
            holder = (ViewHolder) convertView.getTag();
        } else {
            holder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.cell_doctor_item,
                    null);
            holder.name = (TextView) convertView.findViewById(R.id.name);

            holder.hospital = (TextView) convertView
                    .findViewById(R.id.hospital);
            holder.department = (TextView) convertView
                    .findViewById(R.id.department);
            holder.imageView = (RoundedImageView) convertView
                    .findViewById(R.id.doctor_pic);
            convertView.setTag(holder);
        }

        holder.name.setText(mItems.get(position).doctor_name);
        holder.hospital.setText(mItems.get(position).hospital);
        holder.department.setText(mItems.get(position).department);
        // 医生头像 头像url为null则是未设置
        holder.imageView.setVisibility(View.VISIBLE);
        if (!StringHelper.isBlank(mItems.get(position).doctor_pic_url)) {
            ImageManager.imageLoader(mItems.get(position).doctor_pic_url, holder.imageView);
        } else {
            holder.imageView.setImageResource(R.drawable.default_profile);
        }
        // Theme and typeface are applied on every bind, not only at inflation, so reused rows look
        // the same as new ones.
        ThemeUtil.applyTheme(convertView);
        ThemeUtil.setSystemTypeface(holder.name);
        ThemeUtil.setSystemTypeface(holder.hospital);
        ThemeUtil.setSystemTypeface(holder.department);
        return convertView;
    }

    class ViewHolder {
        public RoundedImageView imageView;
        public TextView name;
        public TextView hospital;
        public TextView department;
    }

}
