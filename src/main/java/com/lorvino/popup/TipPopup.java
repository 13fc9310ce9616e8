/*
 * Shows a tooltip bubble with a triangular arrow next to an anchor rectangle given in screen
 * coordinates. Layout is built in bindView: a full-size root holds a container, which holds the
 * bubble, the content row and two arrow views. Each add method appends a view to the content row
 * and then runs layoutBubble. layoutBubble measures the bubble, clamps it and its arrow to the
 * screen, and places it below the anchor when the anchor's center is in the upper half of the area
 * under the status bar, and above it otherwise, before showing it with a fade. Tapping anywhere
 * fades it out and dismisses.
 */
package com.lorvino.popup;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.PixelCopy;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.core.view.ViewCompat;

import com.lorvino.common.CommonUtils;
import com.lorvino.local.R;
import com.lorvino.mportal.BaseApplication;

/**
 * Root layout coordinates are screen coordinates minus the status bar height, which is why every
 * placement subtracts statusBarHeight.
 */
public class TipPopup extends BaseDialog {

    private View topArrow, bottomArrow;
    private boolean arrowAbove=true;

    private int arrowWidth,arrowHeight;
    private int screenHeight, screenWidth, statusBarHeight;
    private int paddingTop, paddingBottom, paddingHorizontal, sideMargin;
    private int textSize,textPadding;
    private float cornerRadius;
    protected LinearLayout contentLayout;
    protected LinearLayout bubbleLayout;
    private RelativeLayout tipContainer;
    private RelativeLayout rootLayout;
    /**
     * Shared by both arrow views; its color is set in applyBackground so the arrows match the
     * bubble fill.
     */
    private Paint fillPaint = new Paint();

    public TipPopup(){
        this(ResourcesCompat.getColor(BaseApplication.getInstance().getResources(), R.color.ml_blue9, null));
    }

    /**
     * The color is applied to the content background and to the arrow paint.
     */
    public TipPopup(int bgColor){
        applyBackground(bgColor);
    }


    /**
     * Places an image at the anchor's position in the root layout and fills it with a copy of the
     * anchor's pixels, so the anchor stays visible above the root's background.
     */
    private void snapshotView(View view, Rect location){

        ImageView imageView = new ImageView(context);

        RelativeLayout.LayoutParams imgvaram = new RelativeLayout.LayoutParams(location.width(), location.height());
        imgvaram.setMargins(location.left, location.top - statusBarHeight, 0, 0);
        imageView.setLayoutParams(imgvaram);
        rootLayout.addView(imageView);

        // API levels above O copy the window region asynchronously; the bitmap is set on the main
        // looper when the copy finishes.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.O) {
            final Bitmap destBitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888, true);
            try {
                PixelCopy.request(BaseApplication.getInstance().getCurrentActivity().getWindow(), location, destBitmap, new PixelCopy.OnPixelCopyFinishedListener() {
                    @Override
                    public void onPixelCopyFinished(int copyResult) {
                        imageView.setImageBitmap(destBitmap);
                    }
                }, new Handler(Looper.getMainLooper()));
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else {
            // Older levels read the view's drawing cache. The cache is always turned off again in
            // the finally block, and an out-of-memory error leaves the image without a background.
            view.setDrawingCacheEnabled(true);
            try {
                imageView.setImageBitmap(Bitmap.createBitmap(view.getDrawingCache()));
            } catch (OutOfMemoryError out){
                out.printStackTrace();
                ViewCompat.setBackground(imageView,null);
            } catch (Exception e){
                e.printStackTrace();
            } finally {
                view.setDrawingCacheEnabled(false);
            }
        }
    }

    /**
     * Draws a filled triangle over the view's full width and height: the apex is at the top center
     * when isUp is true and at the bottom center otherwise.
     */
    private View createArrow(final boolean isUp) {
        View view = new View(context) {
            @Override
            protected void onDraw(Canvas canvas) {
                super.onDraw(canvas);
                int centerX = getWidth()/2;
                int y = 0;

                Path p = new Path();

                if (isUp) {
                    p.moveTo(0, getHeight());
                    p.lineTo(centerX, y);
                    p.lineTo(getWidth(), getHeight());
                    p.lineTo(0, getHeight());
                } else {
                    p.moveTo(0, y);
                    p.lineTo(centerX, getHeight());
                    p.lineTo(getWidth(), y);
                    p.lineTo(0, y);
                }
                canvas.drawPath(p, fillPaint);
            }
        };
        return view;
    }

    private void initDimensions(){
        arrowWidth = (int) CommonUtils.dpToPx(10.0F);
        arrowHeight = (int) CommonUtils.dpToPx(7.0F);
        screenHeight = BaseApplication.getInstance().getResources().getDisplayMetrics().heightPixels;
        screenWidth = BaseApplication.getInstance().getResources().getDisplayMetrics().widthPixels;

        // Stays 0 when the platform's status_bar_height dimension cannot be found.
        statusBarHeight = 0;
        int resourceId = BaseApplication.getInstance().getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            statusBarHeight = BaseApplication.getInstance().getResources().getDimensionPixelSize(resourceId);
        }

        paddingTop = (int) CommonUtils.dpToPx(2.0F);
        paddingHorizontal = (int) CommonUtils.dpToPx(3.0F);
        paddingBottom = (int) CommonUtils.dpToPx(4.0F);
        sideMargin = (int) CommonUtils.dpToPx(20.0F);

        cornerRadius = CommonUtils.dpToPx(4.0F);

        textSize = (int) CommonUtils.dpToPx(16.0F);
        textPadding =  (int) CommonUtils.dpToPx(16.0F);
    }

    /**
     * A single rounded rectangle layer using the current cornerRadius becomes the content row's
     * background.
     */
    private void applyBackground(int bgColor){
        float r = cornerRadius;
        RoundRectShape rectShape = new RoundRectShape(new float[]{r, r, r, r, r, r, r, r}, null, null);

        ShapeDrawable background = new ShapeDrawable(rectShape);
        background.getPaint().setColor(bgColor);

        LayerDrawable layer = new LayerDrawable(new Drawable[] {background});
        ViewCompat.setBackground(contentLayout,layer);

        fillPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        fillPaint.setColor(bgColor);
    }

    /**
     * Positions the container, bubble and visible arrow relative to the source rectangle, then
     * shows the dialog with a fade-in.
     */
    private void layoutBubble(Rect rectSource){

        int sourceCenterX = rectSource.centerX();
        int sourceCenterY = rectSource.centerY();

        // Measuring with UNSPECIFIED specs gives the bubble's natural size from its content, which
        // all later placement depends on.
        int widthMeaSpec =  View.MeasureSpec.makeMeasureSpec( 0 , View.MeasureSpec.UNSPECIFIED );
        int heightMeaSpec =  View.MeasureSpec.makeMeasureSpec( 0 , View.MeasureSpec.UNSPECIFIED );
        bubbleLayout.measure( widthMeaSpec , heightMeaSpec);

        int bubbleHeight = bubbleLayout.getMeasuredHeight();
        int bubbleWidth = bubbleLayout.getMeasuredWidth();
        // bubble center, clamped so the bubble stays on screen
        int bubbleCenterX = (sourceCenterX > screenWidth - bubbleWidth/2) ? screenWidth - bubbleWidth/2 : (sourceCenterX < bubbleWidth/2) ? bubbleWidth/2 : sourceCenterX;

        // arrow center, clamped so it stays clear of the rounded corners
        int minX = paddingHorizontal + (int)cornerRadius + arrowWidth/2;
        int maxX = screenWidth - minX;
        // Example: screenWidth 1080, bubbleWidth 400, sourceCenterX 1000 and minX 20 give
        // bubbleCenterX 880 (1080 - 200), while sourceCenterX stays 1000 because it is inside
        // 20..1060.
        sourceCenterX = sourceCenterX > maxX ? maxX : sourceCenterX < minX ? minX : sourceCenterX;


        RelativeLayout.LayoutParams rootLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        RelativeLayout.LayoutParams arrowParam = new RelativeLayout.LayoutParams(arrowWidth,arrowHeight);
        RelativeLayout.LayoutParams bubbleParam = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);


        // True when the anchor's center lies in the upper half of the screen below the status bar;
        // the bubble then goes below the anchor with its arrow pointing up.
        arrowAbove = sourceCenterY < statusBarHeight + (screenHeight - statusBarHeight)/2 ;

        // setMargins(left, top , right, bottom)
        int y=0;
        if(arrowAbove){
            topArrow.setVisibility(View.VISIBLE);
            bottomArrow.setVisibility(View.GONE);

            // The left margin puts the arrow's center under the anchor's center inside the bubble.
            // Continuing the example with arrowWidth 30: 1000 - 880 + 200 - 15 = 305, so the
            // arrow's center is at 320 inside a bubble whose left edge is at 680, which is 1000 on
            // screen.
            arrowParam.setMargins(sourceCenterX - bubbleCenterX + bubbleWidth/2 - arrowWidth/2, 0, 0, 0);
            topArrow.setLayoutParams(arrowParam);
            topArrow.invalidate();

            // The bubble starts paddingTop above the arrow's bottom, so the arrow overlaps the
            // bubble's top padding.
            bubbleParam.setMargins(0, arrowHeight - paddingTop, 0, 0);
            y = paddingTop;

            int newleftX = bubbleCenterX - bubbleWidth/2;
            int offset = newleftX + bubbleWidth - screenWidth;
            // Shifts the bubble left by however far it would extend past the right screen edge.
            newleftX = offset > 0 ? (newleftX - offset) : newleftX;
            rootLayoutParams.setMargins(newleftX, rectSource.bottom - statusBarHeight, 0, 0);
        } else {
            topArrow.setVisibility(View.GONE);
            bottomArrow.setVisibility(View.VISIBLE);

            // The arrow's top sits paddingBottom above the bubble's bottom edge, so it overlaps
            // the bottom padding.
            arrowParam.setMargins(sourceCenterX - bubbleCenterX + bubbleWidth/2 - arrowWidth/2, bubbleHeight - paddingBottom, 0, 0);
            bottomArrow.setLayoutParams(arrowParam);
            bottomArrow.invalidate();

            bubbleParam.setMargins(0, 0, 0, 0);
            y = paddingBottom;

            int newleftX = bubbleCenterX - bubbleWidth/2;
            int offset = newleftX + bubbleWidth - screenWidth;
            newleftX = offset > 0 ? (newleftX - offset) : newleftX;
            // Raises the container by its visible height above the anchor's top. With bubbleHeight
            // 100, arrowHeight 20 and paddingBottom 10, the container's top is placed 110 px above
            // the anchor.
            rootLayoutParams.setMargins(newleftX, rectSource.top - statusBarHeight - (bubbleHeight + arrowHeight - y), 0, 0);
        }

        bubbleLayout.setLayoutParams(bubbleParam);
        bubbleLayout.setPadding(paddingHorizontal,paddingTop,paddingHorizontal,paddingBottom);
        bubbleLayout.invalidate();

        tipContainer.setLayoutParams(rootLayoutParams);
        tipContainer.invalidate();

        fadeIn(bubbleHeight + arrowHeight - y);
    }

    /**
     * Shows the dialog, then fades the container in over 200 ms.
     */
    private void fadeIn(int slideHeight){
        show();
        AlphaAnimation animtion = new AlphaAnimation(0.0f,1f);
        animtion.setDuration(200);
        tipContainer.startAnimation(animtion);
    }

    /**
     * Dismisses only when the 100 ms fade-out ends, so the fade is visible before the dialog
     * closes.
     */
    private void fadeOutAndDismiss(){
        AlphaAnimation out = new AlphaAnimation(1f, 0.0f);
        out.setDuration(100);
        out.setAnimationListener(new Animation.AnimationListener(){
            @Override
            public void onAnimationStart(Animation animation){
            }
            @Override
            public void onAnimationEnd(Animation animation){
                dismissDialog();
            }
            @Override
            public void onAnimationRepeat(Animation animation){
            }
        });
        tipContainer.startAnimation(out);
    }

    @Override
    protected int getLayoutId(){
        return R.layout.popup_tip;
    }

    @Override
    protected void bindView(final View v){
        // Dimensions must be computed first, because the padding and arrow sizes below read them.
        initDimensions();
        rootLayout = v.findViewById(R.id.popup_tip_root);

        tipContainer = new RelativeLayout(context);
        RelativeLayout.LayoutParams tipLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        rootLayout.addView(tipContainer, tipLayoutParams);

        bubbleLayout = new LinearLayout(context);
        bubbleLayout.setBackgroundResource(R.drawable.bg_tip_pop);
        bubbleLayout.setGravity(Gravity.CENTER_VERTICAL);
        bubbleLayout.setPadding(paddingHorizontal,paddingTop,paddingHorizontal,paddingBottom);
        RelativeLayout.LayoutParams bubbleParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        tipContainer.addView(bubbleLayout,bubbleParams);

        contentLayout = new LinearLayout(context);
        contentLayout.setOrientation(LinearLayout.HORIZONTAL);
        contentLayout.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout.LayoutParams contentParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        bubbleLayout.addView(contentLayout,contentParams);

        // Both arrows are added with no margins; layoutBubble sets their positions and decides
        // which one is visible.
        topArrow = createArrow(true);
        RelativeLayout.LayoutParams arrowParam = new RelativeLayout.LayoutParams(arrowWidth, arrowHeight);
        tipContainer.addView(topArrow,arrowParam);

        bottomArrow = createArrow(false);
        RelativeLayout.LayoutParams barrowParam = new RelativeLayout.LayoutParams(arrowWidth, arrowHeight);
        tipContainer.addView(bottomArrow,barrowParam);

        // A tap on the root, including outside the bubble, starts the fade-out.
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fadeOutAndDismiss();
            }
        });
    }

    @Override
    public boolean isShowing(){
        return super.isShowing();
    }

    @Override
    protected void onDialogDismissed(DialogInterface dialog){
        // Forwards the dismissal to the listener field, if one is set.
        if(listener != null)
            listener.onDismiss(dialog);
    }

    /**
     * Returns the anchor's bounds in screen coordinates, the form every add method expects.
     */
    public Rect getLocationRect(View anchor) {
        int[] location = new int[2];
        anchor.getLocationOnScreen(location);
        Rect rectf = new Rect(location[0],location[1], location[0]+anchor.getWidth(), location[1]+anchor.getHeight());
        return rectf;
    }

    public void setRootBackgroundColor(int color){
        rootLayout.setBackgroundColor(color);
    }

    /**
     * Draws the drawable at imgLocation in the root layout, then adds a text tip placed relative
     * to location.
     */
    public void addImageTip(Rect location, Rect imgLocation, Drawable imgRes, String tip) {

        ImageView imgTip = new ImageView(context);

        RelativeLayout.LayoutParams imgvaram = new RelativeLayout.LayoutParams(imgLocation.width(), imgLocation.height());
        imgvaram.setMargins(imgLocation.left, imgLocation.top - statusBarHeight, 0, 0);
        imgTip.setLayoutParams(imgvaram);
        rootLayout.addView(imgTip);

        imgTip.setImageDrawable(imgRes);

        addTextTip(location, tip);
    }

    /**
     * Each call appends to the horizontal content row and lays out and shows the bubble again, so
     * several views end up side by side.
     */
    public void addCustomView(Rect location, View view) {
        LinearLayout.LayoutParams textParam = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        contentLayout.addView(view,textParam);

        layoutBubble(location);
    }

    public void addTextTip(Rect location,String tip){
        TextView tv = new TextView(context);
        // Caps the text width so the padded bubble fits within the screen minus sideMargin.
        tv.setMaxWidth(screenWidth - (sideMargin + paddingHorizontal*2 + textPadding*3));
        tv.setPadding(textPadding,textPadding,textPadding,textPadding);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        tv.setText(tip);

        tv.setTextColor(Color.WHITE);

        LinearLayout.LayoutParams textParam = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
       contentLayout.addView(tv,textParam);

        layoutBubble(location);
    }

    /**
     * Measures the view's screen bounds, optionally copies its pixels over the root, and shows the
     * text tip beside it.
     */
    public void showTipFor(View view,boolean snapshot,String anchorTips){
        Rect location = getLocationRect(view);
        if (snapshot)
           snapshotView(view,location);
       addTextTip(location, anchorTips);
    }

}
