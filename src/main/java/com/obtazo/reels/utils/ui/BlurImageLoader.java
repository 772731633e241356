/*
 * A second image loader singleton, configured to share the default ImageLoader's disc cache.
 * Images it saves to that cache are cropped to the screen's aspect ratio and blurred, then stored
 * as screen-sized JPEG at quality 75. displayImage turns a remote URI into a file URI for its
 * cached file and loads from there.
 */
package com.obtazo.reels.utils.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.process.BitmapProcessor;

public class BlurImageLoader extends ImageLoader {
    
    private static volatile BlurImageLoader instance;
    
    public static BlurImageLoader getInstance() {
        if(instance == null) {
            synchronized (BlurImageLoader.class) {
                if(instance == null) {
                    instance = new BlurImageLoader();
                }
            }
        }
        
        return instance;
    }
    
    /**
     * The disc cache is taken from the default ImageLoader, so that loader's configuration has to
     * come first.
     */
    public static void init(Context context) {
        DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisc(true)
                .resetViewBeforeLoading(true)
                .build();
        
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
                .defaultDisplayImageOptions(defaultOptions)
                .discCache(ImageLoader.getInstance().getDiscCache())
                .discCacheExtraOptions(ReelsUis.getScreenWidth(context), ReelsUis.getScreenHeight(context), Bitmap.CompressFormat.JPEG, 75, new BlurProcessor(context))
                .writeDebugLogs()
                .build();

        getInstance().init(config);
    }
    
    private static class BlurProcessor implements BitmapProcessor {
        
        private final Context context;
        
        public BlurProcessor(Context context) {
            this.context = context;
        }

        @Override
        public Bitmap process(Bitmap bitmap) {
            // Example on a 1080x1920 screen at density 3: viewHeight is 1920 - 72 = 1848 and
            // viewWidth is 1080.
            int viewHeight = ReelsUis.getScreenHeight(this.context) - ReelsUis.toPixel(this.context, 24);
            int viewWidth = ReelsUis.getScreenWidth(this.context);
            // 96 px is cut from both the top and the bottom. A 1280x720 bitmap gives 720 - 192 =
            // 528.
            int cutHeight = bitmap.getHeight() - 96 - 96;
            // This keeps the view's aspect ratio: 1080 / 1848 * 528 = 308.57, truncated to 308.
            int cutWidth = (int) (1.0f * viewWidth / viewHeight * cutHeight);
            // The crop is centred horizontally: (1280 - 308) / 2 = 486. createBitmap throws if the
            // height is 192 or less, because the crop height is then zero or negative.
            Bitmap tmp = Bitmap.createBitmap(bitmap, (bitmap.getWidth() - cutWidth) / 2, 96, cutWidth, cutHeight);
            // The input bitmap is recycled here, so callers must not use it after process returns.
            bitmap.recycle();
            Bitmap newImg = Blur.fastblur(this.context, tmp, 10);
            tmp.recycle();
            return newImg;
        }
        
    }

    @Override
    public void displayImage(String orginalImageUri, ImageView targetImageView) {
        String fileScheme = Uri.fromFile(getDiscCache().get(orginalImageUri)).toString();
        super.displayImage(fileScheme, targetImageView);
    }
}
