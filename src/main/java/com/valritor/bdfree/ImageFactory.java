/*
 * Decodes the game's drawable resources into public bitmap fields and arrays, then derives extra
 * bitmaps from them. The constructor loads only the title background, the green level background
 * and the loading image. getBitmaps loads the rest and sets the unscaled bubble anchors.
 * resizeWhileLoading then builds squashed bubble frames and level thumbnails from those results,
 * so it must run after getBitmaps.
 */
package com.valritor.bdfree;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;

/**
 * The ImageFactory loads and holds the game's bitmaps.
 */
public class ImageFactory {
	public Bitmap mStartIconBitmap;
	public Bitmap mFFIconBitmap;
	public Bitmap mTitleBackgroundBitmap;
	public Bitmap mGoButtonBitmap;
	public Bitmap mMenuBackgroundBitmap;
	public Bitmap mArrowRightBitmap;
	public Bitmap mArrowLeftBitmap;
	public Bitmap mExplosionBitmap;
	public Bitmap mYouWonBitmap;
	public Bitmap mYouLostBitmap;
	public Bitmap mLoadingBitmap;
	public Bitmap mFastForwardBitmap;
	public Bitmap mExitIcon;
	public Bitmap mWarningIcon;
	public Bitmap mInstallSmallIconBitmap;
	public Bitmap mInstallIconBitmap;
	/**
	 * Static, so every ImageFactory instance shares these unscaled bubble images. getBitmaps fills
	 * slots 0 to 7, and resizeBubbleBitmaps reads them.
	 */
	private static Bitmap mBubbleImage[] = new Bitmap[GameEngine.BUBBLE_TYPE_COUNT];
	/**
	 * Indexed by bubble type, then frame: frame 0 is the unscaled image and frames 1 and 2 are
	 * squashed variants. The anchor array uses the same indices, so each frame has a matching
	 * anchor.
	 */
	public Bitmap[][] mBubbleFrameBitmap;
	public Point[][] mBubbleAnchor;
	public Bitmap [] mTowerIconBitmap = new Bitmap[GameEngine.TOWER_TYPE_COUNT];
	public Bitmap mGreenBackgroundBitmap;
	public Bitmap[][] mTowerBitmap;
	public Point[] mTowerAnchor;
	public Bitmap[] mStarBitmap;
	public final static int STAR_FRAME_COUNT = 3;
	public Bitmap[] mSparkBitmap;
	public final static int SPARK_FRAME_COUNT = 3;
	public Bitmap[] mFlameBitmap;
	public final static int FLAME_FRAME_COUNT = 2;
	public Bitmap[] mTeleProjectileBitmap;
	public final static int TELEPORTER_PROJECTILE_FRAME_COUNT = 3;
	public Bitmap[] mTeleporterBitmap;
	public final static int TELEPORTER_FRAME_COUNT = 3;
	/**
	 * Gives the frame dimension of the bubble frame and anchor arrays; resizeBubbleBitmaps fills
	 * exactly frames 0, 1 and 2.
	 */
	public final static int PRESIZED_FRAME_COUNT = 3;
	public Bitmap mHelpIconBitmap;
	public Bitmap[] mTowerButtonBitmap;
	
	public Bitmap mLoadIcon;
	
	/**
	 * Sizes the background and thumbnail arrays; createLevelThumbnails loops over this many
	 * backgrounds, so every slot must be loaded first.
	 */
	private final int BACKGROUND_COUNT = 4; 
	private final int HEADER_COUNT = 2; 
	public Bitmap[] mHeaderBitmap = new Bitmap[HEADER_COUNT];
	public Bitmap[] mLevelBackgroundBitmap = new Bitmap[BACKGROUND_COUNT];
	public Bitmap[] mLevelBackgroundThumbnail = new Bitmap[BACKGROUND_COUNT];
	public Bitmap[] mPathBitmap = new Bitmap[7];
	public Bitmap[] mPathThumbnail = new Bitmap[7];
	/**
	 * One entry per map, seven in all like the path arrays; each value, 0 or 1, is a valid index
	 * into mHeaderBitmap.
	 */
	public int[] mMapHeaderIndex = {1,0,1,0,0,0,1};	
	/**
	 * One entry per map; each value, 0 to 3, is a valid index into mLevelBackgroundBitmap, so maps
	 * 4 and 5 share background 2.
	 */
	public int[] mMapBackgroundIndex = {1,0,1,0,2,2,3};	
	public int[] mLevelIconIndex = {0,1,2,4,6};
				
    /**
     * Allocates every per-type and per-frame array from the GameEngine counts before any bitmap is
     * stored, then decodes only the images already needed while loading.
     */
    public ImageFactory(Context context) {
    	mBubbleFrameBitmap = new Bitmap [GameEngine.BUBBLE_TYPE_COUNT][PRESIZED_FRAME_COUNT];
    	mBubbleAnchor = new Point [GameEngine.BUBBLE_TYPE_COUNT][PRESIZED_FRAME_COUNT];
    	mTowerBitmap = new Bitmap [GameEngine.TOWER_TYPE_COUNT][GameEngine.TOWER_LEVEL_COUNT];
    	mTowerAnchor = new Point [GameEngine.TOWER_TYPE_COUNT];
    	mStarBitmap = new Bitmap[STAR_FRAME_COUNT];
    	mSparkBitmap = new Bitmap[SPARK_FRAME_COUNT];
    	mFlameBitmap = new Bitmap[FLAME_FRAME_COUNT];
    	mTeleProjectileBitmap = new Bitmap[TELEPORTER_PROJECTILE_FRAME_COUNT];
    	mTeleporterBitmap = new Bitmap[TELEPORTER_FRAME_COUNT];
    	mTowerButtonBitmap =  new Bitmap[4];
    	
    	Resources res = context.getResources();    	
		mTitleBackgroundBitmap = BitmapFactory.decodeResource(res,
				R.drawable.title_background);
		mLevelBackgroundBitmap[3] = BitmapFactory.decodeResource(res,
				R.drawable.green_background);
		// Refers to the same Bitmap object as background slot 3, not a copy.
		mGreenBackgroundBitmap = mLevelBackgroundBitmap[3];	
		mLoadingBitmap = BitmapFactory.decodeResource(res,
				R.drawable.loading);    
    }
    
    /**
     * Fills background slots 0 to 2, leaving slot 3 as the constructor set it, plus all remaining
     * sprites and icons; it must run before resizeWhileLoading, which reads the bubble images,
     * path bitmaps and backgrounds set here.
     */
    public void getBitmaps(Context context) {     	
    	Resources res = context.getResources();    	
		mLevelBackgroundBitmap[0] = BitmapFactory.decodeResource(res,
				R.drawable.field);
		mLevelBackgroundBitmap[1] = BitmapFactory.decodeResource(res,
				R.drawable.field_white);	
		mLevelBackgroundBitmap[2] = BitmapFactory.decodeResource(res,
				R.drawable.sky);
		// Path slots are not filled in resource order: slot 0 holds path06, slot 2 holds path03
		// and slot 3 holds path02, so a slot index does not match the resource number.
		mPathBitmap[1] = BitmapFactory.decodeResource(res,
				R.drawable.path01);
		mPathBitmap[3] = BitmapFactory.decodeResource(res,
				R.drawable.path02);
		mPathBitmap[2] = BitmapFactory.decodeResource(res,
				R.drawable.path03);
		mPathBitmap[4] = BitmapFactory.decodeResource(res,
				R.drawable.path04);
		mPathBitmap[5] = BitmapFactory.decodeResource(res,
				R.drawable.path05);
		mPathBitmap[0] = BitmapFactory.decodeResource(res,
				R.drawable.path06);
		mPathBitmap[6] = BitmapFactory.decodeResource(res,
				R.drawable.path07);
		mArrowRightBitmap = BitmapFactory.decodeResource(res,
				R.drawable.arrow_right);
		mArrowLeftBitmap = BitmapFactory.decodeResource(res,
				R.drawable.arrow_left);		
		mGoButtonBitmap = BitmapFactory.decodeResource(res,
				R.drawable.go_button);
		mHeaderBitmap[0] = BitmapFactory.decodeResource(res,
				R.drawable.header);
		mHeaderBitmap[1] = BitmapFactory.decodeResource(res,
				R.drawable.header_dark);
		mMenuBackgroundBitmap = BitmapFactory.decodeResource(res,
				R.drawable.menu_background);
		mTowerIconBitmap[0] = BitmapFactory.decodeResource(res,
				R.drawable.tower_icon_1);
		mTowerIconBitmap[1] = BitmapFactory.decodeResource(res,
				R.drawable.tower_icon_2);
		mTowerIconBitmap[2] = BitmapFactory.decodeResource(res,
				R.drawable.tower_icon_3);
		mTowerIconBitmap[3] = BitmapFactory.decodeResource(res,
				R.drawable.tower_icon_4);
		mInstallIconBitmap = BitmapFactory.decodeResource(res,
				R.drawable.install_icon);
		mInstallSmallIconBitmap = BitmapFactory.decodeResource(res,
				R.drawable.install_icon_small);	
		mStartIconBitmap = BitmapFactory.decodeResource(res,
				R.drawable.start_icon);
		mFFIconBitmap = BitmapFactory.decodeResource(res,
				R.drawable.fast_forward_icon);		
		// The array index is the bubble type number; resizeBubbleBitmaps treats type 5
		// (frozen_bubble) specially.
		mBubbleImage[0] = BitmapFactory.decodeResource(res, R.drawable.green_bubble);
		mBubbleImage[1] = BitmapFactory.decodeResource(res, R.drawable.yellow_bubble);
		mBubbleImage[2] = BitmapFactory.decodeResource(res, R.drawable.orange_bubble);
		mBubbleImage[3] = BitmapFactory.decodeResource(res, R.drawable.white_bubble);
		mBubbleImage[4] = BitmapFactory.decodeResource(res, R.drawable.black_bubble);
		mBubbleImage[5] = BitmapFactory.decodeResource(res, R.drawable.frozen_bubble);
		mBubbleImage[6] = BitmapFactory.decodeResource(res, R.drawable.red_bubble);
		mBubbleImage[7] = BitmapFactory.decodeResource(res, R.drawable.heart_bubble);	
		// Only frame 0 anchors are set here; resizeBubbleBitmaps scales these to get the anchors
		// for frames 1 and 2.
		mBubbleAnchor[0][0] = new Point(17, 17);
		mBubbleAnchor[1][0] = new Point(17, 17);
		mBubbleAnchor[2][0] = new Point(17, 17);
		mBubbleAnchor[3][0] = new Point(17, 17);
		mBubbleAnchor[4][0] = new Point(17, 17);
		mBubbleAnchor[5][0] = new Point(17, 17);
		mBubbleAnchor[6][0] = new Point(17, 17);
		mBubbleAnchor[7][0] = new Point(17, 17);
		// The first index is the tower type and the second its level, 0 to 2.
		mTowerBitmap[0][0] = BitmapFactory.decodeResource(res, R.drawable.tower_1);
		mTowerBitmap[0][1] = BitmapFactory.decodeResource(res, R.drawable.tower_1_level_2);
		mTowerBitmap[0][2] = BitmapFactory.decodeResource(res, R.drawable.tower_1_level_3);
		mTowerBitmap[1][0] = BitmapFactory.decodeResource(res, R.drawable.tower_2);
		mTowerBitmap[1][1] = BitmapFactory.decodeResource(res, R.drawable.tower_2_level_2);
		mTowerBitmap[1][2] = BitmapFactory.decodeResource(res, R.drawable.tower_2_level_3);
		mTowerBitmap[2][0] = BitmapFactory.decodeResource(res, R.drawable.tower_3);
		mTowerBitmap[2][1] = BitmapFactory.decodeResource(res, R.drawable.tower_3_level_2);
		mTowerBitmap[2][2] = BitmapFactory.decodeResource(res, R.drawable.tower_3_level_3);
		mTowerBitmap[3][0] = BitmapFactory.decodeResource(res, R.drawable.tower_4);
		mTowerBitmap[3][1] = BitmapFactory.decodeResource(res, R.drawable.tower_4_level_2);
		mTowerBitmap[3][2] = BitmapFactory.decodeResource(res, R.drawable.tower_4_level_3);
		mTowerAnchor[0] = new Point(21, 21);
		mTowerAnchor[1] = new Point(21, 21);
		// Tower type 2 is anchored at y 41 instead of 21, so its image is positioned lower
		// relative to the tower's coordinates.
		mTowerAnchor[2] = new Point(21, 41);	
		mTowerAnchor[3] = new Point(21, 21);	
		mStarBitmap[0] = BitmapFactory.decodeResource(res, R.drawable.star_frame_1);
		mStarBitmap[1] = BitmapFactory.decodeResource(res, R.drawable.star_frame_2);
		mStarBitmap[2] = BitmapFactory.decodeResource(res, R.drawable.star_frame_3);
		mSparkBitmap[0] = BitmapFactory.decodeResource(res, R.drawable.spark_frame_1);
		mSparkBitmap[1] = BitmapFactory.decodeResource(res, R.drawable.spark_frame_2);
		mSparkBitmap[2] = BitmapFactory.decodeResource(res, R.drawable.spark_frame_3);	
		mFlameBitmap[0] = BitmapFactory.decodeResource(res, R.drawable.flame_frame_1);
		mFlameBitmap[1] = BitmapFactory.decodeResource(res, R.drawable.flame_frame_2);
		mTeleProjectileBitmap[0] = BitmapFactory.decodeResource(res, R.drawable.tele_projectile_frame_1);
		mTeleProjectileBitmap[1] = BitmapFactory.decodeResource(res, R.drawable.tele_projectile_frame_2);
		mTeleProjectileBitmap[2] = BitmapFactory.decodeResource(res, R.drawable.tele_projectile_frame_3);	
		mExplosionBitmap = BitmapFactory.decodeResource(res, R.drawable.explosion);
		mTeleporterBitmap[0] = BitmapFactory.decodeResource(res, R.drawable.teleporter_frame_1);		
		mTeleporterBitmap[1] = BitmapFactory.decodeResource(res, R.drawable.teleporter_frame_2);
		mTeleporterBitmap[2] = BitmapFactory.decodeResource(res, R.drawable.teleporter_frame_3);
		mYouWonBitmap = BitmapFactory.decodeResource(res, R.drawable.you_won);	
		mYouLostBitmap = BitmapFactory.decodeResource(res, R.drawable.you_lost);	
		mFastForwardBitmap = BitmapFactory.decodeResource(res, R.drawable.ff_icon);	
		mLoadIcon = BitmapFactory.decodeResource(res, R.drawable.load);
		mExitIcon = BitmapFactory.decodeResource(res, R.drawable.exit);
		mWarningIcon = BitmapFactory.decodeResource(res, R.drawable.warning);
		// Slot order is upgrade, sell, start, cancel.
		mTowerButtonBitmap[0] = BitmapFactory.decodeResource(res, R.drawable.upgrade_button);
		mTowerButtonBitmap[1] = BitmapFactory.decodeResource(res, R.drawable.sell_button);
		mTowerButtonBitmap[2] = BitmapFactory.decodeResource(res, R.drawable.start_button);
		mTowerButtonBitmap[3] = BitmapFactory.decodeResource(res, R.drawable.cancel_button);
		mHelpIconBitmap = BitmapFactory.decodeResource(res, R.drawable.help_icon);
    }

	/**
	 * Bubble frames are built first and thumbnails second; the two steps are independent, but both
	 * need getBitmaps to have run.
	 */
	public void resizeWhileLoading(){
		resizeBubbleBitmaps();
		createLevelThumbnails();
	}
		
	/**
	 * For each bubble type, frame 1 is narrower and taller and frame 2 is wider and shorter. Each
	 * frame's anchor is scaled by the same factors, so the anchor stays at the same relative spot
	 * in the scaled image.
	 */
	private void resizeBubbleBitmaps(){		
		float h=0;
		float v=0;
    	int i;
    	int BWidth, BHeight;
		for (i = 0; i < GameEngine.BUBBLE_TYPE_COUNT; i++)
		{
			BWidth=mBubbleImage[i].getWidth();
			BHeight=mBubbleImage[i].getHeight();
			// Example: a 34-pixel-wide image becomes (int)(34 * 0.97) = 32 and (int)(34 * 1.03) =
			// 35 pixels, because the cast truncates.
			h=0.97f;
			v=1.03f;
			// The frozen bubble does not wobble
			if (i == 5)
			{
				h=1f;
				v=1f;
			}	
			
			// Frame 0 is the decoded image itself, not a scaled copy.
			mBubbleFrameBitmap[i][0] = mBubbleImage[i];
			mBubbleFrameBitmap[i][1] = Bitmap.createScaledBitmap(mBubbleImage[i],
					(int) (BWidth * h), (int) (BHeight * v), true);
			// With the (17, 17) anchor this gives (int)(16.49) = 16 and (int)(17.51) = 17, so
			// frame 1's anchor is (16, 17).
			mBubbleAnchor[i][1] = new Point((int) (mBubbleAnchor[i][0].x * h),
					(int) (mBubbleAnchor[i][0].y * v));
			// Swaps the factors: the width uses v and the height uses h. For the (17, 17) anchor
			// this gives (17, 16).
			mBubbleFrameBitmap[i][2] = Bitmap.createScaledBitmap(mBubbleImage[i],
					(int) (BWidth * v), (int) (BHeight * h), true);
			mBubbleAnchor[i][2] = new Point((int) (mBubbleAnchor[i][0].x * v),
					(int) (mBubbleAnchor[i][0].y * h));				
		}
	}
	
	/**
	 * Scales every path bitmap and every level background to fixed 133 by 100 thumbnails, whatever
	 * their source size or aspect ratio.
	 */
	private void createLevelThumbnails(){
		// The bound 7 matches the length of mPathBitmap and mPathThumbnail, so all seven path
		// slots must be loaded before this runs.
		for (int i = 0; i < 7; i++) {
			mPathThumbnail[i]= Bitmap.createScaledBitmap(mPathBitmap[i],
					133, 100, true);
		}
		// Needs slots 0 to 2 from getBitmaps and slot 3 from the constructor.
		for (int i = 0; i < BACKGROUND_COUNT; i++) {
			mLevelBackgroundThumbnail[i]= Bitmap.createScaledBitmap(mLevelBackgroundBitmap[i],
					133, 100, true);
		}	
	}

}
