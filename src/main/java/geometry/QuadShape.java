/*
 * Holds one highlight as four corner points plus the data of the marked text. getBounds folds the
 * corners of many such highlights into one bounding rectangle.
 */
package geometry;

import android.graphics.PointF;
import android.graphics.RectF;

import java.util.List;

/**
 * A four-cornered highlight on a page, with the data of the text it marks.
 */
public class QuadShape {
    private final PointF firstPoint;
    private final PointF secondPoint;
    private final PointF thirdPoint;
    private final PointF fourthPoint;
    private final Object data;

    /**
     * The smallest rectangle that holds every corner of the quads; null when there are none.
     */
    public static RectF getBounds(List<QuadShape> quads) {
        // The first corner seeds a zero-size rectangle and union then widens it for each later
        // corner, so corners (1,2), (5,2), (5,6) and (1,6) give left 1, top 2, right 5, bottom 6.
        // An empty list leaves it null.
        RectF bounds = null;
        for (QuadShape quad : quads) {
            for (PointF p : new PointF[] {quad.firstPoint, quad.secondPoint, quad.thirdPoint, quad.fourthPoint}) {
                if (bounds == null) {
                    bounds = new RectF(p.x, p.y, p.x, p.y);
                } else {
                    bounds.union(p.x, p.y);
                }
            }
        }
        return bounds;
    }

    public QuadShape(PointF firstPoint, PointF secondPoint, PointF thirdPoint, PointF fourthPoint, Object data) {
        this.firstPoint = firstPoint;
        this.secondPoint = secondPoint;
        this.thirdPoint = thirdPoint;
        this.fourthPoint = fourthPoint;
        this.data = data;
    }

    public PointF getFirstPoint() {
        return firstPoint;
    }

    public PointF getSecondPoint() {
        return secondPoint;
    }

    public PointF getThirdPoint() {
        return thirdPoint;
    }

    public PointF getFourthPoint() {
        return fourthPoint;
    }

    public Object getData() {
        return data;
    }
}
