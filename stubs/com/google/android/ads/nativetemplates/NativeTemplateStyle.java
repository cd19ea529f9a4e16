package com.google.android.ads.nativetemplates;

/**
 * Stand-in for Google's native ad templates (not served by a registry): a style with no settings.
 */
public class NativeTemplateStyle {

    public static class Builder {
        public NativeTemplateStyle build() {
            return new NativeTemplateStyle();
        }
    }
}
