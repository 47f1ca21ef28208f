/*
 * Static lookup tables that turn string codes into Android resource ids. One map gives a single
 * drawable per mark key. The other gives a pair of ids per logo code, holding a drawable and a
 * display string. Both maps are filled once by instance-initializer blocks when the class loads.
 * They are public, non-final and mutable, so any caller can replace or edit them. Looking up a key
 * that is absent returns null, so callers must handle missing codes.
 */
package com.elnera.mbm.data;

import com.elnera.mbm.R;

import java.util.HashMap;
import java.util.Map;

public class ImageMappingTable {
	/**
	 * The anonymous HashMap subclass created by the initializer block triggers the serialization
	 * warning suppressed here. Keys are case-sensitive, so "vip_2" and "vip_2_gray" are separate
	 * entries, each with its own drawable.
	 */
	@SuppressWarnings("serial")
	public static Map<String, Integer> markIconMap = new HashMap<String, Integer>() {{
		put("goddess",R.drawable.mbm_goddess_icon);
		put("vip_2",R.drawable.mbm_diamond_member_icon);
		put("vip_2_gray",R.drawable.mbm_diamond_member_icon_gray);
		put("star_member",R.drawable.mbm_ranking_icon);
	}};
	/**
	 * Each value is a two-element array where index 0 is a drawable id and index 1 is a string id,
	 * and callers must index it in that order. Keys are one capital letter followed by two digits.
	 * A second put with the same key would silently replace the earlier pair.
	 */
	@SuppressWarnings("serial")
	public static Map<String, Integer[]> logoIconMap = new HashMap<String, Integer[]>() {{
		
		// For example, logoIconMap.get("B03") returns an array whose [0] is R.drawable.mbm_baoma
		// and whose [1] is R.string.car_baoma. A code such as "B05" that is not listed returns
		// null.
		put("A02",new Integer[]{R.drawable.mbm_asidunmading,R.string.car_asidunmading}); put("A03",new Integer[]{R.drawable.mbm_aodi,R.string.car_aodi});put("B03",new Integer[]{R.drawable.mbm_baoma,R.string.car_baoma}); put("B04",new Integer[]{R.drawable.mbm_baoshijie,R.string.car_baoshijie});put("B08",new Integer[]{R.drawable.mbm_benchi,R.string.car_benchi}); put("B10",new Integer[]{R.drawable.mbm_bentian,R.string.car_bentian});put("B11",new Integer[]{R.drawable.mbm_biyadi,R.string.car_biyadi}); put("B12",new Integer[]{R.drawable.mbm_biaozhi,R.string.car_biaozhi});put("B13",new Integer[]{R.drawable.mbm_bieke,R.string.car_bieke}); put("B14",new Integer[]{R.drawable.mbm_binli,R.string.car_binli});put("B15",new Integer[]{R.drawable.mbm_bujiadi,R.string.car_bujiadi}); put("D03",new Integer[]{R.drawable.mbm_dazhong,R.string.car_dazhong});put("D04",new Integer[]{R.drawable.mbm_daoqi,R.string.car_daoqi}); put("F02",new Integer[]{R.drawable.mbm_falali,R.string.car_falali});
		put("F03",new Integer[]{R.drawable.mbm_feiyate,R.string.car_feiyate});put("F04",new Integer[]{R.drawable.mbm_fengtian,R.string.car_fengtian}); put("F07",new Integer[]{R.drawable.mbm_fute,R.string.car_fute});put("H03",new Integer[]{R.drawable.mbm_haima,R.string.car_haima}); put("H04",new Integer[]{R.drawable.mbm_hanma,R.string.car_hanma});put("H06",new Integer[]{R.drawable.mbm_hongqi,R.string.car_hongqi}); put("J01",new Integer[]{R.drawable.mbm_jeep,R.string.car_jeep});put("J06",new Integer[]{R.drawable.mbm_jiliyinglun,R.string.car_jiliyinglun}); put("J08",new Integer[]{R.drawable.mbm_jiangling,R.string.car_jiangling});put("J10",new Integer[]{R.drawable.mbm_jinbei,R.string.car_jinbei});
		put("K05",new Integer[]{R.drawable.mbm_kaidilake,R.string.car_kaidilake}); put("K06",new Integer[]{R.drawable.mbm_kenisaike,R.string.car_kenisaike});put("K07",new Integer[]{R.drawable.mbm_kelaisile,R.string.car_kelaisile}); put("L01",new Integer[]{R.drawable.mbm_luxgen,R.string.car_luxgen});put("L02",new Integer[]{R.drawable.mbm_lanbojini,R.string.car_lanbojini}); put("L03",new Integer[]{R.drawable.mbm_laosilaisi,R.string.car_laosilaisi});put("L04",new Integer[]{R.drawable.mbm_leikesasi,R.string.car_leikesasi}); put("L05",new Integer[]{R.drawable.mbm_leinuo,R.string.car_leinuo});put("L10",new Integer[]{R.drawable.mbm_linken,R.string.car_linken});
		put("L11",new Integer[]{R.drawable.mbm_lingmu,R.string.car_lingmu}); put("L13",new Integer[]{R.drawable.mbm_luhu,R.string.car_luhu});put("M01",new Integer[]{R.drawable.mbm_mg,R.string.car_mg}); put("M02",new Integer[]{R.drawable.mbm_mini,R.string.car_mini});put("M03",new Integer[]{R.drawable.mbm_mazida,R.string.car_mazida}); put("M04",new Integer[]{R.drawable.mbm_mashaladi,R.string.car_mashaladi});put("M05",new Integer[]{R.drawable.mbm_maibahe,R.string.car_maibahe}); put("O01",new Integer[]{R.drawable.mbm_ouge,R.string.car_ouge});put("O02",new Integer[]{R.drawable.mbm_oubao,R.string.car_oubao}); put("R01",new Integer[]{R.drawable.mbm_richan,R.string.car_richan});
		put("R02",new Integer[]{R.drawable.mbm_rongwei,R.string.car_rongwei}); put("S01",new Integer[]{R.drawable.mbm_scion,R.string.car_scion});put("S02",new Integer[]{R.drawable.mbm_smart,R.string.car_smart}); put("S03",new Integer[]{R.drawable.mbm_spirrt,R.string.car_spirrt});put("S04",new Integer[]{R.drawable.mbm_ssc,R.string.car_ssc}); put("S05",new Integer[]{R.drawable.mbm_sabo,R.string.car_sabo});put("S06",new Integer[]{R.drawable.mbm_sanling,R.string.car_sanling}); put("S13",new Integer[]{R.drawable.mbm_sibalu,R.string.car_sibalu});put("S14",new Integer[]{R.drawable.mbm_sikeda,R.string.car_sikeda}); put("W03",new Integer[]{R.drawable.mbm_woerwo,R.string.car_woerwo});
		put("X02",new Integer[]{R.drawable.mbm_xiandai,R.string.car_xiandai}); put("X03",new Integer[]{R.drawable.mbm_xuefulan,R.string.car_xuefulan});put("X04",new Integer[]{R.drawable.mbm_xuetielong,R.string.car_xuetielong}); put("Y02",new Integer[]{R.drawable.mbm_yingfeinidi,R.string.car_yingfeinidi});put("Z01",new Integer[]{R.drawable.mbm_zhonghua,R.string.car_zhonghua});
		
	}};
	
}
