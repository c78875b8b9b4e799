// Stand-in for MaterialShowcaseView's MaterialShowcaseView: one step of a tour, a plain overlay over
// the activity that dims the screen except around the step's target and shows the step's title,
// content text and dismiss text beside it. The Builder methods carry the library's names, which the
// callers use.
package uk.co.deanwild.materialshowcaseview;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import uk.co.deanwild.materialshowcaseview.shape.Shape;

public class MaterialShowcaseView extends FrameLayout {
    private static final int MASK_COLOR = 0xDD000000;

    private final Paint maskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path maskPath = new Path();
    private final Rect targetRect = new Rect();
    private final float padding;
    private final LinearLayout texts;
    private final TextView titleView;
    // The content text; the app reaches it by reflection under this name.
    private final TextView v;
    private final TextView dismissView;
    private View target;
    private Shape shape;
    private boolean dismissOnTouch;
    private boolean dismissOnTargetTouch;
    private long delay;
    private Runnable onDismissed;

    public MaterialShowcaseView(Context context) {
        super(context);
        setWillNotDraw(false);
        setClickable(true);
        maskPaint.setColor(MASK_COLOR);
        maskPath.setFillType(Path.FillType.EVEN_ODD);
        padding = 8 * context.getResources().getDisplayMetrics().density;
        int pad = (int) (2 * padding);
        texts = new LinearLayout(context);
        texts.setOrientation(LinearLayout.VERTICAL);
        texts.setPadding(pad, pad, pad, pad);
        titleView = new TextView(context);
        titleView.setTextSize(20);
        titleView.setTypeface(Typeface.DEFAULT_BOLD);
        titleView.setVisibility(GONE);
        v = new TextView(context);
        v.setTextSize(16);
        dismissView = new TextView(context);
        dismissView.setTextSize(16);
        dismissView.setTypeface(Typeface.DEFAULT_BOLD);
        dismissView.setPadding(0, pad, 0, 0);
        dismissView.setVisibility(GONE);
        dismissView.setOnClickListener(v -> dismiss());
        texts.addView(titleView);
        texts.addView(v);
        texts.addView(dismissView);
        setTextColor(Color.WHITE);
        addView(texts, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.TOP));
    }

    private void setTextColor(int color) {
        titleView.setTextColor(color);
        v.setTextColor(color);
        dismissView.setTextColor(color);
    }

    public void setConfig(ShowcaseConfig config) {
        // Only the delay is taken from the config here, while the library's setConfig also applies
        // the config's colours, shape and fade duration.
        delay = config.delay;
    }

    /** Adds the overlay to the activity's window after the configured delay. */
    void show(Activity activity, Runnable onDismissed) {
        this.onDismissed = onDismissed;
        ViewGroup root = (ViewGroup) activity.getWindow().getDecorView();
        // The overlay is added at once and removed at once in dismiss, with no fade-in or fade-out
        // animation, unlike the library, which fades the step in and out by default.
        root.postDelayed(() -> {
            if (!activity.isFinishing() && getParent() == null)
                root.addView(this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));
        }, delay);
    }

    private void dismiss() {
        if (getParent() == null) return;
        ((ViewGroup) getParent()).removeView(this);
        if (onDismissed != null) onDismissed.run();
    }

    /** The target's bounds in this overlay's coordinates; false without a shown target. */
    private boolean findTarget() {
        if (target == null || !target.isShown()) return false;
        int[] t = new int[2];
        int[] o = new int[2];
        target.getLocationInWindow(t);
        getLocationInWindow(o);
        targetRect.set(t[0] - o[0], t[1] - o[1], t[0] - o[0] + target.getWidth(), t[1] - o[1] + target.getHeight());
        return true;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        int height = bottom - top;
        float y = (height - texts.getHeight()) / 2f;
        if (findTarget()) {
            y = targetRect.centerY() < height / 2 ? targetRect.bottom + padding
                    : targetRect.top - padding - texts.getHeight();
        }
        texts.setY(Math.max(0, Math.min(y, height - texts.getHeight())));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The mask colour is fixed here, while the library lets the mask colour be set.
        maskPath.reset();
        maskPath.addRect(0, 0, getWidth(), getHeight(), Path.Direction.CW);
        if (findTarget()) {
            if (shape != null) {
                shape.addTo(maskPath, targetRect, padding);
            } else {
                maskPath.addCircle(targetRect.exactCenterX(), targetRect.exactCenterY(),
                        Math.max(targetRect.width(), targetRect.height()) / 2f + padding, Path.Direction.CW);
            }
        }
        canvas.drawPath(maskPath, maskPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            if (dismissOnTouch || (dismissOnTargetTouch && findTarget()
                    && targetRect.contains((int) event.getX(), (int) event.getY()))) {
                dismiss();
            }
        }
        return true;
    }

    public static class Builder {
        private final MaterialShowcaseView view;

        public Builder(Activity activity) {
            view = new MaterialShowcaseView(activity);
        }

        /** The view the step points at. */
        public Builder setTarget(View target) {
            view.target = target;
            return this;
        }

        /** Title. */
        public Builder setTitleText(CharSequence title) {
            view.titleView.setText(title);
            view.titleView.setVisibility(VISIBLE);
            return this;
        }

        /** Content text. */
        public Builder setContentText(CharSequence content) {
            view.v.setText(content);
            return this;
        }

        /** Text of the button that ends the step. */
        public Builder setDismissText(CharSequence dismissText) {
            view.dismissView.setText(dismissText);
            view.dismissView.setVisibility(VISIBLE);
            return this;
        }

        /** A touch anywhere ends the step. */
        public Builder setDismissOnTouch(boolean dismissOnTouch) {
            view.dismissOnTouch = dismissOnTouch;
            return this;
        }

        /** A touch on the target ends the step. */
        public Builder setDismissOnTargetTouch(boolean dismissOnTargetTouch) {
            view.dismissOnTargetTouch = dismissOnTargetTouch;
            return this;
        }

        /** Colour of the texts. */
        public Builder setContentTextColor(int color) {
            view.setTextColor(color);
            return this;
        }

        /** Outline of the lit area; a circle when not set. */
        public Builder setShape(Shape shape) {
            view.shape = shape;
            return this;
        }

        /** The step. */
        public MaterialShowcaseView build() {
            return view;
        }
    }
}
