package it.galnetia.android.appning.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;

/**
 * ImageView che disegna l'immagine ritagliata in un cerchio (centrata, riempie il cerchio).
 */
public class RoundedImageView extends RoundedCornersImageView {
	
	public RoundedImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
	protected void drawShape(Canvas canvas, Paint paint, int left, int top, int w, int h) {
		canvas.drawCircle(left + w / 2f, top + h / 2f, Math.min(w, h) / 2f, paint);
	}

}
