/*
 * Mutable expand settings, held in public fields and turned into a JavaScript literal by toString.
 */
package com.galvovik.advantage.objects;

/**
 * The properties of an expand: size in pixels (0 = screen size), modality, whether the creative
 * draws its own close button, and the web view size before the expand.
 */
public class ExpandProperties {
    public int width;
    public int height;
    public boolean isModal = true;
    public boolean useCustomClose;
    public Size webViewSize = new Size();

    /**
     * @return the properties as a JavaScript object literal, e.g. for mraid.setExpandProperties()
     */
    @Override
    public String toString() {
        // webViewSize is left out; the defaults give
        // {width:0,height:0,useCustomClose:false,isModal:true}.
        return "{width:" + width + ",height:" + height + ",useCustomClose:" + useCustomClose + ",isModal:" + isModal + "}";
    }
}
