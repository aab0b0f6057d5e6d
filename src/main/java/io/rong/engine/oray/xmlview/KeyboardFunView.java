/*
 * Wires function, navigation, escape, insert, delete and space keys for touch rather than click,
 * and maps each button id to a key name string. The XmlView constructor calls onInitTouchView,
 * which attaches the view itself as the touch listener. Every MotionEvent on these buttons then
 * goes to XmlView.onTouch and on to any OnSubViewTouchListener. That listener sees press and
 * release as separate events.
 */
package io.rong.engine.oray.xmlview;

import android.view.View;

import io.rong.remotecontrol.R;

import java.util.HashMap;
import java.util.Map;

public class KeyboardFunView extends XmlView{
	static int key_id[] = {
		R.id.btn_id_f1, R.id.btn_id_f2, R.id.btn_id_f3, R.id.btn_id_f4, 
		R.id.btn_id_f5, R.id.btn_id_f6, R.id.btn_id_f7, R.id.btn_id_f8, 
		R.id.btn_id_f9, R.id.btn_id_f10, R.id.btn_id_f11, R.id.btn_id_f12,
		R.id.btn_id_esc, R.id.btn_id_ins, 
		R.id.btn_id_left, R.id.btn_id_top, R.id.btn_id_right,
		R.id.btn_id_home, R.id.btn_id_pgup, R.id.btn_id_bottom,
		R.id.btn_id_del, R.id.btn_id_end, R.id.btn_id_pgdn,
		R.id.btn_id_space};
	
	public KeyboardFunView(View paramView) {
		super(paramView);
	}
	
	/**
	 * Adds no click wiring of its own.
	 */
	@Override
	protected void onInitClickView(View paramView,
			View.OnClickListener paramOnClickListener) {
		super.onInitClickView(paramView, paramOnClickListener);
	}
	
	@Override
	protected void onInitTouchView(View paramView,
			View.OnTouchListener paramOnTouchListener) {
		super.onInitTouchView(paramView, paramOnTouchListener);
		for(int i = 0; i < key_id.length; i ++){
			View btn  = paramView.findViewById(key_id[i]);
			btn.setOnTouchListener(paramOnTouchListener);
		}
	}
	
	/**
	 * Holds 24 names. The top and bottom arrow buttons map to "UP" and "DOWN", and page up and
	 * page down map to "PRIOR" and "NEXT".
	 */
	public static final Map<Integer, String> mKey = new HashMap<Integer, String>(){
		private static final long serialVersionUID = 1L;

		{
			put(R.id.btn_id_f1, "F1");
			put(R.id.btn_id_f2, "F2");
			put(R.id.btn_id_f3, "F3");
			put(R.id.btn_id_f4, "F4");
			put(R.id.btn_id_f5, "F5");
			put(R.id.btn_id_f6, "F6");
			put(R.id.btn_id_f7, "F7");
			put(R.id.btn_id_f8, "F8");
			put(R.id.btn_id_f9, "F9");
			put(R.id.btn_id_f10, "F10");
			put(R.id.btn_id_f11, "F11");
			put(R.id.btn_id_f12, "F12");
			put(R.id.btn_id_esc, "ESCAPE");
			put(R.id.btn_id_ins, "INSERT");
			put(R.id.btn_id_left, "LEFT");
			put(R.id.btn_id_top, "UP");
			put(R.id.btn_id_right, "RIGHT");
			put(R.id.btn_id_home, "HOME");
			put(R.id.btn_id_pgup, "PRIOR");
			put(R.id.btn_id_bottom, "DOWN");
			put(R.id.btn_id_del, "DELETE");
			put(R.id.btn_id_end, "END");
			put(R.id.btn_id_pgdn, "NEXT");
			put(R.id.btn_id_space, "SPACE");
		}
	};
}
