/*
 * Draws a pie chart widget in which each configured series is summed over the widget's period, and
 * every non-null sum becomes one slice in that series' colour. fill resolves the period, builds a
 * PieChart painted by ChartRenderer, and fills the entries and colours side by side. It then
 * attaches the chart to the frame. The chart shows each slice as a share of the total, which
 * ValueFormatter prints with two decimals and a percent sign. The database is closed at the end
 * only if the openDatabase call at the start returned true.
 */
package info.done.nios4.moduli.dashboard;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;
import com.github.mikephil.charting.formatter.IValueFormatter;
import com.github.mikephil.charting.renderer.PieChartRenderer;
import com.github.mikephil.charting.utils.ViewPortHandler;

import info.done.nios4.R;
import info.done.nios4.espressioni.Operazionale;
import info.done.syncone.Syncone;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public final class WidgetGraficoTorta {
    /**
     * Turns slice values, already converted to percentages by the chart, into text using the
     * default locale's number format followed by "%".
     */
    private static class ValueFormatter
            implements IValueFormatter {
        private final NumberFormat formatter;

        public ValueFormatter() {
            this.formatter = NumberFormat.getNumberInstance();
            // Setting both the minimum and the maximum to 2 forces exactly two decimals, so 12.5
            // prints as 12.50 and 1/3 as 0.33 (with the locale's decimal separator).
            formatter.setMaximumFractionDigits(2);
            formatter.setMinimumFractionDigits(2);
        }

        @Override
        public String getFormattedValue(float value, Entry entry, int dataSetIndex, ViewPortHandler viewPortHandler) {
            return formatter.format(value) + "%";
        }
    }

    /**
     * Replaces the library's painting of values and labels with white text that has a black
     * shadow, sized from dimension resources.
     */
    private static class ChartRenderer extends PieChartRenderer {
        private final Paint paintValues;
        private final Paint paintEntryLabels;
        private final float chartTextLabelsSpacing;

        public ChartRenderer(PieChart chart) {
            super(chart, chart.getAnimator(), chart.getViewPortHandler());

            float chartTextSize = chart.getContext().getResources().getDimension(R.dimen.dashboard_chart_pie_text_size);
            float chartTextShadowRadius = chart.getContext().getResources().getDimension(R.dimen.dashboard_chart_pie_text_shadow_radius);
            chartTextLabelsSpacing = chart.getContext().getResources().getDimension(R.dimen.dashboard_chart_pie_labels_spacing);

            // Paint per i valori
            paintValues = new Paint(getPaintValues());
            // The copy keeps the remaining attributes of the superclass paint; only colour, size,
            // bold face and shadow are set here.
            paintValues.setColor(Color.WHITE);
            paintValues.setTextSize(chartTextSize);
            paintValues.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
            paintValues.setShadowLayer(chartTextShadowRadius, 0.0f, 0.0f, Color.BLACK);

            // Paint per le label
            paintEntryLabels = new Paint(getPaintEntryLabels());
            paintEntryLabels.setColor(Color.WHITE);
            paintEntryLabels.setTextSize(chartTextSize);
            paintEntryLabels.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
            paintEntryLabels.setShadowLayer(chartTextShadowRadius, 0.0f, 0.0f, Color.BLACK);
        }

        @Override
        public void drawValue(Canvas c, IValueFormatter valueFormatter, float value, Entry entry, int dataSetIndex, float x, float y, int color) {
            String formattedValue = valueFormatter.getFormattedValue(value, entry, dataSetIndex, mViewPortHandler);
            c.drawText(formattedValue, x, y, paintValues);
        }

        @Override
        protected void drawEntryLabel(Canvas c, String label, float x, float y) {
            // The label is drawn chartTextLabelsSpacing pixels below the point the renderer
            // supplies, since canvas y grows downward.
            c.drawText(label, x, y + chartTextLabelsSpacing, paintEntryLabels);
        }
    }

    public static void fill(Syncone syncone, JSONObject widget, TextView periodoText, FrameLayout frame, final boolean isDetail) {
        boolean openedDatabase = syncone.openDatabase();

        // Periodo
        int period = widget.optInt("PERIOD", 0);
        // PERIOD defaults to 0 when missing; the returned pair serves below as the inclusive lower
        // and upper BETWEEN bounds of every series query.
        long[] periodoTIDs = WidgetUtils.getPeriodoTIDs(period);
        periodoText.setText(WidgetUtils.formatPeriodoTIDs(periodoTIDs));

        // Ottieni il grafico
        Context ctx = frame.getContext();

        // Padding per gli elementi
        int padding = ctx.getResources().getDimensionPixelSize(R.dimen.dashboard_widgets_padding);

        final PieChart chart = new PieChart(ctx);
        chart.setRenderer(new ChartRenderer(chart));

        // In detail mode the user cannot spin the pie by touch.
        chart.setRotationEnabled(!isDetail);
        chart.getDescription().setEnabled(false);
        chart.setNoDataText(ctx.getString(R.string.DASHBOARD_NO_DATA));
        // Percent mode hands ValueFormatter each slice's share of the total instead of the raw
        // sum: with sums 30 and 10 the slices read 75.00% and 25.00%.
        chart.setUsePercentValues(true);

        chart.setUsePercentValues(true);
        chart.setDrawHoleEnabled(false);
        chart.getLegend().setEnabled(false);

        PieDataSet dataSet = new PieDataSet(null, null);

        dataSet.setValueFormatter(new ValueFormatter());

        // Grows in step with the data set's entries, so colour k always belongs to entry k.
        List<Integer> colori = new ArrayList<>();

        // Serie
        JSONArray series = widget.optJSONArray("SERIES");
        if(series != null) {
            for(int k = 0; k < series.length(); ++k) {
                JSONObject serie = series.optJSONObject(k);
                if(serie != null) {
                    String tabella = serie.optString("TABLE", "");
                    // A missing TABLE, or a table WidgetUtils rejects, skips the series with
                    // neither entry nor colour.
                    if(WidgetUtils.isTabellaVisualizzabile(syncone, tabella)) {
                        // Prendi i dati della serie
                        String cdate = Operazionale.nomeCampoInChiaveEspressione(serie.optString("CDATE", ""));
                        String cnumber = Operazionale.nomeCampoInChiaveEspressione(serie.optString("CNUMBER", ""));
                        // A blank SQL filter becomes "1", so the trailing condition is always
                        // true.
                        String sql = StringUtils.defaultIfBlank(serie.optString("SQL"), "1");
                        int color = serie.optInt("COLOR", Color.GRAY);

                        // Costruisci il predicato
                        String whereInPeriodo = String.format(Locale.US, "`%s` BETWEEN %d AND %d", cdate, periodoTIDs[0], periodoTIDs[1]);
                        String predicate = "eli = 0 AND " + whereInPeriodo + " AND (" + sql + ")";

                        // Genera il modello di aggregazione
                        String[] campi = new String[] { "SUM(`" + cnumber + "`) AS v" };
                        // One aggregate column named v is selected; getFirst may give null, which
                        // is checked next.
                        ContentValues sums = Syncone.getFirst(syncone.modelForTable(tabella, campi, null, predicate, null));
                        if(sums != null) {
                            Float percentuale = sums.getAsFloat("v");
                            // SQL SUM over no matching rows is NULL, so a series with nothing in
                            // the period adds no slice and no colour, keeping both lists aligned.
                            if(percentuale != null) {
                                dataSet.addEntry(new PieEntry(percentuale, WidgetUtils.getEtichettaTabella(syncone, tabella)));
                                colori.add(color);
                            }
                        }
                    }
                }
            }
        }

        dataSet.setColors(colori);

        // Aggiungi il dataset al grafico
        int itemsCount = dataSet.getEntryCount();
        // With no entries no data is set, so the chart shows the DASHBOARD_NO_DATA text instead of
        // an empty pie.
        if(itemsCount > 0) {
            PieData data = new PieData(dataSet);
            chart.setData(data);
        }

        // Aggiungi il grafico e poi i padding
        FrameLayout.LayoutParams iv_params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        iv_params.setMargins(padding, padding, padding, padding);
        frame.addView(chart, iv_params);

        if(openedDatabase) {
            syncone.closeDatabase();
        }
    }
}
