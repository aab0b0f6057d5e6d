/*
 * Treats modifier buttons as sticky toggles. A click on Shift, Ctrl, Alt, Win or the more_one
 * button flips its selected state before the click is forwarded. The is...Down methods read those
 * states back. clearAllDown resets every button in key_id, and mKey names four of the modifiers.
 */
package io.rong.engine.oray.xmlview;

import android.view.View;

import io.rong.remotecontrol.R;

import java.util.HashMap;
import java.util.Map;

public class KeyboardCtrlView extends XmlView{
	static int key_id[] = {
		R.id.btn_id_pack_up, R.id.btn_id_ctrl, R.id.btn_id_shift, 
		R.id.btn_id_alt, R.id.btn_id_win, R.id.btn_id_more_one,};
	
	public KeyboardCtrlView(View paramView) {
		super(paramView);
	}
	
	@Override
	protected void onInitClickView(View paramView,
			View.OnClickListener paramOnClickListener) {
		super.onInitClickView(paramView, paramOnClickListener);
		for(int i = 0; i < key_id.length; i ++){
			paramView.findViewById(key_id[i]).setOnClickListener(paramOnClickListener);
		}
	}
	
	@Override
	public void onClick(View paramView) {
		int viewId = paramView.getId();
		// The toggle happens before super.onClick, so the forwarded listener already sees the new
		// state. A click on btn_id_pack_up passes through without toggling.
		if(viewId == R.id.btn_id_shift || 
				viewId == R.id.btn_id_ctrl || 
				viewId == R.id.btn_id_alt ||
				viewId == R.id.btn_id_win ||
				viewId == R.id.btn_id_more_one){
			paramView.setSelected(!paramView.isSelected());
		}
		super.onClick(paramView);
	}
	
	public boolean isCtrlDown(){
		return getView().findViewById(R.id.btn_id_ctrl).isSelected();
	}
	
	public boolean isShiftDown(){
		return getView().findViewById(R.id.btn_id_shift).isSelected();
	}
	
	public boolean isAltDown(){
		return getView().findViewById(R.id.btn_id_alt).isSelected();
	}
	
	public boolean isWinDown(){
		return getView().findViewById(R.id.btn_id_win).isSelected();
	}
	
	public boolean isMoreDown(){
		return getView().findViewById(R.id.btn_id_more_one).isSelected();
	}
	
	/**
	 * Leaves out the more_one button, so when only that button is selected this returns false.
	 */
	public boolean isFunDown(){
		return isCtrlDown() || isShiftDown()|| isAltDown()|| isWinDown();
	}
	
	public void clearAllDown(){
		View mView = getView();
		for(int i = 0; i < key_id.length; i ++){
			mView.findViewById(key_id[i]).setSelected(false);
		}
	}
	
	/**
	 * Holds four entries, so get returns null for btn_id_more_one and btn_id_pack_up.
	 */
	public static final Map<Integer, String> mKey = new HashMap<Integer, String>(){
		private static final long serialVersionUID = 1L;
	
		{
			put(R.id.btn_id_shift, "SHIFT");
			put(R.id.btn_id_ctrl, "CTRL");
			put(R.id.btn_id_alt, "ALT");
			put(R.id.btn_id_win, "LWIN");		
		}
	};
}
