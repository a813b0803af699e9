/*
 * Draws a row of indicator dots centered horizontally along the top edge. The dot at
 * indicatorSelected uses the on image and every other dot uses the off image. Both setters trigger
 * a redraw.
 */
package it.bridavel.android.bridavel.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import it.bridavel.android.bridavel.R;

public class CircleIndicator extends View {

	private Bitmap indicatorOnImage;
	private Bitmap indicatorOffImage;
	private int indicators = 0;
	private int indicatorSelected = 0;
	private Paint barPaint = new Paint();
	private int x = 0;
	private int y = 0;
	int startX = 0;
	private int indicatorWidth = 0;
	
	private Context context;

	public CircleIndicator(Context context) {
		super(context);
		this.context = context;
		init();
	}

	public CircleIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		init();
	}
	
	private void init() { 
		indicatorOnImage = BitmapFactory.decodeResource(context.getResources(), R.drawable.indicator_on);
		indicatorOffImage = BitmapFactory.decodeResource(context.getResources(), R.drawable.indicator_off);
		// In edit mode indicatorWidth stays 0, so every dot is drawn at the same x.
		if (!this.isInEditMode()) {
			indicatorWidth = indicatorOffImage.getWidth();
		}
	}
	
	public int getIndicators() {
		return indicators;
	}
	
	public void setIndicators(int indicators) {
		this.indicators = indicators;
		this.invalidate();
	}

	public int getIndicatorSelected() {
		return indicatorSelected;
	}

	public void setIndicatorSelected(int indicatorSelected) {
		this.indicatorSelected = indicatorSelected;
		this.invalidate();
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		if (indicators > 0) {
			
			// Centers the row: with width 300 and 5 dots of 20 px, startX is 100 and the dots sit
			// at 100, 120 and so on up to 180. An indicatorSelected outside 0 to indicators-1
			// leaves every dot off.
			startX = (canvas.getWidth() - (indicators * indicatorWidth)) / 2;
			
			for (int i = 0; i < indicators; i++) {
				x = startX + (indicatorWidth * i);
				if (i == indicatorSelected) {
					canvas.drawBitmap(indicatorOnImage, x, y, barPaint);
				} else {
					canvas.drawBitmap(indicatorOffImage, x, y, barPaint);
				}
			}
			
		}
		
	}

}
