/*
 * Shows the image scaled to cover the padded area, centred and cut to a rounded rectangle. onDraw
 * gets a bitmap from toBitmap and puts the scale and offset into shaderMatrix. It then hands the
 * prepared paint to drawShape, which a subclass can override to draw another shape.
 */
package it.galnetia.android.appning.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView con gli angoli arrotondati (immagine centrata, riempie la view).
 * Rounding happens in onDraw with a BitmapShader, so it also works when the view is drawn
 * off-screen into a bitmap (map markers).
 */
public class RoundedCornersImageView extends ImageView {
	
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
	private final Matrix shaderMatrix = new Matrix();
	private final RectF rect = new RectF();
	
	// Raggio degli angoli in dp
	private static final float CORNER_RADIUS_DP = 8f;
	
	// Bitmap ricavata da un drawable che non e' una BitmapDrawable
	private Drawable cachedDrawable;
	private Bitmap cachedBitmap;
	
	public RoundedCornersImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		// ImageView's own drawing is never called, so scaleType and the image matrix have no
		// effect, and padding is applied by hand here.
		int left = getPaddingLeft();
		int top = getPaddingTop();
		int w = getWidth() - left - getPaddingRight();
		int h = getHeight() - top - getPaddingBottom();
		
		if (w <= 0 || h <= 0)
			return;
		
		Bitmap bitmap = toBitmap(getDrawable(), w, h);
		if (bitmap == null || bitmap.isRecycled())
			return;
		
		int bw = bitmap.getWidth();
		int bh = bitmap.getHeight();
		// The larger ratio makes the image cover both sides. A 200x200 bitmap in a 100x50 area
		// gets scale 0.5 and becomes 100x100. It is then shifted up by 25, so 25 pixels are cut at
		// top and bottom.
		float scale = Math.max(w / (float) bw, h / (float) bh);
		
		shaderMatrix.setScale(scale, scale);
		shaderMatrix.postTranslate(left + (w - bw * scale) / 2f, top + (h - bh * scale) / 2f);
		
		BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
		shader.setLocalMatrix(shaderMatrix);
		paint.setShader(shader);
		
		drawShape(canvas, paint, left, top, w, h);
	}
	
	/**
	 * Disegna la forma riempita con l'immagine: qui un rettangolo con gli angoli arrotondati.
	 */
	protected void drawShape(Canvas canvas, Paint paint, int left, int top, int w, int h) {
		// The radius is 8 dp in pixels, but at most half the shorter side. At density 2 it is 16,
		// yet a view 20 pixels tall gets 10.
		float radius = Math.min(CORNER_RADIUS_DP * getResources().getDisplayMetrics().density, Math.min(w, h) / 2f);
		rect.set(left, top, left + w, top + h);
		canvas.drawRoundRect(rect, radius, radius, paint);
	}
	
	/**
	 * A BitmapDrawable gives its bitmap directly. Any other drawable is drawn once into a bitmap
	 * at its intrinsic size, or at the view size when it reports none. That bitmap is reused while
	 * the same drawable and size come back.
	 */
	private Bitmap toBitmap(Drawable drawable, int w, int h) {
		if (drawable == null)
			return null;
		
		if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null)
			return ((BitmapDrawable) drawable).getBitmap();
		
		int bw = drawable.getIntrinsicWidth() > 0 ? drawable.getIntrinsicWidth() : w;
		int bh = drawable.getIntrinsicHeight() > 0 ? drawable.getIntrinsicHeight() : h;
		
		if (drawable == cachedDrawable && cachedBitmap != null
				&& cachedBitmap.getWidth() == bw && cachedBitmap.getHeight() == bh)
			return cachedBitmap;
		
		Bitmap bitmap = Bitmap.createBitmap(bw, bh, Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(bitmap);
		Rect oldBounds = drawable.copyBounds();
		drawable.setBounds(0, 0, bw, bh);
		drawable.draw(c);
		// The previous bounds are restored, so rasterising here does not move the drawable
		// wherever else it is drawn.
		drawable.setBounds(oldBounds);
		
		cachedDrawable = drawable;
		cachedBitmap = bitmap;
		return bitmap;
	}

}
