/*
 * Decides, per device model, whether firmware version checks and firmware upgrades are offered, by
 * gating each on numbered feature levels. A static initializer walks the supportedLevels table and
 * keeps the levels that isKnownFeature marks true in enabledSdkFeatures, which isSdkFeatureEnabled
 * then queries. As written, only 4, 5 and 6 end up in that set. Both public checks first test one
 * level that gates the whole feature. They then accept any model in the fixed list, or one of
 * three extra models, each tied to its own level.
 */
package app.collections;

import android.os.Build;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import app.bike.BikeModel;
import app.log.LogHelper;

public abstract class FeatureFlags 
{
	public static abstract class SdkFeatureLevels
	{
		public static int[] supportedLevels = new int[] {
			0,
			1,
			2,
			3,
			4,
			5,
			6,
			8,
			9,
			10,
			11,
			13,
			14,
			15,
			16,
			17,
			18,
			19,
			20,
			21,
			22,
			23,
			24,
		};
		
		/**
		 * Levels missing from the table, such as 7 or 12, reach the default branch. It reports an
		 * assertion failure and treats the level as off.
		 */
		private static boolean isKnownFeature(int level) {
			switch (level) {
				case 0 :
				case 1 :
				case 2 :
				case 3 :
					return false;
				
				case 4 :
				case 5 :
				case 6 :
					return true;
					
				case 8 :
				case 9 :
				case 10 :
				case 11 :
					return false;
					
				case 13 :
				case 14 :
				case 15 :
				case 16 :
				case 17 :
				case 18 :
				case 19 :
				case 20 :
				case 21 :
				case 22 :
				case 23 :
				case 24 :
					return false;
					
				default:
					LogHelper.assertFailed(level);
					return false;
			}
		}
	}
	
	public static boolean isSdkFeatureEnabled(int level) 
	{ 
		return enabledSdkFeatures.contains(level); 
	}
	
	private static final Set	enabledSdkFeatures = new HashSet();
	
	/**
	 * Static initializers run in source order, so the set declared just above already exists when
	 * this loop fills it.
	 */
	static 
	{
		for (int idx : SdkFeatureLevels.supportedLevels) 
		{
			if (SdkFeatureLevels.isKnownFeature(idx))
				enabledSdkFeatures.add(idx);
		}
	}
	
	private static final List wahooProductTypes = Arrays.asList(
		BikeModel.WAHOO_BLUEHR, 
		BikeModel.WAHOO_BLUESC, 
		BikeModel.WAHOO_KICKR, 
		BikeModel.WAHOO_KICKR_SNAP, 
		BikeModel.WAHOO_RFLKT, 
		BikeModel.WAHOO_RFLKT_PLUS, 
		BikeModel.WAHOO_RPM, 
		BikeModel.WAHOO_TICKR, 
		BikeModel.WAHOO_TICKR_FIT, 
		BikeModel.WAHOO_TICKR_RUN,
		BikeModel.WAHOO_RPM_SPEED,
		BikeModel.WAHOO_TICKR_X,
		BikeModel.GENERIC_FITNESS_EQUIPMENT,
		BikeModel.WAHOO_ELEMNT_MINI,
		BikeModel.WAHOO_DFU,
		BikeModel.WAHOO_KICKR_CLIMB,
		BikeModel.WAHOO_ELEMNT_RIVAL,
		BikeModel.WAHOO_HEADWIND,
		BikeModel.WAHOO_KICKR_CORE,
		BikeModel.WAHOO_KICKR_BIKE);
	
	/**
	 * @return does this product type+SDK combination support firmware version checks
	 */
	public static boolean isFirmwareCheckEnabled(BikeModel productType)
	{
		if (!isSdkFeatureEnabled(6)) 
		{
			LogHelper.verbose2("Features", "isFirmwareCheckEnabled check not enabled for SDK", Build.VERSION.SDK_INT);
			return false;
		}
		
		// && binds tighter than ||, so each extra model is paired only with its own level. With
		// the set holding 4, 5 and 6, the two models gated by 5 and 4 pass, while the one gated by
		// 8 does not.
		if (wahooProductTypes.contains(productType)											|| 
			productType == BikeModel.MAGELLAN_ECHO 		&& isSdkFeatureEnabled(5)	||
			productType == BikeModel.MAGELLAN_BOISE 	&& isSdkFeatureEnabled(4)	||
			productType == BikeModel.STAGES_POWER		&& isSdkFeatureEnabled(8)	)
		{
			LogHelper.verbose2("Features", "isFirmwareCheckEnabled check enabled for productType", productType);
			return true;
		}
		else
		{
			LogHelper.verbose2("Features", "isFirmwareCheckEnabled check not enabled for productType", productType);
			return false;
		}
	}

	/**
	 * @return does this product type+SDK combination support firmware upgrade
	 */
	public static boolean isUpgradeEnabled(BikeModel productType)
	{
		// Level 11 is not in the enabled set, so this branch ends the method with false before the
		// model is looked at.
		if (!isSdkFeatureEnabled(11)) 
		{
			LogHelper.info2("Features", "isUpgradeEnabled upgrade not enabled for SDK", Build.VERSION.SDK_INT);
			return false;
		}

		if (wahooProductTypes.contains(productType)											|| 
			productType == BikeModel.MAGELLAN_ECHO 		&& isSdkFeatureEnabled(10)	||
			productType == BikeModel.MAGELLAN_BOISE 	&& isSdkFeatureEnabled(9)	||
			productType == BikeModel.STAGES_POWER		&& isSdkFeatureEnabled(13)	)
		{
			LogHelper.info2("Features", "isUpgradeEnabled upgrade enabled for productType", productType);
			return true;
		}
		else
		{
			LogHelper.info2("Features", "isUpgradeEnabled upgrade not enabled for productType", productType);
			return false;
		}
	}
}
