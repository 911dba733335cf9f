/*
 * Draws four rounded bars for paid, tax, deductions and contributions, each scaled against the
 * largest of them, over four gridlines, with a compact amount above each bar and its label below.
 * setValues stores clamped values in the shared array and invalidates, and onDraw then reads that
 * array to repaint. All sizes are given in dp and converted with the display density.
 */
package com.example.carepayparoll;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import java.text.DecimalFormat;

public final class PayrollChartView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Index order is shared by labels, colors and values, and setValues writes its arguments in
     * this same order.
     */
    private final String[] labels = {"Paid","Tax","Deductions","Contributions"};
    private final int[] colors = {Color.rgb(37,99,235),Color.rgb(249,115,22),Color.rgb(239,68,68),Color.rgb(16,185,129)};
    private final double[] values = new double[4];
    /**
     * Keeps at most one decimal and drops a trailing zero: 1,500 becomes "1.5" and 2,000 becomes
     * "2".
     */
    private final DecimalFormat compact = new DecimalFormat("0.#");
    public PayrollChartView(Context context) { super(context); initialise(); }
    public PayrollChartView(Context context, AttributeSet set) { super(context, set); initialise(); }
    private void initialise() { setMinimumHeight(dp(210)); setContentDescription("Payroll activity chart"); }
    public void setValues(double paid, double taxes, double deductions, double contributions) {
        // Negative inputs are drawn as zero-height bars.
        values[0] = Math.max(0, paid); values[1] = Math.max(0, taxes); values[2] = Math.max(0, deductions); values[3] = Math.max(0, contributions); invalidate();
    }
    @Override protected void onDraw(Canvas canvas) {
        // The bottom 42dp is left for the category labels, and usableHeight never drops below
        // 40dp, even on a very short view.
        super.onDraw(canvas); float width=getWidth(), height=getHeight(); float top=dp(28), bottom=height-dp(42), usableHeight=Math.max(dp(40), bottom-top);
        // When every value is zero, max becomes 1 to avoid dividing by zero, and all the bars come
        // out zero-height.
        double max=0; for(double value:values)max=Math.max(max,value); if(max<=0)max=1;
        paint.setStrokeWidth(dp(1)); paint.setColor(Color.rgb(226,232,240));
        // Four lines at 0, 1/3, 2/3 and the full usable height, the last one on the bar baseline.
        for(int i=0;i<4;i++){float y=top+(usableHeight*i/3f); canvas.drawLine(dp(4),y,width-dp(4),y,paint);}
        // Each bar gets a quarter of the width, capped at 34dp or 46% of its slot, whichever is
        // smaller.
        float slot=width/values.length; float barWidth=Math.min(dp(34),slot*.46f);
        for(int i=0;i<values.length;i++){
            // For example, with values 200 and 100, max 200 and usableHeight 150, the bars are 150
            // and 75 high.
            float x=(i*slot)+(slot/2f); double value=values[i]; float barHeight=(float)(usableHeight*(value/max));
            paint.setColor(value>0?colors[i]:Color.rgb(203,213,225)); RectF rect=new RectF(x-(barWidth/2f),bottom-barHeight,x+(barWidth/2f),bottom); canvas.drawRoundRect(rect,dp(7),dp(7),paint);
            // The label's y position is kept at least 14dp from the top, so the tallest bar's
            // amount is not clipped.
            paint.setTypeface(Typeface.DEFAULT_BOLD); paint.setTextAlign(Paint.Align.CENTER); paint.setTextSize(dp(10)); paint.setColor(Color.rgb(71,85,105)); canvas.drawText(format(values[i]),x,Math.max(dp(14),rect.top-dp(7)),paint);
            paint.setTypeface(Typeface.DEFAULT); paint.setTextSize(dp(9)); paint.setColor(Color.rgb(100,116,139)); canvas.drawText(labels[i],x,height-dp(14),paint);
        }
    }
    /**
     * 2,500,000 gives "N2.5m", 12,000 gives "N12k" and 999 gives "N999".
     */
    private String format(double amount){ if(amount>=1000000)return "N"+compact.format(amount/1000000)+"m"; if(amount>=1000)return "N"+compact.format(amount/1000)+"k"; return "N"+compact.format(amount); }
    private int dp(int value){ return Math.round(value*getResources().getDisplayMetrics().density); }
}
