/*
 * Draws a horizontal choice bar as a custom view. The first item gets a left-end marker, the last
 * item a right-end marker, and the items between get evenly spaced center markers, each with its
 * label below. A point bitmap sits over the selected option. setItems() must run before the view
 * draws, because it creates the optionsBound map that onDraw fills with each marker's position and
 * size. Touches go through a GestureDetector whose onDown hit-tests those bounds, stores the
 * tapped index in selectedOption and redraws.
 */
package it.bridavel.android.bridavel.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import it.bridavel.android.bridavel.R;

import java.util.HashMap;
import java.util.Map;

public class ChooseBar extends View {
	
	private Bitmap leftImage;
	private Bitmap centerImage;
	private Bitmap rigthImage;
	private Bitmap barImage;
	private Bitmap point;
	private Rect barRect = new Rect();
	private int leftMargin = 60;
	private int rigthMargin = 60;
	private int selectedOption = 0;
	private Paint barPaint = new Paint();
	private Paint textPaint = new Paint();
	private Rect textBounds = new Rect();
	private String[] items = null;
	private int x = 0, y = 0;
	private Context context;
	/**
	 * Maps each index to its marker rectangle, filled in onDraw; left and top hold the position
	 * while right and bottom hold the width and height, which is how onDown reads them.
	 */
	private Map<Integer, Rect> optionsBound;
	
	private GestureDetector mDetector;

	public ChooseBar(Context context) {
		super(context);
		this.context = context;
		init();
	}
	
	public ChooseBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		init();
	}

	public int getLeftMargin() {
		return leftMargin;
	}

	/**
	 * The setter adds 60 to the given value, so setLeftMargin(20) stores 80, and the getter
	 * returns that 80; the same applies to the right margin.
	 */
	public void setLeftMargin(int leftMargin) {
		this.leftMargin = leftMargin + 60;
		this.invalidate();
	}

	public int getRigthMargin() {
		return rigthMargin;
	}

	public void setRigthMargin(int rigthMargin) {
		this.rigthMargin = rigthMargin + 60;
		this.invalidate();
	}

	public int getSelectedOption() {
		return selectedOption;
	}

	public void setSelectedOption(int selectedOption) {
		this.selectedOption = selectedOption;
		this.invalidate();
	}
	
	public String[] getItems() {
		return items;
	}
	
	@SuppressLint("UseSparseArrays")
	public void setItems(String[] items) {
		this.items = items;
		// One empty rectangle per index; until the next draw they are all zero, so taps match
		// nothing.
		optionsBound = new HashMap<Integer, Rect>();
		for (int i = 0; i < items.length; i++) {
			optionsBound.put(Integer.valueOf(i), new Rect());
		}
		this.invalidate();
	}

	private void init() {
		
		leftImage = BitmapFactory.decodeResource(context.getResources(), R.drawable.seek_bar_left);
		centerImage = BitmapFactory.decodeResource(context.getResources(), R.drawable.seek_bar_center);
		rigthImage = BitmapFactory.decodeResource(context.getResources(), R.drawable.seek_bar_rigth);
		barImage = BitmapFactory.decodeResource(context.getResources(), R.drawable.seek_bar);
		point = BitmapFactory.decodeResource(context.getResources(), R.drawable.seek_point);
		textPaint.setColor(context.getResources().getColor(R.color.foreground_color));
		textPaint.setTextSize(32);
		
		// Instantiate the gesture detector with the
		// view's context and an implementation of
		// GestureDetector.OnGestureListener
		mDetector = new GestureDetector(context, new GestureListener());
		mDetector.setIsLongpressEnabled(false);
		
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		if (this.items != null) {
			
			// The bar and markers are centered vertically within the point bitmap's height, which
			// forms the top band; labels go below it.
			int yStart = (point.getHeight() - barImage.getHeight()) / 2;
			barRect.set(leftMargin + 2, yStart, canvas.getWidth() - 2 - rigthMargin, barImage.getHeight() + yStart);
			canvas.drawBitmap(barImage, null, barRect, barPaint);
			
			x = leftMargin; y = (point.getHeight() - leftImage.getHeight()) / 2;
			canvas.drawBitmap(leftImage, x, y, barPaint);
			drawString(canvas, this.items[0], leftMargin + leftImage.getWidth() / 2);
			optionsBound.get(0).set(x, y, leftImage.getWidth(), leftImage.getHeight());
			
			x = canvas.getWidth() - rigthImage.getWidth() - rigthMargin; y = (point.getHeight() - rigthImage.getHeight()) / 2;
			canvas.drawBitmap(rigthImage, x, y, barPaint);
			drawString(canvas, this.items[this.items.length - 1], canvas.getWidth() - rigthImage.getWidth() - rigthMargin + rigthImage.getWidth() / 2);
			// With a single item, the right marker also shows items[0] and its bounds overwrite
			// those of index 0, so only the right marker responds to taps.
			optionsBound.get(this.items.length - 1).set(x, y, rigthImage.getWidth(), rigthImage.getHeight());
			
			int centerImages = this.items.length - 2;
			// Splits the width between the margins into one more gap than there are center
			// markers. Example: width 600, margins 60 and 4 items give 2 center markers and
			// spacing (600-120)/3 = 160, centered at x 220 and 380. Math.max keeps the divisor at
			// least 1 when there is a single item.
			int optionSpacing = (canvas.getWidth() - leftMargin - rigthMargin) / Math.max(centerImages + 1, 1);
			
			if (centerImages > 0) {
				for (int i = 1; i < centerImages + 1; i++) {
					x = (optionSpacing * i + leftMargin) - centerImage.getWidth() / 2; y = (point.getHeight() - centerImage.getHeight()) / 2;
					canvas.drawBitmap(centerImage, x, y, barPaint);
					drawString(canvas, this.items[i], (optionSpacing * i + leftMargin) - centerImage.getWidth() / 2 + centerImage.getWidth() / 2);
					optionsBound.get(i).set(x, y, centerImage.getWidth(), centerImage.getHeight());
				}
			}
			
			if (selectedOption == 0) {
				canvas.drawBitmap(point, leftMargin + leftImage.getWidth() / 2 - point.getWidth() / 2, 0, barPaint);
			} else if (selectedOption == this.items.length - 1) {
				canvas.drawBitmap(point, canvas.getWidth() - rigthImage.getWidth() - rigthMargin + rigthImage.getWidth() / 2 - point.getWidth() / 2, 0, barPaint);
			} else {
				// Uses the same spacing as the center markers, so in the example above option 2
				// places the point centered on x 380.
				int xPoint = selectedOption * optionSpacing + leftMargin - point.getWidth() / 2;
				canvas.drawBitmap(point, xPoint, 0, barPaint);
			}
			
		}
		
	}

	private void drawString(Canvas canvas, String text, int x) {
		// Each space-separated word goes on its own line. Lines start one text size plus 10 px
		// below the point bitmap and step down by each word's height plus 10.
		String[] lines = text.split(" ");
		int maxWidth = 0;
		for (String string : lines) {
			textPaint.getTextBounds(string, 0, string.length(), textBounds);
			if (maxWidth < textBounds.width()) {
				maxWidth = textBounds.width();
			}
		}
		
		int y = (int) (point.getHeight() + textPaint.getTextSize() + 10);
		int yoff = 0;
		for (int i = 0; i < lines.length; i++) {
			textPaint.getTextBounds(lines[i], 0, lines[i].length(), textBounds);
			// x - maxWidth/2 + (maxWidth - w)/2 reduces to about x - w/2, which centers each word
			// under its marker.
			int xPos = x - (maxWidth / 2) + (maxWidth - textBounds.width()) / 2;
			canvas.drawText(lines[i], xPos, y + yoff, textPaint);
			yoff += textBounds.height() + 10;
		}
		
	}

	@Override 
	public boolean onTouchEvent(MotionEvent event){ 
		// Every touch is passed to the detector, and its result becomes the view's. Because onDown
		// returns true, the view keeps receiving the rest of each gesture.
		boolean result = mDetector.onTouchEvent(event); 
		return result; 
	}

	private class GestureListener extends GestureDetector.SimpleOnGestureListener {
		
		/**
		 * Scrolls and flings are consumed without changing the selection.
		 */
		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			return true;
		}
		
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			return true;
		}
		
		@Override
		public boolean onDown(MotionEvent e) {
			for (Map.Entry<Integer, Rect> entry : optionsBound.entrySet()) {
				Rect bound = entry.getValue();
				// Uses strict comparisons against left+width and top+height from the rectangles
				// stored in onDraw; the first match in map iteration order wins and the rest are
				// not checked.
				if (e.getX() > bound.left && e.getX() < bound.left + bound.right && e.getY() > bound.top && e.getY() < bound.top + bound.bottom) {
					selectedOption = entry.getKey().intValue();
					invalidate();
					break;
				}
			}
			return true;
		}
		
	}

}
