package sss.buoy;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.LinearGradientPaint;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Path2D;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.UIManager;

import eu.hansolo.steelseries.tools.ConicalGradientPaint;

class SGraphMulti extends JPanel {

    public boolean GRAPHING = false;
    private static final int PREF_W = 800;
    private static final int PREF_H = 650;
    private static final int MARGIN_GAP = 25;
    private static final Color GRAPH_POINT_COLOR = new Color(150, 50, 50, 180);
    private static final Stroke GRAPH_STROKE = new BasicStroke(2f);
    private static final Stroke AXIS_STROKE = new BasicStroke(4f);
    private static final Stroke AXIS_INNER_STROKE = new BasicStroke(0.5f);
    
    private static final int GRAPH_POINT_WIDTH = 8;
    private static final int Y_HATCH_CNT = 10;
    private static final int X_HATCH_CNT = 10;
    private static final int MARGIN_BOTTOM = 50;
    private static final int MARGIN_LEFT = 80;
    private static final int MARGIN_RIGHT = 80;
    private static int LABEL_PADDING_X = 5;
    private static int LABEL_PADDING_Y = 25;

    private int repaintThreshold = 1;
    boolean powersaveMode = false;
    int runct = 0;
    GraphType graphType = GraphType.LINE;
    Color graph_hatch_color = Color.gray;
    double xScale, yScale, yAxisMinVal; //scales and adjustments
    int start_point = 0;

    SGraphSet graphSet; //stores graph objects
    /*** Graph settings ***/
    private int maxSeconds = 30; //maximum length of time to display on screen at once
    private int x_min; //starting point (time) on graph
    private int x_max() { //end point of graph
        return maxSeconds * data_rate;
    }
    private int y_min = 0; //bottom point of graph
    private int data_rate = 20; //rate of data collection - points per second
    private int GRAPH_HEIGHT = 0 ; //the height of display for the graph
    private int GRAPH_WIDTH = 0; //the width of display for the graph
    private double max_left = 0; //cached max displayed value of graph, left Y axis, only recalculated on regular intervals
    private double min_left = 0; //cached min displayed value of graph, left Y axis
    private double max_right = 0; //cached max displayed value of graph, right Y axis
    private double min_right = 0; //cached min displayed value of graph, right Y axis
    private int mouseX() {
        try {
            // getMousePosition() is null when the pointer is not over the panel. The resulting
            // exception is caught and turned into 0.
            return this.getMousePosition().x;
        } catch (Exception e) {
            return 0;
        }
    }

    private boolean showMouseTracker() {
        try {
            Point mousePos = this.getMousePosition();
            // True only with a non-empty first set and the pointer horizontally between the oldest
            // plotted point and the right edge. It must also be vertically between the top gap and
            // the x axis. A null pointer position lands in the catch and gives false.
            return graphSet.getData_sets().size() > 0
                    && graphSet.getDataSet(0).size() > 0
                    && mouseX() > (int) invertX(MARGIN_RIGHT + (graphSet.getDataSet(0).size() - start_point) * this.xScale)
                    && mouseX() < invertX(MARGIN_RIGHT + 1)
                    && mousePos.getY() < invertY(MARGIN_BOTTOM)
                    && mousePos.getY() > MARGIN_GAP;
        } catch (Exception e) {
            return false;
        }
    }
    private boolean mouseInGraph() {
        try {
            Point mousePos = MouseInfo.getPointerInfo().getLocation();
            Rectangle b = this.getBounds();
            // getBounds() is relative to the parent. Moving it to the screen location lets it be
            // compared with the screen pointer position. If the panel is not showing, this throws
            // and the method returns false.
            b.setLocation(this.getLocationOnScreen());
            return b.contains(mousePos);
        } catch (Exception e) {
            return false;
        }
    }
    private double radarAngle = 1; //current position of the radar lines

    SGraphMulti() {
        //create an empty graph
        if (Buoy.sssick.inputSensor.getSensor() != null) {
            // Starts with one set for the current input sensor, coloured with the label
            // foreground.
            graphSet = new SGraphSet(new SGraphParam(Buoy.sssick.inputSensor.getSensor(), UIManager.getColor("Label.foreground")));
        } else {
            graphSet = new SGraphSet();
        }

        this.addMouseMotionListener(new MouseMotionAdapter() {
            @Override
            public void mouseMoved(MouseEvent e) {
                super.mouseMoved(e);
                // While graphing, repaints come from addData. Mouse movement only repaints an idle
                // graph.
                if (!GRAPHING) {
                    if (mouseInGraph()) {
                        repaint();
                    }
                }
            }

        });
    }

    /**
     * Apply Theme colors.
     *
     */
    void setColors() {
        this.setBackground(Utils.adjustColorBy(UIManager.getColor("Panel.background"), 0.25));
        graph_hatch_color = Utils.adjustColorBy(Utils.invertColor(UIManager.getColor("Panel.background")), 0.75);
        for (int i = 0; i < graphSet.size(); i++) {
            try {
                SGraphParam s = graphSet.getDataSet(i);
                switch (i) {
                    case 0:
                        s.setColor(UIManager.getColor("Label.foreground"));
                        break;
                    case 1:
                        // Set 1 takes the inverse of set 0's colour, so set 0 must be coloured
                        // first. Sets from index 3 get random colours. A failure on one set is
                        // logged and the loop moves on.
                        s.setColor(Utils.invertColor(graphSet.getDataSet(0).getColor()));
                        break;
                    case 2:
                        s.setColor(UIManager.getColor("Button.background"));
                        break;
                    default:
                        s.setColor(Utils.generateRandomColor());
                }
            } catch (Exception e) {
                Utils.consolePrintln(e.getMessage(), 99);
            }
        }
    }

    /**
     * Logic function to return mirror x value along graph's horizontal axis.
     * @param x
     * @return the inverted x coordinate
     */
    double invertX(double x) {
        return this.getWidth() - x;
    }

    int invertX(int x) {
        return this.getWidth() - x;
    }

    /**
     * Logic function to return mirror y value along graph's horizontal axis.
     * @param i
     * @return the inverted y coordinate
     */
    int invertY(int i) {
        return this.getHeight() - i;
    }

    /**
     * Draws a circle on the specified graphics context.
     * @param graphics Graphics2D context to draw on.
     * @param x center of the circle.
     * @param y center of the circle.
     * @param radius radius of the circle
     */
    static void drawCircle(Graphics2D graphics, double x, double y, double radius) {
        Shape circle = new Ellipse2D.Double(x - radius, y - radius, radius * 2, radius * 2);
        graphics.draw(circle);
    }

    /**
     * Returns the estimated point on the circumference of a circle, based upon its angle and radius, from origin point, starting at 3 oclock.
     * @param radius radius of the circle.
     * @param angleInDegrees angle, starting from 0 at positive X axis, increasing clockwise on screen.
     * @param origin origin point to calculate from
     * @return the estimated point on the circumference of the circle
     */
    static Point PointOnCircle(double radius, double angleInDegrees, Point origin) {
        // Only reduces angles above 360, and 360 itself stays. Negative angles pass through, which
        // cos and sin handle anyway.
        while (angleInDegrees > 360) {
            angleInDegrees -= 360;
        }
        // Convert from degrees to radians
        int x = (int) (radius * Math.cos(angleInDegrees * Math.PI / 180F)) + origin.x;
        int y = (int) (radius * Math.sin(angleInDegrees * Math.PI / 180F)) + origin.y;
        return new Point(x, y);
    }

    void addDataSet(SGraphParam sgp) {
        graphSet.addDataSet(sgp);
    }

    /////////////////////////// DRAWING RELATED STUFF ///////////////////////////////
    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        Graphics2D g2 = (Graphics2D) g;
        
        //************************//
        //**** Graph Settings ****//
        //************************//
        if (powersaveMode) {
            g2.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_SPEED);
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
            g2.setRenderingHint(RenderingHints.KEY_COLOR_RENDERING, RenderingHints.VALUE_COLOR_RENDER_SPEED);
            g2.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
            g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
            g2.setRenderingHint(RenderingHints.KEY_DITHERING, RenderingHints.VALUE_DITHER_DISABLE);
        } else {
            g2.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2.setRenderingHint(RenderingHints.KEY_COLOR_RENDERING, RenderingHints.VALUE_COLOR_RENDER_QUALITY);
            g2.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_NORMALIZE);
            g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            g2.setRenderingHint(RenderingHints.KEY_DITHERING, RenderingHints.VALUE_DITHER_ENABLE);
        }
        
        //set up key metrics
        LABEL_PADDING_X = (int) (this.getWidth() * 0.04);
        LABEL_PADDING_Y = (int) (this.getHeight() * 0.04);
        // With the preferred 800×650 size this gives 575 px high and 640 px wide.
        GRAPH_HEIGHT = this.getHeight() - MARGIN_BOTTOM - MARGIN_GAP;
        GRAPH_WIDTH = this.getWidth() - MARGIN_LEFT - MARGIN_RIGHT;
        
        //************************//
        //******* Set range ******//
        //************************//
        
        //set inital paint settings
        g2.setColor(graph_hatch_color);
        g2.setStroke(AXIS_STROKE);
        
        //calculate actual range of graph
        if (graphSet.size() > 0) {
            //range
            start_point = Math.max(0, graphSet.getDataSet(0).size() - maxSeconds * data_rate); //translate x axis
            // Axis limits are recomputed only when runct is a multiple of 5. runct counts addData
            // calls, so repaints from mouse movement reuse the cached limits. min_left is never
            // assigned in this class, so the left axis always starts at 0.
            if (runct % 5 == 0) {
                //-- update max/mins, only every 5 data updates
                max_left = Math.max((int) (graphSet.getDataSet(0).getMax(start_point) * 1.25), 20); //find new max point in range
                if (graphSet.size() > 1) {
                    // Right axis spans half its minimum up to 5% above its maximum. For example
                    // min 40 and max 100 give 20 to 105.
                    max_right = graphSet.getDataSet(1).getMax(start_point) * 1.05;
                    min_right = graphSet.getDataSet(1).getMin(start_point) * 0.5;
                }
            }
        }
        // Pixels per data point. With width 800 the plot is 640 px, so 640 / 600 ≈ 1.067.
        xScale = (double) GRAPH_WIDTH / (maxSeconds * data_rate); //find how many pixels each data point should represent
        
        //************************//
        //** Draw Graph hatches **//
        //************************//
        //draw readable graph hatches, with marks for note
        if (graphType == GraphType.CIRCLE || graphType == GraphType.RADAR) {
            drawHatchesCircle(g2); //draw hatches depending on graph type
        } else {
            drawHatches(g2);
        }
        
        //************************//
        //***** Draw New Data ****//
        //************************//
        
        drawNewData(g2, this.graphType); //draw data sets, depending on graph type
        
        //************************//
        //** Draw mouse tracker **//
        //************************//
        if (mouseInGraph()) {
            if (showMouseTracker()) {
                //draw the marker line,
                if (!(graphType == GraphType.CIRCLE || graphType == GraphType.RADAR)) {
                    // The marker line is only drawn for the x–y graph types.
                    drawMarkerLine(g2);
                }
            }
        }
    }

    /////////////////////////// END DRAWING RELATED STUFF ///////////////////////////////
    @Override
    public Dimension getPreferredSize() {
        return new Dimension(PREF_W, PREF_H);
    }

    /**
     * Draw 2 circular hatches, at the full and half radius of the graph area.
     * @param g2 Graphics2D Context to draw on.
     */
    private void drawHatchesCircle(Graphics2D g2) {
        Point circleCenter = new Point(MARGIN_LEFT + GRAPH_WIDTH / 2, MARGIN_GAP + GRAPH_HEIGHT / 2);
        // Half the smaller plot side, used as the outer radius. The second pass draws at half
        // that.
        double circleWidth = Math.min(GRAPH_HEIGHT, GRAPH_WIDTH) * 0.5;

        g2.setStroke(new BasicStroke(1f));
        g2.setColor(graph_hatch_color);
        //draw circle hatches
        for (int i = 1; i <= 2; i++) {
            drawCircle(g2, circleCenter.x, circleCenter.y, circleWidth / i);
        }
    }

    /**
     * Draw Evenly spaced hatches on the graph's axis. Also labels actual time and measurement value.
     * @param g2
     */
    private void drawHatches(Graphics2D g2) {
        g2.setColor(graph_hatch_color);
        // create y, x hatches marks and grid lines
        int x0 = MARGIN_LEFT;
        int x1 = MARGIN_LEFT - MARGIN_LEFT / 10;
        // Vertical pixels per hatch, for example 575 / 10 = 57.5.
        double y_increment = GRAPH_HEIGHT / (double) Y_HATCH_CNT;

        //Y-axis hatches
        g2.drawLine(MARGIN_LEFT, getHeight() - MARGIN_BOTTOM, MARGIN_LEFT, MARGIN_GAP); //Y Axis
        g2.drawLine(MARGIN_LEFT, this.getHeight() - MARGIN_BOTTOM, this.getWidth() - MARGIN_RIGHT, this.getHeight() - MARGIN_BOTTOM); //X Axis
        for (int i = 1; i <= Y_HATCH_CNT; i++) {
            int y0 = (int) this.invertY(MARGIN_BOTTOM + y_increment * i);
            // Hatch line
            g2.setColor(graph_hatch_color);
            g2.setStroke(AXIS_STROKE);
            g2.drawLine(x0, y0, x1, y0); //set y hatch line length
            g2.setStroke(AXIS_INNER_STROKE);
            g2.drawLine(x0, y0, this.getWidth() - MARGIN_RIGHT, y0); //set y hatch line length

            // Value labels
            for (int b = 0; b < graphSet.size(); b++) {
                Color graphcolor = graphSet.getDataSet(b).getColor();
                g2.setColor(graphcolor);
                // draw value label
                double axis_value = ((b == 0) ? min_left : min_right)
                        + (i / (double) Y_HATCH_CNT) * ((b == 0) ? (max_left - min_left) : (max_right - min_right));
                // Left labels sit at x = 15, right labels just past the plot's right edge.
                g2.drawString(Utils.numberFormat(1).format(axis_value), b == 0 ? 15 : (GRAPH_WIDTH + MARGIN_LEFT + 15), (int) invertY(MARGIN_BOTTOM + y_increment * i));
            }

        }
        // Data labels
        for (int b = graphSet.size() - 1; b >= 0; b--) {
            Color graphcolor = graphSet.getDataSet(b).getColor();
            g2.setColor(graphcolor);
            // draw data label
            if (b == 0) {//left side of the window
                g2.drawString(graphSet.getDataSet(b).getName(), 5, invertY(15));
            } else if (b == 1) {
                g2.drawString(graphSet.getDataSet(b).getName(), super.getWidth() - 60, invertY(15));
            }
        }

        //Graph X axis hatches
        double x_increment = GRAPH_WIDTH / (double) X_HATCH_CNT;
        int y0 = invertY(MARGIN_BOTTOM);
        int y1 = y0 + MARGIN_BOTTOM / 6;
        double x_time_increment = (maxSeconds / (double) X_HATCH_CNT);

        g2.setStroke(AXIS_STROKE);
        g2.setColor(graph_hatch_color);
        for (int i = 1; i <= X_HATCH_CNT; i++) {
            // Hatches step from the right edge leftward. The label is seconds back from the newest
            // data, for example 3 s steps up to 30 at the left edge.
            x0 = (int) (GRAPH_WIDTH - (i * x_increment) + MARGIN_LEFT);
            if (i > -1)
            {
                g2.drawLine(x0, y0, x0, y1); //set x hatch line length
            }
            g2.drawString(Utils.numberFormat(1).format(x_time_increment * i), x0, invertY(39 - g2.getFont().getSize()));
        }
    }

    /**
     * Determine type of graph to draw, depending on all available information.
     * @param g2
     * @param type
     */
    void drawNewData(Graphics2D g2, GraphType type) {
        if (graphSet.size() < 1) {
            return; //no data to work with here
        }

        SGraphParam sgp; //smallest possible fragment of extracted of data for comparison
        // Only the first getActiveParams() sets are drawn, which may be fewer than
        // graphSet.size().
        for (int a = 0; a < graphSet.getActiveParams(); a++) { //go through list of graphable data
            sgp = graphSet.getDataSet(a);
            if (sgp.size() < 1) {
                // Returns rather than continues, so one empty set stops drawing of every later set
                // in this paint.
                return; //if dataset is too small to be displayed, serves as safety also.
            }

            //pick graph values, depending on dataset being used
            yScale = (double) GRAPH_HEIGHT / ((a == 0) ? (max_left - min_left) : (max_right - min_right));
            yAxisMinVal = (a == 0) ? min_left : min_right;

            //determine which type of graph to draw - default Line
            g2.setColor(sgp.getColor());
            g2.setStroke(GRAPH_STROKE);
            switch (type) {
                case FILL:
                    fillGraph(g2, sgp);
                    break;
                case POINT:
                    pointGraph(g2, sgp);
                    break;
                case CIRCLE:
                    circleGraph(g2, sgp, a);
                    break;
                case RADAR:
                    radarGraph(g2, sgp, a);
                    break;
                case LINE:
                default:
                    lineGraph(g2, sgp);
                    break;
            }
        }
    }

    /**
     * Marker line that appears when hovering mouse over graph.
     * @param g
     */
    private void drawMarkerLine(Graphics2D g) {
        // Screen x of the oldest plotted point, measured back from the plot's right edge.
        int minx = (int) invertX(MARGIN_RIGHT + (graphSet.getDataSet(0).size() - start_point) * this.xScale);
        // Whole data points between that oldest point and the pointer, counted on from
        // start_point. The bounds check below keeps get(index) inside set 0. Every set is drawn
        // back from the right edge, so a shorter set's point under the pointer lies as many places
        // earlier as it is shorter; a set with no point there is left out.
        int index = start_point + (int) ((mouseX() - minx) / this.xScale);
        if (index < graphSet.getDataSet(0).size() && index >= start_point) {
            g.setColor(graph_hatch_color);
            g.setStroke(new BasicStroke(1f));
            g.drawLine(mouseX(), MARGIN_GAP, mouseX(), invertY(MARGIN_BOTTOM));
            StringBuilder sb = new StringBuilder();
            for (SGraphParam s : graphSet.getData_sets()) {
                int i = index - graphSet.getDataSet(0).size() + s.size();
                if (i >= 0) sb.append(String.format("%s: %s  ", s.getName(), Utils.numberFormat(2).format(s.getData().get(i))));
            }
            g.drawString(sb.toString(), this.getWidth() / 2 - (g.getFont().getSize() / 2), MARGIN_GAP - g.getFont().getSize() + 2);
        }
    }

    /**
     * Draw a filled in graph.
     *
     * @param g2
     * @param sgp
     */
    private void fillGraph(Graphics2D g2, SGraphParam sgp) {
        Path2D path = new Path2D.Double();
        path.setWindingRule(Path2D.WIND_EVEN_ODD);
        Color graphColorOpaque = new Color(sgp.getColor().getRed(), sgp.getColor().getGreen(), sgp.getColor().getBlue(), 50);
        g2.setColor(graphColorOpaque);
        if (powersaveMode) {
            g2.setColor(Utils.changeAlpha(sgp.getColor(), 50));
        } else {
            Color[] colors = {Utils.changeAlpha(sgp.getColor(), 0), Utils.changeAlpha(sgp.getColor(), 50)};
            float[] f = {0, 0.5f};
            // Transparent at the left edge, rising to alpha 50 at half the width, then constant to
            // the right.
            g2.setPaint(new LinearGradientPaint(new Point(0, 0), new Point(this.getWidth(), 0), f, colors));
        }
        //define the first point
        double y1 = invertY(MARGIN_BOTTOM + (sgp.getLastData() - yAxisMinVal) * yScale);
        double x1 = this.getWidth() - MARGIN_RIGHT;
        path.moveTo(x1, y1);
        //fill the graph
        for (int i = sgp.size() - 1; i >= start_point; i--) {
            // Measured back from the right plot edge, one step per point of age. The newest point
            // (i = size - 1) lies one xScale left of the edge.
            x1 = this.getWidth() - MARGIN_RIGHT - (sgp.size() - i) * xScale;
            // Values below the axis minimum are clamped onto the x axis, so the fill never drops
            // under it.
            y1 = invertY(Math.max(MARGIN_BOTTOM, MARGIN_BOTTOM + (sgp.getData().get(i) - yAxisMinVal) * yScale));
            path.lineTo(x1, y1);
        }
        //finish path
        path.lineTo(x1, invertY(MARGIN_BOTTOM));
        path.lineTo(invertX(MARGIN_RIGHT), invertY(MARGIN_BOTTOM));
        path.closePath();
        g2.fill(path);
        // The outline is drawn over the fill. lineGraph sets its own paint.
        lineGraph(g2, sgp);
    }

    /**
     * Points for each individual data point.
     *
     * @param g2 context to draw on
     * @param sgp param to estimate graph with
     */
    private void pointGraph(Graphics2D g2, SGraphParam sgp) {
        if (powersaveMode) {
            g2.setColor(sgp.getColor());
        } else {
            Color[] colors = {Utils.changeAlpha(sgp.getColor(), 100), sgp.getColor()};
            float[] f = {0, 1f};
            g2.setPaint(new LinearGradientPaint(new Point(0, 0), new Point(this.getWidth(), 0), f, colors));
        }
        //define the first point
        double y1 = invertY(MARGIN_BOTTOM + (sgp.getLastData() - yAxisMinVal) * yScale);
        double x1 = this.getWidth() - MARGIN_RIGHT;
        //draw the points
        for (int i = sgp.size(); i > start_point; i--) {
            x1 = invertX(MARGIN_RIGHT) - (sgp.size() - i) * xScale;
            y1 = invertY(Math.max(MARGIN_BOTTOM, MARGIN_BOTTOM + (sgp.getData().get(i - 1) - yAxisMinVal) * yScale));
            // The 4 px oval's top-left corner sits on the value, not its centre.
            g2.fillOval((int) x1, (int) y1, 4, 4);
        }
    }

    /**
     * Draw a line graph of sgp data
     *
     * @param g2
     * @param sgp
     */
    private void lineGraph(Graphics2D g2, SGraphParam sgp) {
        Path2D path = new Path2D.Double();
        path.setWindingRule(Path2D.WIND_EVEN_ODD);
        if (powersaveMode) {
            g2.setColor(sgp.getColor());
        } else {
            Color[] colors = {Utils.changeAlpha(sgp.getColor(), 100), sgp.getColor()};
            float[] f = {0, 1f};
            g2.setPaint(new LinearGradientPaint(new Point(0, 0), new Point(this.getWidth(), 0), f, colors));
        }
        //define the first point
        double y1 = invertY(MARGIN_BOTTOM + (sgp.getLastData() - yAxisMinVal) * yScale);
        double firsty = y1;
        double x1 = this.getWidth() - MARGIN_RIGHT;
        //build the line segments
        for (int i = sgp.size(); i > start_point; i--) {
            // Each point gets its own sub-path, so closePath below only closes the last
            // one-segment sub-path back on itself.
            path.moveTo(x1, y1);
            x1 = invertX(MARGIN_RIGHT) - (sgp.size() - i) * xScale;
            y1 = invertY(Math.max(MARGIN_BOTTOM, MARGIN_BOTTOM + (sgp.getData().get(i - 1) - yAxisMinVal) * yScale));
            path.lineTo(x1, y1);
        }
        path.closePath();
        g2.draw(path);
        //draw a highlighter point at the newly added point, for emphasis
        g2.setColor(Utils.adjustColorBy(sgp.getColor(), 1.2));
        // 8×8 dot centred on the newest value: offset by half its size.
        g2.fillOval(this.getWidth() - MARGIN_RIGHT - GRAPH_POINT_WIDTH / 2, (int) firsty - GRAPH_POINT_WIDTH / 2, GRAPH_POINT_WIDTH, GRAPH_POINT_WIDTH);
    }

    /**
     * Draw a circular graph of sgp data
     *
     * @param g2 Graphics context to draw on
     * @param sgp the dataset to display from
     * @param graphCount which dataset to use from multiple values
     */
    private void circleGraph(Graphics2D g2, SGraphParam sgp, int graphCount) {
        g2.setStroke(GRAPH_STROKE);
        Point circleCenter = new Point(MARGIN_LEFT + GRAPH_WIDTH / 2, MARGIN_GAP + GRAPH_HEIGHT / 2);
        double circleRadius = Math.min(GRAPH_HEIGHT, GRAPH_WIDTH) * 0.5;
        // One pixel inside the outer radius, used only to place the value label beside the circle.
        double circleWidth = (Math.min(GRAPH_HEIGHT, GRAPH_WIDTH) - 2) * 0.5;

        Path2D path = new Path2D.Double();
        path.setWindingRule(Path2D.WIND_EVEN_ODD);
        Point pos = new Point(circleCenter);

        if (powersaveMode) {
            g2.setColor(sgp.getColor());
        } else {
            Color[] colors = {sgp.getColor(), sgp.getColor(), Utils.adjustColorBy(sgp.getColor(), 0.3), new Color(0, 0, 0, 0)};
            float[] f = {359f, 90f, 25f, 0};
            try {
                // On rejection the outline falls back to the solid dataset colour.
                g2.setPaint(new ConicalGradientPaint(true, circleCenter, 90, f, colors));
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
                g2.setColor(sgp.getColor());
            }
        }

        for (int i = start_point; i < sgp.size(); i++) {
            double radius = sgp.getData().get(i);
            // pos starts at the centre, so the first segment runs from the centre out to the
            // oldest point.
            path.moveTo(pos.x, pos.y);
            // The newest point sits one step before 360 and the oldest visible point near 0. With
            // 600 points at 0.6° each, i = size - 1 is at 359.4° and size - 600 is at 0°. Older
            // points therefore run counter clockwise on screen.
            double angle = 360 - ((sgp.size() - i) * radiusIncrement()); //angle goes counter clockwise
            if (graphCount == 0) { //left axis range
                // Normalises the value to 0..1 of its axis range, so a value at the axis maximum
                // reaches the full radius.
                radius -= min_left;
                radius /= (max_left - min_left);
            } else {
                radius -= min_right;
                radius /= (max_right - min_right);
            }
            radius *= circleRadius;
            pos = PointOnCircle(radius, angle, circleCenter);
            path.lineTo(pos.x, pos.y);
        }
        path.closePath(); //join last value to current position
        g2.draw(path);
        //draw + vector dataset for lastdata point
        if (graphCount == 0) {
            g2.setPaint(Utils.adjustColorBy(sgp.getColor(), 1.2));
            g2.setStroke(new BasicStroke(4));
            // Reference line at 0°, next to where the newest point lands. It is drawn only once,
            // for the first set.
            g2.drawLine(circleCenter.x, circleCenter.y,
                    PointOnCircle(circleRadius, 0, circleCenter).x,
                    PointOnCircle(circleRadius, 0, circleCenter).y);
        }
        g2.setColor(sgp.getColor());
        String val = Utils.formatter_2dp.format(sgp.getLastData());
        // The first set's label goes above the centre line, every other set's below it.
        g2.drawString(String.format("%s %s", val, sgp.getName()), (int) (circleCenter.x + circleWidth + 5), graphCount == 0 ? circleCenter.y - 10 : circleCenter.y + 8 + g2.getFont().getSize());
    }

    /**
     *
     * @param g2 Graphics2D Context to draw on
     * @param sgp sgp to graph from
     * @param graphCount Which instance of Graph type to use
     */
    private void radarGraph(Graphics2D g2, SGraphParam sgp, int graphCount) {
        g2.setStroke(GRAPH_STROKE);
        Point circleCenter = new Point(MARGIN_LEFT + GRAPH_WIDTH / 2, MARGIN_GAP + GRAPH_HEIGHT / 2);
        double circleRadius = Math.min(GRAPH_HEIGHT, GRAPH_WIDTH) * 0.5;

        g2.setColor(sgp.getColor());

        Path2D path = new Path2D.Double();
        path.setWindingRule(Path2D.WIND_EVEN_ODD);
        Point pos = new Point(circleCenter);
        //color the pie
        Color[] colors = {new Color(0, 0, 0, 0), Utils.adjustColorBy(sgp.getColor(), 0.3), sgp.getColor(), sgp.getColor()};
        float[] f = {0f, 30f, 180f, 350f};
        try {
            // If this throws, the plain colour set above stays in effect.
            g2.setPaint(new ConicalGradientPaint(true, circleCenter, (float) radarAngle, f, colors));
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }

        for (int i = start_point; i < sgp.size(); i++) {
            double radius = sgp.getData().get(i);
            path.moveTo(pos.x, pos.y);
            // Same layout as the circle graph, but anchored to the moving radarAngle instead of
            // 360.
            double angle = radarAngle - (sgp.size() - i) * radiusIncrement(); //angle goes counter clockwise
            if (graphCount == 0) { //left axis range
                radius -= min_left;
                radius /= (max_left - min_left);
            } else {
                radius -= min_right;
                radius /= (max_right - min_right);
            }
            radius *= circleRadius;
            pos = PointOnCircle(radius, angle, circleCenter);
            path.lineTo(pos.x, pos.y);
        }
        path.closePath(); //join last value to current position
        g2.draw(path);
        //draw + vector dataset for lastdata point
        if (graphCount == 0) {
            g2.setPaint(Utils.adjustColorBy(sgp.getColor(), 1.2));
            g2.setStroke(new BasicStroke(2f));
            g2.drawLine(circleCenter.x, circleCenter.y,
                    PointOnCircle(circleRadius, radarAngle, circleCenter).x,
                    PointOnCircle(circleRadius, radarAngle, circleCenter).y);
        }

        // Advances on every paint, once per dataset, by one point's angle divided by (index + 1).
        // With two datasets and 0.6° per point that is 0.6 + 0.3 = 0.9° per paint. The rotation
        // speed therefore follows the repaint rate, not the data rate.
        radarAngle += radiusIncrement() / (graphCount + 1); //offset radarAngle so future instances of radar graphs dont overlap this one too much
        // On wrap, any overshoot past 360 is dropped and the sweep restarts at exactly 0.
        if (radarAngle >= 360) {
            radarAngle = 0;
        }
    }

    /**
     * Angle Increment needed to display one datapoint.
     * @return rate of rotation when graphing, degrees per measurement
     */
    double radiusIncrement() {
        // Degrees per data point, so one full window fills the circle: 360 / 600 = 0.6°.
        return 360.0 / (maxSeconds * data_rate);
    }

    double invertY(double i) {
        return this.getHeight() - i;
    }

    /**
     * Utility function to draw a border around text.
     *
     * @param g
     * @param str
     * @param text_color
     * @param border_color
     */
    void drawStringBorder(Graphics2D g, String str, Color text_color, Color border_color, int x, int y) {

        g.setColor(border_color);
        g.drawString(str, x - 1, y - 1);
        g.drawString(str, x + 1, y - 1);
        g.drawString(str, x + 1, y + 1);
        g.drawString(str, x - 1, y + 1);
        g.setColor(text_color);
        g.drawString(str, x, y);
    }

    int getX_min() {
        return x_min;
    }

    void setX_min(int x_min) {
        this.x_min = x_min;
    }

    int getY_min() {
        return y_min;
    }

    void setY_min(int y_min) {
        this.y_min = y_min;
    }

    int getData_rate() {
        return data_rate;
    }

    void setData_rate(int data_rate) {
        this.data_rate = data_rate;
    }

    void addData(List<Float> db) {
        runct++;
        graphSet.addData(db);
        // Series that the set has just added get the span that Display Time shows, too.
        setMaxSeconds(maxSeconds);
        // Repaints on every Nth call. A threshold of 0 makes the modulo throw ArithmeticException,
        // so it must be at least 1.
        if (runct % repaintThreshold == 0) {
            this.repaint();
        }
    }

    public int getRepaintThreshold() {
        return repaintThreshold;
    }

    public void setRepaintThreshold(int repaintThreshold) {
        this.repaintThreshold = repaintThreshold;
    }

    SGraphSet getGraphSet() {
        return graphSet;
    }

    void setGraphSet(SGraphSet graphSet) {
        this.graphSet = graphSet;
    }

    int getMaxSeconds() {
        return maxSeconds;
    }

    void setMaxSeconds(int maxSeconds) {
        this.maxSeconds = maxSeconds;
        //update each x_range value to match graph settings
        for (SGraphParam s : graphSet.getData_sets()) {
            // Each set keeps at most one window of points, for example 30 × 20 = 600.
            s.setMaxDataLength(x_max());
        }
    }

    void addDataToSet(int index, Float db) throws IndexOutOfBoundsException {
        // Adds exactly one new set, so index may be at most size(). Anything further is left to
        // graphSet.addDataToSet to reject.
        if (index >= graphSet.size()) {
            graphSet.addDataSet(new SGraphParam());
            Utils.consolePrintln("adding new set");
        }
        graphSet.addDataToSet(index, db);
    }

    GraphType getGraphType() {
        return graphType;
    }

    void setGraphType(GraphType graphType) {
        this.graphType = graphType;
        this.repaint();
    }

    /**
     * Assign graph display Mode, using a number.
     * @param graphTypeInt Int corresponding with enum value. defaults to line graph on invalid input.
     */
    void setGraphType(int graphTypeInt) {
        // Unknown numbers fall back to a line graph, the same as 0.
        switch (graphTypeInt) {
            case 0:
            default:
                setGraphType(GraphType.LINE);
                break;
            case 1:
                setGraphType(GraphType.POINT);
                break;
            case 2:
                setGraphType(GraphType.FILL);
                break;
            case 3:
                setGraphType(GraphType.CIRCLE);
                break;
            case 4:
                setGraphType(GraphType.RADAR);
                break;
        }
    }

    public void clearAll() {
        // Replaces the data with an empty set without repainting. runct and the cached axis limits
        // keep their values.
        graphSet = new SGraphSet();
    }

}
