/*
 * Resizes, crops, re-encodes, tiles, mirrors and greys Android bitmaps, and decodes images from
 * byte arrays, resources and files at reduced size. The decoding paths first read only the image
 * bounds to choose an integer inSampleSize, then decode for real. The byte-array, resource,
 * drawable and scaleMethod paths all end in the four-argument scaleToBitmap. Several methods
 * recycle the bitmap they were given once a new one exists, so callers must keep only the returned
 * bitmap. loadAndScale chains loadFromFile, scaleMethod and clipBitmap; a null from an earlier
 * step passes through the later ones as null.
 */
package com.talvetra.utils;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;

import java.io.ByteArrayOutputStream;

public class BitmapUtils {
    /**
     * Scale a bitmap down to the larger of the given dimensions while keeping its original ratio
     */
    public static Bitmap scaleWithRatio(Bitmap bm, int iMaxWidth, int iMaxHeight)
    {
        int iNewMaxDim;
        // A single bound, the larger of the two limits, applies to both sides. With limits
        // 400x300, a 300x380 image fits inside 400 on both sides and is returned unchanged.
        if (iMaxWidth  > iMaxHeight) {
            iNewMaxDim = iMaxWidth;
        } else {
            iNewMaxDim = iMaxHeight;
        }

        // Resize the bitmap if necessary.
        if ( (bm.getWidth() > iNewMaxDim) || (bm.getHeight() > iNewMaxDim))
        {
            int iOrigWidth = bm.getWidth();
            int iOrigHeight = bm.getHeight();

            // The ratio is the smaller of the width and height ratios, so both sides fit the
            // bound. For example, 800x600 with a bound of 400 gives 0.5 and a 400x300 result.
            float fResizeRatio = Math.min((float)iNewMaxDim / iOrigWidth, (float)iNewMaxDim / iOrigHeight);
            float fNewWidth = iOrigWidth * fResizeRatio ;
            float fNewHeight = iOrigHeight * fResizeRatio;

            Matrix matrix = new Matrix();
            // Both axis factors equal fResizeRatio up to float rounding, so the aspect ratio is
            // kept, and the filter flag in the next call smooths the downscale.
            matrix.setScale(fNewWidth / iOrigWidth, fNewHeight / iOrigHeight);

            Bitmap resizedBitmap = Bitmap.createBitmap(bm, 0, 0, iOrigWidth, iOrigHeight, matrix, true);
            // The source is recycled once the smaller copy exists. When no resize is needed, the
            // same, still usable object is returned instead.
            bm.recycle();
            return resizedBitmap;
        } else {
            return bm;
        }
    }

    /**
     * Compress a bitmap with the given format and quality, then decode it again
     */ 
    public static Bitmap compressBitmap(Bitmap bmOrigin, Bitmap.CompressFormat format, int quality) {
        Bitmap bmpResult = bmOrigin;
        ByteArrayOutputStream bmpBytesStream = new ByteArrayOutputStream();
        // Encoding to memory and decoding again gives a bitmap that carries the format's loss,
        // such as JPEG artefacts at low quality, in place of the original pixels.
        bmOrigin.compress(format, quality, bmpBytesStream);	
        // The input is recycled straight after encoding, so only the returned bitmap may be used.
        bmOrigin.recycle();

        try {
            byte[] byteArray = bmpBytesStream.toByteArray();
            bmpResult = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length, null);

            bmpBytesStream.flush();
            bmpBytesStream.close();	
        } catch (Exception e) {
            Log.e("talveTra", e.getMessage());
        }

        return bmpResult;
    }


    /**
     * Decode a byte array into a bitmap scaled down to the specified size
     */ 
    public static Bitmap scaleToBitmap(byte[] byteArray, int newBitmapWidth, int newBitmapHeight) {
    	// First pass: with inJustDecodeBounds set, the decoder only fills outWidth and outHeight
    	// and allocates no pixels.
    	BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;

        BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length, options);
        float fWidthRatio = 1, fHeightRatio = 1;

        if (options.outWidth > newBitmapWidth) {
            // Integer division truncates before the float is stored: a 1000-wide image with a
            // target width of 300 gives 3, not 3.33.
            fWidthRatio = options.outWidth / newBitmapWidth;
        }
        if (options.outHeight > newBitmapHeight) {
            fHeightRatio = options.outHeight / newBitmapHeight;
        }

        options.inJustDecodeBounds = false;
        // The larger ratio is used so both sides shrink at least to the target. For 1000x800 into
        // 300x300 this is max(3, 2) = 3. The decoder may round this value down to a power of two,
        // and the final call below scales to exactly the target only if both decoded sides still
        // exceed it.
        options.inSampleSize = (int) Math.max(fWidthRatio, fHeightRatio);

        Bitmap bm = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length, options);
        // A failed decode leaves bm null, and the four-argument overload returns null for it.
        return BitmapUtils.scaleToBitmap(bm, newBitmapWidth, newBitmapHeight, false);
    }

    /**
     * Decode a picture resource into a bitmap scaled down to the specified size
     */ 
    public static Bitmap scaleToBitmap(Resources res, int nResourceId, int newBitmapWidth, int newBitmapHeight) {    
        // The same two-pass bounds-then-sample decode as the byte-array overload, reading the
        // resource twice.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;  

        BitmapFactory.decodeResource(res, nResourceId, options);
        float fWidthRatio = 1, fHeightRatio = 1;

        if (options.outWidth > newBitmapWidth) {
            fWidthRatio = options.outWidth / newBitmapWidth;
        }
        if (options.outHeight > newBitmapHeight) {
            fHeightRatio = options.outHeight / newBitmapHeight;
        }

        options.inJustDecodeBounds = false;
        options.inSampleSize = (int) Math.max(fWidthRatio, fHeightRatio);

        Bitmap bm = BitmapFactory.decodeResource(res, nResourceId, options);
        return BitmapUtils.scaleToBitmap(bm, newBitmapWidth , newBitmapHeight, false);
    }

    /**
     * Scale a bitmap down to the given size; a bitmap that is not larger in both dimensions is returned unchanged
     */ 
    public static Bitmap scaleToBitmap(Bitmap bm, int newBitmapWidth, int newBitmapHeight) {
        // Passing false means a bitmap that is smaller than the target on either side is returned
        // as is.
        return scaleToBitmap(bm, newBitmapWidth, newBitmapHeight, false);
    }

    /**
     * Scale a bitmap to the given size; when expand is false it is only scaled down
     */ 
    public static Bitmap scaleToBitmap (Bitmap bm, int newBitmapWidth, int newBitmapHeight, boolean expand) {
        Bitmap bmReult = null;
        if (bm == null) {
            return null;
        }
            
        // Without expand, scaling happens only when both targets are strictly smaller than the
        // source, so 400x200 aimed at 300x300 comes back untouched.
        final int origWidth = bm.getWidth();
        final int origHeight = bm.getHeight();

        // scale the image if the width or height not ok
        if (expand || (!expand && (newBitmapWidth < origWidth) && (newBitmapHeight < origHeight))) {
        	// The two ratios are independent, so the result is exactly the target size and the
        	// aspect ratio changes when they differ: 400x200 to 100x100 uses 0.25 and 0.5.
        	float fWidthRatio = (float)newBitmapWidth / origWidth;
        	float fHeightRatio = (float)newBitmapHeight / origHeight;
        	
        	try {
                Matrix matrix = new Matrix();
                // resize the bit map
                matrix.setScale(fWidthRatio, fHeightRatio);

                // recreate the new Bitmap
                bmReult = Bitmap.createBitmap(bm, 0, 0, origWidth, origHeight, matrix, true);
                
                // Free original bitmap to save memory
                if (bmReult != bm) {
                	// Recycle only when createBitmap produced a new object; if it handed back the
                	// source itself, recycling would destroy the result.
                	bm.recycle(); 
                }
            } catch (OutOfMemoryError e) {
            	// Not enough memory
            	System.gc();
            	e.printStackTrace();
            	// On OutOfMemoryError the unscaled source is returned. It has not been recycled,
            	// so it is still valid.
            	bmReult = bm;
            }
        } else {
        	bmReult = bm;
        }

        return bmReult;
    }

    public static BitmapDrawable scaleToDrawable(Resources res, int nResourceId, int newBitmapWidth, int newBitmapHeight) {
    	// The resource is decoded at full size, and expand is false, so this overload never
    	// enlarges.
    	return scaleToDrawable(BitmapFactory.decodeResource(res, nResourceId), newBitmapWidth, newBitmapHeight, false);
    }

    public static BitmapDrawable scaleToDrawable(Resources res, int nResourceId, int newBitmapWidth, int newBitmapHeight, boolean expand) {
        return scaleToDrawable(BitmapFactory.decodeResource(res, nResourceId), newBitmapWidth, newBitmapHeight, expand);
    }
    	
    private static BitmapDrawable scaleToDrawable(Bitmap bm, int newBitmapWidth, int newBitmapHeight, boolean expand) {
    	int actBitmapWidth;
    	int actBitmapHeight;

    	// A negative target keeps that side at the bitmap's own size: (-1, 100) on a 300x200
    	// bitmap asks for 300x100. Without expand this returns the bitmap unscaled, because the
    	// width is not smaller.
    	if (newBitmapWidth >= 0) {
    		actBitmapWidth = newBitmapWidth;
    	} else {
    		actBitmapWidth = bm.getWidth();
    	}

    	if (newBitmapHeight >= 0) {
    		actBitmapHeight = newBitmapHeight;
    	} else {
    		actBitmapHeight = bm.getHeight();
    	}

    	return (new BitmapDrawable(scaleToBitmap(bm, actBitmapWidth, actBitmapHeight, expand)));
    }

    /**
     * Clip the centre of a bitmap to the given width and height
     */
    public static Bitmap clipBitmap(Bitmap bm, int clipWidth, int clipHeight) {
    	// Choose the clip origin
    	int clipX = bm.getWidth() / 2 - clipWidth / 2; 
    	// The window is centred: 400x300 clipped to 200x100 starts at (100, 100). A clip larger
    	// than the bitmap gives a negative origin, which the five-argument overload clamps.
    	int clipY = bm.getHeight() / 2 - clipHeight / 2;
    	
    	return clipBitmap(bm, clipWidth, clipHeight, clipX, clipY);
    }
    
    public static Bitmap clipBitmap(Bitmap bm, int clipWidth, int clipHeight, int clipX, int clipY) {
        Bitmap bmResult;

        // Bad parameters
        if (bm == null) {
            return null;
        }

        // Normalize parameters
        clipWidth = (clipWidth <= bm.getWidth()) ? clipWidth : bm.getWidth();
        // Clip sizes are capped at the bitmap's size. A size of zero or less then returns the
        // input untouched.
        clipHeight = (clipHeight <= bm.getHeight()) ? clipHeight : bm.getHeight(); 

        if ((clipWidth <= 0) || (clipHeight <= 0)) {
            return bm;
        }

        Matrix matrix = new Matrix();
        // An identity matrix, so createBitmap only crops and does not scale.
        matrix.setScale(1, 1);

        // An origin that would push the window past an edge is pulled back, then floored at 0.
        // With width 400, clip 200 and x 300, clipX becomes 200.
        clipX = (clipX + clipWidth > bm.getWidth()) ? (bm.getWidth() - clipWidth) : clipX;
        clipX = (clipX < 0) ? 0 : clipX;
        clipY = (clipY + clipHeight > bm.getHeight()) ? (bm.getHeight() - clipHeight) : clipY;
        clipY = (clipY < 0) ? 0 : clipY;

        try {
            bmResult = Bitmap.createBitmap(bm, clipX, clipY, clipWidth, clipHeight, matrix, true);
            // Free original bitmap to save memory
            if(bmResult != bm) {
                // A crop covering the whole bitmap may come back as the same object, which must
                // not be recycled.
                bm.recycle();
            }
        } catch (OutOfMemoryError e) {
            // Not enough memory
            System.gc();
            e.printStackTrace();
            // On OutOfMemoryError the uncropped source is returned, still usable.
            bmResult = bm;
        }

        return bmResult;
    }
    
    /**
     * Fill the canvas by bitmap, support TileMode
     */ 
    public static Drawable shaderBitmap(Bitmap bitmap, int width, int height, Shader.TileMode tileModeX, Shader.TileMode tileModeY)
    {
        Drawable dResult = null;
        Bitmap nBitmap = null;
        // Either size zero or negative yields null, and nothing is drawn.
        if ((width > 0) && (height > 0)) {
            // The tile modes decide how the area beyond the source is filled: REPEAT tiles it,
            // MIRROR alternates flipped copies, and CLAMP stretches the edge pixels.
            BitmapShader bmShader = new BitmapShader(bitmap, tileModeX, tileModeY);
            // Create painter and set shader
            Paint paint = new Paint();
            paint.setAntiAlias(false);
            paint.setShader(bmShader);

            // Create a bitmap when shader paint
            nBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(nBitmap);
            // One rectangle over the whole new bitmap paints the shader across it. The source
            // bitmap is left as it is and not recycled.
            canvas.drawRect(0, 0, width, height, paint);
            dResult = new BitmapDrawable(nBitmap);
        }

        return dResult;
    }

    /*
     * Get a bitmap from a drawable
     */
    public static Bitmap drawableToBitmap(Drawable drawable) {
    	if (drawable == null) {
    		return null;
    	}
    	Bitmap bmResult = null;
    	
    	try {
    		// Non-opaque drawables need a config with an alpha channel
    		final Bitmap.Config pixelConfig = ((drawable.getOpacity() != PixelFormat.OPAQUE)? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565 );
    		// Drawables without an intrinsic size report -1, which makes createBitmap throw. The
    		// catch below turns that into null.
    		bmResult = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), pixelConfig);    	
    		Canvas canvas = new Canvas(bmResult); 
    		// The drawable keeps these bounds after the call returns.
    		drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight()); 
    		drawable.draw(canvas);
    	} catch (Exception e) {
    		bmResult = null;
    	}    	
    	return bmResult;
    }  

    /**
     * 创建倒影效果
     * @param bitmap
     * @return
     */
    public static Bitmap createReflectionImageWithOrigin(Bitmap bitmap) {
    	// By default the lower half of the image is mirrored beneath it.
    	return createReflectionImageWithOrigin(bitmap, 0.5f);
    }
    public static Bitmap createReflectionImageWithOrigin(Bitmap bitmap, float fReflectionRate) {
        final int reflectionGap = 0; 
        int width = bitmap.getWidth();
        int height=bitmap.getHeight();

        Matrix matrix = new Matrix();
        // A y scale of -1 flips the copied rows upside down.
        matrix.preScale(1, -1); 

        // 创建翻转的位图(倒影效果)
        int iFlipHeight = (int)(height * fReflectionRate);
        // Takes the bottom iFlipHeight rows: a 200-tall image at 0.5 copies rows 100 to 199,
        // flipped, as a 100-row bitmap.
        Bitmap reflectionImage = Bitmap.createBitmap(bitmap, 0, height - iFlipHeight, width, iFlipHeight, matrix, false); 

        // 创建需要返回的位图
        Bitmap bitmapWithReflection = Bitmap.createBitmap(width, (height + iFlipHeight), Bitmap.Config.ARGB_8888); 
        // The output is the original height plus the reflection, so 300 rows for that example,
        // with the original drawn on top unchanged.
        Canvas canvas = new Canvas(bitmapWithReflection);
        canvas.drawBitmap(bitmap, 0, 0, null); // 将原始图片画到画布上
        canvas.drawBitmap(reflectionImage, 0, height + reflectionGap, null); // 在画布上生成倒影效果

        Paint paint = new Paint(); 
        // The gradient runs from the top of the reflection to the bottom of the output, and its
        // alpha falls from 0x80 to 0.
        LinearGradient shader = new LinearGradient(0, bitmap.getHeight(), 0,
                bitmapWithReflection.getHeight() + reflectionGap, 0x80ffffff,
                0x00ffffff, Shader.TileMode.CLAMP); // 倒影的渐变透明效果
        paint.setShader(shader);
        // DST_IN keeps the pixels already drawn, scaled by the gradient's alpha. The reflection
        // therefore fades from about half opacity to fully transparent, and only the reflection
        // rectangle is affected.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN)); // 画倒影效果
        canvas.drawRect(0, height + reflectionGap, width, bitmapWithReflection
                .getHeight() + reflectionGap, paint); 

        return bitmapWithReflection;
    }
    
    /**
     * Limit a scale ratio to the supported range
     */
    private static float setScaleRatio(float dRatio) {
    	// Above 5.5 becomes 5.5 and below 0.2 becomes 0.2, while values from 0.2 up to 0.5 become
    	// 0.5. So 0.1 gives 0.2, 0.3 gives 0.5, 6 gives 5.5 and 1.2 is kept.
    	final float fMaxRatio = 5.5f;
    	final float fMinRatio = 0.2f;
    	final float fMidRatio = 0.5f;
    	
        if (dRatio > fMaxRatio) {
            dRatio = fMaxRatio;
        } else if (dRatio < fMinRatio) {
            dRatio = fMinRatio;
        } else if (dRatio < fMidRatio) {
            dRatio = fMidRatio;
        }
        return dRatio;
    }
    
    public static Bitmap scaleMethod(Bitmap bm, int iMaxWidth, int iMaxHeight, boolean bFillFullScreen) {
    	if (bm == null) {
    		return null;
    	}
    	
        int  iBitmapWidth, iBitmapHeight ;
        float dRatio;
        final double fConstant = 1.0;

        iBitmapWidth = bm.getWidth();
        iBitmapHeight = bm.getHeight();
        // pr is height over width, computed in double so it is not truncated. Above 1 the image is
        // taller than wide.
        float pr = (float) (iBitmapHeight / (iBitmapWidth * fConstant));
        // $ 借助该变量判断采用怎样的模式对图像进行缩放,若为真则图像中长边一定能显示完整，短边可能不
        // 完整，若为假则短边一定可以显示图像的完整
        
        if (bFillFullScreen) {
            // In fill mode the long side is fitted: a 600x1200 image for 480x800 gets 800/1200 =
            // 0.667, giving 400x800.
            if (pr > fConstant) {
            	// 图像的长边为高
                dRatio = (float) (iMaxHeight / (iBitmapHeight * fConstant));
                dRatio = setScaleRatio(dRatio);
            } else {
            	// 图像的长边为宽
                dRatio = (float) (iMaxWidth / (iBitmapWidth * fConstant));
                dRatio = setScaleRatio(dRatio);
            }
        } else {
            // Otherwise the short side is fitted: a 1200x600 image for 480x800 gets 800/600 =
            // 1.333, giving 1600x800, and the width overflows the limit.
            if (pr < fConstant) {
            	// 图像的短边为高
                dRatio = (float) (iMaxHeight / (iBitmapHeight * fConstant));
                dRatio = setScaleRatio(dRatio);
            } else {
            	// 图像的短边为宽
                dRatio = (float) (iMaxWidth / (iBitmapWidth * fConstant));
                dRatio = setScaleRatio(dRatio);
            }
        }

        // C: expand is always set as true
        bm = scaleToBitmap(bm, (int)(bm.getWidth() * dRatio), (int)(bm.getHeight() * dRatio), true);

        // The input was replaced and recycled inside scaleToBitmap unless scaling failed, so only
        // this return value is valid.
        return bm;
    }

    /**
     * 从文件中加载图像,尺寸小于给定的屏幕尺寸分辨率,用于操作大图片的情形
     * @param iMaxWidth -- 限制加载的最大宽度(0:不限)
     * @param iMaxHeight -- 限制加载的最大高度(0:不限)
     */
    public static Bitmap loadFromFile(String szImageFile, int iMaxWidth, int iMaxHeight) {

    	Bitmap bmResult = null;

        try {
            BitmapFactory.Options options=new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            // RGB_565 halves memory compared with ARGB_8888 and drops alpha.
            options.inPreferredConfig=Bitmap.Config.RGB_565;

            // C: first, read only the size of the original picture
            BitmapFactory.decodeFile(szImageFile, options);

            float fWidthRatio = 1, fHeightRatio = 1;
            // A 3000x2000 file with limits 800x600 gives 3000/800 = 3 and 2000/600 = 3, so the
            // sample size is 3. A limit of 0 leaves that ratio at 1.
            if ((options.outWidth > iMaxWidth) && (iMaxWidth != 0)) {
                fWidthRatio = options.outWidth / iMaxWidth;
            }
            if ((options.outHeight > iMaxHeight) && (iMaxHeight != 0)) {
                fHeightRatio = options.outHeight / iMaxHeight;
            }

            options.inJustDecodeBounds = false;
            options.inSampleSize = (int) Math.max(fWidthRatio, fHeightRatio);
            if (options.inSampleSize < 1) {
                options.inSampleSize = 1;
            }
            // Lets the decoder use purgeable pixel memory where the platform honours the flag.
            options.inPurgeable = true;

            // Returns null if the file is missing or cannot be decoded, and the scale and clip
            // steps pass that null along.
            bmResult = BitmapFactory.decodeFile(szImageFile, options);
        } catch (OutOfMemoryError e) {
            // Not enough memory
            System.gc();
            e.printStackTrace();
            if ((bmResult != null) && (bmResult.isRecycled() == false)) {
                bmResult.recycle();
                bmResult = null;
            }
        }

        return bmResult;
    }
    
    public static Bitmap loadAndScale(String szImageFile, int iMaxWidth, int iMaxHeight, boolean bFillFullScreen) {
    	Bitmap bmResult = null;
    	
    	try {
	    	bmResult = loadFromFile(szImageFile, iMaxWidth, iMaxHeight);
	    	bmResult = scaleMethod(bmResult, iMaxWidth, iMaxHeight, bFillFullScreen);
	    	// Cropping from (0, 0) keeps the top-left region, not the centre, of the scaled image.
	    	bmResult = clipBitmap(bmResult, iMaxWidth, iMaxHeight, 0, 0);
    	} catch (Exception e) {
    		if (bmResult != null) {
	    		bmResult.recycle();
	    		bmResult = null;
    		}
    	}
    	
    	return bmResult;
    }
    
    /**
     * 将原始图片变为产生黑白照片（灰度值）
     * 
     * @param bmpOriginal
     *            原始图片
     * @return 新图片
     */
    public static Bitmap convertToGrayscale(Bitmap bmpOriginal) {
    	// get original height
        int height = bmpOriginal.getHeight();
        // get original width
        int width = bmpOriginal.getWidth();    
        
        // create new grey picture
        Bitmap bmpGrayscale = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // A new ARGB_8888 bitmap of the same size. The original is neither changed nor recycled.
        Canvas c = new Canvas(bmpGrayscale);

        Paint paint = new Paint();  
        ColorMatrix cm = new ColorMatrix();
        cm.setSaturation(0);  // 0 removes all colour
        ColorMatrixColorFilter f = new ColorMatrixColorFilter(cm);
        // A saturation of 0 maps each pixel to a luminance-weighted grey and keeps its alpha.
        paint.setColorFilter(f);
        // imprint original picture to canvas
        c.drawBitmap(bmpOriginal, 0, 0, paint);
        return bmpGrayscale;
    }
}
