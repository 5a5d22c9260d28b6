// Stand-in for the PhotoViewer library (stubs/; not served by any registry): a full-screen dialog
// paging the images downloaded from the given URLs, starting at the given position.
package com.hololo.library.photoviewer;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.io.InputStream;
import java.net.URL;
import java.util.List;

public class PhotoViewer {
    private final Dialog dialog;

    private PhotoViewer(Builder builder) {
        Activity activity = builder.activity;
        ViewPager pager = new ViewPager(activity);
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return builder.urls.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                ImageView image = new ImageView(activity);
                container.addView(image);
                String url = builder.urls.get(position);
                new Thread(() -> {
                    try (InputStream in = new URL(url).openStream()) {
                        Bitmap bitmap = BitmapFactory.decodeStream(in);
                        activity.runOnUiThread(() -> image.setImageBitmap(bitmap));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }).start();
                return image;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }
        });
        pager.setCurrentItem(builder.position);
        if (builder.listener != null) {
            pager.addOnPageChangeListener(builder.listener);
        }
        dialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        dialog.setContentView(pager);
    }

    public void show() {
        dialog.show();
    }

    public static class Builder {
        private final Activity activity;
        private List<String> urls;
        private int position;
        private ViewPager.OnPageChangeListener listener;

        public Builder(Activity activity) {
            this.activity = activity;
        }

        public Builder url(List<String> urls) {
            this.urls = urls;
            return this;
        }

        public Builder position(int position) {
            this.position = position;
            return this;
        }

        public Builder pageChangeListener(ViewPager.OnPageChangeListener listener) {
            this.listener = listener;
            return this;
        }

        public PhotoViewer build() {
            return new PhotoViewer(this);
        }
    }
}
