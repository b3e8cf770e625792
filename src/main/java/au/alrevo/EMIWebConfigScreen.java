/*
 * Exposes two boolean display settings for a screen: IS_FULL_SCREEN and IS_BAR_LIGHT.
 */
package au.alrevo;

public interface EMIWebConfigScreen {
    boolean IS_FULL_SCREEN();
    boolean IS_BAR_LIGHT();

}
