/*
 * Overlays an osmdroid map with an editable rectangle, kept as pixel corners (mX,mY) and
 * (mX1,mY1), that the user can drag, resize by a corner, or redraw. After init supplies the map,
 * onDraw seeds the box from the bounds of a polygon given to setGeoZone or from a default centered
 * square, then paints the outline and corner handles. Touches run through touch_start, touch_move
 * and touch_up, which pick a mode and shift the corners, and touch_up reports the pixel box to an
 * OnResizeListener. setNewZone writes the box back into that polygon as four geographic corners.
 */
package com.app.LiveGPSTracker.app.search;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.lib.logger.Logger;

import java.util.ArrayList;
import java.util.List;

import org.osmdroid.api.IGeoPoint;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.util.RectL;
import org.osmdroid.views.MapView;
import org.osmdroid.views.Projection;
import org.osmdroid.views.overlay.Polygon;

public class CustomPaintingSurface extends View {
    /**
     * Minimum pixel distance from the anchor corner before a freehand move extends the box.
     */
    private static final float TOUCH_TOLERANCE = 4;
    private MapView map;
    private Polygon geoZone;
    /**
     * Only cleared in destroy; no shown code assigns it.
     */
    transient Polygon lastPolygon = null;
    public enum Mode {
        Polyline,
        Polygon,
        PolygonHole
    };

    /**
     * Edge lengths in metres, rounded, refreshed only by updateDistance.
     */
    private int distW = 0;
    private int distH = 0;
    
    private Mode drawingMode = Mode.Polyline;

    public void setMode(Mode drawingMode) {
        this.drawingMode = drawingMode;
    }

    protected boolean withArrows = false;


    private Bitmap mBitmap;
    private Canvas mCanvas;
    private Paint anchorPaint;
    private OnResizeListener listener;

    private List<android.graphics.Point> pts = new ArrayList<>();

    private Path mPath;
    private Paint mPaint;

    /**
     * (mX,mY) and (mX1,mY1) are opposite box corners in view pixels; all four equal to -1 means no
     * box yet, which makes onDraw build the default square. dragX and dragY hold the previous
     * finger position so each move applies only its own delta.
     */
    private float mX1 = -1, mX = -1, mY1 = -1, mY = -1, dragY, dragX;
    private boolean dragMode = false;
    private boolean resizeMode = false;
    /**
     * Latch so the polygon bounds are loaded into the box only once per setGeoZone call; without
     * it every redraw would undo the user's edits.
     */
    private boolean geoSet = false;

    public CustomPaintingSurface(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPath = new Path();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Offscreen bitmap matching the view size, which mCanvas draws into; onDraw rebuilds
        // mCanvas over it.
        mBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        mCanvas = new Canvas(mBitmap);
    }

    /**
     * top and down are latitudes, left and right longitudes, converted to pixels with the map's
     * current projection, so map must be set first.
     */
    public void setSize(float top, float left, float down, float right) {
        Projection projection = map.getProjection();
        mY = projection.getLongPixelYFromLatitude(top) ;
        mX = projection.getLongPixelXFromLongitude(left);
        mX1 = projection.getLongPixelXFromLongitude(right);
        mY1 = projection.getLongPixelYFromLatitude(down);

        if ( mCanvas != null && mPaint != null ) {
            mCanvas.drawRect(mX, mY, mX1, mY1, mPaint);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Paints are rebuilt on every frame, so mPaint is null until the first draw.
        mCanvas = new Canvas(mBitmap);
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setDither(true);
        mPaint.setColor(0xFFFF0000);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeJoin(Paint.Join.ROUND);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        mPaint.setStrokeWidth(12);

        anchorPaint = new Paint();
        anchorPaint.setAntiAlias(true);
        anchorPaint.setDither(true);
        anchorPaint.setColor(0xFF868686);
        anchorPaint.setStyle(Paint.Style.FILL);
        anchorPaint.setStrokeJoin(Paint.Join.ROUND);
        anchorPaint.setStrokeCap(Paint.Cap.ROUND);
        anchorPaint.setStrokeWidth(12);

        // Runs once after setGeoZone with a non-empty polygon; every later frame takes the else
        // branch and keeps the user's box.
        if ( geoZone != null  && geoZone.getPoints().size() != 0 && !geoSet  ) {
            MapView map = this.map;
            Projection projection = map.getProjection();

            geoSet = true;


            RectL rec = getRect(geoZone);
            mX = rec.left;
            mX1 = rec.right;
            mY = rec.top;
            mY1 = rec.bottom;

        } else {

            // Example: a 1080x1920 screen gives shorterSide 1080 and half-side 440, so the square spans
            // cx-440 to cx+440, 100px inside each short edge when centered.
            if (mX == -1 && mX1 == -1 && mY == -1 && mY1 == -1) {
                IGeoPoint mapCenter = map.getMapCenter();

                Projection projection = map.getProjection();

                float cx = projection.getScreenCenterX();
                float cy = projection.getScreenCenterY();

                Rect result = new Rect();
                map.getScreenRect(result);

                // square around the screen center, 100px inside the shorter side
                float shorterSide = result.height() > result.width() ? result.width() : result.height();
                float halfWidth = (shorterSide - 200) / 2;
                float halfHeight = (shorterSide - 200) / 2;

                mX = cx - halfWidth;
                mX1 = cx + halfWidth;

                mY = cy - halfHeight;
                mY1 = cy + halfHeight;
            }
        }

            canvas.drawRect(mX, mY, mX1, mY1, mPaint);
            // Each handle is a 50px square centered on a corner, matching the ±25px hit areas of
            // the isXCorner checks.
            canvas.drawRect(mX - 25, mY - 25, mX + 25, mY + 25, anchorPaint);
            canvas.drawRect(mX - 25, mY1 - 25, mX + 25, mY1 + 25, anchorPaint);
            canvas.drawRect(mX1 - 25, mY - 25, mX1 + 25, mY + 25, anchorPaint);
            canvas.drawRect(mX1 - 25, mY1 - 25, mX1 + 25, mY1 + 25, anchorPaint);

            Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            textPaint.setTextSize(50);
            textPaint.setColor(Color.BLUE);
            // Invisible rect
            Rect bounds = new Rect();
            map.getScreenRect(bounds);

            // The label is only measured and logged; nothing draws it on the canvas.
            String mText = String.valueOf(distW) + "m x " + String.valueOf(distH) + "m";

            Rect bounds1 = new Rect();
            textPaint.getTextBounds(mText, 0, mText.length(), bounds1);

            int textHeight = bounds1.height();
            int textWidth = bounds1.width();

            Logger.d("DrawText", mText, false);
    }

    /**
     * Converts box edges to ground distances by unprojecting pixel corners and measuring between
     * the geo points; reads the map, so init must come first.
     */
    public void updateDistance() {
        Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setTextSize(50);
        textPaint.setColor(Color.BLUE);
        // Invisible rect
        Rect bounds = new Rect();
        map.getScreenRect(bounds);

        Projection projection = map.getProjection();

        // The vertical edge (mX,mY)→(mX,mY1) goes into distH.
        double h = new GeoPoint(projection.fromPixels( Math.round(mX), Math.round(mY))).distanceToAsDouble( new GeoPoint(projection.fromPixels( Math.round(mX), Math.round(mY1)) ) )   ;
        distH = (int) Math.round(h);

        // The horizontal edge (mX,mY)→(mX1,mY) goes into distW.
        double w = new GeoPoint(projection.fromPixels( Math.round(mX), Math.round(mY))).distanceToAsDouble( new GeoPoint(projection.fromPixels( Math.round(mX1), Math.round(mY) )) )   ;
        distW = (int) Math.round(w);
    }

    public int getDistH() {
        return this.distH;
    }

    public int getDistW() {
        return this.distW;
    }



    /**
     * Takes the first point as the seed, then scans all points; maxY ends holding the smallest
     * latitude and minY the largest. The larger latitude becomes the pixel top, because projected
     * Y grows southward, giving a rectangle with top above bottom. Throws on an empty point list,
     * which onDraw rules out first.
     */
    private RectL getRect(Polygon geoZone1) {
        double maxY = geoZone1.getPoints().get(0).getLatitude();
        double minY = geoZone1.getPoints().get(0).getLatitude();
        double maxX = geoZone1.getPoints().get(0).getLongitude();
        double minX = geoZone1.getPoints().get(0).getLongitude();

        for (GeoPoint polyPoint : geoZone1.getPoints()) {

            if (polyPoint.getLatitude() < maxY) {
                maxY = polyPoint.getLatitude();
            }
            if (polyPoint.getLatitude() > minY) {
                minY = polyPoint.getLatitude();
            }
            if (polyPoint.getLongitude() < minX) {
                minX = polyPoint.getLongitude();
            }
            if (polyPoint.getLongitude() > maxX) {
                maxX = polyPoint.getLongitude();
            }
        }

        Projection projection = map.getProjection();
        return new RectL(projection.getLongPixelXFromLongitude(minX), projection.getLongPixelYFromLatitude(minY), projection.getLongPixelXFromLongitude(maxX), projection.getLongPixelYFromLatitude(maxY));
    }

    public void init(MapView map1) {
        this.map = map1;
    }

    /**
     * Hit tests use strict bounds, so a touch exactly 25px from a corner misses.
     */
    private boolean isLeftTopCorner(float x , float y) {
        return ( x > mX-25 && x < mX+25  && y > mY-25 && y < mY+25 );
    }
    private boolean isLeftBottomCorner(float x , float y) {
        return ( x > mX-25 && x < mX+25  && y > mY1-25 && y < mY1+25 );
    }
   private boolean isRightTopCorner(float x , float y) {
        return ( x > mX1-25 && x < mX1+25  && y > mY-25 && y < mY+25 );
    }
   private boolean isRightBottomCorner(float x , float y) {
        return ( x > mX1-25 && x < mX1+25  && y > mY1-25 && y < mY1+25 );
    }


    public void setGeoZone(Polygon geoZone) {
        this.geoZone = geoZone;
        geoSet = false;
    }

    private void touch_start( float x, float y ) {
        mPath.reset();
        mPath.moveTo(x, y);
        // Drag starts only 40px or more inside the box and only while at least one edge sits
        // inside the view; a box filling a 1080x1920 view from 0,0 cannot be dragged, so a touch
        // there starts a new box.
        if ( x > mX + 40 && x < mX1 - 40 && y > mY + 40 && y < mY1 - 40 && (mX > 0 || mY > 0 || mX1 < getMeasuredWidth() || mY1 < getMeasuredHeight() ) )  {
            dragMode = true;
            dragX = x;
            dragY = y;
        } else if ( isLeftTopCorner(x , y) || isLeftBottomCorner(x , y) || isRightTopCorner(x , y) || isRightBottomCorner(x , y) ) {
            resizeMode = true;
            dragX = x;
            dragY = y;
        } else {
            // Collapses the box to the touch point; later moves stretch the far corner from here.
            mX = x;
            mY = y;
            mX1 = x;
            mY1 = y;
        }
    }

    private void touch_move(float x, float y) {
        float dx = Math.abs(x - mX), dy = Math.abs(y - mY);
        // Measures before this move is applied, so the distances trail the box by one event.
        updateDistance();

        if (dragMode ) {

            // Translation moves all four coordinates by the same delta, keeping the box size.
            float dlX = x - dragX;
            float dlY = y - dragY;
            mX = mX + dlX;
            mY = mY + dlY;
            mX1 = mX1 + dlX;
            mY1 = mY1 + dlY;

            mCanvas.drawRect(mX, mY, mX1, mY1, mPaint);
            dragX = x;
            dragY = y;
        } else
            if (resizeMode ) {

                float dlX = x - dragX;
                float dlY = y - dragY;

                // The corner is tested at the previous finger position; since it moves by the same
                // delta as the finger, the offset is kept and it stays hit on the next event. If
                // the box is under 50px wide, two corners can match and only the first one moves.
                if (isLeftTopCorner(dragX, dragY) ) {
                    mX = mX + dlX;
                    mY = mY + dlY;
                }
                else if (isLeftBottomCorner(dragX, dragY) ) {
                    mX = mX + dlX;
                    mY1 = mY1 + dlY;
                }
                else if (isRightTopCorner(dragX, dragY) ) {
                    mX1 = mX1 + dlX;
                    mY = mY + dlY;
                }
                else if (isRightBottomCorner(dragX, dragY) ) {
                    mX1 = mX1 + dlX;
                    mY1 = mY1 + dlY;
                }

                mCanvas.drawRect(mX, mY, mX1, mY1, mPaint);
                dragX = x;
                dragY = y;
            } else {

                // Freehand mode: the anchor (mX,mY) stays fixed and the far corner follows the
                // finger once it is 4px or more from the anchor.
                if (dx >= TOUCH_TOLERANCE || dy >= TOUCH_TOLERANCE) {
                    mPath.quadTo(mX, mY, (x + mX) / 2, (y + mY) / 2);
                    mX1 = x;
                    mY1 = y;
                }
            }
    }

    private void touch_up() {
        // Clears both modes so the next touch re-decides, then passes the final pixel box to the
        // listener with Finish set to true.
        mPath.lineTo(mX, mY);
        if (mX1 < mX) { float t = mX; mX = mX1; mX1 = t; }
        if (mY1 < mY) { float t = mY; mY = mY1; mY1 = t; }

        mCanvas.drawRect(mX, mY, mX1, mY1, mPaint);

        dragMode = false;
        resizeMode = false;

        if ( listener != null ) {
            listener.OnResize(mX, mY, mX1, mY1, true);
        }

    }

    /**
     * Corners go in the order left-top, left-bottom, right-bottom, right-top. Without a map
     * nothing happens; without a polygon the points are dropped but the map still redraws so its
     * overlays refresh.
     */
    public void setNewZone() {
        if ( map != null ) {
            Projection projection = map.getProjection();
            List<GeoPoint> lp = new ArrayList<GeoPoint>();

            GeoPoint left_top = new GeoPoint(projection.fromPixels( Math.round(mX), Math.round(mY)));
            lp.add(new GeoPoint((IGeoPoint) left_top));
            GeoPoint left_bottom = new GeoPoint(projection.fromPixels( Math.round(mX), Math.round(mY1)));
            lp.add(new GeoPoint((IGeoPoint) left_bottom));
            GeoPoint right_bottom = new GeoPoint(projection.fromPixels( Math.round(mX1), Math.round(mY1)));
            lp.add(new GeoPoint((IGeoPoint) right_bottom));
            GeoPoint right_top = new GeoPoint(projection.fromPixels( Math.round(mX1), Math.round(mY)));
            lp.add( new GeoPoint((IGeoPoint) right_top));

            if ( geoZone != null ) {
                geoZone.getPoints().clear();
                geoZone.setPoints(lp);
            }

            map.invalidate();
        }
    }

    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        // Every event's point is appended, whatever its action.
        pts.add(new android.graphics.Point((int) x, (int) y));

        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            touch_start(x, y);
            invalidate();

            break;

        case MotionEvent.ACTION_MOVE:
            touch_move(x, y);
            invalidate();

            break;

        case MotionEvent.ACTION_UP:
            touch_up();
            invalidate();

            break;
        }
        // Returning true claims the whole gesture, so later MOVE and UP events reach this view;
        // other actions leave the state unchanged.
        return true;
    }

    public void destroy() {
        map = null;
        lastPolygon = null;
    }

    public void setOnResizeListener(OnResizeListener listener) {
        this.listener = listener;
    }

    /**
     * Receives the box as pixel corners (x1,y1) and (x2,y2); touch_up always passes true for
     * Finish.
     */
    public interface OnResizeListener {

        void OnResize(float x1, float y1, float x2, float y2, boolean Finish);
    }

}
