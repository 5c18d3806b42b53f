package geometry;

import android.graphics.PointF;

/**
 * A four-cornered highlight on a page, with the data of the text it marks.
 */
public class QuadShape {
    private final PointF firstPoint;
    private final PointF secondPoint;
    private final PointF thirdPoint;
    private final PointF fourthPoint;
    private final Object data;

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
