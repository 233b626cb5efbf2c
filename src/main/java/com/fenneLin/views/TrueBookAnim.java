/*
 * Drives and draws the curl page turn for PageTextView: a tap or a long enough drag starts the
 * view's scroller, which moves the lifted corner from the touch point to the bottom edge, and each
 * frame DoDrawOneFrame receives the corner position and paints the page bitmaps. All turn state
 * lives in the view; iDragFromRight is set before a scroll starts and is read again on every frame
 * to pick which bitmap folds over.
 */
package com.fenneLin.views;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Region;
import android.view.MotionEvent;

import com.fenneLin.config.Prefs;

import java.util.ArrayList;
import java.util.List;

/**
 * The page curl of PageTextView: the bottom-right corner of the turning page is lifted to the
 * touch point. The page folds along the perpendicular bisector of corner and touch point; past
 * the fold the page below shows, and the folded part shows the back of the turning page.
 * Forward the turning page is the old one; backward it is the page coming back.
 */
public class TrueBookAnim {
	private PageTextView iView;
	private Paint iFoldPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public TrueBookAnim(PageTextView aView) {
		iView = aView;
		// Outline for the folded flap; it is drawn last in DoDrawOneFrame, on top of both pages.
		iFoldPaint.setStyle(Paint.Style.STROKE);
		iFoldPaint.setColor(0x40000000);
		iFoldPaint.setStrokeWidth(2);
	}

	/** Starts the animated turn from the touch point x, y: forward when x is on the right half. */
	public void TurnPageTrueBook(int x, int y) {
		// Integer half width: on a 1080-wide view x = 541 turns forward and x = 540 turns
		// backward.
		iView.iDragFromRight = x > iView.iWidth / 2;
		StartTurn(x, y);
	}

	private void StartTurn(int x, int y) {
		// forward the corner travels past the left edge, backward back to its place
		int endX = iView.iDragFromRight ? -iView.iOldWidth : iView.iOldWidth;
		// The scroller animates the corner as a point from the touch point to endX; the y distance
		// iHeight - y puts the end on the bottom edge. With iOldWidth 1080 and a forward start at
		// x = 900, the x distance is -1980.
		iView.iScroller.startScroll(x, y, endX - x, iView.iHeight - y, Prefs.pageAnimTime);
	}

	/**
	 * Touches while curl turning is on: a drag released past a tenth of the width finishes the
	 * turn with the curl; everything else is the view's own gesture handling.
	 */
	public boolean DoTouchEvent(MotionEvent event) {
		PageTextView v = iView;
		if (event.getAction() == MotionEvent.ACTION_UP && v.iFirstMoveEvent && v.iHasNextPage && !v.iPageEof
				&& !(v.iPageBegin && !v.iBookBegin)) {
			float dx = event.getX() - v.mTouch.x;
			// Integer tenth of the width: at 1080 the finger must have moved more than 108 px from
			// mTouch.x, leftward for a forward turn and rightward for a backward one.
			if (v.iDragFromRight ? -dx > v.iWidth / 10 : dx > v.iWidth / 10) {
				// Clears the drag's state before handing the turn to the scroller; returning true
				// keeps this release away from the gesture handling below.
				v.iFirstMoveEvent = false;
				v.iScrollPage = false;
				v.iScrollDYOffset = 0;
				v.iStartPos = 0;
				v.iAnimReason = 2;
				StartTurn((int) event.getX(), (int) event.getY());
				v.invalidate();
				return true;
			}
		}
		return v.DoTouchEventGesture(event);
	}

	/** Draws one frame of the curl with the corner at x, y. */
	public void DoDrawOneFrame(Canvas canvas, int x, int y) {
		PageTextView v = iView;
		// Forward, the old page turns and the active page lies under it; backward the roles swap,
		// so the active page is the one that folds over.
		Bitmap front = v.iPageBitmap[v.iDragFromRight ? v.iOldActivePageIndex : v.iActivePageIndex];
		Bitmap under = v.iPageBitmap[v.iDragFromRight ? v.iActivePageIndex : v.iOldActivePageIndex];
		if (front == null || under == null)
			return;
		float w = front.getWidth();
		float h = front.getHeight();
		// Clamping keeps dx at least 1 and dy at least 0, so len2 below is never zero and (dx, dy)
		// points from the touch toward the corner.
		float tx = Math.min(x, w - 1);
		float ty = Math.min(y, h);
		float dx = w - tx;
		float dy = h - ty;
		if (dx * dx + dy * dy < 1) {
			canvas.drawBitmap(front, 0, 0, null);
			return;
		}
		// The fold passes through the midpoint of touch and corner, perpendicular to (dx, dy).
		float mx = (w + tx) / 2;
		float my = (h + ty) / 2;
		// the part of the page beyond the fold, on the corner's side
		List corner = new ArrayList();
		float[][] rect = { { 0, 0 }, { w, 0 }, { w, h }, { 0, h } };
		for (int i = 0; i < 4; i++) {
			float[] a = rect[i];
			float[] b = rect[(i + 1) % 4];
			// sa and sb are signed distances along the fold normal, scaled by its length. The
			// corner (w, h) is always positive, since its offset from the midpoint is half of (dx,
			// dy).
			float sa = (a[0] - mx) * dx + (a[1] - my) * dy;
			float sb = (b[0] - mx) * dx + (b[1] - my) * dy;
			if (sa >= 0)
				corner.add(a);
			// Where an edge crosses the fold, the crossing is interpolated. With w = 1000, h =
			// 1600 and touch (600, 1600): dx = 400 and mx = 800, and the top edge runs from sa =
			// -320000 to sb = 80000, crossing at t = 0.8, x = 800. The kept polygon is x 800..1000
			// at full height, with its vertices in rectangle order.
			if ((sa >= 0) != (sb >= 0)) {
				float t = sa / (sa - sb);
				corner.add(new float[] { a[0] + t * (b[0] - a[0]), a[1] + t * (b[1] - a[1]) });
			}
		}
		Path cornerPath = new Path();
		Path flapPath = new Path();
		float len2 = dx * dx + dy * dy;
		for (int i = 0; i < corner.size(); i++) {
			float[] p = (float[]) corner.get(i);
			// the flap is the corner part mirrored over the fold
			float k = 2 * ((p[0] - mx) * dx + (p[1] - my) * dy) / len2;
			if (i == 0) {
				cornerPath.moveTo(p[0], p[1]);
				flapPath.moveTo(p[0] - k * dx, p[1] - k * dy);
			} else {
				cornerPath.lineTo(p[0], p[1]);
				flapPath.lineTo(p[0] - k * dx, p[1] - k * dy);
			}
		}
		cornerPath.close();
		flapPath.close();

		// Three layers: the turning page everywhere except the corner part, the page below inside
		// it, then the flap over both.
		canvas.save();
		canvas.clipPath(cornerPath, Region.Op.DIFFERENCE);
		canvas.drawBitmap(front, 0, 0, null);
		canvas.restore();

		canvas.save();
		canvas.clipPath(cornerPath);
		canvas.drawBitmap(under, 0, 0, null);
		canvas.restore();

		// the back of the turning page: its mirror image, washed out like paper seen through
		float len = (float) Math.sqrt(len2);
		float ux = -dy / len;
		float uy = dx / len;
		float a = 2 * ux * ux - 1;
		float b = 2 * ux * uy;
		float d = 2 * uy * uy - 1;
		Matrix m = new Matrix();
		// Values go in Matrix row order: scale x, skew x, translate x, then skew y, scale y,
		// translate y, then the perspective row.
		m.setValues(new float[] { a, b, mx - (a * mx + b * my), b, d, my - (b * mx + d * my), 0, 0, 1 });
		canvas.save();
		canvas.clipPath(flapPath);
		canvas.drawBitmap(front, m, null);
		// The wash fills only the flap, because it is drawn inside the clip before restore.
		canvas.drawColor(0xB0F0F0F0);
		canvas.restore();
		// Drawn after restore, the outline is not clipped.
		canvas.drawPath(flapPath, iFoldPaint);
	}
}
