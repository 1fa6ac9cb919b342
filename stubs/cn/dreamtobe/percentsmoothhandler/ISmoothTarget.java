// Stand-in for cn.dreamtobe.percentsmoothhandler.ISmoothTarget of the percent smooth handler
// library: a view whose progress is a percent that the SmoothHandler can read and set.
package cn.dreamtobe.percentsmoothhandler;

public interface ISmoothTarget {

    float getPercent();

    void setPercent(float percent);
}
