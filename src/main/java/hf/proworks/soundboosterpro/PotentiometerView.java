package hf.proworks.soundboosterpro;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * The bass dial: a round knob whose pointer shows the progress 0..1000, turned by dragging a
 * finger around it. 0 points straight down and the progress grows clockwise.
 */
public class PotentiometerView extends View
{
	public interface PotentiometerListener
	{
		void onPotentiometerChanged(int progress);
	}

	private static final int MAX = 1000;
	private int progress = 0;
	private boolean jag = false;
	private PotentiometerListener listener = null;
	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public PotentiometerView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public void setProgress(int progress)
	{
		this.progress = progress;
		invalidate();
	}

	/**
	 * Switches between the on look (orange) and the off look (grey).
	 */
	public void setJag(boolean jag)
	{
		this.jag = jag;
		invalidate();
	}

	public void setPotentiometerListener(PotentiometerListener listener)
	{
		this.listener = listener;
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		float cx = getWidth() / 2f, cy = getHeight() / 2f, r = Math.min(cx, cy);
		paint.setColor(jag ? Color.rgb(255, 140, 0) : Color.GRAY);
		canvas.drawCircle(cx, cy, r, paint);
		double angle = 2 * Math.PI * progress / MAX;
		paint.setColor(Color.BLACK);
		paint.setStrokeWidth(r / 8);
		canvas.drawLine(cx, cy, cx - (float) (r * Math.sin(angle)), cy + (float) (r * Math.cos(angle)), paint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		// angle of the finger clockwise from straight down, -PI..PI
		double angle = Math.atan2(getWidth() / 2f - event.getX(), event.getY() - getHeight() / 2f);
		setProgress(Math.round((float) (MAX * (angle < 0 ? angle + 2 * Math.PI : angle) / (2 * Math.PI))));
		if (null != listener)
			listener.onPotentiometerChanged(progress);
		return true;
	}
}
