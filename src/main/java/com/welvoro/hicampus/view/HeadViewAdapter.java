/*
 * Supplies the ViewPager with one full-size, centre-cropped ImageView per banner source. An
 * Integer source is shown as a drawable resource, and any other source is cast to String and
 * loaded by Glide. The page view itself is the key returned to the pager, so isViewFromObject
 * compares by identity and destroyItem removes that view.
 */
package com.welvoro.hicampus.view;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

//横幅图片的适配器，图片来源为drawable资源id(Integer)或图片网址(String)
public class HeadViewAdapter extends PagerAdapter {

    private Context mContext;
    private Object[] mBannerSources = new Object[0];

    public HeadViewAdapter(Context context) {
        mContext = context;
    }

    public void setBannerSources(Object[] bannerSources) {
        // Notifying lets the pager, and any registered observer such as the page indicator,
        // recount the pages.
        mBannerSources = bannerSources;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mBannerSources.length;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        ImageView imageView = new ImageView(mContext);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        Object source = mBannerSources[position];
        if (source instanceof Integer) {
            imageView.setImageResource((Integer) source);
        } else {
            Glide.with(mContext).load((String) source).into(imageView);
        }
        container.addView(imageView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        return imageView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }
}
