package com.camera.control;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.location.Location;
import android.util.AttributeSet;
import android.view.View;

/**
 * Square compass-style view. It draws an uncertainty arc, a base and an arrow bitmap rotated
 * around the centre, with the distance text on top. setBitmaps must run before the first draw,
 * since onDraw uses arcRect, the paints and the bitmaps without null checks.
 */
public class WIIGView extends View {
	private Bitmap centerBitmap, arrowBitmap, baseBitmap;
	/**
	 * Filled by Location.distanceBetween: [0] is the distance in metres, [1] the initial bearing
	 * in degrees.
	 */
	private float[] distanceResults = new float[2];
	private float bearing, droneHeading;
	private Paint textPaint, arcPaint;
	/* Location objects */
	private Location currentLocation = new Location("wiig"), targetLocation = null;
	/* String sent to onDraw to draw the distance to the drone */
	private String distanceText = "";
	/* Units of distance */
	private float unitScale = 1.0f, arcSweep = 0.0f;
	private Rect textBounds = new Rect();
	/* Rectangle that will contain the arc */
	private RectF arcRect;
	/* Booleans to assure the location info is available */
	private boolean hasCurrentLocation = false, hasTargetLocation = false;

	public WIIGView(Context context) {
		super(context);
	}

	public WIIGView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public WIIGView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (baseBitmap == null) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		} else {
			int desiredWidth, desiredHeight, finalWidth = 0, finalHeight = 0;
			// The preferred size is a square three times the base width; a 40 px base asks for 120
			// x 120.
			desiredWidth = desiredHeight = baseBitmap.getWidth() * 3;
			// Get available dimensions
			finalWidth = MeasureSpec.getSize(widthMeasureSpec);
			finalHeight = MeasureSpec.getSize(heightMeasureSpec);
			// Measure Width
			switch (MeasureSpec.getMode(widthMeasureSpec)) {
			case MeasureSpec.AT_MOST:
				finalWidth = Math.min(desiredWidth, finalWidth);
				break;
			case MeasureSpec.EXACTLY:
				break;
			case MeasureSpec.UNSPECIFIED:
			default:
				finalWidth = desiredWidth;
			}
			// Measure Height
			switch (MeasureSpec.getMode(heightMeasureSpec)) {
			case MeasureSpec.AT_MOST:
				finalHeight = Math.min(desiredHeight, finalHeight);
				break;
			case MeasureSpec.EXACTLY:
				break;
			case MeasureSpec.UNSPECIFIED:
			default:
				finalHeight = desiredHeight;
			}
			setMeasuredDimension(finalWidth, finalHeight);
		}
	}

	/**
	 * The arc rectangle side is the base size times 2 times sqrt(2); a 50 px base gives about 141
	 * px.
	 */
	protected void setBitmaps(Bitmap centre, Bitmap fly, Bitmap base) {
		centerBitmap = centre;
		arrowBitmap = fly;
		baseBitmap = base;
		/*
		 * Initialise the rectangle that contains the arc. It is updated
		 * afterwards
		 */
		arcRect = new RectF(0, 0, baseBitmap.getWidth() * 2
				* 1.41421f, baseBitmap.getHeight() * 2
				* 1.41421f);
		/* Paint objects */
		textPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG);
		textPaint.setStyle(Paint.Style.FILL);
		textPaint.setColor(Color.LTGRAY);
		textPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
		textPaint.setTextAlign(Paint.Align.CENTER);
		// Text height follows the centre bitmap; a 70 px bitmap gives 20 px text.
		textPaint.setTextSize(centerBitmap.getHeight() / (3.5f));
		arcPaint = new Paint();
		arcPaint.setStyle(Paint.Style.FILL);
		arcPaint.setColor(Color.parseColor("#006b0a"));
		/* Force a draw */
		invalidate();
	}

	/**
	 * 3.28084 converts metres to feet for the displayed distance.
	 */
	protected void setUnidades(boolean isMetros) {
		if (isMetros)
			unitScale = 1.0f;
		else
			unitScale = 3.28084f;
	}

	protected synchronized void setCurrentLocation(double latitude,
			double longitude, int accuracy) {
		currentLocation.setLatitude(latitude);
		currentLocation.setLongitude(longitude);
		currentLocation.setAccuracy(accuracy);
		hasCurrentLocation = true;
	}

	protected synchronized void updateTargetLocation(double latitude,
			double longitude, float accuracy) {
		if (targetLocation == null) {
			targetLocation = new Location("wiig");
			targetLocation.setLatitude(latitude);
			targetLocation.setLongitude(longitude);
			targetLocation.setAccuracy(accuracy);
			hasTargetLocation = true;
		} else {
			// smooth the location; a more accurate fix replaces the old one
			float w;
			// A worse fix is blended with weight w on the old position, and accuracy is capped at
			// 100, so w never exceeds 0.8. An accuracy of 50 gives w = 0.4, so the new fix gets
			// 60%.
			if (accuracy < targetLocation.getAccuracy())
				w = 0.0f;
			else
				w = 0.8f * Math.min(100, accuracy) / 100.0f;
			targetLocation.setLatitude(w * targetLocation.getLatitude()
					+ (1 - w) * latitude);
			targetLocation.setLongitude(w * targetLocation.getLongitude()
					+ (1 - w) * longitude);
			targetLocation.setAccuracy(w * targetLocation.getAccuracy() + (1 - w)
					* accuracy);
		}
	}

	protected void setDronRumbo(float heading) {
		droneHeading = heading;
	}

	/**
	 * Update the bearing of the antenna to the target of interest (the drone)
	 * and force a draw
	 */
	protected void updateBearing(float[] orientation) {
		// Nothing is computed until both locations have been set, so distanceText stays empty
		// before that. orientation is read as a rotation matrix and needs at least 5 entries.
		if (hasCurrentLocation && hasTargetLocation) {
			// Get the heading in degrees from the rotation matrix
			bearing = (float) Math.toDegrees(Math.atan2(orientation[1],
					orientation[4]));
			/* Get distance and bearing to the target of interest */
			synchronized (this) {
				// Distance and bearing are measured from the current position to the target. For
				// accuracies 10 (target) and 20 (current) at 100 m, the sweep is 2 * atan(20 /
				// 100), about 22.6 degrees.
				Location.distanceBetween(currentLocation.getLatitude(),
						currentLocation.getLongitude(),
						targetLocation.getLatitude(),
						targetLocation.getLongitude(), distanceResults);
				/*
				 * Narrow the arc of uncertainty only if the distance exceeds
				 * both accuracies; otherwise draw a full circle
				 */
				if (distanceResults[0] > Math.max(
						targetLocation.getAccuracy(), currentLocation.getAccuracy()))
					arcSweep = (float) Math.abs(Math.toDegrees(2 * Math
							.atan((targetLocation.getAccuracy() + currentLocation.getAccuracy()/2)
									/ distanceResults[0])));
				else
					arcSweep = 360.0f;
			}
			/* Convert the distance to a rounded String */
			distanceText = Integer.toString(Math.round(distanceResults[0]
					* unitScale));
			// Measured here so onDraw can centre the text vertically without measuring on every
			// frame.
			textPaint.getTextBounds(distanceText, 0, distanceText.length(),
					textBounds);
			/* Draw */
			invalidate();
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int xroot = canvas.getWidth() / 2, yroot = canvas.getHeight() / 2;
		arcRect.offsetTo(xroot - arcRect.width() / 2, yroot - arcRect.height()
				/ 2);
		/*
		 * The bitmaps point at -45 deg, hence the -45 deg offset in the
		 * rotations below
		 */
		canvas.save();
		// Rotation is the bearing to the target minus the device heading, minus 45 for the bitmap
		// orientation.
		canvas.rotate(distanceResults[1] + -45 - bearing, xroot, yroot);
		// Paint the uncertainty arc
		canvas.drawArc(arcRect, -45 - arcSweep / 2, arcSweep, true, arcPaint);
		// Paint the base
		canvas.drawBitmap(baseBitmap, xroot,
				yroot - baseBitmap.getHeight(), null);
		// Restored so the arrow rotation starts from an unrotated canvas.
		canvas.restore();
		/* Paint the drone heading relative to the device heading */
		canvas.save();
		canvas.rotate(droneHeading + -45 - bearing, xroot, yroot);
		// Paint the drone heading
		canvas.drawBitmap(arrowBitmap, xroot,
				yroot - arrowBitmap.getHeight(), null);
		canvas.restore();
		// The centre bitmap and text are drawn last and unrotated, so they sit on top. Adding half
		// the text height to yroot centres the baseline.
		canvas.drawBitmap(centerBitmap,
				xroot - centerBitmap.getWidth() / 2, yroot
						- centerBitmap.getHeight() / 2, null);
		// Draw the centered text (distance to the drone)
		canvas.drawText(distanceText, xroot, textBounds.height() / 2
				+ yroot, textPaint);
	}

}
