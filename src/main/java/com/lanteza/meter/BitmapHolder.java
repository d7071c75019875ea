/*
 * Turns image bytes into a Bitmap only when first asked and caches a Drawable for each requested
 * width, so repeated requests reuse both the decoded bitmap and the sized drawables.
 */
package com.lanteza.meter;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.Base64;
import android.util.SparseArray;

final class BitmapHolder{
    private Bitmap bitmap;
    private byte[] data;
    private String encodedData;
    private final String key;
    private SparseArray drawables;

    BitmapHolder(final byte[] data,final String key){
        super();
        this.data=data;
        this.key=key;
    }
    /**
     * Raw bytes are used first; otherwise a URL-safe Base64 string is decoded into data. A failed
     * decode leaves bitmap null, so the next call tries again.
     */
    Bitmap decodeBitmap(){
        if(bitmap == null){
            if(data != null){
                bitmap=AppUtils.decodeBitmap(data);
            }else if(encodedData != null){
                data=Base64.decode(encodedData,Base64.URL_SAFE);
                if(data != null){
                    bitmap=AppUtils.decodeBitmap(data);
                }
            }
        }
        return bitmap;
    }
    /**
     * Drawables are cached by width in a SparseArray; with no bitmap nothing is cached and null is
     * returned.
     */
    Drawable getDrawable(final int width){
        if(drawables == null){
            drawables=new SparseArray();
        }
        Drawable result;
        result=(Drawable)drawables.get(width);
        if(result == null){
            Bitmap bitmap;
            bitmap=decodeBitmap();
            if(bitmap != null){
                result=AppUtils.createDrawable(bitmap,width);
                drawables.put(width,result);
            }
        }
        return result;
    }
}
