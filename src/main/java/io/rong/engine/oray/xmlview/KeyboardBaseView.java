/*
 * Wires a keyboard layout of letters, digits, tab and delete for clicks, and holds two lookup
 * tables keyed by the same view ids. The XmlView constructor calls onInitClickView, which attaches
 * the shared click listener to every id in key_id. Each click then goes through XmlView.onClick to
 * any registered OnSubViewClickListener. The receiver can use the clicked view's getId() as a key
 * into mKey for a key name, or into mSSHKey for an integer code, so the three tables must list the
 * same ids.
 */
package io.rong.engine.oray.xmlview;

import android.view.View;

import io.rong.remotecontrol.R;

import java.util.HashMap;
import java.util.Map;

public class KeyboardBaseView extends XmlView{
	/**
	 * Ids of the 38 buttons that get a click listener. Each id must exist in the inflated layout,
	 * because the findViewById result is used without a null check. The table is static, so it is
	 * ready when the superclass constructor runs the init hook.
	 */
	static int key_id[] = {
		R.id.desktop_keyboard_q, R.id.desktop_keyboard_w,
		R.id.desktop_keyboard_e, R.id.desktop_keyboard_r,
		R.id.desktop_keyboard_t, R.id.desktop_keyboard_y,
		R.id.desktop_keyboard_u, R.id.desktop_keyboard_i,
		R.id.desktop_keyboard_o, R.id.desktop_keyboard_p,
		
		R.id.desktop_keyboard_a, R.id.desktop_keyboard_s,
		R.id.desktop_keyboard_d, R.id.desktop_keyboard_f,
		R.id.desktop_keyboard_g, R.id.desktop_keyboard_h,
		R.id.desktop_keyboard_j, R.id.desktop_keyboard_k,
		R.id.desktop_keyboard_l, R.id.desktop_keyboard_tab,
		
		R.id.desktop_keyboard_z, R.id.desktop_keyboard_x,
		R.id.desktop_keyboard_c, R.id.desktop_keyboard_v,
		R.id.desktop_keyboard_b, R.id.desktop_keyboard_n,
		R.id.desktop_keyboard_m, R.id.desktop_keyboard_del,

		R.id.desktop_keyboard_1, R.id.desktop_keyboard_2,
		R.id.desktop_keyboard_3, R.id.desktop_keyboard_4,
		R.id.desktop_keyboard_5, R.id.desktop_keyboard_6,
		R.id.desktop_keyboard_7, R.id.desktop_keyboard_8,
		R.id.desktop_keyboard_9, R.id.desktop_keyboard_0};
	
	/**
	 * Maps each button id to the key name it stands for: a lowercase letter or a digit, or "TAB"
	 * or "DEL". For example, desktop_keyboard_q gives "q". An id that is not in the map yields
	 * null from get.
	 */
	public static final Map<Integer, String> mKey = new HashMap<Integer, String>(){
		private static final long serialVersionUID = 1L;

		{
			put(R.id.desktop_keyboard_q, "q");
			put(R.id.desktop_keyboard_w, "w");
			put(R.id.desktop_keyboard_e, "e");
			put(R.id.desktop_keyboard_r, "r");
			put(R.id.desktop_keyboard_t, "t");
			put(R.id.desktop_keyboard_y, "y");
			put(R.id.desktop_keyboard_u, "u");
			put(R.id.desktop_keyboard_i, "i");
			put(R.id.desktop_keyboard_o, "o");
			put(R.id.desktop_keyboard_p, "p");

			put(R.id.desktop_keyboard_a, "a");
			put(R.id.desktop_keyboard_s, "s");
			put(R.id.desktop_keyboard_d, "d");
			put(R.id.desktop_keyboard_f, "f");
			put(R.id.desktop_keyboard_g, "g");
			put(R.id.desktop_keyboard_h, "h");
			put(R.id.desktop_keyboard_j, "j");
			put(R.id.desktop_keyboard_k, "k");
			put(R.id.desktop_keyboard_l, "l");
			put(R.id.desktop_keyboard_tab, "TAB");

			put(R.id.desktop_keyboard_z, "z");
			put(R.id.desktop_keyboard_x, "x");
			put(R.id.desktop_keyboard_c, "c");
			put(R.id.desktop_keyboard_v, "v");
			put(R.id.desktop_keyboard_b, "b");
			put(R.id.desktop_keyboard_n, "n");
			put(R.id.desktop_keyboard_m, "m");
			put(R.id.desktop_keyboard_del, "DEL");
			
			put(R.id.desktop_keyboard_1, "1");
			put(R.id.desktop_keyboard_2, "2");
			put(R.id.desktop_keyboard_3, "3");
			put(R.id.desktop_keyboard_4, "4");
			put(R.id.desktop_keyboard_5, "5");
			put(R.id.desktop_keyboard_6, "6");
			put(R.id.desktop_keyboard_7, "7");
			put(R.id.desktop_keyboard_8, "8");
			put(R.id.desktop_keyboard_9, "9");
			put(R.id.desktop_keyboard_0, "0");
		}
	};
	
	/**
	 * Maps the same 38 ids to integer codes. The codes follow no simple order from the letters, so
	 * each is set by hand. For example, digits 1 to 9 run from 8 to 16, but 0 gives 7, and q gives
	 * 45.
	 */
	public static final Map<Integer, Integer> mSSHKey = new HashMap<Integer, Integer>(){
		private static final long serialVersionUID = 1L;
		{
			//q
			put(R.id.desktop_keyboard_q, 45);
			//w
			put(R.id.desktop_keyboard_w, 51);
			//e
			put(R.id.desktop_keyboard_e, 33);
			//r
			put(R.id.desktop_keyboard_r, 46);
			//t
			put(R.id.desktop_keyboard_t, 48);
			//y
			put(R.id.desktop_keyboard_y, 53);
			//u
			put(R.id.desktop_keyboard_u, 49);
			//i
			put(R.id.desktop_keyboard_i, 37);
			//o
			put(R.id.desktop_keyboard_o, 43);
			//p
			put(R.id.desktop_keyboard_p, 44);
			
			//a
			put(R.id.desktop_keyboard_a, 29);
			//s
			put(R.id.desktop_keyboard_s, 47);
			//d
			put(R.id.desktop_keyboard_d, 32);
			//f
			put(R.id.desktop_keyboard_f, 34);
			//g
			put(R.id.desktop_keyboard_g, 35);
			//h
			put(R.id.desktop_keyboard_h, 36);
			//j
			put(R.id.desktop_keyboard_j, 38);
			//k
			put(R.id.desktop_keyboard_k, 39);
			//l
			put(R.id.desktop_keyboard_l, 40);
			//TAB
			put(R.id.desktop_keyboard_tab, 61);

			//z
			put(R.id.desktop_keyboard_z, 54);
			//x
			put(R.id.desktop_keyboard_x, 52);
			//c
			put(R.id.desktop_keyboard_c, 31);
			//v
			put(R.id.desktop_keyboard_v, 50);
			//b
			put(R.id.desktop_keyboard_b, 30);
			//n
			put(R.id.desktop_keyboard_n, 42);
			//m
			put(R.id.desktop_keyboard_m, 41);
			//del
			put(R.id.desktop_keyboard_del, 67);
			
			//1
			put(R.id.desktop_keyboard_1, 8);
			//2
			put(R.id.desktop_keyboard_2, 9);
			//3
			put(R.id.desktop_keyboard_3, 10);
			//4
			put(R.id.desktop_keyboard_4, 11);
			//5
			put(R.id.desktop_keyboard_5, 12);
			//6
			put(R.id.desktop_keyboard_6, 13);
			//7
			put(R.id.desktop_keyboard_7, 14);
			//8
			put(R.id.desktop_keyboard_8, 15);
			//9
			put(R.id.desktop_keyboard_9, 16);
			//0
			put(R.id.desktop_keyboard_0, 7);
		}
	};
	
	public KeyboardBaseView(View paramView) {
		super(paramView);
	}
	
	/**
	 * Runs from the XmlView constructor, before this subclass's constructor body, so it reads only
	 * the static key_id table.
	 */
	@Override
	protected void onInitClickView(View paramView,
			View.OnClickListener paramOnClickListener) {
		super.onInitClickView(paramView, paramOnClickListener);
		for(int i = 0; i < key_id.length; i ++){
			// The listener passed in is the XmlView object itself, so every key press goes through
			// XmlView.onClick.
			paramView.findViewById(key_id[i]).setOnClickListener(paramOnClickListener);
		}
	}
}
