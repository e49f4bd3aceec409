/*
 * A layer that accepts series type 6 only while displayed and creates a PieChart for it. It keeps
 * a ViewScaler named lighting that follows the layout cycle. setup resets lighting.
 * layout(Projector) sets a flat box, resets the pipeline to centre and fit, and applies lighting
 * before projecting. layout(SizeProvider) and finishPaint commit lighting, and isScrollNeeded asks
 * it.
 */
package com.mirafen.chart2;

import com.mirafen.chart.CellEditState;
import com.mirafen.chart.CellMetrics;
import com.mirafen.chart.ChartGroup;
import com.mirafen.chart.GridView;
import com.mirafen.chart.ViewScaler;
import com.mirafen.chart.plot.geometry.PlotRange;
import com.mirafen.chart.plot.geometry.TransformStack;
import com.mirafen.chart.plot.geometry.Projector;
import com.mirafen.textlayout.SizeProvider;

public class ChartScene extends ChartLayer {

	ViewScaler lighting;

	public ChartScene( GridView grid) {
		super(grid);
		lighting = new ViewScaler(this);
	}

	@Override
	public boolean supportsType (short x) {
		return x == 6 && isDisplayed();
	}

	@Override
	public ChartGroup createSeries(short x) {
		return new PieChart(view);
	}

	@Override
	public void setup() {

		super.setup();

		autoLayout = false;

		int height = getMetrics().getHeight();

		TransformStack pipeline = getPipeline();

		// The pipeline is configured from zero to the metrics height.
		pipeline.configure(0,height, false, flipped, false);

		float range;
		// Metrics taller than 60 get a y range of 0.6; 60 or less gets 0.35.
		if (height > 60)
			range = 0.6f;
		else
			range = 0.35f;

		getView().setRange(0, 0, 1, range, 1);

		lighting.reset();

	}

	/**
	 * The lighting keeps the plot rectangle before the pie is laid out in it: a single pie is
	 * centred in it.
	 */
	@Override
	public void layout(SizeProvider provider) {
		super.layout(provider);
		lighting.commit();
	}

	@Override
	public boolean isScrollNeeded() {
		return lighting.needsScroll();
	}

	@Override
	public void finishPaint(SizeProvider metrics) {
		lighting.commit();
	}


	@Override
	void paintSelection(Projector context, CellEditState state) {
		paintSelectionDefault(context, state);
	}

	@Override
	void layout(Projector context) {

		setupBounds(context);
		setupPipeline();

		// Lighting is applied after the box and pipeline are set and before projection uses them.
		lighting.apply();

		project(context);

	}



	private void setupPipeline() {

		TransformStack pipeline = getPipeline();
		pipeline.reset();
		pipeline.center();
		pipeline.fit();

	}

	/**
	 * Sets a flat box whose height follows the metrics scale.
	 */
	private void setupBounds(Projector context) {

		CellMetrics metrics = getMetrics();

		float floor = 0.5f;
		// The box's half height scales with the x scale: 0.065 at scale 100 and 0.13 at scale 200.
		float shift = 0.065f * (metrics.getScaleX() / 100f);
		float side = 0.50f;

		PlotRange bounds = getBox();
		bounds.setMin(-floor,-shift,-side);
		bounds.setMax( floor, shift, side);

		// The box must be fully set before it is applied to the projector.
		applyBox(context);


	}

}
