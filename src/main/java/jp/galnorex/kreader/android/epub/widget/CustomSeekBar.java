package jp.galnorex.kreader.android.epub.widget;

import jp.galnorex.kreader.android.epub.R;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatSeekBar;

import java.math.BigDecimal;

/**
 * カスタムシークバー
 */
public class CustomSeekBar extends AppCompatSeekBar {

	/** ドット数 */
	private int dotCount = 3;

	/** ドット内側の色 */
	private int dotColor = Color.GRAY;
	
	/** ドット間隔 */
	private int dotSpacing;

	/** 最大Progress */
	public final int maxProgress = 120;

	/** 到達色 */
	private int reachedDotColor;
	
	/** 道(背景)の色 */
	private int trackColor;

	/** ドットラインの横幅 */
	private int trackWidth;

	/** Progress位置からsetScaleで小数第2位にまるめたFraction位置 */
	private double progressFraction;

	/** 中心のY座標 */
	private float centerY;

	/** ドットの半径 */
	private float dotRadius;

	/** ドット位置 */
	private int[] dotPositions;

	/** ドット内側Paint */
	private Paint dotPaint;

	/** 到達済みドットPaint */
	private Paint reachedDotPaint;

	/** ドット線Paint(主に背景) */
	private Paint trackPaint;

	/**
	 * CustomSeekBarのコンストラクタ
	 * @param context コンテキスト
	 * @param attrs 属性オブジェクト
	 */
	public CustomSeekBar(Context context, AttributeSet attrs) {
		super(context, attrs);

		initPaints(context);
	}

	/**
	 * ペイントを生成します。
	 * @param context コンテキスト
	 */
	private void initPaints(Context context) {
		// 未到達ドットの初期化
		dotPaint = new Paint();
		dotPaint.setColor(dotColor);
		dotPaint.setAntiAlias(true);

		// 到達済みドットの初期化
		reachedDotPaint = new Paint();
		reachedDotColor = context.getResources().getColor(R.color.epub_color_black_000000);
		reachedDotPaint.setColor(reachedDotColor);
		reachedDotPaint.setAntiAlias(true);

		// 線1の初期化
		trackPaint = new Paint();
		trackColor = context.getResources().getColor(R.color.bw_color_bk);
		trackPaint.setColor(trackColor);
		trackPaint.setStrokeWidth(5);
		trackPaint.setAntiAlias(true);

		// Without this the track is drawn with a gap around the thumb.
		setSplitTrack(false);
	}

	/**
	 * プログレスの位置に沿ってセグメントインデックスを返します。
	 * @param position プログレスの位置
	 * @return セグメントインデックス
	 */
	public int segmentIndexOf(int position) {
		// Entries in dotPositions are boundaries halfway between dots, so the index is the dot
		// nearest the position. With 3 dots the boundaries are 0, 30, 90, 120: 0–30 gives 0, 31–90
		// gives 1, 91–120 gives 2. Above 120, or before setDotCount, the
		// result is 0.
		if (dotPositions != null) {
			for (int i = 0, length = dotPositions.length; i < length; i++) {
				int refrencePos = dotPositions[i];
				if (position > refrencePos) {
					continue;
				} else if (position <= refrencePos) {
					return Math.max(i - 1, 0);
				}
			}
		}
		return 0;
	}

	/**
	 * シークバーの描画をします
	 * @param canvas 描画用キャンバスオブジェクト
	 */
	@Override
	protected synchronized void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		if (getWidth() <= 0) {
			return;
		}

		// One dot would divide by zero when computing the spacing below.
		if (dotCount <= 1) {
			return;
		}

		trackWidth = getWidth() - getPaddingLeft() - getPaddingRight();

		dotSpacing = trackWidth / (dotCount - 1);
		dotRadius = getMinimumHeight() / 2.0F;
		centerY = getHeight() / 2.0F;

		// 現在のプログレスバーをFaction(分数)にして小数点第二位にした値
		progressFraction = new BigDecimal((float) getProgress() / getMax())
				.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();

		// シークバーの横線を描く
		canvas.drawLine(getPaddingLeft(), centerY, (float) (getPaddingLeft()
				+ trackWidth * progressFraction), centerY, trackPaint);

		// シークバーのドットを表示する（プログレス値と一致するドットは描かない）
		for (int i = 0; i < dotCount; i++) {
			// dotSpacing is an int, so the last dot can fall short of the right edge. A 301 px
			// track with 3 dots puts it at 300.
			float cx = dotSpacing * i + getPaddingLeft();
			// ドット位置に対応するプログレス値
			int index = (getMax() / (dotCount - 1) * i);
			if (index < getProgress()) {
				canvas.drawCircle(cx, centerY, dotRadius, reachedDotPaint);
			} else if (index > getProgress()) {
				canvas.drawCircle(cx, centerY, dotRadius, dotPaint);
			}
		}
	}

	/**
	 * 現在のprogressをセットします。
	 * @param current 現在のprogress
	 */
	public void setCurrentProgress(int current) {
		setProgress(current);
	}

	/**
	 * ドット内側の色を設定します。
	 * @param color 内側の色
	 */
	public void setDotColor(int color) {
		// The colour is stored even without a paint, so initPaints picks it up when it runs later.
		dotColor = color;
		if (dotPaint == null)
			return;

		dotPaint.setColor(color);
		requestLayout();
	}

	/**
	 * seekbar上のDotの数
	 */
	public void setDotCount(int count) {
		// Count must be at least 2, since 1 divides by zero. Integer division rounds: 5 dots give
		// section 30, half 15, and boundaries 0, 15, 45, 75, 105, 120.
		this.dotCount = count;
		setMax(maxProgress);
		dotPositions = new int[dotCount + 1];
		dotPositions[0] = 0;
		dotPositions[dotCount] = maxProgress;

		final int sectionSize = (maxProgress / (dotCount - 1));
		final int sectionHalf = sectionSize / 2;
		for (int i = 1; i < dotCount; i++) {
			int intervalSize = i * 2 - 1;
			dotPositions[i] = intervalSize * sectionHalf;
		}
		requestLayout();
	}

}
