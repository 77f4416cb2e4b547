/*
 * The frame laid over the camera preview (R.id.camera_frame). The user frames the shot with it and
 * CameraCallback draws it onto every saved photo. Its look is a plain placeholder: a coloured
 * border with a rounded inner line.
 */
package jp.co.oblara.nekoc;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class CameraFrame extends View {

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public CameraFrame(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setStyle(Paint.Style.STROKE);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float border = getWidth() / 40f;
		paint.setColor(Color.rgb(0xFB, 0x8C, 0x00));
		paint.setStrokeWidth(border);
		canvas.drawRect(border / 2, border / 2, getWidth() - border / 2, getHeight() - border / 2,
				paint);
		paint.setColor(Color.WHITE);
		paint.setStrokeWidth(border / 4);
		canvas.drawRoundRect(new RectF(border * 2, border * 2, getWidth() - border * 2,
				getHeight() - border * 2), border * 2, border * 2, paint);
	}
}
