/*
 * Loads and holds the screen bitmaps for a fixed set of 21 drawable resources, each listed with
 * its size on a 640-pixel-wide design. After setContext, a single scaleTo call works out the ratio
 * of the real width to 640. It then decodes each resource with a power-of-two sample size to limit
 * memory and resizes the result to the exact scaled size. getBitmap hands those bitmaps out by
 * slot index, returning null before loading and for indexes outside 0 to 20.
 */
package se.melravo.aifiswipeapp;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

class BitmapCache {
	
	/**
	 * Per-resource record: the design size is fixed at construction, while scaleTo fills in the
	 * scaled size and the bitmap.
	 */
	private class ImageSlot {
		int resId;
		int baseWidth;
		int baseHeight;
		float scaledWidth;
		float scaledHeight;
		Bitmap bitmap;
		ImageSlot(int resId, int baseWidth, int baseHeight) {
			this.resId = resId;
			this.baseWidth = baseWidth;
			this.baseHeight = baseHeight;
			this.scaledWidth = 0.f;
			this.scaledHeight = 0.f;
			this.bitmap = null;
		}
	}

	private ImageSlot[] slots;
	/**
	 * Becomes true only after scaleTo has loaded every slot; later scaleTo calls then do nothing.
	 */
	boolean ready;
	private Context context;
	
	BitmapCache() {
		ready = false;
		context = null;
		// The slot index is what callers pass to getBitmap, so the order here is part of the
		// contract; sizes are in design pixels for a 640-wide screen.
		slots = new ImageSlot[21];
		slots[0] = new ImageSlot(R.drawable.volume_bg, 640, 1136);
		slots[1] = new ImageSlot(R.drawable.volume_screen, 640, 249);
		slots[2] = new ImageSlot(R.drawable.volume_knob, 320, 320);
		slots[3] = new ImageSlot(R.drawable.volume_btn_highlight, 112, 101);
		slots[4] = new ImageSlot(R.drawable.volume_knob_highlight, 377, 334);
		slots[5] = new ImageSlot(R.drawable.volume_small_btn_highlight, 91, 85);
		slots[6] = new ImageSlot(R.drawable.color_bg_vertical, 640, 1136);
		slots[7] = new ImageSlot(R.drawable.color_wheel_disc, 427, 427);
		slots[8] = new ImageSlot(R.drawable.color_wheel_knob, 317, 317);
		slots[9] = new ImageSlot(R.drawable.color_slider_vertical, 76, 88);
		slots[10] = new ImageSlot(R.drawable.color_btn_highlight, 499, 183);
		slots[11] = new ImageSlot(R.drawable.color_preview_hilight, 207, 84);
		slots[12] = new ImageSlot(R.drawable.settings_bg, 640, 1136);
		slots[13] = new ImageSlot(R.drawable.settings_screen, 640, 590);
		slots[14] = new ImageSlot(R.drawable.settings_btn_hilight, 113, 105);
		slots[15] = new ImageSlot(R.drawable.settings_vbtn_hilight, 84, 105);
		slots[16] = new ImageSlot(R.drawable.settings_hbtn_hilight, 113, 84);
		slots[17] = new ImageSlot(R.drawable.settings_hilight, 640, 590);
		slots[18] = new ImageSlot(R.drawable.connecting_settings, 100, 100);
		slots[19] = new ImageSlot(R.drawable.back_btn, 96, 96);
		slots[20] = new ImageSlot(R.drawable.send_btn, 96, 96);
	}

    /**
     * Picks the largest power of two that still leaves the halved image at least the requested
     * size in both dimensions, so the decoded image is never smaller than asked. Example: a
     * 1280x2272 source for 640x1136 gives halves 640 and 1136; both pass at 1, so the size doubles
     * to 2, then 1136/2 < 1136 stops it and 2 is returned. A source already within the request
     * returns 1.
     */
    private static int computeSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {

            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            // Calculate the largest inSampleSize value that is a power of 2 and keeps both
            // height and width larger than the requested height and width.
            while ((halfHeight / inSampleSize) >= reqHeight && (halfWidth / inSampleSize) >= reqWidth) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }
    
	/**
	 * Needs setContext first, since resources are read through context. The sampled decode only
	 * gets near the target, so createScaledBitmap with filtering then produces the exact size.
	 */
	private Bitmap loadScaledBitmap(int resId, int scaledWidth, int scaledHeight) {
		Bitmap input = decodeSampledResource(context.getResources(), resId, scaledWidth, scaledHeight);
		return Bitmap.createScaledBitmap(input, scaledWidth, scaledHeight, true);
	}

    private static Bitmap decodeSampledResource(Resources res, int resId, int reqWidth, int reqHeight) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        // The first decode only fills in the image dimensions without allocating pixels, so
        // computeSampleSize can choose the sample before the real decode.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(res, resId, options);
        options.inSampleSize = computeSampleSize(options, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeResource(res, resId, options);
    }

	void scaleTo(int width) {
		if (context != null && !ready) {
			// Example: width 1080 gives scale 1.6875, so slot 0 (640x1136) becomes 1080x1917; the
			// int casts below drop any fraction.
			float scale = width / 640.f;
			for (int i = 0; i < slots.length; ++i) {
				slots[i].scaledWidth = slots[i].baseWidth * scale;
				slots[i].scaledHeight = slots[i].baseHeight * scale;
				slots[i].bitmap = loadScaledBitmap(slots[i].resId, (int)slots[i].scaledWidth, (int)slots[i].scaledHeight);
				if (slots[i] == null) {
					return;
				}
			}
			ready = true;
		} 
	}
	
	void setContext(Context context) {
		this.context = context;
	}
	
	Bitmap getBitmap(int slot) {
		if (slot < 0 || slot >= slots.length) {
			return null;
		}
		return slots[slot].bitmap;
	}
}
