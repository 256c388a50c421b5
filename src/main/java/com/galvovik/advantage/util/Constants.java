/*
 * Holds shared string values for an ad component: identifiers grouped by prefix (open_, expand_,
 * resize_, dialog_, video_), tags for the resize, expand and preload containers, two dialog type
 * values, and a JavaScript snippet that measures how tall a loaded creative is. CORE_JS is markup
 * text wrapped in a script element, so it can be inserted into HTML. When its function runs, it
 * reports the measured height to a window object named CoreJSBridge. The nested ConnectionType
 * class holds connection labels whose values equal their names.
 */
package com.galvovik.advantage.util;

public class Constants  {


    public static final String OPEN_URL = "open_url";
    public static final String EXPAND_URL = "expand_url";
    public static final String EXPAND_WIDTH = "expand_width";
    public static final String EXPAND_HEIGHT = "expand_height";
    public static final String EXPAND_IS_MODAL = "expand_isModal";
    public static final String EXPAND_USECUSTOMCLOSE = "expand_usecustomclose";
    public static final String RESIZE_WIDTH = "resize_width";
    public static final String RESIZE_HEIGHT = "resize_height";
    public static final String RESIZE_OFFSETX = "resize_offsetx";
    public static final String RESIZE_OFFSETY = "resize_offsety";
    public static final String RESIZE_ALLOWOFFSCREEN = "resize_allowoffscreen";
    /**
     * The value is video_url, not play_video_url, so code that matches these strings has to use
     * the constant rather than derive the text from its name.
     */
    public static final String PLAY_VIDEO_URL = "video_url";
    public static final String DIALOG_TYPE = "dialog_type";
    public static final String DIALOG_TITLE = "dialog_title";
    public static final String DIALOG_TEXT = "dialog_text";
    public static final String DIALOG_CALLBACK = "dialog_callback";
    public static final String RESIZE_CUSTOMCLOSEPOSITION = "resize_customcloseposition";
    public static final String RESIZE_CONTAINER_TAG = "ad-resize-container";
    public static final String EXPAND_CONTAINER_TAG = "ad-expand-container";
    public static final String PRELOAD_CONTAINER_TAG = "ad-preload-container";
    /**
     * DIALOG_TYPE_POSNEG and DIALOG_TYPE_NEUTRAL are the two dialog type values defined here,
     * separate from the dialog_type identifier itself.
     */
    public static final String DIALOG_TYPE_POSNEG="posneg";
    public static final String DIALOG_TYPE_NEUTRAL="neutral";

    /**
     * The script defines one function that starts from the document's scrollTop plus offsetHeight
     * and raises that to the lowest bottom edge (bounding top plus offsetHeight) of visible,
     * displayed leaf elements: absolutely positioned leaves directly, and non-absolute leaves
     * nested inside absolutely positioned parents. For example, with scrollTop 0 and offsetHeight
     * 250, an absolute leaf at top 200 with height 120 gives 320. The result goes to
     * window.CoreJSBridge.setAdHeight; any exception skips that call, so no height is reported.
     */
    public static final String CORE_JS =
            " <script>\n"+
            "function Android_ADvantage_GetCreativeHeight() {\n"+
            "                try {\n"+
            "                    var creativeHeight=document.documentElement.scrollTop +document.documentElement.offsetHeight;\n"+
            "                    var DOMelements= Array.prototype.slice.call(document.body.getElementsByTagName('*'));\n"+
            "                    var DOMabsoluteElements=[];\n"+
            "                    DOMelements.forEach(function(entry) {\n"+
            "                        style = window.getComputedStyle(entry);\n"+
            "                        position= style.getPropertyValue('position');\n"+
            "                        viewable=style.getPropertyValue('visibility');\n"+
            "                        dsplay=style.getPropertyValue('display');\n"+
            "\n"+
            "                        if(position=='absolute' && viewable=='visible' && dsplay!=\"none\")\n"+
            "                          {\n"+
            "                             if(entry.childElementCount==0)\n"+
            "                               creativeHeight=Math.max(creativeHeight,(entry.getBoundingClientRect().top+entry.offsetHeight));\n"+
            "                             else\n"+
            "                               DOMabsoluteElements.push(entry);\n"+
            "                          }\n"+
            "                    });\n"+
            "\n"+
            "                    DOMabsoluteElements.forEach(function(entry) {\n"+
            "\n"+
            "                        Array.prototype.slice.call(entry.getElementsByTagName('*')).forEach(function(element){\n"+
            "                            style = window.getComputedStyle(element);\n"+
            "                            position= style.getPropertyValue('position');\n"+
            "                            viewable=style.getPropertyValue('visibility');\n"+
            "                            dsplay=style.getPropertyValue('display');\n"+
            "\n"+
            "                            if(position!='absolute' && viewable=='visible' && dsplay!=\"none\" && element.childElementCount==0)\n"+
            "                               creativeHeight=Math.max(creativeHeight,(element.getBoundingClientRect().top+element.offsetHeight));\n"+
            "                        });\n"+
            "\n"+
            "                    });\n"+
            "\n"+
            "                    window.CoreJSBridge.setAdHeight(creativeHeight);\n"+
            "                } catch (event) {\n"+
            "                               /*do something*/\n"+
            "                }\n"+
            "}\n"+
            "\n"+
            "</script>\n";


    /**
     * ConnectionType is a non-static inner class, but its members are compile-time constants, so
     * they can be read as Constants.ConnectionType.CELL without an instance.
     */
    public class ConnectionType {

        public static final String CELL= "CELL";
        public static final String CELL_2G = "CELL_2G";
        public static final String CELL_3G = "CELL_3G";
        public static final String CELL_4G = "CELL_4G";
        public static final String ETHERNET = "ETHERNET";
        public static final String UNKNOWN = "UNKNOWN";
    }
}
