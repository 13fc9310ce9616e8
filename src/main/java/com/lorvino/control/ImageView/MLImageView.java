/*
 * Fresco image view that loads an image from a URI, URL string or resource id and reports the
 * final result to an optional LoadListener. When a badge bitmap is set, each draw builds a
 * circular copy of it and paints it in the view's bottom-right corner. setBadge stores the bitmap
 * and calls postInvalidate, and onDraw then rebuilds the badge through createBadge on every pass.
 * The badge border color comes from the hierarchy's rounding params, so the badge follows the
 * view's own border settings.
 */
package com.lorvino.control.ImageView;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;

import androidx.core.content.ContextCompat;

import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.image.QualityInfo;
import com.lorvino.mportal.BaseApplication;
import com.lorvino.util.DebugLog;

public class MLImageView extends SimpleDraweeView {

	/**
	 * Shared by setBadge and onDraw; while null, no badge is drawn.
	 */
	private Bitmap badgeBitmap = null;
	
	/**
	 * Read only when a load event arrives, so a listener set after a load starts still receives
	 * that load's result.
	 */
	private LoadListener callback = null;
	
	public interface LoadListener {
		void onFailure();
		void onSuccess();
	}
	
	public MLImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		
	}
	
	/**
	 * Returns null if the allocations run out of memory, and onDraw then skips the badge for that
	 * frame.
	 */
	private Bitmap createBadge(Bitmap originBitmap, int badgeSize, float borderWidthDp, boolean usePrimaryColor) {
		Bitmap result = null;
		try {
			int primaryColor = getHierarchy().getRoundingParams().getBorderColor();
			// The border width is used as a pixel amount here: badgeSize 60 and border 2 give a 58
			// by 58 image and a destination rectangle of (2, 2, 58, 58).
			int expectedOriWH= (int) (badgeSize - borderWidthDp);
			Bitmap originalBitmap = originBitmap;
			Bitmap newBitmap = originalBitmap;
			if (originalBitmap.getWidth() != expectedOriWH || originalBitmap.getHeight() != expectedOriWH) {
				
				int width = originalBitmap.getWidth();
				int height = originalBitmap.getHeight();
				// Crops the largest centered square before scaling so the badge is not stretched:
				// a 100 by 80 bitmap gives an 80 by 80 crop starting at x 10 and y 0.
				int scaleSize = width;
				if(width > height){
					scaleSize = height; 
				}
				Bitmap scaledBitmap = Bitmap.createBitmap(originalBitmap, (int)((width - scaleSize)/2.0f), (int)((height - scaleSize)/2.0f), scaleSize, scaleSize);
				newBitmap = Bitmap.createScaledBitmap(scaledBitmap, expectedOriWH, expectedOriWH, false);
			}
			result = Bitmap.createBitmap(badgeSize, badgeSize, Bitmap.Config.ARGB_8888); // 创建一个位图
			Canvas canvas = new Canvas(result); // 创建一个画布
			Paint paint = new Paint(); // 创建一支钢笔
			Rect rect = new Rect(0, 0, newBitmap.getWidth(), newBitmap.getHeight());
			float halfBorderWidth = borderWidthDp;
			RectF rectF = new RectF(halfBorderWidth, halfBorderWidth, expectedOriWH, expectedOriWH);
			paint.setAntiAlias(true);// 设置画笔无锯齿
			paint.setFilterBitmap(true); //对位图进行滤波处理
			paint.setDither(true); //设置防抖动 
			canvas.drawARGB(0, 0, 0, 0); // 填充整个Canvas
			// The primary border color fills the circle only when there is a border and
			// usePrimaryColor is true; otherwise the fill is white.
			if(halfBorderWidth != 0 && usePrimaryColor){
				paint.setColor(primaryColor);
			}else{
				paint.setColor(Color.WHITE);
			}
			canvas.drawCircle(result.getWidth()/2.0f, result.getHeight()/2.0f, result.getWidth()/2.0f, paint);
			
			// With SRC_IN the bitmap keeps only the pixels that lie over the circle just drawn,
			// which clips the image to a disc.
			paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
			canvas.drawBitmap(newBitmap, rect, rectF, paint); // 将原始bitmap画到paint上（画到小矩形上）
			//画边框
			if(borderWidthDp != 0){
				// The stroke is two pixels wider than the border. The radius subtracts half the
				// stroke so the ring stays inside the bitmap: a 60-pixel badge with border 2 gets
				// a stroke of 4 and a radius of 28.
				float newBoardWidth = borderWidthDp + 2.0f;
				paint.reset();    
				paint.setAntiAlias(true);    
				paint.setStyle(Paint.Style.STROKE);    
				if(usePrimaryColor){
					paint.setColor(primaryColor);
				}else{
					paint.setColor(Color.WHITE);
				}
				paint.setStrokeWidth(newBoardWidth);    
				float radius = (result.getWidth()) / 2.0f - newBoardWidth/2.0f;
				canvas.drawCircle(result.getWidth() / 2.0f, result.getHeight() / 2.0f, radius, paint); 
			}
		} catch (OutOfMemoryError err) {
			err.printStackTrace();
		}
		return result;
	}
	
	/*
	 * 设置Badge
	 */
	public void setBadge(int badgeResId) {

		if ( BaseApplication.getInstance().getResources() != null ) {
			BitmapDrawable d =(BitmapDrawable) ContextCompat.getDrawable(BaseApplication.getInstance(), badgeResId);
			if ( d != null ) {
				badgeBitmap = d.getBitmap();
				postInvalidate();
			}
		}
	}
	
	public void setCallback(LoadListener callback) {
		this.callback = callback;
	}
	
	/**
	 * Calls super.setImageURI directly, so this path installs no controller listener and the
	 * LoadListener gets no callbacks.
	 */
	public void setImageRes(int resId) {
		Uri uri =
		        Uri.parse("res://" + getContext().getPackageName() + "/" + resId );
	    super.setImageURI(uri);
	}

	@Override
	public void setImageURI(Uri uri) {
		BaseControllerListener<com.facebook.imagepipeline.image.ImageInfo> controllerListener
		= new BaseControllerListener<com.facebook.imagepipeline.image.ImageInfo>() {
			@Override
			public void onFinalImageSet(String id, com.facebook.imagepipeline.image.ImageInfo imageInfo, Animatable anim) {

				// With no image info the load ends without calling onSuccess.
				if ( imageInfo == null ) {
					return;
				}
				QualityInfo qualityInfo = imageInfo.getQualityInfo();
				DebugLog.info("Fresco", "[Final image received] " +
						String.format("id : %s, Size %d x %d, Quality level %d, good enough: %s, full quality: %s",
						id,
						imageInfo.getWidth(),
						imageInfo.getHeight(),
						qualityInfo.getQuality(),
						qualityInfo.isOfGoodEnoughQuality(),
						qualityInfo.isOfFullQuality()));

				if (callback != null) {
					callback.onSuccess();
				}
			}

			@Override
			public void onIntermediateImageSet(String id, com.facebook.imagepipeline.image.ImageInfo imageInfo) {
				DebugLog.info("Fresco", "Intermediate image received");
			}

			@Override
			public void onFailure(String id, Throwable throwable) {
				DebugLog.error("Fresco", "" + getClass(), "" + throwable, "Error loading %s", id);

				if (callback != null) {
					callback.onFailure();
				}
			}
		};

		// A new controller and listener are built on each call, replacing the view's previous
		// controller.
		com.facebook.drawee.controller.AbstractDraweeControllerBuilder controller = com.facebook.drawee.backends.pipeline.Fresco.newDraweeControllerBuilder();
		controller.setControllerListener(controllerListener);
		// The cast assumes the builder from newDraweeControllerBuilder() is a
		// PipelineDraweeControllerBuilder; otherwise this throws ClassCastException.
		PipelineDraweeControllerBuilder pipelineBuilder = (PipelineDraweeControllerBuilder) controller;
		setController(pipelineBuilder.setUri(uri).build());

	}

	public void setImageUrl(String url) {
		// A null or empty URL leaves the current image in place and fires no callback.
		if (TextUtils.isEmpty(url)) {
			return;
		}
		setImageURI(Uri.parse(url));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		if (badgeBitmap != null) {

			int width = getWidth();
			int height = getHeight();

			int small = width;
			if (width > height) {
				small = height;
			}
			// Uses a quarter of the view's rounding border width as the badge border width.
			float boardWidth = getHierarchy().getRoundingParams().getBorderWidth() * 0.25f;
			// The badge side is 30% of the view's smaller dimension: a 200 by 150 view gives 150 *
			// 3 / 10 = 45 pixels, and the badge is drawn flush with the bottom-right corner.
			Bitmap b_bitmap = createBadge(badgeBitmap, small*3/10, boardWidth, false);
			if(b_bitmap != null){
				canvas.drawBitmap(b_bitmap, width - b_bitmap.getWidth(), height - b_bitmap.getHeight(), null);
			}
		}
	}
}
