package com.mirafen.drawing;

import com.mirafen.textlayout.Rect;

import java.util.ArrayList;
import java.util.Collections;

/*
 * A gradient made of stops whose positions run from 0 to 100000.
 */
public class Gradient {

    ArrayList<GradientStop> stops = new ArrayList<GradientStop>();

    private Rect bounds;
    private GradientType type;
    private int angle;

    public Gradient() {
    }
    
    public Gradient(byte[] aData) {
        loadData(aData);
    }

    public void addStop(GradientStop aStop) {
        stops.add(aStop);
    }

    private void loadData(byte[] aData) {

    }


    // Flips the stops about the 50% mark: the order is reversed and
    // newPosition = maxPosition - oldPosition.
	public void reverseStops() {
		int len = stops.size();
		if (len == 0)
			return;
		
		Collections.reverse(stops);
		for (int i = 0; i < len; i++) {
			GradientStop w = stops.get(i);
			w.setPosition(maxPosition - w.getPosition());
		}
	}


	// Halves every stop position and adds a copy of each stop mirrored about
	// the 50% mark; the last stop is only mirrored when it was not at the end.
	public void balanceMidpoints() {
		int len = stops.size();
		if (len == 0)
			return;

		GradientStop w = stops.get(len - 1);
		int lastPos = w.getPosition();
		int pos = lastPos >> 1;
		w.setPosition(pos);
		if (lastPos != maxPosition) {
			GradientStop ww = w.copy();
			ww.setPosition(maxPosition - pos); // mirror
			addStop(ww);
		}

		for (int i = len - 2; i >= 0; i--) {
			GradientStop wer = stops.get(i);
			pos = wer.getPosition() >> 1;
			wer.setPosition(pos);
			
			GradientStop ww = wer.copy();
			ww.setPosition(maxPosition - pos); // mirror
			addStop(ww);
		}

	}

	

	public int getAngle() {
		return angle;
	}

	public void setAngle(int angle) {
		this.angle = angle;
	}


	public Rect getBounds() {
		return bounds;
	}

	public void setBounds(Rect bounds) {
		this.bounds = bounds;
	}

	public GradientType getType() {
		return type;
	}

	public void setType(GradientType type) {
		this.type = type;
	}

    private int maxPosition = 100000;


}
