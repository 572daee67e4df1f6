/*
 * Serves PNG line charts of queue history over JAX-RS and holds static helpers that build chart
 * series and JFreeChart objects. Each endpoint parses its start and end dates, then hands
 * generateChart a function that turns one queue's QueueAggregation into an XYSeries. generateChart
 * resolves the queue list, fetches aggregates from QueueReportService, applies the function to
 * each queue, styles the chart and rasterizes it. Series are built by walking eachDate, which
 * yields one point per hour, day or month from the start. Each point is looked up in the queue's
 * date-grouped buckets by its formatted key.
 */
package com.dorsatec.allocation;

import com.dorsatec.data.party.QueueConfig;
import com.dorsatec.kernel.db.DbManager;
import com.dorsatec.kernel.di.In;
import com.dorsatec.kernel.service.Singleton;
import com.dorsatec.utils.CollectionUtils;
import com.dorsatec.utils.Pair;
import com.dorsatec.utils.Utils;
import com.dorsatec.web.Authenticate;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import javax.imageio.ImageIO;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Response;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.DateAxis;
import org.jfree.chart.axis.DateTickUnit;
import org.jfree.chart.axis.DateTickUnitType;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.StandardXYItemRenderer;
import org.jfree.data.Range;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;
import org.jfree.ui.RectangleInsets;
import org.joda.time.DateTime;
import org.joda.time.Days;
import org.joda.time.Hours;
import org.joda.time.Months;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

@Singleton
@Authenticate
@Produces("image/png")
@Path("charts/queue")
public class QueueChartService {
  private static final String DEFAULT_WIDTH = "600";
  private static final String DEFAULT_HEIGHT = "400";
  /**
   * Pattern for the start and end query parameters: two-digit day, two-digit month and four-digit
   * year separated by dots, parsed to midnight of that day.
   */
  private final static DateTimeFormatter dateFormat = DateTimeFormat.forPattern("dd.MM.yyyy");
  @In private QueueReportService reportService;
  /**
   * In the shown code this is used only to resolve queue names to ids in parseQueueList.
   */
  @In private DbManager db;

  /**
   * Plots queue size per bucket. A bucket with no aggregate repeats the last size seen, so the
   * line stays flat through gaps instead of dropping to zero, and gaps before the first data point
   * read 0.
   */
  @Path("size/{queue}")
  @GET
  public Response getQueueSizeChart(@PathParam("queue") String queueList,
                                    @QueryParam("start") String start,
                                    @QueryParam("end") String end,
                                    @QueryParam("granularity") QueueReportService.Granularity granularity,
                                    @QueryParam("width") @DefaultValue(DEFAULT_WIDTH) int width,
                                    @QueryParam("height") @DefaultValue(DEFAULT_HEIGHT)  int height) throws IOException {

    Pair<DateTime, DateTime> dates = Pair.of(dateFormat.parseDateTime(start), dateFormat.parseDateTime(end));
    return generateChart(queueList, dates, granularity, width, height, queue -> {
      XYSeries queueSize = new XYSeries(queue.getQueueName());

      Map<String, QueueAggregation> dateGrouping = queue.getGroupedByDate(granularity);
      long lastQueueSize = 0;


      for(DatePoint point : eachDate(dates, granularity)) {
        QueueAggregation current = dateGrouping.get(point.dateStr);
        // Carry-forward example: buckets with sizes 4, none, none, 7 plot as 4, 4, 4, 7.
        queueSize.add(point.date.getMillis(), current != null ? current.getCurrentSize() : lastQueueSize);
        if(current != null) {
          lastQueueSize = current.getCurrentSize();
        }
      }

      return queueSize;
    });
  }

  /**
   * Plots the completed count per bucket, with 0 for buckets that have no aggregate.
   */
  @Path("processed/{queue}")
  @GET
  public Response getProcessedChart(@PathParam("queue") String queueList,
                                    @QueryParam("start") String start,
                                    @QueryParam("end") String end,
                                    @QueryParam("granularity") QueueReportService.Granularity granularity,
                                    @QueryParam("width") @DefaultValue(DEFAULT_WIDTH) int width,
                                    @QueryParam("height") @DefaultValue(DEFAULT_HEIGHT)  int height) throws IOException {

    Pair<DateTime, DateTime> dates = Pair.of(dateFormat.parseDateTime(start), dateFormat.parseDateTime(end));
    return generateChart(queueList, dates, granularity, width, height, queue -> {
      XYSeries series = new XYSeries(queue.getQueueName());

      Map<String, QueueAggregation> dateGrouping = queue.getGroupedByDate(granularity);
      for (DatePoint point : eachDate(dates, granularity)) {
        QueueAggregation current = dateGrouping.get(point.dateStr);
        series.add(point.date.getMillis(),current != null ? current.getCompletedCount() : 0L);
      }

      return series;
    });
  }

  /**
   * Plots one metric per bucket, chosen by type: median, avg, 95 (the default, percentile) or
   * skipped.
   */
  @Path("performance/{queue}")
  @GET
  public Response getPerformanceChart(@PathParam("queue") String queueList,
                                      @QueryParam("start") String start,
                                      @QueryParam("end") String end,
                                      @QueryParam("granularity") QueueReportService.Granularity granularity,
                                      @QueryParam("width") @DefaultValue(DEFAULT_WIDTH) int width,
                                      @QueryParam("height") @DefaultValue(DEFAULT_HEIGHT)  int height,
                                      @QueryParam("type") @DefaultValue("95") String type) throws Exception {

    Pair<DateTime, DateTime> dates = Pair.of(dateFormat.parseDateTime(start), dateFormat.parseDateTime(end));
    return generateChart(queueList, dates, granularity, width, height, queue -> {
      XYSeries queueSeries = new XYSeries(queue.getQueueName());

      Map<String, QueueAggregation> dateGrouping = queue.getGroupedByDate(granularity);
      for (DatePoint point : eachDate(dates, granularity)) {
        QueueAggregation current = dateGrouping.get(point.dateStr);

        double value = 0;

        // The type is checked only for buckets that have data. An unknown type therefore throws
        // Error on the first populated bucket, and a range with no data at all yields an all-zero
        // chart.
        if(current != null) {
          switch(type) {
            case "median":
              value = current.getMedianTime();
              break;
            case "avg":
              value = current.getAvgTime();
              break;
            case "95":
              value = current.getPercentile();
              break;
            case "skipped":
              value = current.getSkippedCount();
              break;
            default: throw new Error("Unknown chart type: " + type);
          }
        }

        queueSeries.add(point.date.getMillis(), value);
      }

      return queueSeries;
    });
  }

  /**
   * Shared path for the endpoints: one series per queue returned by the report, in the map's
   * iteration order, all on one chart whose x axis is scaled by the bucket count between the
   * dates.
   */
  private Response generateChart(String queueList,
                                 Pair<DateTime, DateTime> dates,
                                 QueueReportService.Granularity granularity,
                                 int width, int height,
                                 Function<QueueAggregation, XYSeries>generator) throws IOException {

    List<Integer> queues = parseQueueList(queueList);
    // A null queue list means no queue filter, so ALL charts every queue that has rows in the
    // range.
    Map<Number, QueueAggregation> groupedData = reportService.getQueuesReport(queues, dates.getKey().toDate(), dates.getValue().toDate());

    XYSeriesCollection series = new XYSeriesCollection();

    // Queues without any rows in the range are absent from the map and get no series, even when
    // named in the path.
    for(QueueAggregation queue : groupedData.values()) {
      series.addSeries(generator.apply(queue));
    }

    // The legend is shown only when specific queues were named; for ALL, queues is null and the
    // legend is off.
    JFreeChart chart = renderChart(series, getRangeBetweenDates(dates, granularity),granularity, "", queues != null && queues.size() > 0);
    return Response.ok(renderImage(chart, width, height), "image/png").build();
  }

  /**
   * Turns the path segment into queue ids. The literal ALL gives null (no filter), a
   * comma-separated value gives one id per name through db.resolve, and anything else is resolved
   * as a single name.
   */
  private List<Integer> parseQueueList(String queue) {
    if(queue.equals("ALL")) {
      return null;
    }

    if(queue.contains(",")) {
      return CollectionUtils.parseList(queue)
          .stream()
          .map(queueName -> db.resolve(QueueConfig.class, queueName).getQueueId())
          .collect(Collectors.toList());
    }

    return Utils.toList(db.resolve(QueueConfig.class, queue).getQueueId());

  }

  /**
   * Rasterizes the chart onto an opaque RGB image of the requested size and returns the PNG bytes.
   * The Graphics2D is disposed in finally even if drawing or encoding throws. A width or height of
   * zero or less makes the BufferedImage constructor throw IllegalArgumentException.
   */
  private byte[] renderImage(JFreeChart chart, int width, int height) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);

    Graphics2D g2d = null;
    try {
      g2d = img.createGraphics();
      chart.draw(g2d, new Rectangle(0, 0, width, height));
      ImageIO.write(img, "png", out);
    } finally {
      if(g2d != null) {
        g2d.dispose();
      }
    }

    return out.toByteArray();
  }

  /**
   * Builds a time series chart with the granularity's name as the x-axis label, no y label, and no
   * tooltips or URLs. It then applies the shared style and tick units. range is the bucket count
   * from getRangeBetweenDates and is unboxed when passed to formatDateAxis.
   */
  public static JFreeChart renderChart(XYSeriesCollection dataSet, Integer range, QueueReportService.Granularity granularity, String title, boolean legend) {
    JFreeChart chart = ChartFactory.createTimeSeriesChart(title, granularity.name, "", dataSet, legend, false, false);

    setChartStyle(chart, dataSet);
    formatDateAxis(granularity, range, (DateAxis) chart.getXYPlot().getDomainAxis());

    return chart;
  }

  private static void setChartStyle(JFreeChart chart, XYSeriesCollection series) {
    chart.getTitle().setFont(chart.getTitle().getFont().deriveFont(12f));
    chart.getPlot().setBackgroundPaint(new Color(255, 255, 255));
    chart.getXYPlot().setDomainGridlinePaint(new Color(200, 200, 200));
    chart.getXYPlot().setRangeGridlinePaint(new Color(200, 200, 200));
    chart.setPadding(new RectangleInsets(0, 0, 0, 0));
    // Auto range is turned off so the fixed bounds from getValuesRangeFromSeries hold, for example
    // 0 to 10 for an all-zero chart.
    chart.getXYPlot().getRangeAxis().setAutoRange(false);
    chart.getXYPlot().getRangeAxis().setRange(getValuesRangeFromSeries(series));
  }


  /**
   * Picks tick spacing and label pattern from the bucket count. Hourly: every hour up to 8
   * buckets, every 2 hours up to 24, otherwise every 3, labelled HH and drawn vertically. Monthly:
   * every month, labelled with the short month name. Daily: up to 7 days, weekday names; 8 to 30
   * days, day of month every day, or every 2 days above 14; over 182 days, monthly; otherwise
   * every ceil(range/5) days as MM.dd, so 60 days gives a tick every 12 days.
   */
  private static void formatDateAxis(QueueReportService.Granularity desiredGranularity, int range, DateAxis axis) {
    axis.setLocale(Locale.ENGLISH);

    if(desiredGranularity == QueueReportService.Granularity.HOUR) {
      int multiple = 1;
      if(range > 8) {
        multiple = 2;

        if(range > 24) {
          multiple = 3;
        }
      }

      axis.setTickUnit(new DateTickUnit(DateTickUnitType.HOUR, multiple, new SimpleDateFormat("HH", Locale.ENGLISH)));
      axis.setVerticalTickLabels(true);
    } else if(desiredGranularity == QueueReportService.Granularity.MONTH) {
      axis.setTickUnit(new DateTickUnit(DateTickUnitType.MONTH, 1, new SimpleDateFormat("MMM", Locale.ENGLISH)));
    } else {
      //Day
      if (range <= 7) {
        axis.setTickUnit(new DateTickUnit(DateTickUnitType.DAY, 1, new SimpleDateFormat("EEE", Locale.ENGLISH)));
      } else if (range <= 30) {
        int multiple = 1;
        if (range > 14) {
          multiple = 2;
        }

        axis.setTickUnit(new DateTickUnit(DateTickUnitType.DAY, multiple, new SimpleDateFormat("dd", Locale.ENGLISH)));
      } else if (range > 182) {
        axis.setTickUnit(new DateTickUnit(DateTickUnitType.MONTH, 1, new SimpleDateFormat("MMM", Locale.ENGLISH)));
      } else {
        int multiple = Double.valueOf(Math.ceil(range / 5.0)).intValue();
        axis.setTickUnit(new DateTickUnit(DateTickUnitType.DAY, multiple, new SimpleDateFormat("MM.dd", Locale.ENGLISH)));
      }
    }
  }


  /**
   * One bucket of the walk: increment is its index from the start, date its start instant, and
   * dateStr the granularity's formatted key used to look up grouped aggregates.
   */
  private static class DatePoint {
    int increment;
    DateTime date;
    String dateStr;
  }

  /**
   * Yields getRangeBetweenDates points beginning at the start date, so the end date's own bucket
   * is excluded: start on the 1st and end on the 8th by DAY gives the 1st to the 7th. The Iterable
   * wraps a single lazy stream, so it can be looped over only once; call eachDate again for a
   * second pass.
   */
  private static Iterable<DatePoint> eachDate(Pair<DateTime, DateTime> dateRange, QueueReportService.Granularity granularity) {
    Stream<DatePoint> datePoints = IntStream.range(0, getRangeBetweenDates(dateRange, granularity)).mapToObj(increment -> {
      DatePoint datePoint = new DatePoint();

      datePoint.increment = increment;
      switch(granularity) {
        case DAY:
          datePoint.date = dateRange.getKey().plusDays(increment);
          break;
        case HOUR:
          datePoint.date = dateRange.getKey().plusHours(increment);
          break;
        case MONTH:
          datePoint.date = dateRange.getKey().plusMonths(increment);
          break;
      }

      // Lookups into getGroupedByDate maps use this text, so they hit only when the map's keys
      // were formatted with the same pattern.
      datePoint.dateStr = granularity.dateFormat.print(datePoint.date);

      return datePoint;
    });

    return datePoints::iterator;
  }

  /**
   * One completed-count series per queue, with 0 for empty buckets, built the same way as
   * getProcessedChart's generator.
   */
  private static XYSeriesCollection collectSummaryChart(Pair<DateTime, DateTime> dateRange, QueueReportService.Granularity granularity, Map<Number, QueueAggregation> queues) {
    XYSeriesCollection series = new XYSeriesCollection();

    for(QueueAggregation entry : queues.values()) {
      XYSeries queue = new XYSeries(entry.getQueueName());
      Map<String, QueueAggregation> groupedData = entry.getGroupedByDate(granularity);


      for (DatePoint point : eachDate(dateRange, granularity)) {
        QueueAggregation current = groupedData.get(point.dateStr);

        queue.add(point.date.getMillis(),current != null ? current.getCompletedCount() : 0L);
      }

      series.addSeries(queue);
    }

    return series;
  }

  /**
   * Builds four series for one queue, keyed avg, median, percentile and queueSize. Missing buckets
   * read 0, except queue size, which carries the last seen value forward like getQueueSizeChart.
   */
  public static Map<String, Object> collectQueueChart(Pair<DateTime, DateTime> dateRange, QueueReportService.Granularity granularity, QueueAggregation queue) {
    XYSeries avg = new XYSeries("Avg Time");
    XYSeries median = new XYSeries("Median");
    XYSeries percentile = new XYSeries("95% Time");
    XYSeries queueSize = new XYSeries("Queue Size");
    Number lastQueueSize = 0;

    Map<String, QueueAggregation> dateGroupedData = queue.getGroupedByDate(granularity);

    for (DatePoint point : eachDate(dateRange, granularity)) {
      QueueAggregation current = dateGroupedData.get(point.dateStr);

      avg.add(point.date.getMillis(),current != null ? current.getAvgTime() : 0L);
      median.add(point.date.getMillis(),current != null ? current.getMedianTime() : 0.0);
      percentile.add(point.date.getMillis(),current != null ? current.getPercentile() : 0.0);
      queueSize.add(point.date.getMillis(),current != null ? Long.valueOf(current.getCurrentSize()) : lastQueueSize);

      if(current != null) {
        lastQueueSize = current.getCurrentSize();
      }
    }

    return CollectionUtils.toMap(
        "avg", avg,
        "median", median,
        "percentile", percentile,
        "queueSize", queueSize
    );
  }

  /**
   * Fixed y range from the data, with intervals included. No data gives 0..10. A top of 0 or below
   * is stretched up to 10, so an all-zero series gets 0..10. A flat positive series such as 5..5
   * is stretched down to 0..5. The upper-bound check runs first, so a flat zero series takes the
   * 0..10 branch.
   */
  private static Range getValuesRangeFromSeries(XYSeriesCollection series) {
    Range range = series.getRangeBounds(true);

    if(range == null) {
      range = new Range(0, 10);
    } else if(range.getUpperBound() <= 0) {
      range = Range.expandToInclude(range, 10 /* So not to have 0 as the highest value */);
    } else if(range.getLength() == 0) {
      range = Range.expandToInclude(range, 0);
    }

    return range;
  }

  /**
   * Whole units between start and end as counted by Joda, truncated: 40 hours apart gives 1 by
   * DAY. An end before the start gives a negative count, and IntStream.range then yields no
   * points.
   */
  public static int getRangeBetweenDates(Pair<DateTime, DateTime> dateRange, QueueReportService.Granularity granularity) {
    if(granularity == QueueReportService.Granularity.MONTH) {
      return Months.monthsBetween(dateRange.getKey(), dateRange.getValue()).getMonths();
    } else if(granularity == QueueReportService.Granularity.HOUR) {
      return Hours.hoursBetween(dateRange.getKey(), dateRange.getValue()).getHours();
    } else {
      return Days.daysBetween(dateRange.getKey(), dateRange.getValue()).getDays();
    }
  }

  /**
   * Builds a bare line chart for one series: both axes hidden, no gridlines, outline, legend or
   * title, and the y range fixed from getValuesRangeFromSeries. The x axis is a plain NumberAxis,
   * so x values are drawn as numbers rather than dates.
   */
  public static JFreeChart renderSparkline(XYSeries data, int width, int height, Color color) {
    XYSeriesCollection series = new XYSeriesCollection();

    series.addSeries(data);

    NumberAxis axisX = new NumberAxis();
    axisX.setTickLabelsVisible(false);
    axisX.setTickMarksVisible(false);
    axisX.setAxisLineVisible(false);
    axisX.setNegativeArrowVisible(false);
    axisX.setPositiveArrowVisible(false);
    axisX.setVisible(false);

    NumberAxis axisY = new NumberAxis();
    axisY.setTickLabelsVisible(false);
    axisY.setTickMarksVisible(false);
    axisY.setAxisLineVisible(false);
    axisY.setNegativeArrowVisible(false);
    axisY.setPositiveArrowVisible(false);
    axisY.setVisible(false);
    axisY.setAutoRange(false);
    axisY.setRange(getValuesRangeFromSeries(series));

    StandardXYItemRenderer renderer = new StandardXYItemRenderer(StandardXYItemRenderer.LINES);
    renderer.setSeriesPaint(0, color);

    XYPlot plot = new XYPlot(series, axisX, axisY, renderer);
    plot.setInsets(new RectangleInsets(2, 2, 2, 2));
    plot.setDomainGridlinesVisible(false);
    plot.setDomainCrosshairVisible(false);
    plot.setRangeGridlinesVisible(false);
    plot.setRangeCrosshairVisible(false);
    plot.setOutlineVisible(false);
    plot.setOutlinePaint(null);

    JFreeChart chart = new JFreeChart(null, JFreeChart.DEFAULT_TITLE_FONT, plot, false);
    chart.setBorderVisible(false);
    chart.setPadding(new RectangleInsets(0, 0, 0, 0));
    return chart;
  }

  /**
   * Builds four series for one queue with the bucket index as x, which suits renderSparkline's
   * number axis; missing buckets read 0.
   */
  private static Map<String, XYSeries> getSparklinesData(QueueReportService.Granularity granularity, Pair<DateTime, DateTime> dateRange, QueueAggregation queue) {
    XYSeries percentile = new XYSeries("95%");
    XYSeries processed = new XYSeries("Processed");
    XYSeries currentSize = new XYSeries("Current Size");
    XYSeries inSla = new XYSeries("SLA");

    Map<String, QueueAggregation> groupedData = queue.getGroupedByDate(granularity);

    for (DatePoint point : eachDate(dateRange, granularity)) {
      QueueAggregation current = groupedData.get(point.dateStr);

      percentile.add(point.increment, current != null ? current.getPercentile() : 0.0);
      processed.add(point.increment, current != null ? current.getCompletedCount() : 0L);
      currentSize.add(point.increment, current != null ? current.getCurrentSize() : 0L);
      inSla.add(point.increment, current != null ? current.getInSla() : 0L);
    }

    return CollectionUtils.toMap(
        "percentile", percentile,
        "processed", processed,
        "currentSize", currentSize,
        "inSla", inSla);
  }

}
