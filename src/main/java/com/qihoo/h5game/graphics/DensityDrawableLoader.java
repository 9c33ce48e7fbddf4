/*
 * Loads density-specific bitmaps packed into one asset file and wraps them as bitmap or nine-patch
 * drawables. loadDrawable decodes a packed id: the low 16 bits give a base entry index, and the
 * high 16 bits hold one 4-bit nibble per source density. setupDensity runs on the first load and
 * fills the shared static dpi, mask, shift order and cache that decoding relies on.
 */
package com.qihoo.h5game.graphics;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.util.DisplayMetrics;

import java.io.DataInputStream;

public class DensityDrawableLoader 
{
	private static int densityDpi = 0;
	
	private static int densityMask = 0;

	private static int[] densityShifts;
	
	private static BitmapLruCache cache = null;
	
	// 按小端序读取 int (字节按无符号值合并)
	private static int readLeInt(byte[] bytes, int offset) {
        // The top byte is left unmasked; its sign bits fall off in the shift by 24.
        return (bytes[offset + 0] & 0xFF)
                | ((bytes[offset + 1] & 0xFF) << 8
                | (bytes[offset + 2] & 0xFF) << 16
                | bytes[offset + 3] << 24);
    }
	
    public static Drawable loadDrawable(Context context, String drawableFile, int drawableId)
	{
		Drawable drawable = null;
		if (0 != drawableId)
		{
			if(0 == densityDpi)
			{
				setupDensity(context);
			}
			
			int index = 0;
			int resId = drawableId;
			// These defaults apply if no availability bit matches: base index, high density, not
			// nine-patch.
			int density = DisplayMetrics.DENSITY_HIGH;
			boolean ninePatch = false;
			
			for (int i = 0; i < densityShifts.length; i++)
			{
				int flag = 0;
				// Shifting the mask by whole nibbles picks the next density to try, and after the
				// shift by 16 the flag is one bit. High-density example: shift 0 gives 0x40000000
				// (top nibble), and shift 1 gives 0x4000000.
				if (densityShifts[i] > 0)
				{
					flag = (densityMask >> (4 * densityShifts[i]));
				}
				else
				{
					flag = (densityMask << (-4 * densityShifts[i]));
				}
				flag <<= 16;
				
				if ((flag & resId) == flag)
				{
					index = resId & 0xFFFF;
					// In the chosen nibble, bits 0-1 add to the index and bit 3 marks a
					// nine-patch; the top nibble (bits 28-31) keeps the high-density default.
					if ((flag & 0xF000000) == flag)
					{
						density = DisplayMetrics.DENSITY_XHIGH;
						index += ((resId >> 24) & 0x3);
						ninePatch = (((resId >> 24) & 0x8) == 0x8);
					}
					else if ((flag & 0xF00000) == flag)
					{
						density = DisplayMetrics.DENSITY_XXHIGH;
						index += ((resId >> 20) & 0x3);
						ninePatch = (((resId >> 20) & 0x8) == 0x8);
					}
					else if ((flag & 0xF0000) == flag)
					{
						density = DisplayMetrics.DENSITY_XXXHIGH;
						index += ((resId >> 16) & 0x3);
						ninePatch = (((resId >> 16) & 0x8) == 0x8);
					}
					else
					{
						index += ((resId >> 28) & 0x3);
						ninePatch = (((resId >> 28) & 0x8) == 0x8);
					}
					
					break;
				}
			}
			
			// The key is the asset name plus the resolved entry index, so ids that resolve to the
			// same entry share one bitmap.
			Bitmap tmp = cache.get(drawableFile + index);
			if(tmp == null)
			{
				DataInputStream dis = null;
				try 
				{
					// 读取索引文件，取出所需的Bitmap数据
					dis = new DataInputStream(context.getAssets().open(drawableFile));
					// The asset opens with a table of big-endian int offsets; entry index spans
					// table[index] to table[index + 1].
					long seek = index * 4;
					dis.skip(seek);
					int offset = dis.readInt();
					int length = dis.readInt() - offset;
					// Eight table bytes have been consumed, so skip on to the data. For example,
					// index 2 reads bytes 8-15, and an offset of 100 skips 84.
					long skips = offset - (seek + 8);
					dis.skip(skips);
					
					byte[] bytes = new byte[length];
					
					int realSize = 0;
					// read can return short counts, so loop until length bytes arrive or the
					// stream ends.
					do
					{
						int size = dis.read(bytes, realSize, length - realSize);
						if (-1 != size)
						{
							realSize += size;
							continue;
						}
						break;
					}
					while (realSize != length);
									
					BitmapFactory.Options options = new BitmapFactory.Options();
					// Giving both source and target density makes BitmapFactory scale the image,
					// e.g. a 320 dpi image by 0.75 on a 240 dpi screen.
					options.inTargetDensity = densityDpi;
					options.inDensity = density;
					
					tmp = BitmapFactory.decodeByteArray(bytes, 0, length, options);
					if(tmp != null)
					{
						cache.put(drawableFile + index, tmp);
					}
					else
					{
						return drawable;
					}
				} 
				catch (Exception e)
				{
					e.printStackTrace();
					return drawable;
				} 
				finally
				{
					try 
					{
						if (dis != null)
						{
							dis.close();
						}
					} 
					catch (Exception e) {}
				}
			}

			if (ninePatch) 
			{
				byte[] chunk = tmp.getNinePatchChunk();
				Rect padding = new Rect();

				readNinePatchPadding(chunk, padding);

				drawable = new NinePatchDrawable(context.getResources(), tmp, chunk, padding, null);
			}
			else 
			{
				drawable = new BitmapDrawable(context.getResources(), tmp);
			}
		}

		return drawable;	
	}
	
	public static void setupDensity(Context context)
	{
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		densityDpi = metrics.densityDpi;
		
		// Each case sets a mask whose shifts, in listed order, give the preferred source
		// densities. For example, the 320 dpi case tries 320, 240, 480, then 640.
		switch(densityDpi)
		{
        	case DisplayMetrics.DENSITY_LOW:
        		densityMask = 0x0400000;
        		densityShifts = new int[] { 2, 3, 4, 5 };
        		break;
        	case DisplayMetrics.DENSITY_MEDIUM:
        		densityMask =  0x0040000;
        		densityShifts = new int[] { 1, 2, 3, 4 };
        		break;
        	case DisplayMetrics.DENSITY_HIGH:
        		densityMask =  0x0004000;
        		densityShifts = new int[] { 0, 1, 2, 3 };
        		break;
        	case DisplayMetrics.DENSITY_XHIGH:
        		densityMask =  0x0000400;
        		densityShifts = new int[] { 0, -1, 1, 2 };
        		break;
        	case DisplayMetrics.DENSITY_XXHIGH:
        		densityMask =  0x0000040;
        		densityShifts = new int[] { 0, -2, -1, 1 };
        		break;
        	case DisplayMetrics.DENSITY_XXXHIGH:
        		densityMask =  0x0000004;
        		densityShifts = new int[] { 0, -3, -2, -1 };
        		break;
        	default:
        		densityMask =   0x0004000;
        		densityShifts = new int[] { 0, 2, 1, 3 };
        		break;
		}
		
		if(cache == null)
		{
			// The cache is created only once and gets a third of the maximum heap, cast to int
			// before the division.
			cache = new BitmapLruCache((int) Runtime.getRuntime().maxMemory() / 3);
		}
	}
	
	public static void readNinePatchPadding(byte[] chunk, Rect paddings)
	{
		// The chunk fields are little-endian, so this uses readLeInt rather than DataInputStream
		// byte order.
		paddings.left   = readLeInt(chunk, 12);
        paddings.right  = readLeInt(chunk, 16);
        paddings.top    = readLeInt(chunk, 20);
        paddings.bottom = readLeInt(chunk, 24);
	}
}
