/*
 * Draws a 24-hour dial over the base wheel, with eight hour labels around the rim and an arc for
 * each stored time segment. Segments live in a map from start degree to sweep degree, where four
 * minutes make one degree. Every change redraws the view and, through notifyListener, hands the
 * listener the segments converted back to minutes. Touch input reaches the base wheel only after
 * setTouchEnabled(true).
 */
package com.dalvinix.homebrite.feitlib;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.MotionEvent;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

public class ClockWheel extends TouchWheel {


	/**
	 * Keys are start degrees and values are sweep degrees, so two segments that start at the same
	 * degree cannot both be kept.
	 */
	protected HashMap<Integer, Integer> mSegmentMap = new HashMap<Integer, Integer>();
	protected OnClockSegmentsSetListener mClockListener;
	protected double mEndBoundAngle;
	protected long mLastTapTimestamp;
	protected double mStartBoundAngle;
	protected float mTextRadius;
	protected String[] mClockLabels = {"12A", "3A", "6A", "9A", "12P", "3P", "6P", "9P"};
	protected RectF mTextLabelsRect = new RectF();
	protected boolean mTouchEnabled = false;
	protected TouchWheel.TouchWheelClass mTouchWheelClass = TouchWheel.TouchWheelClass.ClockClass;
	/**
	 * This is computed from mClockLabels while fields are initialised, so the label array must
	 * stay declared above this line.
	 */
	protected float mTextDimen = getMaxLabelDimen();
	
	public static final boolean DEBUG = true;
	public static final String TAG = ClockWheel.class.getSimpleName();
	public static final int MINUTE_MULTIPLIER = 4;

	public ClockWheel(Context context, AttributeSet attrs) {
		super(context, attrs);
	    // Padding by the widest label plus 15 pixels leaves room for labels drawn outside the
	    // wheel.
	    setPaddingAll((int)mTextDimen+15);
	}

	public static final int SORT_ASC = 1;
	public static final int SORT_DESC = -1;

	@SuppressWarnings( { "unchecked", "rawtypes" })
	public static <K, V extends Comparable<V>> Map<K, V> sortByValues(final Map<K, V> map, final int sortOrder) {
		Comparator<K> valueComparator = new Comparator<K>() {
			@Override
			public int compare(K k1, K k2) {
				// With SORT_ASC the reversed comparison is negated back, giving ascending values.
				// The comparator never returns 0, so entries with equal values stay separate
				// instead of replacing each other.
				int compare = ((Comparable) map.get(k2)).compareTo(map.get(k1)) * (SORT_ASC == sortOrder ? -1 : 1);
				if (compare == 0) {
					return 1;
				}
				return compare;
			}
		};

		Map<K, V> sortedByValues = new TreeMap<K, V>(valueComparator);
		sortedByValues.putAll(map);
		return sortedByValues;
	}

	@SuppressWarnings( { "unchecked", "rawtypes" })
	public static <K, V extends Comparable<K>> Map<K, V> sortByKeys(final Map<K, V> map, final int sortOrder) {
		Comparator<K> valueComparator = new Comparator<K>() {
			@Override
			public int compare(K k1, K k2) {
				// Keys are cast to Integer, so this requires Integer keys whatever the generic
				// signature allows.
				Integer key1 = (Integer) k1;
				Integer key2 = (Integer) k2;

				int compare = key1.compareTo(key2) * (SORT_ASC == sortOrder ? 1 : -1);
				if (compare == 0) {
					return 1;
				}
				return compare;
			}
		};

		Map<K, V> sortedByValues = new TreeMap<K, V>(valueComparator);
		sortedByValues.putAll(map);
		return sortedByValues;
	}
	
	public static String timeFromMinutes(int minutesFromMidnight){
		Calendar cal = calendarMinutesFromMidnight(minutesFromMidnight);
		SimpleDateFormat sdf = new SimpleDateFormat("h:mm a");		
		return sdf.format(cal.getTime());
	}
	
	public static String timeFromMinutesLocale(int minutesFromMidnight, Context ctx){
		Calendar cal = calendarMinutesFromMidnight(minutesFromMidnight);		
		return DateFormat.getTimeFormat(ctx).format(cal.getTime());		
	}	
	
	public static Calendar calendarMinutesFromMidnight(int minutesFromMidnight){
		// The date is today's date in the default time zone, and only the time fields are
		// replaced; for example, 810 minutes gives 13:30:00.000.
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.HOUR_OF_DAY, minutesFromMidnight/60);
		cal.set(Calendar.MINUTE, minutesFromMidnight % 60);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		return cal;
	}
	
	public static int minutesFromMidnightFromTime(int hour, int minute){
		return (hour * 60) + minute;
	}
	
	/**
	* Degrees range from 0 to 360
	* 
	*  Takes in minutes from midnight and returns corresponding "circular" degree
	*  24 hours is compressed to 360 degrees, so 1440 minutes = 360 degrees:
	*  1 hour is 60 minutes = 15 degrees
	*/		
	
	public static int degreeFromMinutesFromMidnight(int minutesFromMidnight){
		// Four minutes make one degree, so 360 minutes (6:00) gives 90 and 1440 gives 360.
		return minutesFromMidnight/MINUTE_MULTIPLIER;
	}
	
	public void setOnClockSegmentsSetListener(OnClockSegmentsSetListener listener) {
		mClockListener = listener;
		// A listener attached after segments exist is told about them at once.
		if(mSegmentMap.size() > 0){
			notifyListener();
		}
	}
	
	public interface OnClockSegmentsSetListener {
		void onSegmentsSet(TreeMap<Integer, Integer> segments);
	}	
	
	 /**
	  * Handles arcs that pass midnight: start 330 and end 30 give (360 - 330) + 30 = 60, while
	  * start 90 and end 135 give 45.
	  */
	 public static int calculateSweepAngle(int startDegree, int endDegree){	 
		  if(endDegree < startDegree){ 
			  return (360 - startDegree) + endDegree;
		  } else {			  
			  return endDegree - startDegree;
		  }
	 }
	
	 public static int calculateSweepAngle(float startDegree, float endDegree){	 
		 return calculateSweepAngle((int)startDegree, (int)endDegree);
	}
	 
	 public static int calculateSweepAngle(double startDegree, double endDegree){	 
		 return calculateSweepAngle((int)startDegree, (int)endDegree);
	}	
		
	/**
	 * This overload takes an end degree, but the float overload below takes a sweep, so the
	 * argument types decide which meaning applies.
	 */
	public void addSegment(int startDegree, int endDegree){
		mSegmentMap.put(startDegree, calculateSweepAngle(startDegree, endDegree));
		invalidate();
		notifyListener();
	}
	
	public void addSegment(float startAngle, float sweepAngle){
		mSegmentMap.put((int) startAngle, (int) sweepAngle);
		invalidate();
		notifyListener();
	}
	
	public void addSegmentFromTimes(int startHour, int startMinutes, int endHour, int endMinutes){
		int start = minutesFromMidnightFromTime(startHour, startMinutes);
		int end = minutesFromMidnightFromTime(endHour, endMinutes);
		// Integer division drops leftover minutes. For example, 6:00 to 9:00 is 360 to 540
		// minutes, giving degrees 90 and 135 and a 45-degree sweep, while 6:03 also maps to 90.
		int startDegree = degreeFromMinutesFromMidnight(start);
		int endDegree = degreeFromMinutesFromMidnight(end);
		addSegment(startDegree, endDegree);
	} 
	
	public void setSegments(HashMap<Integer, Integer> segments){
		// The caller's map is stored as is, not copied. Later edits to it, or to the map returned
		// by getSegments, show up without a redraw or notification.
		mSegmentMap = segments;
		invalidate();
		notifyListener();
	}
	
	public HashMap<Integer, Integer> getSegments(){		
		return mSegmentMap;
	}

	public void clearSegments(){
		mSegmentMap.clear();
		invalidate();
		notifyListener();
	}
	
	public boolean isTouchEnabled() {
		return mTouchEnabled;
	}

	public void setTouchEnabled(boolean enable) {
		this.mTouchEnabled = enable;
	}
		
	protected void notifyListener(){
		if(mClockListener!=null){
			TreeMap<Integer, Integer> sorted = (TreeMap<Integer, Integer>) sortByKeys(mSegmentMap, 1);
			TreeMap<Integer, Integer> segments = new TreeMap<Integer, Integer>();
			for(Map.Entry<Integer, Integer> entry : sorted.entrySet()) {			    
			    // Start 90 with sweep 45 becomes 360 to 540 minutes. A segment that crosses
			    // midnight, such as start 330 with sweep 60, ends past 1440, at 1560.
			    int key = entry.getKey()*MINUTE_MULTIPLIER;
			    int val = key + (entry.getValue()*MINUTE_MULTIPLIER);
			    segments.put(key, val);
			}
			mClockListener.onSegmentsSet(segments);
		}
	}
	
	/**
	 *   Returns the longest dimension in all clock labels
	 *   for text sizing calculations
	 */	
	protected float getMaxLabelDimen(){
		float maxDimen=0;		
	    int l = mClockLabels.length;
	    float hw, w, dimen;
	    String label;
	    Rect bounds;
	    
		for (int i=0; i<l; i++) { 
			label = mClockLabels[i];
	    	bounds = new Rect();
	    	textPaint.getTextBounds(label, 0, label.length(), bounds);
	    	// Taking the larger of the glyph bounds and the advance width gives a size that covers
	    	// the label at any rotation.
	    	hw = (float)Math.max(bounds.width(), bounds.height());	    	
	    	w = textPaint.measureText(label);
	    	dimen = Math.max(hw, w);
	    	maxDimen = Math.max(maxDimen, dimen);

		}
		return maxDimen;
	}
	
	public void drawClockLabels(Canvas canvas) {
		// Text is shifted by half its height minus the descent, which centres each label
		// vertically on the circle path.
		float vOffset = ((textPaint.descent()-textPaint.ascent())/2) - textPaint.descent();
		
		Path circlePath = new Path();			
		circlePath.addCircle(getWidth()/2, getHeight()/2, mTextRadius, Path.Direction.CW);	
		     
		canvas.save();
	    int i=0;
		float START_ROTATION = -99f;
		float ROTATION_INCREMENT = 30f;
		float rotation = START_ROTATION;
		float hOffset;
		for (String label : mClockLabels) { 
    		// hOffset moves each label 15 degrees further along the path (pi/12 radians times the
    		// radius), and rotation adds 30 more. The labels therefore land 45 degrees apart, and
    		// all eight cover the full circle.
    		hOffset = i*mTextRadius*(float)Math.PI/12;
			canvas.rotate(rotation, getWidth()/2, getHeight()/2);
	        canvas.drawTextOnPath(label, circlePath, hOffset, vOffset, textPaint);
	        // Restoring after each draw undoes that label's rotation, so rotations do not build up
	        // from one label to the next.
	        canvas.restore();
        	i++;
        	rotation +=ROTATION_INCREMENT;
	        canvas.save();
		}	
	}
	
	@Override
	protected void onDraw(Canvas canvas){
		
		int startAngle, sweepAngle;		
		
		drawBackground(canvas);
		drawClockLabels(canvas);
				
		for(Map.Entry<Integer, Integer> entry : mSegmentMap.entrySet()) {			    
		    // Subtracting 90 moves degree 0, which is midnight, from the canvas's three o'clock
		    // position to the top.
		    startAngle = entry.getKey() - 90;
		    sweepAngle = entry.getValue();
			canvas.drawArc(circleBounds, startAngle, sweepAngle, false, barPaint);
		}			
	}

	@Override
	public TouchWheelClass getWheelClass() {
		return TouchWheel.TouchWheelClass.ClockClass;
	}	
	
	/*
	 * Need to increase margin for ClockWheel to allow room for clock numbers
	 * @see com.dalvinix.homebrite.feitlib.TouchWheel#setupBounds()
	 */
	@Override
	public void setupBounds(){
		super.setupBounds();
		float padding = mTextDimen + 7;
		// The label rectangle grows by half the padding on the left and top but by the full
		// padding on the right and bottom. Its width therefore grows by 1.5 times the padding, and
		// the text radius by 0.75 times.
		float left = circleOuterContour.left  -  padding/2;
		float top = circleOuterContour.top -  padding/2;
		float right = circleOuterContour.right +  padding;
		float bottom = circleOuterContour.bottom +  padding;
		mTextLabelsRect = new RectF(left,top,right,bottom);
		mTextRadius = (mTextLabelsRect.right-mTextLabelsRect.left)/2;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if(this.mTouchEnabled){
			return super.onTouchEvent(event);
		} else {
			return false;
		}
	}
}
