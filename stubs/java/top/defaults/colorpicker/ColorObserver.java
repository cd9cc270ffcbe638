// Stand-in for the top.defaults.colorpicker library (ColorObserver), which no package registry
// here serves: own code with the one callback Activity_Color uses.
package top.defaults.colorpicker;

public interface ColorObserver {
    void onColor(int color, boolean fromUser, boolean shouldPropagate);
}
