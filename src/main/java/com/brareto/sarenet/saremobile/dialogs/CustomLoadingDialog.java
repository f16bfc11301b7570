/*
 * Shows a title-less dialog built from layout_simple_loading, with one text line the caller can
 * replace. The message view is only looked up in onCreate, so changeMessage has no effect before
 * the dialog is first shown.
 */
package com.brareto.sarenet.saremobile.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.Window;
import android.widget.TextView;

import com.brareto.sarenet.saremobile.R;

public class CustomLoadingDialog extends Dialog {
	
	public Activity context;
	public TextView message;
	
	public CustomLoadingDialog(Activity context) {
		super(context);
		this.context = context;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Must come before setContentView, because window features cannot be requested once
		// content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.layout_simple_loading);
	
		message = (TextView) findViewById(R.id.message);
		
	}
	
	public void changeMessage(String newMessage) {
		if(message != null){
			message.setText(newMessage);
		}
	}
}
