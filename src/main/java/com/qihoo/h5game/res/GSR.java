/*
 * Integer ids for the SDK's drawables, plus the path of the data file they are read from.
 * ResourceLoader hands an id together with GSRFILE to DensityDrawableLoader to build a Drawable.
 */
package com.qihoo.h5game.res;

public class GSR {
	public static final int	btn_close_normal = 0x40000000;
	public static final int	btn_close_press = 0x40000001;
	public static final int	charge_main_back_normal = 0x40000002;
	public static final int	charge_main_back_press = 0x40000003;
	public static final int	check = 0x40000004;
	public static final int	dialog_left_btn_bg = 0xc0000005;
	public static final int	dialog_left_btn_press = 0xc0000006;
	public static final int	dialog_right_btn_bg = 0xc0000007;
	public static final int	dialog_right_btn_press = 0xc0000008;
	public static final int	h5_game_goback = 0x40000009;
	public static final int	h5_game_refresh = 0x4000000a;
	public static final int	qihoo_loadingmotion = 0x4000000b;
	public static final int	qihoo_loadingmotion_center = 0x4000000c;
	public static final int	qihoo_popup_bg = 0xc000000d;
	public static final int	qihoo_pup_bg = 0xc000000e;
	public static final int	right_s_line = 0xc000000f;
	public static final int	success_title = 0x40000010;
	
	/**
	 * This path is passed with every id to DensityDrawableLoader. All ids above are nonzero, so
	 * none is caught by the zero check in ResourceLoader.getDrawable.
	 */
	public static final String GSRFILE = "360sdk_res/res_100_10.dat";
}
