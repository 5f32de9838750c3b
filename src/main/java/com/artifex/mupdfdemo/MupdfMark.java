/*
 * Shows a bookmark screen from the mupdf_mark layout with a back button and an add button; only
 * the back button has an action.
 */
package com.artifex.mupdfdemo;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;

import com.open.openteach.R;

public class MupdfMark extends Activity {

	private ImageButton Markback;
	private ImageButton Markadd;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mupdf_mark);
		Markback = (ImageButton)findViewById(R.id.markback);
		Markadd = (ImageButton)findViewById(R.id.markadd);
		Markback.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				// Finishing this activity returns to whichever screen started it.
				MupdfMark.this.finish();
			}
		});
		Markadd.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
			}
		});
		
	}

}
